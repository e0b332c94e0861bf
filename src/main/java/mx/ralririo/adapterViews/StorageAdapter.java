/*
 * Lists the device storage volumes returned by StorageHelper.getStorages(true) and lets the user
 * pick one as the downloads folder. The volume list is read once in the constructor, and the
 * chosen path lives in default SharedPreferences under DOWNLOADS_PATH. Each bind compares a
 * volume's path with that preference to show the selected mark. A tap reports the volume to the
 * listener, stores its path and rebinds every row so the mark moves to the new choice.
 */
package mx.ralririo.adapterViews;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import mx.ralririo.R;
import mx.ralririo.core.files.StorageHelper;

public class StorageAdapter extends RecyclerView.Adapter<StorageAdapter.RecyclerItemViewHolder> {
    private final OnItemClickListener listener;
    private List<StorageHelper.StorageVolume> storageList;
    private SharedPreferences pref;

    public StorageAdapter(Context context, OnItemClickListener listener) {
        this.pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        this.storageList = StorageHelper.getStorages(true);
        this.listener = listener;
    }

    @Override
    public RecyclerItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View aView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_almacenamiento, parent, false);

        ImageView aTipo = aView.findViewById(R.id.imageView1);
        TextView
                aNombre = aView.findViewById(R.id.textGroup),
                aLugar = aView.findViewById(R.id.textGroup2),
                aEstado = aView.findViewById(R.id.textGroup3);
        ImageView aSelected = aView.findViewById(R.id.imageView2);

        return new RecyclerItemViewHolder(aView, aTipo, aNombre, aLugar, aEstado, aSelected);
    }

    @Override
    public void onBindViewHolder(RecyclerItemViewHolder holder, int position) {
        holder.bind(this.storageList.get(position), this.listener);
    }
    @Override
    public int getItemCount() {
        return storageList == null ? 0 : storageList.size();
    }

    public interface OnItemClickListener {
        void onItemClick(StorageHelper.StorageVolume storageVolume);
    }

    /**
     * Non-static so bind can read the adapter's preferences and call the adapter's
     * notifyDataSetChanged.
     */
    class RecyclerItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView aTipo, aSelected;
        private TextView aNombre, aLugar, aEstado;

        RecyclerItemViewHolder(View itemView, ImageView tipo, TextView nombre, TextView lugar, TextView estado, ImageView selected){
            super(itemView);
            this.aTipo = tipo;
            this.aNombre = nombre;
            this.aLugar = lugar;
            this.aEstado = estado;
            this.aSelected = selected;
        }

        void bind(final StorageHelper.StorageVolume storage, final OnItemClickListener listener) {
            // Without a saved choice, the primary external storage directory counts as the
            // selected one.
            String downloadsPath = pref.getString("DOWNLOADS_PATH", Environment.getExternalStorageDirectory().toString());
            // Hidden first, before the comparison, because a recycled holder may still show the
            // mark from another volume.
            aSelected.setVisibility(View.GONE);
            if(storage.file.toString().contentEquals(downloadsPath))
                aSelected.setVisibility(View.VISIBLE);

            if(storage.getType() == StorageHelper.StorageVolume.Type.INTERNAL){
                aTipo.setBackgroundResource(R.drawable.ic_storage_internal);
                aNombre.setText("Almacenamiento Interno");
            }else if(storage.getType() == StorageHelper.StorageVolume.Type.EXTERNAL){
                aTipo.setBackgroundResource(R.drawable.ic_storage_minisd);
                aNombre.setText("Tarjeta SD");
            }else if(storage.getType() == StorageHelper.StorageVolume.Type.USB){
                aTipo.setBackgroundResource(R.drawable.ic_storage_usb);
                aNombre.setText("Memoria USB");
            }
            aLugar.setText(storage.file.toString());
            aEstado.setText(getStorageSize(storage.file));

            // The listener is called before the path is saved; apply updates the in-memory
            // preferences at once and writes to disk in the background, so the rebind below
            // already sees the new path.
            itemView.setOnClickListener(v -> {
                listener.onItemClick(storage);

                // Save the selected downloads path
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("DOWNLOADS_PATH", storage.file.toString());
                editor.apply();
                notifyDataSetChanged();
            });
        }

        /**
         * Asks StatFs about the file system holding the file and formats its free and total space.
         * The 64-bit block getters exist only from API 18; on older versions the count is cast to
         * long before multiplying so the product is not computed in int.
         */
        String getStorageSize(File file) {
            StatFs aStat = new StatFs(file.getAbsolutePath());
            float aTotalSize, aAvailableSize;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                aTotalSize = aStat.getBlockCountLong() * aStat.getBlockSizeLong();
                aAvailableSize = aStat.getAvailableBlocksLong() * aStat.getBlockSizeLong();
            } else {
                aTotalSize = (long)aStat.getBlockCount() * aStat.getBlockSize();
                aAvailableSize = (long)aStat.getAvailableBlocks() * aStat.getBlockSize();
            }
            String aSizeBytes = "Bytes", aCapacidadBytes = "Bytes";

            // Each of the three passes divides a value by 1024 if it still exceeds 1024 and
            // advances its unit, so free and total size settle on bytes, KB, MB or GB
            // independently. Example: 3,000,000,000 total bytes becomes 2,929,687.5 KB, then
            // 2,861.02 MB, then 2.79 GB.
            for (int i = 0; i < 3; i++) { //El for es porque depende de que unidad de medida sea lo que se va a mostrar
                if (aTotalSize > 1024) {
                    aTotalSize = aTotalSize / 1024;
                    if (i == 0) aCapacidadBytes = "KB";
                    if (i == 1) aCapacidadBytes = "MB";
                    if (i == 2) aCapacidadBytes = "GB";
                }
                if (aAvailableSize > 1024) {
                    aAvailableSize = aAvailableSize / 1024;
                    if (i == 0) aSizeBytes = "KB";
                    if (i == 1) aSizeBytes = "MB";
                    if (i == 2) aSizeBytes = "GB";
                }
            }
            return String.format("Disponible %.2f %s Total: %.2f %s", aAvailableSize, aSizeBytes, aTotalSize, aCapacidadBytes);
        }
    }
}
