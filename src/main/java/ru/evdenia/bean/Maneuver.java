/*
 * Maps the maneuver names used in route JSON to arrow drawable ids. getInstance finds the constant
 * whose json string equals the given text, and getImgId gives the icon for it.
 */
package ru.evdenia.bean;

import ru.evdenia.R;

public enum Maneuver {
	TurnSharpLeft(R.drawable.icn_signsturn_sharp_left, "turn-sharp-left"),
	UturnRight(R.drawable.icn_signsuturn_right, "uturn-right"),
	TurnSlightRight(R.drawable.icn_signsturn_slight_right, "turn-slight-right"),
	Merge(R.drawable.icn_signsmerge, "merge"),
	RoundaboutLeft(R.drawable.icn_signsroundabout_left, "roundabout-left"),
	RoundaboutRight(R.drawable.icn_signsroundabout_right, "roundabout-right"),
	UturnLeft(R.drawable.icn_signsuturn_left, "uturn-left"),
	TurnSlightLeft(R.drawable.icn_signsturn_slight_left, "turn-slight-left"),
	TurnLeft(R.drawable.icn_signsturn_left, "turn-left"),
	RampRight(R.drawable.icn_signsramp_right, "ramp-right"),
	TurnRight(R.drawable.icn_signsturn_right, "turn-right"),
	/**
	 * 0 means this maneuver has no icon; 0 is never a valid Android resource id, so callers must
	 * check for it before loading a drawable.
	 */
	ForkRight(0, "fork-right"),
	Straight(R.drawable.icn_signsstraight, "straight"),
	ForkLeft(0, "fork-left"),
	FerryTrain(0, "ferry-train"),
	TurnSharpRight(R.drawable.icn_signsturn_sharp_right, "turn-sharp-right"),
	RampLeft(R.drawable.icn_signsramp_left, "ramp-left"),
	Ferry(0, "ferry"),
	KeepLeft(R.drawable.icn_signskeep_left, "keep-left"),
	KeepRight(R.drawable.icn_signskeep_right, "keep-right"),
	UNKNOWN(0, "");
	
	private int imgId;
	private String json;
	
	private Maneuver(int imgId, String json) {
		this.imgId = imgId;
		this.json = json;
	}

	/**
	 * Linear, case-sensitive scan over all constants; a null or unmatched name gives UNKNOWN, as
	 * does the empty string, which only UNKNOWN carries.
	 */
	public static Maneuver getInstance(String json) {
		for (Maneuver m : Maneuver.values())
			if (m.getJson().equals(json))
				return m;
		return UNKNOWN;
	}

	public int getImgId() {
		return imgId;
	}
	
	public String getJson() {
		return json;
	}
}
