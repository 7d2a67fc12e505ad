/*
 * Shows brands sorted by transliterated name, with a pinned letter header before each new first
 * letter. setData sorts the list, stores each header's list position in separators and sets count
 * to items plus headers. The row methods turn a list position into a data index with
 * getPositionInArray, which skips the headers before it. setData must run before the list asks for
 * rows, because data and separators are only set there.
 */
package ru.evdenia.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import ru.evdenia.R;
import ru.evdenia.Transliterator;
import ru.evdenia.bean.BrendsBean;
import ru.evdenia.textcontains.TextViewBase;

public class BrendAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

    private LayoutInflater inflater;
    private List<BrendsBean> data;

    public static final int ROW_BREND_DELIM = 0;
    public static final int ROW_BREND = 1;
    /**
     * Keys are the list positions of header rows, and values are the letters those headers show.
     */
    private SparseArray<Character> separators;
    /**
     * Number of rows, headers included.
     */
    private int count;

    public BrendAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Takes a list position, not a data index, and flips the selected flag of the brand row at
     * that position.
     */
    public void toggleSelected(int position) {
        data.get(getPositionInArray(position))
                .setSelected(!data.get(getPositionInArray(position))
                        .isSelected());
    }

    public void setData(List<BrendsBean> list) {
        // Compares transliterated names and ignores case, so header letters follow the
        // transliterated spelling.
        Collections.sort(list, new Comparator<BrendsBean>() {
            public int compare(BrendsBean lhs, BrendsBean rhs) {
                return Transliterator.INSTANCE.transliterate(lhs.getName()).
                        compareToIgnoreCase(Transliterator.INSTANCE.transliterate(rhs.getName()));
            }
        });
        // Starting value: a header goes at position 0 through the check below only when the first
        // upper-case char is '1'. After that, a header is added each time an item's first char is
        // greater than the last header's.
        char lastChar = '1';
        int pos = 0;
        data = list;
        // An empty list leaves count at 0 and separators untouched, so no rows are requested.
        if (data.size() > 0) {
            separators = new SparseArray<Character>();
            if (Transliterator.INSTANCE.transliterate(data.get(0).getName()).toUpperCase(Locale.getDefault()).charAt(0) == lastChar) {
                separators.append(pos, lastChar);
                pos++;
            }
            // Trace for Aral, Bashneft, BP: header A at 0, Aral at 1, header B at 2, Bashneft at
            // 3, then BP at 4 with no new header, so count is 5.
            for (BrendsBean item : list) {
                if (Transliterator.INSTANCE.transliterate(item.getName()).toUpperCase(Locale.getDefault()).charAt(0) > lastChar) {
                    lastChar = Transliterator.INSTANCE.transliterate(item.getName()).toUpperCase(Locale.getDefault()).charAt(0);
                    separators.append(pos, lastChar);
                    pos++;
                }
                pos++;
            }
        }
        count = pos;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public BrendsBean getItem(int position) {
        return data.get(getPositionInArray(position));
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Header rows are the pinned type, so the current letter stays at the top while scrolling.
        return viewType == ROW_BREND_DELIM;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return separators.indexOfKey(position) >= 0 ? ROW_BREND_DELIM : ROW_BREND;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be clicked.
        return separators.indexOfKey(position) < 0;
    }

    /**
     * Subtracts the headers that come before pos. In the trace above, list position 3 has headers
     * at 0 and 2 before it, which gives data index 1, Bashneft. Each call scans every earlier
     * position.
     */
    private int getPositionInArray(int pos) {
        int position = pos;
        for (int i = 0; i < pos; i++) {
            if (separators.indexOfKey(i) >= 0)
                position--;
        }
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        int type = getItemViewType(position);
        // A recycled view comes from a row of the same type, because getItemViewType splits the
        // two kinds, so the holder tag matches the cast below.
        if (view == null)
            switch (type) {
                case ROW_BREND_DELIM:
                    view = inflater.inflate(R.layout.row_delim_brend, parent, false);
                    view.setTag(new DelimHolder(view));
                    break;
                case ROW_BREND:
                    view = inflater.inflate(R.layout.row_brend, parent, false);
                    view.setTag(new BrendHolder(view));
                    break;
            }
        if (type == ROW_BREND_DELIM) {
            DelimHolder holder = (DelimHolder) view.getTag();
            holder.title.setTransliterateText(separators.get(position) + "");
        } else if (type == ROW_BREND) {
            BrendHolder holder = (BrendHolder) view.getTag();
            holder.title.setTransliterateText(data.get(getPositionInArray(position)).getName());
            if (data.get(getPositionInArray(position)).isSelected()) {
                holder.select.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the mark's space, so titles line up whether the row is selected
                // or not.
                holder.select.setVisibility(View.INVISIBLE);
            }
        }
        return view;
    }

    private final static class DelimHolder {
        TextViewBase title;

        public DelimHolder(View root) {
            this.title = (TextViewBase) root.findViewById(R.id.row_delim_title);
        }
    }

    private final static class BrendHolder {
        TextViewBase title;
        ImageView select;

        public BrendHolder(View root) {
            this.title = (TextViewBase) root.findViewById(R.id.row_brend_title);
            this.select = (ImageView) root.findViewById(R.id.row_brend_selected);
        }
    }

}
