/*
 * Shows anime cards in a RecyclerView under one fixed header row at adapter position 0, so every
 * list index is shifted by one. getItemCount and getItemViewType report the header plus one row
 * per AnimesList entry. onCreateViewHolder inflates the layout for the type, and onBindViewHolder
 * fills only item rows, giving each AnimeInfo and the shared click listener to the holder.
 * getViewTypeHeight gives the fast-scroll bar a fixed height per view type, and updateItems swaps
 * the whole list and redraws.
 */
package mx.ralririo.adapterViews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mx.ralririo.NekoPage;
import mx.ralririo.R;
import mx.ralririo.common.recyclerView.FastScrollRecyclerView;
import mx.ralririo.core.lists.AnimesList;
import mx.ralririo.core.models.AnimeInfo;

public class CoverAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FastScrollRecyclerView.MeasurableAdapter{
    public interface OnItemClickListener {
        void onItemClick(AnimeInfo item);
    }

    /**
     * Not final because updateItems replaces it; it may be null, which getBasicItemCount counts as
     * an empty list.
     */
    private AnimesList mItemList;
    private final OnItemClickListener listener;
    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder and
     * getViewTypeHeight; the two values must stay distinct.
     */
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_HEADER = 2;

    public CoverAdapter(AnimesList itemList, OnItemClickListener listener) {
        mItemList = itemList;
        this.listener = listener;
    }

    /**
     * Row height per type for the fast scroller: item rows use the card_height dimension and the
     * header counts as 1 pixel, so 10 items measure 10 card heights plus 1.
     */
    @Override
    public int getViewTypeHeight(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int viewType) {
        switch (viewType) {
            case TYPE_ITEM:
                return recyclerView.getResources().getDimensionPixelSize(R.dimen.card_height);
            case TYPE_HEADER:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Keeps the given list object itself and asks for a full rebind, so every visible row is
     * redrawn without item animations.
     */
    public void updateItems(AnimesList newItems) {
        mItemList = newItems;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // Any view type other than the two constants reaches the RuntimeException below.
        if(viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(context).inflate(R.layout.recycler_item, parent, false);
            ImageView itemImage = v.findViewById(R.id.imageView1);
            TextView itemTitulo = v.findViewById(R.id.textGroup);
            TextView itemEstado = v.findViewById(R.id.textGroup2);

            return new RecyclerItemViewHolder(v, itemImage, itemTitulo, itemEstado);
        }else if(viewType == TYPE_HEADER){
            View v = LayoutInflater.from(context).inflate(R.layout.recycler_headerv2, parent, false);
            return new RecyclerHeaderViewHolder(v);
        }else {
            throw new RuntimeException("There is no type that matches the type "
                    + viewType + " make sure your using types correctly");
        }
    }


    /**
     * Position 0 is the header and binds nothing; any other position maps to list index position -
     * 1, e.g. position 3 shows entry 2.
     */
    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(!isPositionHeader(position)){
            ((RecyclerItemViewHolder) holder).bind(mItemList.get(position - 1), listener);
        }
    }


    private static class RecyclerItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView aImagen;
        private TextView aTitulo, aEstado;

        RecyclerItemViewHolder(View itemView, ImageView imagen, TextView titulo, TextView estado) {
            super(itemView);
            this.aImagen = imagen;
            this.aTitulo = titulo;
            this.aEstado = estado;
        }

        /**
         * Runs on every rebind of a recycled holder, so the click listener is set again each time
         * to capture the entry now shown.
         */
        void bind(final AnimeInfo item, final OnItemClickListener listener) {
            NekoPage.getImageLoader().displayImage(item.image, aImagen);
            aTitulo.setText(item.title);
            aEstado.setText(item.synopsis);

            itemView.setOnClickListener(v -> listener.onItemClick(item));
        }
    }

    private static class RecyclerHeaderViewHolder extends RecyclerView.ViewHolder {
        RecyclerHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }


    /**
     * Number of real list entries, or 0 when the list is null.
     */
    private int getBasicItemCount(){
        return mItemList == null ? 0 : mItemList.size();
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so a null or empty list still gives a count of 1 and the
        // header is still shown.
        return getBasicItemCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if(isPositionHeader(position)) return TYPE_HEADER;
        return TYPE_ITEM;
    }

    /**
     * Only the first adapter position is the header.
     */
    private boolean isPositionHeader(int position){
        return position == 0;
    }
}
