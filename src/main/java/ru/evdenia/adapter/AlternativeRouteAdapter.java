/*
 * ViewPager adapter over a Directions "routes" JsonNode given through setObjects. Each page is
 * inflated fresh in instantiateItem and filled through TextViewBase so its texts are
 * transliterated. destroyItem removes the page again, and the page view itself serves as the key
 * object. A listener set with setOnItemClickListener receives the page index on a tap.
 */
package ru.evdenia.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.fasterxml.jackson.databind.JsonNode;

import ru.evdenia.R;
import ru.evdenia.textcontains.TextViewBase;

/**
 * One page per Directions route (the "routes" array): duration and distance of the first leg and
 * the route summary. A tap on page i is reported as onItemClick(null, page, i, i).
 */
public class AlternativeRouteAdapter extends PagerAdapter {

    private final LayoutInflater inflater;
    /**
     * Null until setObjects is called, and getCount then reports 0, so the pager asks for no
     * pages.
     */
    private JsonNode routes;
    private AdapterView.OnItemClickListener onItemClickListener;

    public AlternativeRouteAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /**
     * Pages are not updated in place. notifyDataSetChanged together with POSITION_NONE makes the
     * pager drop every page and instantiate it again.
     */
    public void setObjects(JsonNode routes) {
        this.routes = routes;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return routes == null ? 0 : routes.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View page = inflater.inflate(R.layout.row_alternative_route, container, false);
        // path never returns null: a missing route, legs array or field yields a missing node, so
        // the chain below does not throw on incomplete JSON.
        JsonNode route = routes.path(position);
        // Only the first leg is read, so for a route with several legs the duration and distance
        // shown cover the first leg alone.
        JsonNode leg = route.path("legs").path(0);
        ((TextViewBase) page.findViewById(R.id.rar_duration)).setTransliterateText(leg.path("duration").path("text").asText());
        ((TextViewBase) page.findViewById(R.id.rar_distance)).setTransliterateText(leg.path("distance").path("text").asText());
        ((TextViewBase) page.findViewById(R.id.rar_summary)).setTransliterateText(route.path("summary").asText());
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // position is captured separately for each page, so a tap reports the index
                    // the page was built for. The AdapterView argument is null because there is
                    // none, and the id repeats the position.
                    onItemClickListener.onItemClick(null, v, position, position);
                }
            }
        });
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page view itself as the
        // key.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are rebuilt after setObjects instead of being kept by position.
        return POSITION_NONE;
    }
}
