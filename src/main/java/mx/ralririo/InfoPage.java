/*
 * Shows one anime's details and episode list, built from the intent extras, and lets the user
 * play, download, delete or mark its episodes. On the first resume, a background task either
 * refreshes the stored record or fetches the anime from the remote API. It falls back to an
 * alternative source or to locally cached episodes, then posts onInfoReady to fill the adapter and
 * hide the loading ring. The download and media services are bound through helpers between onStart
 * and onStop, and their callbacks copy episode statuses into mAnime.episodesList and refresh rows.
 * A network receiver lives between onResume and onPause. It reloads or re-renders the list as
 * connectivity changes, driven by the shared flags firstRun, isOnlineList and showOffline.
 */
package mx.ralririo;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.List;

import mx.ralririo.adapterViews.InfoAdapter;
import mx.ralririo.classes.RalriRio;
import mx.ralririo.common.Utils;
import mx.ralririo.common.recyclerView.FastScrollRecyclerView;
import mx.ralririo.common.utils.Log;
import mx.ralririo.common.utils.network.NetworkUtils;
import mx.ralririo.core.NetworkStateReceiver;
import mx.ralririo.core.db.AnimeRepository;
import mx.ralririo.core.db.EpisodesRepository;
import mx.ralririo.core.db.FavoritesRepository;
import mx.ralririo.core.db.RatedRepository;
import mx.ralririo.core.db.StorageHelper;
import mx.ralririo.core.models.AnimeInfo;
import mx.ralririo.core.models.AnimeSummary;
import mx.ralririo.core.models.DownloadSummary;
import mx.ralririo.core.models.EpisodeInfo;
import mx.ralririo.pages.player.MediaPlayerPage;
import mx.ralririo.services.downloads.DownloadService;
import mx.ralririo.services.downloads.DownloadServiceActivity;
import mx.ralririo.services.mediaplayer.MediaService;
import mx.ralririo.services.mediaplayer.MediaServiceActivity;
import mx.ralririo.sync.RESTResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for four parties: the episode adapter, both service clients, the download
 * service itself and the network receiver. All their callbacks land here and mutate the same
 * mAnime object.
 */
public class InfoPage extends AppCompatActivity implements
        InfoAdapter.OnEpisodeClickListener,
        DownloadService.Client.Callback,
        DownloadService.Callback,
        View.OnClickListener,
        MediaService.Client.Callback,
        NetworkStateReceiver.NetworkStateReceiverListener
{
    //region FINALS ids
    public static int ACTIVITY_ID = 35400;
    /**
     * Result code set just before finish() when the anime's information cannot be obtained, so the
     * launching screen can tell this exit apart from a normal one.
     */
    public static int NO_CACHE = 2;
    //endregion

    //flasg
    private static boolean firstRun = true;
    //callback api
    private final DownloadServiceActivity.Helper mHelper = new DownloadServiceActivity.Helper(this, this);
    /**
     * Both helpers receive this activity as context and as callback target; onStart and onStop
     * drive them, and they report back through the onConnected overloads and onDisconnected.
     */
    private final MediaServiceActivity.Helper vHelper = new MediaServiceActivity.Helper(this, this);
    //dynamic data
    protected NetworkStateReceiver networkStateReceiver;//network check
    /**
     * Created in onCreate, so it is non-null for every later lifecycle and callback method.
     */
    protected InfoAdapter recyclerAdapter;
    /**
     * Set by onConnected(MediaService) and cleared by onDisconnected; every play path calls
     * loadAndCreate on it.
     */
    protected MediaService mVService;
    /**
     * Set by onConnected(DownloadService), which also registers this activity for download events;
     * the enqueue paths check it for null before use.
     */
    protected DownloadService mService;
    //data objects
    private AnimeSummary mAnime = null;//anime object
    /**
     * The four repositories are fetched in onCreate with get(this) and then read from both the UI
     * thread and background loaders.
     */
    private EpisodesRepository mEpisodeRepository = null;//database
    private AnimeRepository mAnimeRepository = null;//database
    private FavoritesRepository mFavoritesRepository = null;//database
    private RatedRepository mRatedRepository = null;//database
    //region Material Elements
    private TextView loadingText;
    /**
     * Shown in onCreate and hidden only by onInfoReady, so it stays visible for any load path that
     * never posts onInfoReady.
     */
    private LinearLayout loadingRing;
    /**
     * Collapsed without animation on the first resume and expanded with animation in onInfoReady.
     */
    private AppBarLayout bar;
    //endregion
    //pagination status
    private boolean loading = false;
    /**
     * Guards remoteLogout so the splash screen is launched and this activity finished at most
     * once, even if several background replies return 403.
     */
    private boolean finished = false;
    /**
     * Next episode page to request; recomputed from the adapter size on each qualifying scroll and
     * reset to 1 when the sort order is flipped.
     */
    private int page = 1;
    private int items;
    /**
     * The three scroll metrics below are overwritten on every downward scroll and used only for
     * the near-end test in the scroll listener.
     */
    private int visibleItemCount;
    private int totalItemCount;
    private int pastVisiblesItems;

    /**
     * Service binding follows the visible lifetime, so mService and mVService are only populated
     * between onStart and onStop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        //region Service startup
        mHelper.onStart();
        // The media helper starts after the download helper; onConnected may arrive for either one
        // first, so neither handler relies on the other service.
        vHelper.onStart();
        //endregion
    }

    /**
     * Stopping the helpers here is what eventually leads to onDisconnected, which drops both
     * service references.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        //region Service Stop
        mHelper.onStop();
        vHelper.onStop();
        //endregion
    }

    /**
     * Handles the player's result: a toast when no video server was found, and a row refresh on a
     * normal return.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == MediaPlayerPage.ACTIVITY_ID)// Response Video Player
        {
            // NO_VIDEO_URI and RESULT_OK are checked independently; only the player decides which
            // one it sends.
            if (resultCode == MediaPlayerPage.NO_VIDEO_URI)//Sin servidores de videos
            {
                Toast.makeText(this, "No se pudieron detectar servidores de este episodio.", Toast.LENGTH_SHORT).show();
            }

            if (resultCode == RESULT_OK)//Proceso Normal
            {
                if(data != null)
                {
                    // getIntExtra defaults to 0, so a missing extra and an explicit 0 both take
                    // the full-rebuild branch below.
                    int lastItem = data.getIntExtra("LastItemPlayed", 0);
                    // A non-zero value is passed straight to updateEpisode as the row to redraw;
                    // otherwise the whole list is rebuilt from mAnime.
                    if(lastItem != 0)
                        recyclerAdapter.updateEpisode(lastItem);
                    else
                        recyclerAdapter.addNewList(mAnime);
                }
            }
        }
        // Called after the local handling and for every request code, so other result consumers
        // still see the result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //region Activity Code
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // firstRun is static and therefore shared by every instance; resetting it here makes this
        // instance's first onResume run the full load again. It turns false only at the end of
        // onInfoReady, so each resume before that point starts another load.
        InfoPage.firstRun = true;
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_info_page);

        bar = findViewById(R.id.app_bar);
        CollapsingToolbarLayout toolBarLayout = findViewById(R.id.toolbar_layout);

        //region extraentando variables
        AnimeInfo mInfo = new AnimeInfo(getIntent().getExtras());//recovering extra info from bunlde
        // The title comes from the extras immediately, before any network or database work.
        setTitle(mInfo.title);//setting title
        // This summary is only the starting point: onResume replaces mAnime with the stored record
        // or with the remote result.
        mAnime = new AnimeSummary(mInfo);//converting enter anime to anime object with less info

        mFavoritesRepository = FavoritesRepository.get(this);//inicializando base de favoritos
        mEpisodeRepository = EpisodesRepository.get(this);//inicializando repositorio de episodios
        mAnimeRepository = AnimeRepository.get(this);//inicializando repositorio de animes
        mRatedRepository = RatedRepository.get(this);//inicializando repositorio de calificados

        //region inicializando material view default elementos
        Toolbar toolbar = findViewById(R.id.toolbar);
        // With home-as-up enabled, the home item is routed to onBackPressed in
        // onOptionsItemSelected.
        this.setSupportActionBar(toolbar);
        if(null != this.getSupportActionBar())
        {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setHomeButtonEnabled(true);
        }
        //endregion
        // inflando Recycler View
        FastScrollRecyclerView rv = findViewById(R.id.recyclerView);
        //inicializando adaptar
        recyclerAdapter = new InfoAdapter(this);
        // The scroll listener captures this manager to read child count, item count and first
        // visible position.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        rv.setLayoutManager(mLayoutManager);
        rv.setAdapter(recyclerAdapter);
        // Colours the fast-scroll popup with the primary colour from the app-wide resources.
        rv.setPopupBgColor(NekoPage.getAppResources().getColor(R.color.colorPrimary));
        rv.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls (dy > 0) can trigger loading another page; upward scrolls
                // and layout passes with dy of 0 do nothing.
                if(dy > 0)
                {
                    visibleItemCount = mLayoutManager.getChildCount();
                    // Subtracting 3 fires the request three rows before the real end. Example:
                    // with 60 items, totalItemCount is 57; 8 visible children starting at position
                    // 49 give 57 >= 57, so a page is requested.
                    totalItemCount = mLayoutManager.getItemCount() - 3;
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                    // near the end of the list, request the next page of episodes
                    if (!loading && (visibleItemCount + pastVisiblesItems) >= totalItemCount)
                    {
                        // The next page follows the 25-episode pages shown, so it starts again from
                        // page 2 whenever the list is shown from its first page.
                        page = (recyclerAdapter.getItemCount() + 23) / 25 + 1;
                        // Worked values: 26 adapter items give (26 + 23) / 25 + 1 = 2; 51 items
                        // give 74 / 25 + 1 = 3. The page is stored in the field so the sort toggle
                        // can reset it.
                        recyclerAdapter.loadMoreEpisodes(page);
                    }
                }
            }
        });
        //region Inicializando material view elementos.
        //API 19 SOPORTA TRANSLUCENT STATUS BAR (barra transparente)... refiriendo (POST LOLLIPOP) API 21 soporta statusBarColor como (material colors)
        if(toolBarLayout != null)
        {
            // The same theme colour fills the expanded toolbar background, the collapsed scrim
            // and, from API 19, the status bar scrim, so the bar looks uniform in every state.
            toolBarLayout.setBackgroundColor(Utils.getCurrentTheme(this).getColor());
            toolBarLayout.setContentScrimColor(Utils.getCurrentTheme(this).getColor());

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                toolBarLayout.setStatusBarScrimColor(Utils.getCurrentTheme(this).getColor());//need API 19

            //region If support translucentStatus enable it
            if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
            {
                // Looks up the platform's status bar height by resource name; an identifier of 0
                // means it was not found, and translucency is then turned off instead.
                final int statusBarId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if(statusBarId > 0)
                {
                    // With no layout limits the window draws under the status bar, so the toolbar
                    // is pushed down by exactly the status bar height below to keep its content
                    // visible.
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

                    int toolbarMarginTop = getResources().getDimensionPixelSize(statusBarId);
                    CollapsingToolbarLayout.LayoutParams params = (CollapsingToolbarLayout.LayoutParams) toolbar.getLayoutParams();
                    params.setMargins(0, toolbarMarginTop, 0, 0);
                    toolbar.setLayoutParams(params);
                }
                else
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            //endregion
        }
        //refined fixing LOLLIPOP elements
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // From API 21 the navigation bar takes the theme colour, and the recents entry shows
            // the app name, logo and the same colour.
            getWindow().setNavigationBarColor(Utils.getCurrentTheme(this).getColor());
            Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_logo);
            ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(getString(R.string.app_name), icon, Utils.getCurrentTheme(this).getColor());
            setTaskDescription(taskDesc);
        }
        //endregion
        //endregion

        //floating continue button id inflated
        findViewById(R.id.fab).setOnClickListener(this);

        // The loading text is updated from background loaders through runOnUiThread as each stage
        // starts.
        loadingText = findViewById(R.id.loadingText);
        loadingRing = findViewById(R.id.loadingRing);
        loadingRing.setVisibility(View.VISIBLE);
        loadingText.setText("Obteniendo Información...");

        // The share provider does not exist yet at this point, so setShareIntent does nothing
        // here; onCreateOptionsMenu builds the same intent again once the provider is created.
        if(mAnime != null)
        {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, mAnime.title);
            // The shared text is the site host joined with the anime's source path and a trailing
            // slash.
            sendIntent.putExtra(Intent.EXTRA_TEXT, RalriRio.HOSTv1 + "/" + mAnime.source + "/");
            setShareIntent(sendIntent);
        }
    }
    //endregion

    //region Info Load
    public void onInfoReady()
    {
        ///region just first time (adding new content)
        if(mAnime != null)
        {
            // Runs on the UI thread after a background loader has filled mAnime; the adapter
            // receives the whole summary, including its episode list.
            recyclerAdapter.addNewList(mAnime);
            // Prefers the extra image when it is non-null and not empty; otherwise the regular
            // image is used for the toolbar.
            if(mAnime.imageExtra != null && !mAnime.imageExtra.contentEquals(""))
                NekoPage.getImageLoader().displayImage(mAnime.imageExtra, (ImageView)findViewById(R.id.toolbarimg));
            else
                NekoPage.getImageLoader().displayImage(mAnime.image, (ImageView)findViewById(R.id.toolbarimg));
        }
        loadingRing.setVisibility(View.GONE);
        // Expands the bar that onResume collapsed, so the header appears only once content is
        // ready.
        bar.setExpanded(true, true);
        //endregion

        final SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

        // The hint appears only while the stored flag is still true, the list came from an online
        // source, the alternative-source id is positive and there is at least one episode.
        if(sharedPref.getBoolean("Anime_Not_Availabled_Dialog", true) && isOnlineList && mAnime.jkid > 0 && mAnime.episodesList.size() > 0)
        {
            new MaterialDialog.Builder(this)
                    .title("¿Anime no disponible?")
                    .content("¡Vaya has encontrado un anime aun no disponible en RalriRio!, no te preocupes, aun así, puedes verlo gracias a un servidor alternativo, pero recuerda, no se te garantiza el funcionamiento correcto del mismo.")
                    .checkBoxPrompt("No volver a mostrar.", false, (buttonView, isChecked) -> {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // The flag is stored inverted: ticking "don't show again" saves false,
                        // which fails the check above next time.
                        editor.putBoolean("Anime_Not_Availabled_Dialog", !isChecked);
                        editor.apply();
                    })
                    .positiveText(R.string.i_get_it)
                    .show();
        }

        // An offline list while the device reports a network means connected without internet
        // access; the cached list is used, and showOffline turns on the disconnect dialog.
        if(!isOnlineList && NetworkUtils.isNetworkAvailable(InfoPage.this) && mAnime.episodesList.size() > 0)
        {
            new MaterialDialog.Builder(this)
                    .title("Modo desconectado")
                    .content("Se ha detectado que te encuentras conectado pero sin acceso a internet.\n\nDebido a esto se utilizara una lista de los ultimos episodios obtenidos del anime (CACHE).\n\nLa lista estara habilidata para todos los episodios, pero si tu conexión continua asi, solo podras ver los que hayas descargado.")
                    .negativeText("ENTIENDO")
                    .show();
            showOffline = true;
        }

        // With no network at all, the dialog promises that the list will refresh on reconnect;
        // onNetworkAvailable does that once firstRun is false.
        if(!isOnlineList && !NetworkUtils.isNetworkAvailable(InfoPage.this) && mAnime.episodesList.size() > 0)
        {
            new MaterialDialog.Builder(this)
                    .title("Modo desconectado")
                    .content("No se ha detectado conexión a internet.\n\nMientras no haya conexión se utilizara una lista de los ultimos episodios obtenidos del anime (CACHE).\n\nRecuerda que solo podras ver los videos que hayas descargado.\n\nCuando la conexión se detecte se obtendra la lista online actualizada.")
                    .negativeText("ENTIENDO")
                    .show();
            // Setting showOffline to false suppresses the disconnect dialog in
            // onNetworkUnavailable until onNetworkAvailable sets the flag again.
            showOffline = false;
        }

        // From here on, onResume skips loading and the network callbacks may refetch or re-render
        // the list.
        firstRun = false;
    }
    //endregion

    //region Episode Management
    @Override//SIMPLE EPISODE CLICK
    public void onEpisodeClick(EpisodeInfo episodio)
    {
        // A null episode is ignored without feedback.
        if (episodio != null)
        {
            // Playback preferences come from the default shared preferences of the application
            // context, the same store written by the checkbox below.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(NekoPage.getAppContext());
            //region SI SE DETECTA CONEXION A INTERNET...
            if(NetworkUtils.isNetworkAvailable(InfoPage.this))
            {
                // The two-argument check receives the stored ALLOW_METERED_NETWORK flag. When it
                // fails although the plain check passed, the user is asked before streaming over
                // mobile data.
                if(!NetworkUtils.isNetworkAvailable(InfoPage.this, settings.getBoolean("ALLOW_METERED_NETWORK", false)))
                {
                    new MaterialDialog.Builder(InfoPage.this)
                            .title("¿Reproducir con datos móviles?")
                            .content("Se ha detectado que actualmente te encuentras conectado mediante datos móviles (3G/4G).\n\nTen en cuenta que esto puede generar una tarifa elevada con tu proveedor de servicios, o en otro caso, consumir el resto de tu disponibilidad de datos.\n\n¿Que deseas hacer?")
                            .checkBoxPrompt("No volver a mostrar.", false, (buttonView, isChecked) -> {
                                SharedPreferences.Editor editor = settings.edit();
                                // Ticking the checkbox stores true, the value fed back into the
                                // check above on later clicks.
                                editor.putBoolean("ALLOW_METERED_NETWORK", isChecked);
                                editor.apply();
                            })
                            .positiveText(R.string.mobile_play)
                            .negativeText(R.string.cancel)
                            .onPositive((dialog, which) -> {
                                // Playback starts only on the positive button. The service gets
                                // the whole episode list plus this episode's index, found by
                                // indexOf in the same list.
                                mVService.loadAndCreate(mAnime.episodesList, mAnime.episodesList.indexOf(episodio));
                            })
                            .show();
                }
                else
                    mVService.loadAndCreate(mAnime.episodesList, mAnime.episodesList.indexOf(episodio));
            }
            //endregion
            //region SI NO SE DETECTA CONEXION A INTERNET SE CHEQUEA POR EL PATH
            else
            {
                // Without any connection, playback is offered only for downloaded episodes, whose
                // path is their local file.
                if(episodio.status == 4 && !episodio.path.isEmpty())
                    mVService.loadAndCreate(mAnime.episodesList, mAnime.episodesList.indexOf(episodio));
                else
                    new MaterialDialog.Builder(InfoPage.this)
                            .title("Sin conexión a internet")
                            .content("No se ha detectado conexión a internet y es requerido para reproducir este episodio.")
                            .positiveText(R.string.accept)
                            .show();
            }
            //endregion
        }
    }

    /**
     * Request code matched in onRequestPermissionsResult to resume a download that was waiting on
     * the storage permission.
     */
    private int REQUEST_PERMISSION = 1020;
    /**
     * The episode and its adapter position are held here while the permission dialog is open, and
     * reset to null and -1 once the result arrives.
     */
    private EpisodeInfo permissionEpisode = null;
    private int permissionPosition = -1;
    /**
     * Dispatches a row's popup action by item id. Each branch is an independent if, and the method
     * returns false only when a download had to wait for the permission.
     */
    @Override//MENU INTERACCION PARA EPISODIOS
    public boolean onMenuItemClick(int positionEpisodio, MenuItem item, EpisodeInfo episodio)
    {
        //region menu optionts managments
        //region database parameters
        StorageHelper database;
        // The helper is closed before both return paths of this method.
        database = new StorageHelper(this);
        //endregion

        if (item.getItemId() == R.id.action_downloads)// si da en descargas abrir la pagina
        {
            // Opens the downloads screen; no episode state changes here.
            Toast.makeText(this, "Abriendo Descargas...", Toast.LENGTH_SHORT).show();
            Intent downloadsIntent = new Intent(InfoPage.this, DownloadPage.class);
            startActivity(downloadsIntent);
        }

        if(item.getItemId() == R.id.action_delete)// si da en eliminar, eliminar el archivo local del episodio
        {
            new MaterialDialog.Builder(InfoPage.this)
                    .title("¿Eliminar el archivo local?")
                    .content("Se eliminara el archivo local de " + episodio.title + ".\n\nAl eliminar el episodio este solo estara disponible de forma online (Conectado a Internet).\n\n¿Que decea hacer?")
                    .positiveText("ELIMINAR")
                    .negativeText("CANCELAR")
                    .onPositive((dialog, which) -> {
                        // The file is removed only for a downloaded episode (status 4) with a
                        // non-empty path.
                        if(!episodio.path.contentEquals("") && episodio.status == 4)
                        {
                            File fdelete = new File(episodio.path.replace("file://", ""));
                            if (fdelete.exists())
                            {
                                Toast.makeText(getApplication(), "Eliminando...", Toast.LENGTH_SHORT).show();
                                if (fdelete.delete())
                                {
                                    Toast.makeText(getApplication(), "Eliminado!", Toast.LENGTH_SHORT).show();
                                    // After a successful delete the episode returns to status 0
                                    // with an empty path, is persisted, and its row is redrawn; a
                                    // failed delete leaves everything unchanged.
                                    episodio.status = 0;
                                    episodio.path = "";
                                    mEpisodeRepository.addOrUpdateUser(episodio);

                                    Toast.makeText(getApplication(), "Actualizando lista!", Toast.LENGTH_SHORT).show();
                                    recyclerAdapter.updateEpisode(positionEpisodio);
                                }
                                else
                                {
                                    Toast.makeText(getApplication(), "Error al eliminar!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    })
                    .show();
        }

        if(item.getItemId() == R.id.action_mark)// si da en marcar, alternar visto/no visto
        {
            // Toggles the viewed flag, persists it, and redraws just that row using the adapter
            // position passed in.
            episodio.isViewed = !episodio.isViewed;
            mEpisodeRepository.addOrUpdateUser(episodio);
            recyclerAdapter.notifyItemChanged(positionEpisodio);
        }

        if(item.getItemId() == R.id.action_play)
        {
            // Unlike onEpisodeClick, this path plays directly, with no connectivity or mobile-data
            // check.
            mVService.loadAndCreate(mAnime.episodesList, mAnime.episodesList.indexOf(episodio));
        }

        if(item.getItemId() == R.id.action_download)// SI DA EN DESCARGAR
        {
            // Without the storage permission, the request is started and the episode is parked in
            // the fields above. The download resumes in onRequestPermissionsResult.
            if (ActivityCompat.checkSelfPermission(InfoPage.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(InfoPage.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
                permissionEpisode = episodio;
                permissionPosition = positionEpisodio;
                database.close();
                return false;
            }

            // Statuses 1, 2 and 3 are treated as already queued or downloading, so the status and
            // path are left untouched.
            if (episodio.status == 2 || episodio.status == 1 || episodio.status == 3)//agregado a la cola
                Toast.makeText(InfoPage.this, "Episodio en cola/descarga", Toast.LENGTH_SHORT).show();
            else
            {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(NekoPage.getAppContext());
                // The target folder comes from DOWNLOADS_PATH, or the external storage root when
                // that key is absent.
                String path = settings.getString("DOWNLOADS_PATH", Environment.getExternalStorageDirectory().toString());

                // When virifyCurrentDownload returns true, the episode gets status 1 ("added to
                // download"); otherwise it gets status 2 ("adding to queue"). Both store the path,
                // persist the episode and redraw the row.
                if(mEpisodeRepository.virifyCurrentDownload())
                {
                    Toast.makeText(InfoPage.this, "Agregado a descarga", Toast.LENGTH_SHORT).show();
                    episodio.status = 1;
                    episodio.path = path;
                    mEpisodeRepository.addOrUpdateUser(episodio);
                    //update
                    recyclerAdapter.updateEpisode(positionEpisodio);
                }
                else
                {
                    Toast.makeText(InfoPage.this, "Agregando a Cola", Toast.LENGTH_SHORT).show();

                    episodio.path = path;
                    episodio.status = 2;
                    mEpisodeRepository.addOrUpdateUser(episodio);
                    //update
                    recyclerAdapter.updateEpisode(positionEpisodio);
                }

            }

            // The service is handed the episode whenever it is bound, including the branch where
            // the episode was already in status 1, 2 or 3.
            if(mService != null)
                mService.addEpisodeToDownload(episodio);
        }
        database.close();
        //endregion
        return true;
    }
    //endregion

    //region Administracion de Permisos
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Mirrors the download branch of onMenuItemClick for the parked episode once the storage
        // permission result is known.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == REQUEST_PERMISSION)
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Same status rules as the direct download path: 1, 2 and 3 are left alone, and
                // virifyCurrentDownload chooses between status 1 and status 2.
                if (permissionEpisode.status == 2 || permissionEpisode.status == 1 || permissionEpisode.status == 3)//agregado a la cola
                    Toast.makeText(InfoPage.this, "Episodio en cola/descarga", Toast.LENGTH_SHORT).show();
                else
                {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(NekoPage.getAppContext());
                    String path = settings.getString("DOWNLOADS_PATH", Environment.getExternalStorageDirectory().toString());

                    if(mEpisodeRepository.virifyCurrentDownload())
                    {
                        Toast.makeText(InfoPage.this, "Agregado a descarga", Toast.LENGTH_SHORT).show();
                        permissionEpisode.status = 1;
                        permissionEpisode.path = path;
                        mEpisodeRepository.addOrUpdateUser(permissionEpisode);
                        //update
                        recyclerAdapter.updateEpisode(permissionPosition);
                    }
                    else
                    {
                        Toast.makeText(InfoPage.this, "Agregando a Cola", Toast.LENGTH_SHORT).show();

                        permissionEpisode.path = path;
                        permissionEpisode.status = 2;
                        mEpisodeRepository.addOrUpdateUser(permissionEpisode);
                        //update
                        recyclerAdapter.updateEpisode(permissionPosition);
                    }
                }

                if(mService != null)
                    mService.addEpisodeToDownload(permissionEpisode);
            }
            else
            {
                new MaterialDialog.Builder(InfoPage.this)
                        .content("Para poder realizar descargas es necesario que autorices la Lectura/Escritura de la Memoria de tu celular.")
                        .title("¿Permiso Negado?")
                        .positiveText(R.string.i_get_it)
                        .show();
            }

            // Cleared after every result for this request code, granted or not, so a stale episode
            // is never reused.
            permissionEpisode = null;
            permissionPosition = -1;
        }
    }
    //endregion

    //region SYNC ANIME CALLBACK
    @Override
    public void onFavoriteSync(AnimeSummary item, boolean sync, boolean newFav)
    {
        // A new favourite is stored after its snackbar; a removal is deleted before its snackbar.
        if(newFav)
        {
            Snackbar.make(findViewById(R.id.infopage_layout), "Se ha añadido " + item.title + " a favoritos...", Snackbar.LENGTH_LONG).show();
            mFavoritesRepository.add(item);
        }
        else
        {
            mFavoritesRepository.remove(item);
            Snackbar.make(findViewById(R.id.infopage_layout), "Se ha eliminado " + item.title + " de favoritos...", Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRatingSync(AnimeSummary item, int rateNumber, int oldRating)
    {
        // The snackbar appears at once on the UI thread; the request itself runs on a background
        // thread.
        Snackbar.make(findViewById(R.id.infopage_layout), "Calificando " + item.title + "...", Snackbar.LENGTH_SHORT).show();
        NekoPage.runBackground(() -> {
            // Posts the anime id, the new rating and the previous rating with the user token; a
            // failed request ends the task with no further effect.
            RESTResponse query = NetworkUtils.restQuery("https://media-app.example/api/v1/UserRate/", SplashPage.getUserToken(this), "POST",
                    "AnimeID", String.valueOf(mAnime.id),
                    "Rate", String.valueOf(rateNumber),
                    "OldRate", String.valueOf(oldRating));

            if(query.isSuccess())
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(query.getMessage());
                    // Status 1 means the rating was accepted: the returned community score and the
                    // user's rating are stored in both repositories, then the UI is refreshed on
                    // the main thread.
                    if (jsonObject.getInt("status") == 1)//operation complete
                    {
                        item.rating = (float) jsonObject.getDouble("animescore");
                        item.myRate = rateNumber;
                        //region Si se ha detectado un cambio en la calificación del usuario
                        mRatedRepository.add(item);//se añade a la base de datos de animes calificados
                        mAnimeRepository.addOrUpdate(item);//se actualiza la calificación del anime
                        //endregion
                        runOnUiThread(() -> {
                            recyclerAdapter.updateRating();//update infoAdapter ratingBar (taskbar)
                            Snackbar.make(findViewById(R.id.infopage_layout), "Nueva calificación para " + item.title + " de " + oldRating + " a " + rateNumber + "...", Snackbar.LENGTH_LONG).show();
                        });
                    }
                    else
                    {
                        // For any other status, the local record is updated only when the returned
                        // score differs from the current one. Example: a local 4.5 against a
                        // returned 4.5 changes nothing and shows no message.
                        float responeRating = (float) jsonObject.getDouble("animescore");
                        if (item.rating != responeRating)
                        {
                            item.rating = responeRating;
                            mAnimeRepository.addOrUpdate(item);//se actualiza la calificación del anime
                            runOnUiThread(() -> {
                                recyclerAdapter.updateRating();//update infoAdapter ratingBar (taskbar)
                                Snackbar.make(findViewById(R.id.infopage_layout), "No se ha podido calificar " + item.title + " intenta de nuevo...", Snackbar.LENGTH_LONG).show();
                            });
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    Snackbar.make(findViewById(R.id.infopage_layout), "Error, intente más tarde.", Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }
    //endregion

    //region Magic
    private boolean isOnlineList;
    /**
     * isOnlineList, just above, is true when the episode list came from a remote source rather
     * than the local cache; showOffline decides whether losing the connection shows the offline
     * dialog.
     */
    private boolean showOffline;

    /**
     * Clears the task and returns to the splash screen with the RemoteLogout extra; it is reached
     * when a request answers 403.
     */
    private void remoteLogout()
    {
        if(!finished)
        {
            finished = true;
            final Intent mainIntent = new Intent(InfoPage.this, SplashPage.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mainIntent.putExtra("RemoteLogout", true);
            startActivity(mainIntent);

            finish();
        }
    }

    /**
     * Called by the network receiver; it also turns showOffline on so that a later disconnect is
     * announced.
     */
    @Override
    public void onNetworkAvailable()
    {
        Log.d("InfoPage", "onNetworkAvailable");
        showOffline = true;
        //region Si se detecta conexión a internet obtener mas información del anime
        if(!isOnlineList && !firstRun)
        {
            // A refetch happens only when the current list is the cached one and the first load
            // has finished; otherwise the existing list is simply re-rendered as online.
            if(mAnime != null)
            {
                NekoPage.runBackground(() -> {

                    RESTResponse query = NetworkUtils.restQuery("https://media-app.example/api/v1/GetEpisodes/", SplashPage.getUserToken(InfoPage.this), "POST",
                            "Source", mAnime.source);

                    if(query.isSuccess())
                    {
                        //region Si se obtuvo la información correctamente...
                        RalriRio ralriRio = RalriRio.getInstancia();
                        //se optiene lista de episodios de RalriRio
                        int res = ralriRio.getOnlyEpisodesNeko(query.getMessage(), mAnime, mEpisodeRepository);//se llena la lista de episodios
                        // Results 2 and 0 are both treated as no usable online list and load local
                        // episodes; any other result marks the list as online.
                        if(res == 2 || res == 0)
                        {
                            mEpisodeRepository.getLocalEpisodes(mAnime);
                            isOnlineList = false;
                        }
                        else
                        {
                            isOnlineList = true;
                        }

                        // Adapter changes must happen on the main thread, so the refresh is posted
                        // from the background task.
                        runOnUiThread(() -> {
                            recyclerAdapter.updateAllList(mAnime.episodesList, true);//se actualiza listado de episodios
                        });
                        //endregion
                    }
                    else
                    {
                        if(query.getResponseCode() == 403)
                        {
                            remoteLogout();
                        }
                        else if(query.getMessage().equals("151"))
                        {
                            // A "151" reply switches to the alternative source: one request
                            // resolves an id from the anime's source, and a second request fetches
                            // episodes by that id.
                            runOnUiThread(() -> loadingText.setText("Obteniendo Episodios..."));
                            String links = NetworkUtils.grabSource("https://jkanime.net/doc/ani/" + mAnime.source + "/");

                            try
                            {
                                JSONObject jsonObjectLinks = new JSONObject(links);
                                // If the reply is not valid JSON or lacks "id", jkid keeps its
                                // previous value, and a value of 0 skips the episode fetch below.
                                mAnime.jkid = jsonObjectLinks.getInt("id");
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }

                            if(mAnime.jkid != 0)
                            {
                                String jkEpisodes = NetworkUtils.grabSource("https://jkanime.net/doc/episodes/" + mAnime.jkid + "/");
                                //region Se optiene lista de episodios de RalriRio
                                RalriRio ralriRio = RalriRio.getInstancia();
                                int res = ralriRio.getOnlyEpisodesNeko(jkEpisodes, mAnime, mEpisodeRepository);
                                //se llena la lista de episodios
                                if((res == 2 || res == 0) && mAnime.episodesList.size() == 0)
                                {
                                    runOnUiThread(() -> loadingText.setText("Obteniendo Episodios (Locales)..."));
                                    mEpisodeRepository.getLocalEpisodes(mAnime);
                                    // The local list is loaded only when the parse gave 2 or 0 and
                                    // left no episodes; a result of 0 still counts as an online
                                    // list.
                                    isOnlineList = res == 0;
                                }
                                else
                                    isOnlineList = true;
                                //endregion
                            }
                        }
                    }
                });
            }
        }
        else if(mAnime != null)
        {
            // Re-renders the current list in online mode without any network request.
            recyclerAdapter.updateAllList(mAnime.episodesList, true);//se actualiza listado de episodios
        }
        //endregion
    }
    @Override
    public void onNetworkUnavailable()
    {
        Log.d("InfoPage", "networkUnavailable");
        // The dialog needs showOffline and a finished first load, so it never appears while the
        // initial information is still loading.
        if(showOffline && !firstRun)
            new MaterialDialog.Builder(InfoPage.this)
                    .title("Modo desconectado")
                    .content("Te has desconectado de internet.\n\nRecuerda que solo podras ver los videos que hayas descargado.")
                    .negativeText("ENTIENDO")
                    .show();

        if(mAnime != null)
        {
            // The list is redrawn in offline mode on every disconnect, whether or not the dialog
            // was shown.
            recyclerAdapter.updateAllList(mAnime.episodesList, false);//se actualiza listado de episodios
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Login is checked on every resume, before any loading starts.
        Utils.checkUserLogin(InfoPage.this);
        // Collapsing the bar hides the header until onInfoReady expands it.
        if(firstRun)
            bar.setExpanded(false, false);

        // mAnime is replaced with the stored record. This branch is taken only on the first
        // resume and only when the repository returns a record for it.
        AnimeSummary stored = firstRun ? mAnimeRepository.get(mAnime) : null;
        if(stored != null)
        {
            // The stored record becomes mAnime before the background task starts, so the task
            // reads its source and lastUpdate.
            mAnime = stored;
            NekoPage.runBackground(() -> {

                // LastUpdate lets the server answer "userdata_is_updated" when the stored copy is
                // current, in which case no new information is parsed.
                RESTResponse query = NetworkUtils.restQuery("https://media-app.example/api/v1/GetAnime/", SplashPage.getUserToken(InfoPage.this), "POST",
                        "Source", mAnime.source,
                        "LastUpdate", "" + mAnime.lastUpdate);

                if(query.isSuccess())
                {
                    RalriRio ralriRio = RalriRio.getInstancia();
                    if(!query.getMessage().contentEquals("userdata_is_updated"))
                    {
                        // A lastUpdate of 0 means no information was ever fetched, so the text
                        // reads "getting" instead of "updating".
                        if(mAnime.lastUpdate != 0)
                            runOnUiThread(() -> loadingText.setText("Actualizando Información..."));
                        else
                            runOnUiThread(() -> loadingText.setText("Obteniendo Información..."));

                        //mini animesummary con mas información agregada al nuevo objeto animesummary (detalles/url/etc)
                        AnimeSummary animeNuevo = ralriRio.getMoreInfoNeko(query.getMessage(), mAnime, mAnimeRepository);

                        // A rating change is recorded before mAnime is replaced, because the
                        // comparison needs both the old and the new myRate.
                        if (animeNuevo != null)
                        {
                            //Si se ha detectado un cambio en la calificación del usuario
                            if(mAnime.myRate != animeNuevo.myRate)
                                mRatedRepository.add(animeNuevo);

                            mAnime = animeNuevo;
                        }
                    }

                    // If lastUpdate is still 0 after the exchange, the record has never been
                    // filled in; the screen exits with NO_CACHE and skips onInfoReady.
                    if(mAnime.lastUpdate == 0)
                    {
                        Log.d("InfoPage", "New getmoreinfo fail");
                        setResult(InfoPage.NO_CACHE);
                        finish();
                        return;
                    }

                    // Episodes are fetched only when the stored record holds none; otherwise the
                    // stored list is shown as it is.
                    if(mAnime.episodesList.size() == 0)
                    {
                        runOnUiThread(() -> loadingText.setText("Obteniendo Episodios..."));
                        RESTResponse episodesQuery = NetworkUtils.restQuery("https://media-app.example/api/v1/GetEpisodes/", SplashPage.getUserToken(InfoPage.this), "POST",
                                "Source", mAnime.source);
                        if(episodesQuery.isSuccess())
                        {
                            // The same rule as elsewhere: 2 or 0 with an empty list falls back to
                            // local episodes, and isOnlineList is true only for 0 in that case.
                            int res = ralriRio.getOnlyEpisodesNeko(episodesQuery.getMessage(), mAnime, mEpisodeRepository);//se llena la lista de episodios
                            if((res == 2 || res == 0) && mAnime.episodesList.size() == 0)
                            {
                                runOnUiThread(() -> loadingText.setText("Obteniendo Episodios (Locales)..."));
                                mEpisodeRepository.getLocalEpisodes(mAnime);
                                isOnlineList = res == 0;
                            }
                            else
                            {
                                isOnlineList = true;
                            }
                        }
                        else if(episodesQuery.getMessage().equals("151"))
                        {
                            // A "151" reply takes the alternative-source path: resolve the id from
                            // the source, then fetch episodes by that id.
                            runOnUiThread(() -> loadingText.setText("Obteniendo Episodios..."));
                            String links = NetworkUtils.grabSource("https://jkanime.net/doc/ani/" + mAnime.source + "/");

                            try
                            {
                                JSONObject jsonObjectLinks = new JSONObject(links);
                                mAnime.jkid = jsonObjectLinks.getInt("id");
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }

                            if(mAnime.jkid != 0)
                            {
                                String jkEpisodes = NetworkUtils.grabSource("https://jkanime.net/doc/episodes/" + mAnime.jkid + "/");
                                //region Se optiene lista de episodios de RalriRio
                                int res = ralriRio.getOnlyEpisodesNeko(jkEpisodes, mAnime, mEpisodeRepository);
                                //se llena la lista de episodios
                                if((res == 2 || res == 0) && mAnime.episodesList.size() == 0)
                                {
                                    runOnUiThread(() -> loadingText.setText("Obteniendo Episodios (Locales)..."));
                                    mEpisodeRepository.getLocalEpisodes(mAnime);
                                    isOnlineList = res == 0;
                                }
                                else
                                    isOnlineList = true;
                                //endregion
                            }
                        }
                        else if(episodesQuery.getMessage().equals("110"))//Anime aun no emitido...
                        {
                            // A "110" reply shows the coming-soon dialog and loads no episodes;
                            // onInfoReady still runs afterwards with whatever list mAnime holds.
                            runOnUiThread(() -> new MaterialDialog.Builder(InfoPage.this)
                                    .title("Próximamente")
                                    .content("Este anime esta pendiente de ser emitido en RalriRio, no desesperes, cuando se emita te llegara una notificación de nuevo episodio.")
                                    .positiveText(R.string.i_get_it)
                                    .show());
                        }
                    }
                }
                else if(query.getResponseCode() == 403)
                {
                    // The 403 branch logs out remotely, yet onInfoReady is still posted below.
                    remoteLogout();
                }
                else if(query.getResponseCode() == 0 || query.getResponseCode() == 404 || query.getResponseCode() == 500)//VERIFICACION DE LISTA LOCAL
                {
                    // Response codes 0, 404 and 500 switch to the cached record; a null type means
                    // the stored record was never completed, so the screen exits with NO_CACHE.
                    if(mAnime.type == null)
                    {
                        Log.d("InfoPage", "New getmoreinfo fail");
                        setResult(InfoPage.NO_CACHE);
                        finish();
                        return;
                    }

                    // Local episodes are loaded only when the record holds none, and the list is
                    // marked offline either way.
                    if(mAnime.episodesList.size() == 0)
                    {
                        runOnUiThread(() -> loadingText.setText("Obteniendo Episodios (Locales)..."));
                        mEpisodeRepository.getLocalEpisodes(mAnime);
                    }
                    isOnlineList = false;
                }
                // Posted after every outcome of this task except the two early returns above.
                runOnUiThread(this::onInfoReady);
            });
        }
        else if(firstRun)
        {
            // With no stored record, the anime is fetched from scratch without LastUpdate, so the
            // server always returns full information.
            NekoPage.runBackground(() -> {

                RESTResponse query = NetworkUtils.restQuery("https://media-app.example/api/v1/GetAnime/", SplashPage.getUserToken(InfoPage.this), "POST",
                        "Source", mAnime.source);

                if(query.isSuccess())
                {
                    //region Si se obtuvo la información correctamente...
                    runOnUiThread(() -> loadingText.setText("Obteniendo Información..."));

                    RalriRio ralriRio = RalriRio.getInstancia();
                    // The parsed result replaces mAnime outright; a null result ends the screen
                    // with NO_CACHE.
                    mAnime = ralriRio.getMoreInfoNeko(query.getMessage(), mAnime, mAnimeRepository);

                    if(mAnime == null)
                    {
                        Log.d("InfoPage", "New getmoreinfo fail");
                        setResult(InfoPage.NO_CACHE);
                        finish();
                        return;
                    }

                    // Any existing user rating is copied into the rated repository.
                    if(mAnime.myRate > 0)
                        mRatedRepository.add(mAnime);

                    if(mAnime.episodesList.size() == 0)
                    {
                        runOnUiThread(() -> loadingText.setText("Obteniendo Episodios..."));
                        // Episodes are requested only when the information reply carried none.
                        RESTResponse episodesQuery = NetworkUtils.restQuery("https://media-app.example/api/v1/GetEpisodes/", SplashPage.getUserToken(InfoPage.this), "POST",
                                "Source", mAnime.source);

                        int res = ralriRio.getOnlyEpisodesNeko(episodesQuery.getMessage(), mAnime, mEpisodeRepository);//se llena la lista de episodios
                        if((res == 2 || res == 0) && mAnime.episodesList.size() == 0)
                        {
                            runOnUiThread(() -> loadingText.setText("Obteniendo Episodios (Locales)..."));
                            mEpisodeRepository.getLocalEpisodes(mAnime);
                            isOnlineList = res == 0;
                        }
                        else
                            isOnlineList = true;
                    }

                    // On this path onInfoReady is posted only after a successful information
                    // reply.
                    runOnUiThread(this::onInfoReady);
                    //endregion
                }
                else if(query.getResponseCode() == 403)
                {
                    // On 403 the remote logout runs and onInfoReady is not posted.
                    remoteLogout();
                }
                else if(query.getMessage().equals("151"))
                {
                    // The "151" path fetches the id and episodes from the alternative source and
                    // shows its own notice when an online list was found, then posts onInfoReady.
                    runOnUiThread(() -> loadingText.setText("Obteniendo Episodios..."));
                    String links = NetworkUtils.grabSource("https://jkanime.net/doc/ani/" + mAnime.source + "/");

                    try
                    {
                        JSONObject jsonObjectLinks = new JSONObject(links);
                        mAnime.jkid = jsonObjectLinks.getInt("id");

                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    // When no id could be resolved, the episode list stays as it was and
                    // onInfoReady shows whatever mAnime holds.
                    if(mAnime.jkid != 0)
                    {
                        String jkEpisodes = NetworkUtils.grabSource("https://jkanime.net/doc/episodes/" + mAnime.jkid + "/");

                        //region Se optiene lista de episodios de RalriRio
                        RalriRio ralriRio = RalriRio.getInstancia();
                        int res = ralriRio.getOnlyEpisodesNeko(jkEpisodes, mAnime, mEpisodeRepository);//se llena la lista de episodios
                        if((res == 2 || res == 0) && mAnime.episodesList.size() == 0)
                        {
                            runOnUiThread(() -> loadingText.setText("Obteniendo Episodios (Locales)..."));
                            mEpisodeRepository.getLocalEpisodes(mAnime);
                            isOnlineList = res == 0;
                        }
                        else
                            isOnlineList = true;
                        //endregion

                        if(isOnlineList && mAnime.episodesList.size() > 0)
                        {
                            runOnUiThread(() -> new MaterialDialog.Builder(this)
                                    .title("¿Anime no disponible?")
                                    .content("Vaya has encontrado un anime aun no disponible en RalriRio, no te preocupes, aun así puedes verlo sin problemas gracias a un servidor alternativo, pero recuerda, no se te garantiza que este funcione de manera correcta.")
                                    .checkBoxPrompt("Prueba", true, null)
                                    .positiveText(R.string.i_get_it)
                                    .show());
                        }
                    }
                    // Reached whether or not the id lookup succeeded.
                    runOnUiThread(this::onInfoReady);
                }
                else if(query.getMessage().equals("110"))//Anime aun no emitido...
                {
                    // For "110", and for any other failed reply on this path, onInfoReady is not
                    // posted, so the loading ring stays visible and firstRun stays true.
                    runOnUiThread(() -> new MaterialDialog.Builder(InfoPage.this)
                            .title("Próximamente")
                            .content("Este anime esta pendiente de ser emitido en RalriRio, no desesperes, cuando se emita te llegara una notificación de nuevo episodio.")
                            .positiveText(R.string.i_get_it)
                            .show());
                }
            });
        }

        // A fresh receiver is registered on every resume and torn down in onPause, so it only
        // delivers events while the screen is in the foreground.
        networkStateReceiver = new NetworkStateReceiver();
        networkStateReceiver.addListener(this);
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Redraws all rows on resume, so changes made while the screen was in the background
        // become visible.
        if(recyclerAdapter != null)
            recyclerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The null check and the reset keep a second onPause from unregistering the same receiver
        // twice.
        if(networkStateReceiver != null)
        {
            unregisterReceiver(networkStateReceiver);
            networkStateReceiver.removeListener(this);
            networkStateReceiver = null;
        }
    }
    //endregion

    //region Magic 2
    private ShareActionProvider mShareActionProvider;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_info_page, menu);
        // Binds the cast button to its menu item.
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_cast_icon);

        // Flipping the sort order also resets page to 1, because the pages already loaded belong
        // to the previous order.
        MenuItem sortItem = menu.findItem(R.id.menu_item_sort);
        sortItem.setOnMenuItemClickListener(menuItem -> {
            page = 1;
            recyclerAdapter.reverseEpisodes();
            // The icon follows the adapter's state after the flip, not the state before it.
            if(recyclerAdapter.getCurrentSort())//REVERSE
                sortItem.setIcon(R.drawable.ic_sort_down);
            else
                sortItem.setIcon(R.drawable.ic_sort_up);
            // Returning false leaves the click unconsumed, so normal menu handling still runs.
            return false;
        });

        MenuItem item = menu.findItem(R.id.menu_item_share);
        // The provider is stored so that setShareIntent can update it after the menu exists.
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
        MenuItemCompat.setActionProvider(item, mShareActionProvider);

        // The share intent is rebuilt here because the call made in onCreate ran before the
        // provider existed.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        if(mAnime != null)
        {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, mAnime.title);
            sendIntent.putExtra(Intent.EXTRA_TEXT, RalriRio.HOSTv1 + "/" + mAnime.source + "/");
        }
        mShareActionProvider.setShareIntent(sendIntent);

        return true;
    }

    /**
     * Does nothing until onCreateOptionsMenu has created the provider.
     */
    private void setShareIntent(Intent shareIntent)
    {
        if (mShareActionProvider != null)
        {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow behaves like the back button, and the item is still passed to the
        // superclass.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Registering the callback routes the service's download events into the onDownload methods
     * below; onDisconnected removes it.
     */
    @Override
    public void onConnected(DownloadService service)
    {
        mService = service;
        mService.addCallback(this);
    }

    @Override
    public void onConnected(MediaService service)
    {
        mVService = service;
        // When the service reports its player as destroyed, the whole list is redrawn using the
        // current connectivity.
        if(mVService.isVideoPlayerDestroyed())
        {
            recyclerAdapter.updateAllList(mAnime.episodesList, NetworkUtils.isNetworkAvailable(InfoPage.this));
        }
    }

    @Override
    public void onDisconnected()
    {
        // A single disconnect clears both service references; only the download service had a
        // callback to remove.
        if(mService != null)
        {
            mService.removeCallback(this);
        }

        mService = null;
        mVService = null;
    }

    /**
     * Syncs statuses from the service's download records. A record applies if it belongs to this
     * anime or has status 1.
     */
    @Override
    public void onDownloadReady(List<DownloadSummary> downloadData)
    {
        if(downloadData != null)
        {
            if (mAnime != null && mAnime.episodesList != null && mAnime.episodesList.size() > 0)
            {
                for(DownloadSummary db_download : downloadData)
                {
                    // For each record, the first episode with the same id takes the record's
                    // status, and only changed rows are redrawn.
                    if (db_download.source.contentEquals(mAnime.source) || db_download.status == 1)
                    {
                        for (EpisodeInfo episodio : mAnime.episodesList)
                        {
                            if (db_download.id == episodio.id)
                            {
                                if (episodio.status != db_download.status)
                                {
                                    episodio.status = db_download.status;
                                    int position = mAnime.episodesList.indexOf(episodio);
                                    // updateEpisode takes an adapter position, which is the list
                                    // index plus one in every download callback.
                                    recyclerAdapter.updateEpisode(position + 1);
                                }
                                // Ids are matched once per record, so the search stops at the
                                // first hit.
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Progress updates are not shown on this screen.
     */
    @Override
    public void onDownloadUpdate(int id, int percent, double speed) {}

    @Override
    public void onDownloadUpdateUI() {}

    /**
     * Copies the failed download's status into its episode unless that episode is in status 3.
     */
    @Override
    public void onDownloadError(int id)
    {
        // Reached only through the callback registered in onConnected, so mService is set when
        // this runs.
        DownloadSummary db_download = mService.getDownloadById(id);

        if (db_download != null)
        {
            if (mAnime.episodesList != null && mAnime.episodesList.size() > 0)
            {
                for (EpisodeInfo episodio : mAnime.episodesList)
                {
                    if (db_download.id == episodio.id && episodio.status != 3)
                    {
                        episodio.status = db_download.status;
                        if (recyclerAdapter != null)
                        {
                            int posicion = mAnime.episodesList.indexOf(episodio);
                            recyclerAdapter.updateEpisode(posicion + 1);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Marks the matching episode with the final status and file path, then handles the favourite
     * flag the download carried.
     */
    @Override
    public void onDownloadComplete(int id, String path, boolean isFavorite)
    {
        DownloadSummary db_download = mService.getDownloadById(id);

        // The download must belong to this anime's source before any episode is touched.
        if (null != mAnime.episodesList && db_download != null && mAnime.episodesList != null && mAnime.episodesList.size() > 0 && db_download.source.contentEquals(mAnime.source))
        {
            for (EpisodeInfo episodio : mAnime.episodesList)
            {
                if (db_download.id == episodio.id)
                {
                    episodio.status = db_download.status;
                    episodio.path = path;
                    if (recyclerAdapter != null)
                    {
                        int posicion = mAnime.episodesList.indexOf(episodio);
                        recyclerAdapter.updateEpisode(posicion + 1);
                    }
                    break;
                }
            }
        }

        // When the finished download also set the anime as a favourite, the flag and the favourite
        // control are updated; a toast is used instead when the adapter is null.
        if(db_download != null && db_download.source.contentEquals(mAnime.source) && isFavorite)
        {
            if(recyclerAdapter != null)
            {
                mAnime.isFavorite = true;
                recyclerAdapter.updateFavorite(isFavorite);
                Snackbar.make(findViewById(R.id.infopage_layout), "Se ha añadido " + db_download.title + " a favoritos...", Snackbar.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, "Se ha añadido " + mAnime.title + " a favoritos...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Failed attempts and their retry counts do not change the list here.
     */
    @Override
    public void onDownloadFailed(int id, int retries) {}

    /**
     * Copies the cancelled download's status into its episode and redraws that row, without
     * checking the source.
     */
    @Override
    public void onDownloadCanceled(int id)
    {
        DownloadSummary db_download = mService.getDownloadById(id);
        if (db_download != null && mAnime.episodesList != null && mAnime.episodesList.size() > 0)
        {
            for (EpisodeInfo episodio : mAnime.episodesList)
            {
                if (db_download.id == episodio.id)
                {
                    episodio.status = db_download.status;
                    if (recyclerAdapter != null)
                    {
                        int posicion = mAnime.episodesList.indexOf(episodio);
                        recyclerAdapter.updateEpisode(posicion + 1);
                    }
                    break;
                }
            }
        }
    }

    /**
     * The floating button's click only shows a snackbar saying the last episode was not found.
     */
    @Override
    public void onClick(View view)
    {
        Snackbar.make(view, "No se ha encontrado el ultimo episodio...", Snackbar.LENGTH_LONG)
                .show();
    }
    //endregion
}
