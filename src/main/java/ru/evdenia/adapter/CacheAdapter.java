/*
 * Lists saved search strings as rows with alternating backgrounds and an optional clear icon.
 * Clicking the icon rewrites the numbered CACHE and REF keys in the "cache" shared preferences to
 * drop one entry, then calls the registered listener. The list held by the adapter does not
 * change, so refreshing it is left to that listener.
 */
package ru.evdenia.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import ru.evdenia.R;
import ru.evdenia.textcontains.TextViewBase;

public class CacheAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    /**
     * Both constructors replace this initial empty list with the caller's list, which is used as
     * given.
     */
    ArrayList<String> alCache = new ArrayList<String>();
    /**
     * getView makes the clear icon visible only when this is true; otherwise the icon keeps the
     * layout's own visibility.
     */
    boolean clearButtonEnabled = false;
    private onClearHistoryClickListener onClearHistoryClickListener;


    public CacheAdapter(Context context, ArrayList<String> cache) {
        ctx = context;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        alCache = cache;
    }

    public CacheAdapter(Context context, ArrayList<String> cache, boolean clearButtonEnabled) {
        ctx = context;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        alCache = cache;
        this.clearButtonEnabled = clearButtonEnabled;

    }

    /**
     * Must be called before any clear icon is clicked, because the click handler calls the
     * listener without a null check.
     */
    public void setOnClearHistoryClickListener(CacheAdapter.onClearHistoryClickListener onClearHistoryClickListener) {
        this.onClearHistoryClickListener = onClearHistoryClickListener;
    }

    public interface onClearHistoryClickListener{
        void onClearHistoryClick();
    }

    @Override
    public int getCount() {
        return alCache.size();
    }

    @Override
    public Object getItem(int position) {
        return alCache.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View v = view;

        if (v == null) {
            v = lInflater.inflate(R.layout.row_search_google, parent, false);
        }
        TextViewBase tvN = (TextViewBase) v.findViewById(R.id.rs_sub_text);
        tvN.setTransliterateText(alCache.get(position));
        ImageView clearPic = (ImageView) v.findViewById(R.id.rs_clear_pic);

        if (clearButtonEnabled)
            clearPic.setVisibility(View.VISIBLE);

        // Each bind sets a new listener, so a recycled row always clears the position it currently
        // shows.
        clearPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // shift the stored history entries after the removed one down by one
                SharedPreferences settings = ctx.getApplicationContext().getSharedPreferences("cache", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Moves key i+1 into key i for i from position+1 to 10, so the entry under number
                // position+1 is overwritten. For position 2, CACHE3 gets CACHE4 and so on, and
                // CACHE10 gets CACHE11, or "" when that key is missing. REF keys shift the same
                // way.
                for (int i = position + 1; i <= 10; i++) {
                    editor.putString("CACHE" + i,
                            settings.getString("CACHE" + (i + 1), ""));
                    editor.putString("REF" + i,
                            settings.getString("REF" + (i + 1), ""));
                }
                // commit writes synchronously, so the listener already sees the shifted values.
                editor.commit();
                onClearHistoryClickListener.onClearHistoryClick();
            }
        });
        ImageView bg = (ImageView) v.findViewById(R.id.rs_bg);
        // Even rows are transparent and odd rows use bg_cell.
        if (position % 2 == 0)
            bg.setBackgroundColor(Color.TRANSPARENT);
        else
            bg.setBackgroundColor(ctx.getResources().getColor(R.color.bg_cell));


        return v;
    }


}
