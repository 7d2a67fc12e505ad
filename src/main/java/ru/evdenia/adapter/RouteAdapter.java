/*
 * ViewPager adapter over the "steps" array of one Directions leg, given through setObjects. Each
 * page is inflated anew and filled from a single step node: Maneuver supplies the icon and
 * TextViewBase the transliterated texts. destroyItem drops the page, and POSITION_NONE makes a new
 * steps array rebuild every page.
 */
package ru.evdenia.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fasterxml.jackson.databind.JsonNode;

import ru.evdenia.R;
import ru.evdenia.bean.Maneuver;
import ru.evdenia.textcontains.TextViewBase;

/**
 * Steps of one route leg (Directions legs[0].steps): page i shows step i with its maneuver icon,
 * instruction, distance and duration.
 */
public class RouteAdapter extends PagerAdapter {

    private final LayoutInflater inflater;
    /**
     * Null until setObjects is called, which keeps getCount at 0.
     */
    private JsonNode steps;

    public RouteAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setObjects(JsonNode steps) {
        this.steps = steps;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return steps == null ? 0 : steps.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = inflater.inflate(R.layout.row_route_step, container, false);
        // path never returns null, so a step without some field still builds a page with blank
        // texts.
        JsonNode step = steps.path(position);

        ImageView img = (ImageView) page.findViewById(R.id.rrs_img);
        // An imgId of 0 means the maneuver has no icon.
        int imgId = Maneuver.getInstance(step.path("maneuver").asText()).getImgId();
        if (imgId == 0) {
            img.setVisibility(View.GONE);
        } else {
            img.setImageResource(imgId);
            img.setVisibility(View.VISIBLE);
        }
        // The instruction comes as HTML (<b>, <div>); only its text is shown.
        String instruction = Html.fromHtml(step.path("html_instructions").asText()).toString().trim();
        ((TextViewBase) page.findViewById(R.id.rrs_text)).setTransliterateText(instruction);
        ((TextViewBase) page.findViewById(R.id.rrs_dist)).setTransliterateText(
                step.path("distance").path("text").asText() + ", " + step.path("duration").path("text").asText());

        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are rebuilt after setObjects instead of being kept by position.
        return POSITION_NONE;
    }
}
