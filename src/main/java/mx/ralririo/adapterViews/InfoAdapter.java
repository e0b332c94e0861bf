/*
 * Shows one anime's details as a header row followed by its episode rows in a RecyclerView, and
 * supplies row heights and section labels to a fast-scroll list. Adapter position 0 is always the
 * header, and position p > 0 shows index p - 1 of the loaded episode page. The full list given to
 * addNewList is copied into the displayed list 25 at a time: addNewList and reverseEpisodes place
 * the first page, and loadMoreEpisodes appends later ones. Episode rows check each downloaded path
 * on disk and against the device storage volumes to choose icons, enabled state and offline text.
 * Clicks, menu choices, ratings and favorite taps go to the OnEpisodeClickListener given to the
 * constructor.
 */
package mx.ralririo.adapterViews;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import mx.ralririo.NekoPage;
import mx.ralririo.R;
import mx.ralririo.classes.RalriRio;
import mx.ralririo.common.Utils;
import mx.ralririo.common.recyclerView.FastScrollRecyclerView;
import mx.ralririo.core.files.StorageHelper;
import mx.ralririo.core.lists.EpisodesList;
import mx.ralririo.core.models.AnimeSummary;
import mx.ralririo.core.models.EpisodeInfo;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class InfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements FastScrollRecyclerView.SectionedAdapter, FastScrollRecyclerView.MeasurableAdapter {

    /**
     * Receives every user action taken in the list. onMenuItemClick gets the adapter position,
     * which is the episode index plus one for the header, and its boolean is returned from the
     * popup's own click listener.
     */
    public interface OnEpisodeClickListener {
        void onEpisodeClick(EpisodeInfo episode);
        boolean onMenuItemClick(int itemPos, MenuItem item, EpisodeInfo episode);
        void onRatingSync(AnimeSummary detalles, int rate, int oldrate);
        void onFavoriteSync(AnimeSummary detalles, boolean sync, boolean newFav);
    }

    /**
     * Only position 0 gets TYPE_HEADER (see isPositionHeader). Every other position is TYPE_ITEM.
     */
    private static final int TYPE_HEADER = 2;
    private static final int TYPE_ITEM = 1;

    /**
     * Set in onCreateViewHolder from the parent view. The popup menus and the rating dialog use
     * it, so it is null until the first holder has been created.
     */
    private Context context;
    /**
     * The most recently inflated header view. getViewTypeHeight reports its real height once it
     * exists.
     */
    private View header;
    /**
     * Episodes currently shown: the first page of 25 plus any pages added by loadMoreEpisodes.
     */
    private AnimeSummary mEpisodes;
    /**
     * Full episode list. It is paged into mEpisodes 25 at a time. The header binds from it.
     */
    private AnimeSummary mItemList;
    /**
     * Read once in the constructor and replaced only by updateAllList. Episode rows use it for
     * their enabled state and their offline text, and the rating button uses it too.
     */
    private boolean online = false;
    private boolean orderDesc = true;
    /**
     * Filled once at construction. Row binding looks for each volume's path inside an episode's
     * path to find out which kind of storage holds the file.
     */
    private final List<StorageHelper.StorageVolume> storageList;
    private final OnEpisodeClickListener listener;

    /**
     * online becomes true only when an active network exists and its state is CONNECTED. In every
     * other case it keeps its initial false.
     */
    public InfoAdapter(OnEpisodeClickListener listener) {
        this.listener = listener;
        storageList = StorageHelper.getStorages(true);

        ConnectivityManager cm = (ConnectivityManager) NekoPage.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                online = true;
            }
        } else {
            online = false;
        }
    }

    /**
     * Gives the fast scroller a height for each view type. The header uses the measured view when
     * one has been inflated and the dimension resource otherwise. Unknown types count as 0.
     */
    @Override
    public int getViewTypeHeight(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int viewType) {
        if (viewType == TYPE_ITEM) {
            return recyclerView.getResources().getDimensionPixelSize(R.dimen.episode_height);
        }
        if (viewType == TYPE_HEADER) {
            if (header != null) return header.getHeight();
            return recyclerView.getResources().getDimensionPixelSize(R.dimen.header_height);
        }
        return 0;
    }

    /**
     * Builds the fast-scroll bubble text from the full list at i - 1. For example, position 3
     * shows the number of mItemList entry 2. Loaded pages are copied in order from the front of
     * that list, so the index matches the row shown. The header gets an empty label.
     */
    @Override
    public String getSectionName(int i) {
        if (!isPositionHeader(i))
            return mItemList.episodesList.get(i - 1).number + "";
        return "";
    }

    /**
     * Takes an adapter position, so the header offset must already be included.
     */
    public void updateEpisode(int position) {
        notifyItemChanged(position);
    }

    /**
     * Both methods only rebind the header. The header reads rating and favorite state from the
     * AnimeSummary it was bound with.
     */
    public void updateRating() { notifyItemChanged(0); }
    public void updateFavorite(boolean isFav) { notifyItemChanged(0); }

    /**
     * Sets the online flag and shows the given list from its first page, as addNewList does.
     * Before addNewList there is no list to replace.
     */
    public void updateAllList(EpisodesList episodes, boolean isOnline) {
        if (online != isOnline) {
            online = isOnline;
        }
        if (mItemList != null) {
            mItemList.episodesList = episodes;
            addNewList(mItemList);
        }
    }

    public boolean getCurrentSort() {
        return orderDesc;
    }

    /**
     * orderDesc true means this call sorts by episode number descending, and false means
     * ascending. The flag is flipped at the end, so getCurrentSort reports the direction the next
     * call will use. The displayed list then drops back to the first page, so paging starts again
     * from page 2.
     */
    public void reverseEpisodes() {
        if (orderDesc) Collections.sort(mItemList.episodesList,
                (s1, s2) -> Integer.compare(s2.number, s1.number));
        else Collections.sort(mItemList.episodesList,
                (s1, s2) -> Integer.compare(s1.number, s2.number));

        mEpisodes.episodesList.clear();
        // Copies at most the first 25 episodes: 40 episodes copy 25, and 10 episodes copy all 10.
        int limit = 25;
        if (mItemList.episodesList.size() <= limit) limit = mItemList.episodesList.size();
        for (int i = 0; i < limit; i++) mEpisodes.episodesList.add(mItemList.episodesList.get(i));

        // The whole list is notified, since rows of later pages are gone. The notify is posted so
        // it runs after the current call returns, not in the middle of a layout pass.
        new Handler().post(this::notifyDataSetChanged);
        orderDesc = !orderDesc;
    }

    /**
     * pageNum is 1-based, and page n covers indexes (n - 1) * 25 up to n * 25. With 60 episodes,
     * items is ceil(2.4) = 3: page 2 copies 25..49, page 3 stops at the list end and copies
     * 50..59, and page 4 returns without change. Page 1 is placed by addNewList and
     * reverseEpisodes, and this method appends whatever page it is given without checking what is
     * already loaded.
     */
    public void loadMoreEpisodes(int pageNum) {
        int oldSize = mEpisodes.episodesList.size();
        int limit = 25;
        int index = (pageNum - 1) * limit;
        double items = Math.ceil((double) mItemList.episodesList.size() / (double) limit);
        int end = index + limit;
        if (pageNum == items) end = mItemList.episodesList.size();
        if (pageNum > items) return;
        for (int i = index; i < end; i++) mEpisodes.episodesList.add(mItemList.episodesList.get(i));
        // Adds one to the start because the header holds position 0. From 25 loaded rows plus 10
        // new ones, positions 26 to 35 are announced. The size is read when the posted runnable
        // runs.
        new Handler().post(() -> notifyItemRangeInserted(oldSize + 1, mEpisodes.episodesList.size() - oldSize));
    }

    /**
     * Must be called before reverseEpisodes, loadMoreEpisodes or updateAllList, since those read
     * mItemList and mEpisodes. It keeps the given summary as the full list and builds a display
     * copy holding only the first page, at most 25 entries. Then it posts a full refresh.
     */
    public void addNewList(AnimeSummary item) {
        mItemList = item;
        mEpisodes = new AnimeSummary(mItemList);
        mEpisodes.episodesList.clear();
        int limit = 25;
        if (mItemList.episodesList.size() <= limit) limit = mItemList.episodesList.size();
        for (int i = 0; i < limit; i++) mEpisodes.episodesList.add(mItemList.episodesList.get(i));
        new Handler().post(this::notifyDataSetChanged);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Keeps the parent's context for the popup menus and dialogs created later from bound
        // rows.
        context = parent.getContext();
        RecyclerView.ViewHolder vh;
        switch (viewType) {
            case TYPE_ITEM:
                View item = LayoutInflater.from(context).inflate(R.layout.recycler_capitulos, parent, false);
                TextView aTitulo = item.findViewById(R.id.textGroup);
                TextView aEstado = item.findViewById(R.id.textGroup2);
                Button aMenu = item.findViewById(R.id.buttonMore);
                ImageView aRuta = item.findViewById(R.id.savedPath);
                ImageView aImage = item.findViewById(R.id.imageView1);
                ProgressBar aProgress = item.findViewById(R.id.progressBar);
                vh = new RecyclerItemViewHolder(item, aTitulo, aEstado, aMenu, aRuta, aImage, aProgress);
                break;
            case TYPE_HEADER:
                header = LayoutInflater.from(context).inflate(R.layout.recycler_detalles, parent, false);
                // The details block stays hidden until RecyclerHeaderViewHolder.bind shows it. A
                // header created before any list is set therefore shows no details.
                header.findViewById(R.id.details).setVisibility(View.GONE);
                ImageView aImagen = header.findViewById(R.id.imagen);
                TextView aTitulop = header.findViewById(R.id.titulo);
                TextView aTipo = header.findViewById(R.id.tipo);
                TextView aEstadop = header.findViewById(R.id.estado);
                TextView aEpisodios = header.findViewById(R.id.episodios);
                TextView aDuracion = header.findViewById(R.id.duracion);
                TextView aGeneros = header.findViewById(R.id.generos);
                TextView aSinopsis = header.findViewById(R.id.sinopsis);
                TextView aTemporada = header.findViewById(R.id.temporada);
                TextView aYear = header.findViewById(R.id.ani_year);
                TextView aCalificacion = header.findViewById(R.id.rating);
                LinearLayout aFavorito = header.findViewById(R.id.add_favorite);
                LinearLayout aRate = header.findViewById(R.id.show_rate);
                vh = new RecyclerHeaderViewHolder(header, aImagen, aTitulop, aTipo, aEstadop,
                        aEpisodios, aDuracion, aGeneros, aSinopsis, aFavorito, aRate,
                        aYear, aTemporada, aCalificacion);
                break;
            default:
                // Reached only for a view type other than the two returned by getItemViewType.
                throw new RuntimeException("There is no type that matches the type " + viewType +
                        " make sure your using types correctly");
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Episode rows bind index position - 1 of the loaded page. The header is bound only after
        // addNewList has run, and it uses the full list so its counts cover every episode, not
        // just loaded pages.
        if (!isPositionHeader(position)) {
            RecyclerItemViewHolder vh = (RecyclerItemViewHolder) holder;
            vh.bind(position - 1, listener);
        }
        else if (isPositionHeader(position)) {
            if (mEpisodes != null) {
                RecyclerHeaderViewHolder vh = (RecyclerHeaderViewHolder) holder;
                vh.bind(mItemList);
            }
        }
    }

    /**
     * 0 until addNewList sets mItemList, then the number of episodes loaded so far. Before any
     * list, the adapter therefore holds only the header.
     */
    private int getBasicItemCount() {
        return mItemList == null ? 0 : mEpisodes.episodesList.size();
    }

    @Override
    public int getItemCount() {
        //add 1 for the header
        return getBasicItemCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;
        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }


    /**
     * Holds the views of one episode row. It is an inner class, so bind reads the adapter's
     * mEpisodes, online, storageList and context directly.
     */
    private class RecyclerItemViewHolder extends RecyclerView.ViewHolder {
        private TextView aTitulo;
        private TextView aEstado;
        private Button aMenu;
        private ImageView aRuta;
        private ImageView aImage;
        private ProgressBar aProgress;

        RecyclerItemViewHolder(View itemView, TextView vTitulo, TextView vEstado,
                                   Button vMenu, ImageView vRuta, ImageView vImage,
                                   ProgressBar vProgress) {
            super(itemView);
            aTitulo = vTitulo;
            aEstado = vEstado;
            aMenu = vMenu;
            aRuta = vRuta;
            aImage = vImage;
            aProgress = vProgress;
        }

        /**
         * Holders are reused, so every visible state is set again on each bind. The code treats
         * status 4 as a file expected at item.path, and statuses 1 and 2 as shown with the
         * downloads icon. The status and path checks may change the EpisodeInfo itself.
         */
        @SuppressWarnings("deprecation")
        void bind(int position, OnEpisodeClickListener listener) {
            final EpisodeInfo item = mEpisodes.episodesList.get(position);

            // The storage icon starts hidden and the row's enabled state follows online. A file
            // found on disk below enables the row even when offline.
            aRuta.setVisibility(View.GONE);
            itemView.setEnabled(online);
            aMenu.setEnabled(online);
            if (!item.image.contentEquals("")) NekoPage.getImageLoader().displayImage(item.image, aImage);
            else aImage.setImageResource(R.drawable.novideomagen);
            if (item.status == 4) {
                File archivo = new File(item.path.replace("file://", ""));
                // A missing file on an internal volume resets the episode to status 0 with an
                // empty path. A missing file under any other volume type keeps status 4, and the
                // row keeps its online-based enabled state.
                if (!archivo.exists()) {
                    for (int i = 0; i < storageList.size(); i++) {
                        if (item.path.contains(storageList.get(i).file + "/")) {
                            if (storageList.get(i).getType() == StorageHelper.StorageVolume.Type.INTERNAL) {
                                item.status = 0;
                                item.path = "";
                                break;
                            }
                        }
                    }
                } else if (!archivo.isDirectory()){
                    aRuta.setVisibility(View.VISIBLE);
                    itemView.setEnabled(true);
                    aMenu.setEnabled(true);
                    for (int i = 0; i < storageList.size(); i++) {
                        if (item.path.contains(storageList.get(i).file + "/")) {
                            if (storageList.get(i).getType() == StorageHelper.StorageVolume.Type.INTERNAL)
                                aRuta.setBackgroundResource(R.drawable.ic_storage_internal);
                            if (storageList.get(i).getType() == StorageHelper.StorageVolume.Type.EXTERNAL)
                                aRuta.setBackgroundResource(R.drawable.ic_storage_minisd);
                            if (storageList.get(i).getType() == StorageHelper.StorageVolume.Type.USB)
                                aRuta.setBackgroundResource(R.drawable.ic_storage_usb);
                            break;
                        }
                    }
                    // A frame of the local video is used as the thumbnail only when the episode
                    // has no image URL.
                    if (item.image.contentEquals("")) getVideoThumbnail(archivo.getAbsolutePath());
                } else {
                    item.status = 0;
                }
            }
            // Also reached when a status 4 episode was just reset to 0 above, in which case no
            // icon is set here.
            if (item.status == 2 || item.status == 1) {
                aRuta.setBackgroundResource(R.drawable.ic_menu_downloads);
                aRuta.setVisibility(View.VISIBLE);
            }
            // The progress bar scales playPosition against duration. The same two values feed the
            // time text below.
            aProgress.setMax(item.duration);
            aProgress.setProgress(item.playPosition);
            // Offline rows get the prefix "No disponible sin conexión" unless status is still 4.
            // For example, a viewed episode with playPosition 0, offline and not downloaded reads
            // "No disponible sin conexión - Visto".
            if (item.isViewed) {
                if (item.playPosition == 0) {
                    if (online || item.status == 4) aEstado.setText("Visto");
                    else aEstado.setText("No disponible sin conexión - Visto");
                } else {
                    if (online || item.status == 4) aEstado.setText(
                            String.format(Locale.US, "Visto %s / %s",
                            Utils.millisToString(item.playPosition),
                            Utils.millisToString(item.duration)));
                    else aEstado.setText(
                            String.format(Locale.US, "No disponible sin conexión - Visto %s / %s",
                            Utils.millisToString(item.playPosition),
                            Utils.millisToString(item.duration)));
                }
                aTitulo.setText(item.title);
                // Viewed titles are struck through. The else branch clears that flag, because a
                // reused view would otherwise keep it from an earlier row.
                aTitulo.setPaintFlags(aTitulo.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                if (item.playPosition > 0) {
                    if (online || item.status == 4) aEstado.setText(
                            String.format(Locale.US, "Pendiente %s / %s",
                            Utils.millisToString(item.playPosition),
                            Utils.millisToString(item.duration)));
                    else aEstado.setText(
                            String.format(Locale.US, "No disponible sin conexión - Pendiente %s / %s",
                            Utils.millisToString(item.playPosition),
                            Utils.millisToString(item.duration)));
                } else {
                    if (online || item.status == 4) aEstado.setText("");
                    else aEstado.setText("No disponible sin conexión");
                }
                aTitulo.setText(item.title);
                aTitulo.setPaintFlags(aTitulo.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
            }
            // Captures the EpisodeInfo bound now, so a click reports the episode shown at bind
            // time.
            itemView.setOnClickListener(v -> {
                listener.onEpisodeClick(item);
            });
            // The menu is rebuilt on every click so it reflects the episode's current status and
            // file.
            aMenu.setOnClickListener(v -> {
                PopupMenu popup = new PopupMenu(context, v);
                popup.getMenu().add(1, R.id.action_download, 1, "Descargar");
                popup.getMenu().add(1, R.id.action_play, 2, "Reproducir");
                // For status 4 with its file still on disk, Delete takes Download's place at order
                // 1. Statuses 1 and 2 swap Download for going to downloads. An empty path keeps
                // the default entries.
                if (!item.path.contentEquals("")) {
                    if (item.status == 4) {
                        if (new File(item.path.replace("file://", "")).exists()) {
                            popup.getMenu().removeItem(R.id.action_download);
                            popup.getMenu().add(1, R.id.action_delete, 1, "Eliminar");
                        }
                    } else if (item.status == 1 || item.status == 2) {
                        popup.getMenu().removeItem(R.id.action_download);
                        popup.getMenu().add(1, R.id.action_downloads, 1, "Ir a descargas");
                    }
                }
                // Sharing is offered only for a non-empty image that does not contain "jkanime".
                // The default text links the episode through its source and number.
                if (item.image != null) {
                    if (!item.image.contentEquals("") && !item.image.contains("jkanime")) {
                        MenuItem sAction = popup.getMenu().add(1, R.id.action_share, 2, "Compartir");
                        ShareActionProvider provider = new ShareActionProvider(context);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, item.title);
                        intent.putExtra(Intent.EXTRA_TEXT, RalriRio.HOSTv1 + "/" + item.source + "/" + item.number + "/");
                        provider.setShareIntent(intent);
                        MenuItemCompat.setActionProvider(sAction, provider);
                        // Once a share target is chosen, the intent is replaced with one whose
                        // link omits the episode number.
                        provider.setOnShareTargetSelectedListener((source, in) -> {
                            Intent sIntent = new Intent(Intent.ACTION_SEND);
                            sIntent.setType("text/plain");
                            sIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
                            sIntent.putExtra(Intent.EXTRA_TEXT, RalriRio.HOSTv1 + "/" + item.source + "/");
                            source.setShareIntent(sIntent);
                            return false;
                        });
                    }
                }

                // One menu id is used for both directions. The label depends on isViewed, and the
                // listener decides what to do.
                if (item.isViewed) {
                    popup.getMenu().add(1, R.id.action_mark, 3, "Marcar como no visto");
                } else {
                    popup.getMenu().add(1, R.id.action_mark, 3, "Marcar como visto");
                }
                // position is the episode index, so + 1 turns it back into the adapter position
                // the listener expects.
                popup.setOnMenuItemClickListener(item1 -> listener.onMenuItemClick(position + 1, item1, item));
                popup.show();
            });
        }
        /**
         * Starts a new background task on each call. Its result is drawn into this holder's image
         * view.
         */
        private void getVideoThumbnail(String path) {
            new VideoThumbnailTask().execute(path);
        }
        /**
         * Shows a loading image first. The background step either loads a frame cached in the
         * image loader's disk cache, or extracts and caches one, and the result is drawn on the UI
         * thread.
         */
        private class VideoThumbnailTask extends AsyncTask<String, Void, Bitmap> {
            @Override
            protected void onPreExecute() {
                aImage.setImageResource(R.drawable.loadingimag);
            }
            @Override
            protected Bitmap doInBackground(String... url) {
                // The cache is keyed by the video path, so a frame is extracted only once per
                // file. Later binds decode the cached file.
                if (!NekoPage.getImageLoader().getDiskCache().get(url[0]).exists()) {
                    FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
                    try {
                        retriever.setDataSource(url[0]);
                        // Takes half of the duration metadata and multiplies it by 1000 for
                        // getFrameAtTime. For example, 1440000 becomes 720000 and then 720000000.
                        // Missing metadata makes parseLong throw, and the catch below handles
                        // that.
                        long duration = Long.parseLong(retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION)) / 2;
                        Bitmap mBitmap = retriever.getFrameAtTime(duration * 1000, FFmpegMediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        // The frame is written to the disk cache, its in-memory copy is recycled,
                        // and a fresh bitmap is decoded from the cached file.
                        NekoPage.getImageLoader().getDiskCache().save(url[0], mBitmap);
                        mBitmap.recycle();
                        return BitmapFactory.decodeFile(NekoPage.getImageLoader().getDiskCache().get(url[0]).getAbsolutePath());
                    } catch (IOException | RuntimeException ex) {
                        ex.printStackTrace();
                    } finally {
                        retriever.release();
                    }
                } else {
                    return BitmapFactory.decodeFile(NekoPage.getImageLoader().getDiskCache().get(url[0]).getAbsolutePath());
                }
                return null;
            }
            @Override
            protected void onPostExecute(Bitmap result) {
                // A null result, from a failed extraction or decode, shows the no-video
                // placeholder.
                if (result == null) {
                    aImage.setImageResource(R.drawable.novideomagen);
                } else {
                    aImage.setImageBitmap(result);
                }
            }
        }
    }


    /**
     * Holds the header views and fills them from an AnimeSummary, turning codes into Spanish
     * labels. Its click handlers use the adapter's listener, online flag and context.
     */
    @SuppressWarnings({"IfCanBeSwitch", "deprecation"})
    private class RecyclerHeaderViewHolder extends RecyclerView.ViewHolder {
        private View parent;
        private ImageView aImagen;
        private TextView aTitulo;
        private TextView aTipo;
        private TextView aEstado;
        private TextView aEpisodios;
        private TextView aDuracion;
        private TextView aGeneros;
        private TextView aSinopsis;
        private LinearLayout aFavorito;
        private LinearLayout aRate;
        private TextView aYear;
        private TextView aTemporada;
        private TextView aCalificacion;

        RecyclerHeaderViewHolder(View itemView, ImageView vImagen, TextView vTitulo,
                                     TextView vTipo, TextView vEstado, TextView vEpisodios,
                                     TextView vDuracion, TextView vGeneros, TextView vSinopsis,
                                     LinearLayout vFavorito, LinearLayout vRate,
                                     TextView vYear, TextView vTemporada, TextView vCalificacion) {
            super(itemView);
            parent = itemView;
            aImagen = vImagen;
            aTitulo = vTitulo;
            aTipo = vTipo;
            aEstado = vEstado;
            aEpisodios = vEpisodios;
            aDuracion = vDuracion;
            aGeneros = vGeneros;
            aSinopsis = vSinopsis;
            aFavorito = vFavorito;
            aRate = vRate;
            aYear = vYear;
            aTemporada = vTemporada;
            aCalificacion = vCalificacion;
        }

        // Maps comma-separated numbers to names by their index in the table. For example, "1,4"
        // gives "Accion, Comedia". Index 0 maps to "", so "0,2" gives just "Aventura". A
        // non-numeric part or an index past the table throws. Null or empty input returns "".
        String getDecodeGenres(String genres) {
            if (!(genres == null || genres.contentEquals(""))) {
                String[] generos = {"", "Accion", "Aventura", "Autos", "Comedia", "Demencia",
                        "Demonios", "Misterio", "Drama", "Ecchi", "Fantasia", "Juegos", "Hentai",
                        "Historico", "Terror", "Niños", "Magia", "Artes Marciales", "Mecha",
                        "Musica", "Parodia", "Samurai", "Romance", "Colegial", "Sci-Fi", "Shoujo",
                        "Psicologico", "Shounen", "Shounen Ai", "Space", "Deportes", "Super Poderes",
                        "Vampiros", "Yaoi", "Yuri", "Harem", "Cosas de la vida", "Sobrenatural",
                        "Militar", "Policial", "Shoujo Ai", "Thriller", "Seinen", "Josei"};
                String[] numeros = genres.split(",");
                genres = "";
                for (String numero : numeros) {
                    if (genres.contentEquals("")) {
                        genres = generos[Integer.parseInt(numero)];
                    } else {
                        genres = genres + ", " + generos[Integer.parseInt(numero)];
                    }
                }
                return genres;
            } else {
                return "";
            }
        }

        void bind(AnimeSummary anime) {
            // Shows the details block that onCreateViewHolder hid.
            parent.findViewById(R.id.details).setVisibility(View.VISIBLE);
            NekoPage.getImageLoader().displayImage(anime.image, aImagen);
            aTitulo.setText(anime.title);
            // TV, Movie and Special are translated, and any other type is shown as it is.
            switch (anime.type) {
                case "TV":
                    aTipo.setText("Serie");
                    break;
                case "Movie":
                    aTipo.setText("Pelicula");
                    break;
                case "Special":
                    aTipo.setText("Especial");
                    break;
                default:
                    aTipo.setText(anime.type);
            }
            // Only three status codes set text. Any other value leaves whatever text the view
            // already had.
            switch (anime.status) {
                case "finished":
                    aEstado.setText("Finalizado");
                    break;
                case "currently":
                    aEstado.setText("En emision");
                    break;
                case "noyet":
                    aEstado.setText("Por estrenar");
                    break;
            }
            aCalificacion.setText(String.valueOf(anime.rating));
            // The episodes label is hidden only when both the stated count and the list are 0.
            if (anime.episodes == 0 && anime.episodesList.size() == 0) parent.findViewById(R.id.text_epi).setVisibility(View.GONE);
            else parent.findViewById(R.id.text_epi).setVisibility(View.VISIBLE);
            if (anime.duration == 0) parent.findViewById(R.id.text_dura).setVisibility(View.GONE);
            else parent.findViewById(R.id.text_dura).setVisibility(View.VISIBLE);
            // Airing titles show "listed/total" with two-digit padding, for example 7 of 12 shows
            // "07/12". An unknown total shows "??", or "???" once the count reaches three digits,
            // for example "105/???".
            if (anime.episodesList.size() != 0 && anime.status.contentEquals("currently")) {
                if (anime.episodes != 0) aEpisodios.setText(String.format(
                        "%02d", anime.episodesList.size()) + "/" + String.format("%02d", anime.episodes));
                else aEpisodios.setText(String.format("%02d", anime.episodesList.size()) + "/" +
                            (String.format("%02d", anime.episodesList.size()).length() > 2 ? "???" : "??"));
            } else {
                aEpisodios.setText(String.valueOf(anime.episodes));
            }
            // Durations over 60 are split into hours and rounded minutes. 90 gives "1hr. y 30
            // min.", 150 gives "2hrs. y 30 min." and 120 gives "2hrs.". A duration of 60 or less
            // is shown as minutes per episode.
            if (anime.duration > 60) {
                double dura1 = (anime.duration / 60F);
                int horas = (int) Math.floor(dura1);
                dura1 = dura1 - Math.floor(dura1);
                dura1 = (dura1 * 60);
                int minutos = (int) Math.round(dura1);
                if ((minutos) > 0)
                    if (horas > 1) aDuracion.setText(horas + "hrs. y " + minutos + " min.");
                    else aDuracion.setText(horas + "hr. y " + minutos + " min.");
                else aDuracion.setText(horas + "hrs.");
            } else aDuracion.setText(anime.duration + " min por episodio.");
            aGeneros.setText(getDecodeGenres(anime.genres));
            aSinopsis.setText(anime.synopsis);
            // The text before the first "-" becomes the year and the next part is read as the
            // month. Months 1-3, 4-6, 7-9 and 10-12 map to the four seasons, so "07" gives
            // "Verano". A value with no "-" makes fecha[1] throw.
            if (anime.premerieAt != null) {
                if (!anime.premerieAt.contentEquals("")) {
                    String[] fecha = anime.premerieAt.split("-");
                    aYear.setText(fecha[0]);
                    int mes = Integer.parseInt(fecha[1]);
                    if ((mes >= 1 && mes <= 3)) aTemporada.setText("Invierno");
                    else if ((mes >= 4 && mes <= 6)) aTemporada.setText("Primavera");
                    else if ((mes >= 7 && mes <= 9)) aTemporada.setText("Verano");
                    else if ((mes >= 10 && mes <= 12)) aTemporada.setText("Otoño");
                }
            }
            // Both icons show the stored favorite flag and whether myRate is above 0.
            if (anime.isFavorite) parent.findViewById(R.id.icon_favorite).setBackgroundResource(R.drawable.ic_info_heart_full);
            else parent.findViewById(R.id.icon_favorite).setBackgroundResource(R.drawable.ic_info_heart);
            if (anime.myRate > 0) parent.findViewById(R.id.icon_rate).setBackgroundResource(R.drawable.ic_info_rate);
            else parent.findViewById(R.id.icon_rate).setBackgroundResource(R.drawable.ic_info_rate_outline);
            // Offline, a toast is shown and no dialog opens. The dialog starts at the current
            // myRate. On accept, the rating is truncated to an int, for example 3.5 becomes 3. It
            // is sent with the old rating only if it is above 0 and differs from myRate.
            aRate.setOnClickListener(v -> {
                if (online) {
                    View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.anime_rating, null);
                    TextView aNombre = mView.findViewById(R.id.rating_name);
                    RatingBar aRating = mView.findViewById(R.id.rating_bar);
                    aRating.setRating(anime.myRate);
                    aNombre.setText(anime.title);
                    new MaterialDialog.Builder(context)
                            .title("Calificar")
                            .titleColor(NekoPage.getAppResources().getColor(R.color.colorAccent))
                            .iconRes(R.drawable.ic_info_rate)
                            .customView(mView, true)
                            .positiveText("ACEPTAR")
                            .onPositive((dialog, which) -> {
                                if (((int) aRating.getRating()) > 0) {
                                    if (((int) aRating.getRating()) != anime.myRate)
                                        listener.onRatingSync(anime, (int) aRating.getRating(), anime.myRate);
                                }
                            })
                            .show();
                } else {
                    Toast.makeText(parent.getContext(), "Se necesita estar conectado a internet para calificar.",
                            Toast.LENGTH_LONG).show();
                }
            });
            // The flag passed as newFav is the opposite of the isFavorite value this header was
            // bound with.
            aFavorito.setOnClickListener(v -> {
                // The APP_ASYNC preference, default true, is passed to the listener as sync.
                boolean sync = PreferenceManager.getDefaultSharedPreferences(NekoPage.getAppContext()).
                        getBoolean("APP_ASYNC", true);
                if (!anime.isFavorite) {
                    // The heart icon is toggled before the listener runs. anime.isFavorite itself
                    // is not changed here.
                    parent.findViewById(R.id.icon_favorite).setBackgroundResource(R.drawable.ic_info_heart_full);
                    listener.onFavoriteSync(anime, sync, true);
                } else {
                    parent.findViewById(R.id.icon_favorite).setBackgroundResource(R.drawable.ic_info_heart);
                    listener.onFavoriteSync(anime, sync, false);
                }
            });
        }
    }
}
