package ru.evdenia.fragment;

/**
 * Implemented by fragments that may consume the activity's back press.
 */
public interface OnBackPressHandle {

	/**
	 * Call when onBackPressed
	 * @return true - if you catch this click
	 */
	public boolean onBackPressed();
}
