// Stand-in for com.zhukic's SectionedRecyclerViewAdapter (not served here): a small working
// replacement. Items are split into sections: a subheader goes before item 0 and between items i
// and i + 1 wherever onPlaceSubheaderBetweenItems(i) is true. Adapter positions map both ways to
// item positions; the layout is computed again on notifyDataChanged().
package com.zhukic.sectionedrecyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class SectionedRecyclerViewAdapter<SH extends RecyclerView.ViewHolder, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SUBHEADER = 1;

    /** One entry per adapter position: an item position, or ~(first item position) for a subheader. */
    private final List<Integer> rows = new ArrayList<>();
    private int[] itemRow = new int[0];
    private boolean computed;

    /** True when a subheader goes between items itemPosition and itemPosition + 1. */
    public abstract boolean onPlaceSubheaderBetweenItems(int itemPosition);

    public abstract VH onCreateItemViewHolder(ViewGroup parent, int viewType);

    public abstract SH onCreateSubheaderViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindItemViewHolder(VH holder, int itemPosition);

    /** nextItemPosition is the position of the section's first item. */
    public abstract void onBindSubheaderViewHolder(SH subheaderHolder, int nextItemPosition);

    public abstract int getItemSize();

    /** Recomputes the sections and tells the RecyclerView that everything changed. */
    public void notifyDataChanged() {
        compute();
        notifyDataSetChanged();
    }

    /** Rebinds the row of one item. */
    public void notifyItemChangedAtPosition(int itemPosition) {
        int adapterPosition = getAdapterPositionForItem(itemPosition);
        if (adapterPosition >= 0)
            notifyItemChanged(adapterPosition);
    }

    private boolean isSubheaderAtPosition(int adapterPosition) {
        ensure();
        return rows.get(adapterPosition) < 0;
    }

    /** The item at an adapter position; for a subheader, the first item of its section. */
    private int getItemPositionForAdapterPosition(int adapterPosition) {
        ensure();
        int v = rows.get(adapterPosition);
        return v < 0 ? ~v : v;
    }

    /** -1 when there is no such item. */
    public int getAdapterPositionForItem(int itemPosition) {
        ensure();
        return itemPosition >= 0 && itemPosition < itemRow.length ? itemRow[itemPosition] : -1;
    }

    private void ensure() {
        if (!computed)
            compute();
    }

    private void compute() {
        rows.clear();
        int n = getItemSize();
        itemRow = new int[n];
        for (int i = 0; i < n; i++) {
            if (i == 0 || onPlaceSubheaderBetweenItems(i - 1))
                rows.add(~i);
            itemRow[i] = rows.size();
            rows.add(i);
        }
        computed = true;
    }

    @Override
    public int getItemCount() {
        ensure();
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        return isSubheaderAtPosition(position) ? TYPE_SUBHEADER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == TYPE_SUBHEADER ? onCreateSubheaderViewHolder(parent, viewType) : onCreateItemViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemPosition = getItemPositionForAdapterPosition(position);
        if (isSubheaderAtPosition(position))
            onBindSubheaderViewHolder((SH) holder, itemPosition);
        else
            onBindItemViewHolder((VH) holder, itemPosition);
    }
}
