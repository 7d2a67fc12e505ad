/*
 * Caches the view type of each position and packs any external type values into internal ids 0, 1,
 * 2 and so on, in the order they are first seen. Subclasses supply types through getViewType, and
 * getItemViewType works out each position once. notifyDataSetChanged clears the cache and resizes
 * it to the current count.
 */
package ru.evdenia.adapter;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

public abstract class OptimizedBaseAdapter extends BaseAdapter {
    private static final int UNDEFINED = -1;

    /**
     * Maps each external type to its internal id. Entries are never removed, so ids stay stable
     * across data changes.
     */
    private SparseIntArray viewTypeMap = new SparseIntArray();
    private int[] itemViewType;

    private LayoutInflater inflater;

    public OptimizedBaseAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        initItemViewType();
    }

    @Override public void notifyDataSetChanged() {
        initItemViewType();
        super.notifyDataSetChanged();
    }

    /**
     * By default this returns BaseAdapter's type, which is 0 for every position.
     */
    public int getViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public final int getItemViewType(int position) {
        if (itemViewType[position] == UNDEFINED) {
            // The cache must be as long as getCount, which initItemViewType keeps true.
            itemViewType[position] = getInternalViewType(getViewType(position));
        }
        return itemViewType[position];
    }

    /**
     * Example: external types 5, 9, 5 map to 0, 1, 0.
     */
    private int getInternalViewType(int externalViewType) {
        int internalViewType = viewTypeMap.get(externalViewType, UNDEFINED);
        if (internalViewType == UNDEFINED) {
            internalViewType = viewTypeMap.size();
            viewTypeMap.put(externalViewType, internalViewType);
        }
        return internalViewType;
    }

    /**
     * Reverse lookup from an internal id to the external type.
     */
    protected int getExternalViewType(int internalViewType) {
        int index = viewTypeMap.indexOfValue(internalViewType);
        return viewTypeMap.keyAt(index);
    }

    protected LayoutInflater getInflater() {
        return inflater;
    }

    protected Context getContext() {
        return inflater.getContext();
    }

    /**
     * Called from the constructor, where getCount already runs the subclass override before the
     * subclass fields are set.
     */
    private void initItemViewType() {
        final int count = getCount();
        if (itemViewType == null || itemViewType.length != count) {
            itemViewType = new int[count];
        }
        for (int i = 0; i < count; i++) {
            itemViewType[i] = UNDEFINED;
        }
    }
}
