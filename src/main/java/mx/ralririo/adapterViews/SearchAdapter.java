/*
 * Feeds a RecyclerView with search results from an AnimesList, placing a fixed header row at
 * adapter position 0 and shifting every list entry down by one. getItemViewType chooses per
 * position between header, loading row and result card; onCreateViewHolder inflates the matching
 * layout and onBindViewHolder fills only result cards, reading list index position-1. A null final
 * list element is shown as a loading row. getViewTypeHeight gives FastScrollRecyclerView row
 * heights for sizing its scroller.
 */
package mx.ralririo.adapterViews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mx.ralririo.NekoPage;
import mx.ralririo.R;
import mx.ralririo.common.recyclerView.FastScrollRecyclerView;
import mx.ralririo.core.lists.AnimesList;
import mx.ralririo.core.models.AnimeInfo;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FastScrollRecyclerView.MeasurableAdapter {

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder and
     * getViewTypeHeight; their values only need to differ from each other.
     */
    private static final int TYPE_HEADER = 2;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_LOADING = 3;

    /**
     * May be null; getBasicItemCount and isPositionLoading treat null as an empty list, so only
     * the header row is shown.
     */
    private AnimesList mItemList;

    private final OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(AnimeInfo anime);
    }

    public SearchAdapter(AnimesList itemList, OnItemClickListener listener) {
        mItemList = itemList;
        this.listener = listener;
    }

    public void swapItems(AnimesList itemList) {
        mItemList = itemList;
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeHeight(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int viewType) {
        // Loading rows and any other type report a height of 0 to the fast scroller.
        if (viewType == TYPE_ITEM)
            return recyclerView.getResources().getDimensionPixelSize(R.dimen.card_height);
        else if (viewType == TYPE_HEADER)
            return recyclerView.getResources().getDimensionPixelSize(R.dimen.header_height);
        return 0;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context aContext = parent.getContext();

        if(viewType == TYPE_ITEM){
            //ViewHolder if Item
            View aView = LayoutInflater.from(aContext).inflate(R.layout.recycler_item, parent, false);

            ImageView aImagen = aView.findViewById(R.id.imageView1);
            TextView
                    aTitulo = aView.findViewById(R.id.textGroup),
                    aEstado = aView.findViewById(R.id.textGroup2);

            return new RecyclerItemViewHolder(aView, aImagen, aTitulo, aEstado);
        }
        else if(viewType == TYPE_HEADER){
            //ViewHolder if Header
            View aView = LayoutInflater.from(aContext).inflate(R.layout.recycler_header, parent, false);
            return new RecyclerHeaderViewHolder(aView);
        }
        else if(viewType == TYPE_LOADING){
            //ViewHolder if Loading
            View aView = LayoutInflater.from(aContext).inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(aView);
        }

        // Reached only for a type code that getItemViewType never returns.
        throw new RuntimeException("There is no type that matches the type "
                + viewType + " make sure your using types correctly");
    }

    private boolean isPositionLoading(int position) {
        // Adapter positions run from 0 to size, so size <= position holds only at the last
        // position, and get(position-1) then reads the list's last element. Example: a list of
        // three whose last entry is null gives header at 0, results at 1 and 2, and a loading row
        // at 3. The size > 0 check keeps an empty list from reading index -1.
        return mItemList != null && mItemList.size() > 0 && mItemList.size() <= position && mItemList.get(position-1) == null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header and loading rows carry no data; any other position is a result card whose entry
        // sits one index lower because of the header.
        if(isPositionHeader(position) || isPositionLoading(position)) return;

        RecyclerItemViewHolder vh = (RecyclerItemViewHolder) holder;
        vh.bind(mItemList.get(position-1), listener);
    }

    private int getBasicItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    @Override
    public int getItemCount() {
        // The extra row is the header at position 0, present even when the list is null or empty.
        return getBasicItemCount() + 1; // header
    }

    @Override
    public int getItemViewType(int position) {
        // Header is tested first so position 0 never reaches the get(position-1) lookup in
        // isPositionLoading.
        if (isPositionHeader(position))
            return TYPE_HEADER;
        if (isPositionLoading(position))
            return TYPE_LOADING;
        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    private static class RecyclerItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView aImagen;
        private TextView aTitulo, aEstado;

        RecyclerItemViewHolder(View itemView, ImageView imagen, TextView titulo, TextView estado){
            super(itemView);
            this.aImagen = imagen;
            this.aTitulo = titulo;
            this.aEstado = estado;
        }

        /**
         * The click handler is set again on each bind, so a recycled holder reports the anime it
         * currently shows.
         */
        void bind(final AnimeInfo anime, final OnItemClickListener listener) {
            NekoPage.getImageLoader().displayImage(anime.image, aImagen);
            aTitulo.setText(anime.title);
            aEstado.setText(anime.status);
            aEstado.setText(anime.synopsis);
            itemView.setOnClickListener(v -> listener.onItemClick(anime));
        }
    }

    private static class RecyclerHeaderViewHolder extends RecyclerView.ViewHolder {

        RecyclerHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }

}
