/*
 * Shows genre tiles in a RecyclerView, one per InfoGeneros entry with no header row. setGenreList
 * replaces the list and redraws, onCreateViewHolder inflates a tile and looks up its image and two
 * text views, and onBindViewHolder passes the entry and the shared click listener to the holder's
 * bind.
 */
package mx.ralririo.adapterViews;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mx.ralririo.NekoPage;
import mx.ralririo.R;
import mx.ralririo.classes.InfoGeneros;

public class GenreAdapter extends RecyclerView.Adapter<GenreAdapter.RecyclerItemViewHolder>{
    public interface OnItemClickListener {
        void onItemClick(InfoGeneros genre);
    }

    /**
     * Starts as an empty list so the adapter can be attached before setGenreList; a null list
     * passed later gives a count of 0.
     */
    private List<InfoGeneros> mList = new ArrayList<>();
    private final OnItemClickListener listener;

    public GenreAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the given list object itself and asks for a full rebind.
     */
    public void setGenreList(List<InfoGeneros> genresList){
        mList = genresList;
        notifyDataSetChanged();
    }


    @Override
    public RecyclerItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.genres_item, parent, false);
        ImageView itemImage = v.findViewById(R.id.imageGenre);
        TextView itemTitulo = v.findViewById(R.id.textGenre);
        TextView itemCount = v.findViewById(R.id.countGenre);

        return new RecyclerItemViewHolder(v, itemImage, itemTitulo, itemCount);
    }

    @Override
    public void onBindViewHolder(RecyclerItemViewHolder holder, int position) {
        // Adapter position equals list index here, since there is no header.
        holder.bind(mList.get(position), listener);
    }

    static class RecyclerItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView aImagen;
        private TextView aTitle, aCount;

        RecyclerItemViewHolder(View itemView, ImageView imagen, TextView title, TextView count) {
            super(itemView);
            this.aImagen = imagen;
            this.aTitle = title;
            this.aCount = count;
        }

        /**
         * Runs on every rebind, so the image, texts and click listener are all set again for the
         * entry now shown.
         */
        void bind(final InfoGeneros item, final OnItemClickListener listener) {
            // An empty image string shows the bundled placeholder; contentEquals is called on
            // getImagen(), so that value must not be null.
            if (!item.getImagen().contentEquals("")) {
                NekoPage.getImageLoader().displayImage(item.getImagen(), aImagen);
            } else {
                aImagen.setImageResource(R.drawable.novideomagen);
            }

            aTitle.setText(item.getTitle());
            // Count is shown with a fixed suffix, e.g. 12 becomes "12 animes".
            aCount.setText(item.getAnimesCount() + " " + "animes");
            itemView.setOnClickListener(v -> listener.onItemClick(item));
        }
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }
}
