/*
 * Lists download entries in a sectioned RecyclerView and puts a subheader wherever two
 * neighbouring entries have different status codes, so the list given to setDownloadList should be
 * grouped by status to get one subheader per group. The section library asks
 * onPlaceSubheaderBetweenItems where to split, then calls the item and subheader bind methods with
 * indexes into the same list. Item rows show progress, state text and speed according to the
 * status, and their pause and remove buttons report back through OnItemClickListener with an
 * action number. setDownloadList, updateDownloadData and newUpdateUI only start redraws.
 */
package mx.ralririo.adapterViews;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zhukic.sectionedrecyclerview.SectionedRecyclerViewAdapter;

import java.util.List;

import mx.ralririo.NekoPage;
import mx.ralririo.R;
import mx.ralririo.core.models.DownloadSummary;

public class DownloadAdapter extends SectionedRecyclerViewAdapter<DownloadAdapter.SubheaderViewHolder, DownloadAdapter.ItemViewHolder> {
    /**
     * Held by reference, not copied; null until setDownloadList is called, and getItemSize reports
     * 0 while it is null.
     */
    private List<DownloadSummary> mList;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        /**
         * action is 1 when the pause/play button is tapped and 2 when the remove button is tapped.
         */
        void onItemClick(DownloadSummary item, int action);
    }

    /**
     * Replaces the list and redraws all rows and subheaders.
     */
    public void setDownloadList(List<DownloadSummary> list) {
        mList = list;
        notifyDataChanged();
    }

    /**
     * Redraws only adapter position 0 and leaves all other rows as they are.
     */
    public void newUpdateUI() {
        notifyItemChangedAtPosition(0);
    }

    /**
     * Full redraw of the current list, which picks up changes made in place to its entries.
     */
    public void updateDownloadData() {
        notifyDataChanged();
    }

    public DownloadAdapter(OnItemClickListener listener){
        onItemClickListener = listener;
    }

    /**
     * True when the entry at itemPosition and the next one have different status codes, e.g.
     * statuses 1, 1, 2 put a subheader only between indexes 1 and 2. It reads itemPosition + 1, so
     * it expects to be asked only about pairs of existing entries.
     */
    @Override
    public boolean onPlaceSubheaderBetweenItems(int itemPosition) {
        DownloadSummary currentItem = mList.get(itemPosition);
        DownloadSummary nextItem = mList.get(itemPosition+1);
        return currentItem.status != nextItem.status;
    }

    @Override
    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.recycler_descargas, parent, false));
    }

    @Override
    public SubheaderViewHolder onCreateSubheaderViewHolder(ViewGroup parent, int viewType) {
        return new SubheaderViewHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.download_header, parent, false));
    }

    /**
     * Each status branch sets its own views; for a code outside 0 to 4 only the image, title,
     * speed text and click handlers are updated, and the other views keep whatever a recycled
     * holder last showed.
     */
    @Override public void onBindItemViewHolder(ItemViewHolder holder, int position) {
        DownloadSummary item = mList.get(position);

        // A null or empty image URL shows the bundled placeholder instead of calling the image
        // loader.
        if (item.image != null && item.image.length() > 0) {
            NekoPage.getImageLoader().displayImage(item.image, holder.aImage);
        } else {
            holder.aImage.setImageResource(R.drawable.novideomagen);
        }

        holder.aTitulo.setText(item.title);
        // status: 0 cancelled, 1 downloading, 2 pending, 3 error, 4 completed
        if (item.status == 1) {
            holder.aProgreso.setIndeterminate(false);
            holder.aProgreso.setVisibility(View.VISIBLE);
            holder.aEstado.setVisibility(View.VISIBLE);
            holder.aPorcentaje.setVisibility(View.VISIBLE);
            holder.aVelocidad.setVisibility(View.VISIBLE);
            holder.aEstado.setText("Descargando");

            // Zero-padded to two digits, e.g. 5 becomes 05%.
            holder.aPorcentaje.setText(String.format("%02d%%", item.downloadPorcent));
            holder.aProgreso.setProgress(item.downloadPorcent);

            if(item.downloadPaused){
                holder.aPause.setImageResource(R.drawable.ic_downloads_play);
            } else {
                holder.aPause.setImageResource(R.drawable.ic_download_pause);
            }

            holder.aPause.setVisibility(View.VISIBLE);
            holder.aRemove.setVisibility(View.VISIBLE);
        } else if (item.status == 4) {
            holder.aProgreso.setIndeterminate(false);

            holder.aEstado.setText("Descarga completa");
            holder.aPorcentaje.setText("100%");

            holder.aProgreso.setProgress(100);

            holder.aPause.setVisibility(View.GONE);
            holder.aRemove.setVisibility(View.GONE);
            holder.aVelocidad.setVisibility(View.GONE);
            holder.aPorcentaje.setVisibility(View.GONE);
            holder.aProgreso.setVisibility(View.GONE);
        } else if(item.status == 0){
            holder.aProgreso.setVisibility(View.GONE);
            holder.aPorcentaje.setVisibility(View.GONE);
            holder.aEstado.setText("Descarga cancelada");
            holder.aRemove.setVisibility(View.GONE);
            holder.aVelocidad.setVisibility(View.GONE);
            holder.aPause.setImageResource(R.drawable.ic_downloads_play);
            holder.aPause.setVisibility(View.VISIBLE);
        } else if(item.status == 2){
            holder.aProgreso.setVisibility(View.VISIBLE);
            holder.aRemove.setVisibility(View.VISIBLE);

            holder.aProgreso.setIndeterminate(true);

            holder.aPorcentaje.setVisibility(View.GONE);
            holder.aVelocidad.setVisibility(View.GONE);
            holder.aEstado.setText("En espera");
            holder.aPause.setImageResource(R.drawable.ic_downloads_play);
            holder.aPause.setVisibility(View.VISIBLE);
        } else if(item.status == 3){
            holder.aProgreso.setVisibility(View.GONE);
            holder.aPorcentaje.setVisibility(View.GONE);
            holder.aEstado.setText("Error al descargar!");
            holder.aRemove.setVisibility(View.GONE);
            holder.aVelocidad.setVisibility(View.GONE);
            holder.aPause.setImageResource(R.drawable.ic_downloads_play);
            holder.aPause.setVisibility(View.VISIBLE);
        }

        // Values above 1000 are divided by 1024 and labelled Mb/s, others are shown as they are in
        // kB/s: 2048 gives 2.0 Mb/s and 1000 gives 1000.0 kB/s.
        if(item.downloadSpeed > 1000){
            holder.aVelocidad.setText(String.format("%.1f Mb/s", (float) item.downloadSpeed / 1024F));
        }else
            holder.aVelocidad.setText(String.format("%.1f kB/s", (float) item.downloadSpeed));

        // Listeners are set again on every bind so they capture the entry shown by this recycled
        // holder.
        holder.aPause.setOnClickListener(v -> onItemClickListener.onItemClick(item, 1));
        holder.aRemove.setOnClickListener(v -> onItemClickListener.onItemClick(item, 2));
    }

    /**
     * The heading comes from the status of the entry at position; statuses 0 and 3, and any code
     * other than 1, 2 or 4, share the Error/Cancelado label.
     */
    @Override
    public void onBindSubheaderViewHolder(SubheaderViewHolder subheaderViewHolder, int position) {
        DownloadSummary itemInfo = mList.get(position);

        String mSubheaderText;
        switch (itemInfo.status){
            case 1:
                mSubheaderText = "En descarga";
                break;
            case 2:
                mSubheaderText = "En cola";
                break;
            case 4:
                mSubheaderText = "Concluido";
                break;
            default:
                mSubheaderText = "Error/Cancelado";
                break;
        }

        subheaderViewHolder.mSubheaderText.setText(mSubheaderText);
    }

    /**
     * Entry count the sectioned adapter uses to lay out items and subheaders; 0 while no list is
     * set.
     */
    @Override
    public int getItemSize() {
        return mList == null ? 0 : mList.size();
    }


    /**
     * Looks up the child views once when the row is created, so each bind only sets their
     * contents.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView aTitulo, aEstado, aPorcentaje, aVelocidad;
        ImageButton aRemove, aPause;
        ProgressBar aProgreso;
        ImageView aImage;

        ItemViewHolder(View itemView) {
            super(itemView);
            aTitulo = itemView.findViewById(R.id.textGroup1);
            aPorcentaje = itemView.findViewById(R.id.textGroup3);
            aEstado = itemView.findViewById(R.id.textGroup2);
            aVelocidad = itemView.findViewById(R.id.textGroup4);
            aProgreso = itemView.findViewById(R.id.downloadProgress);
            aImage = itemView.findViewById(R.id.imageView1);
            aRemove = itemView.findViewById(R.id.downloadCancel);
            aPause = itemView.findViewById(R.id.downloadPause);
        }
    }

    static class SubheaderViewHolder extends RecyclerView.ViewHolder {
        TextView mSubheaderText;

        SubheaderViewHolder(View itemView){
            super(itemView);
            mSubheaderText = itemView.findViewById(R.id.subheaderText);
        }
    }
}
