package mx.ralririo;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import mx.ralririo.adapterViews.CoverAdapter;
import mx.ralririo.adapterViews.FavoriteAdapter;
import mx.ralririo.adapterViews.GenreAdapter;
import mx.ralririo.adapterViews.MainAdapter;
import mx.ralririo.adapterViews.SearchAdapter;
import mx.ralririo.classes.InfoGeneros;
import mx.ralririo.classes.RalriRio;
import mx.ralririo.common.Utils;
import mx.ralririo.common.recyclerView.FastScrollRecyclerView;
import mx.ralririo.common.utils.network.NetworkUtils;
import mx.ralririo.core.db.AnimeRepository;
import mx.ralririo.core.db.EpisodesRepository;
import mx.ralririo.core.db.FavoritesRepository;
import mx.ralririo.core.db.RatedRepository;
import mx.ralririo.core.lists.AnimesList;
import mx.ralririo.core.lists.EpisodesList;
import mx.ralririo.core.models.AnimeInfo;
import mx.ralririo.core.models.EpisodeInfo;
import mx.ralririo.pages.donations.DonateMethodActivity;
import mx.ralririo.pages.settings.SettingsPage;
import mx.ralririo.services.mediaplayer.MediaService;
import mx.ralririo.services.mediaplayer.MediaServiceActivity;
import mx.ralririo.services.notification.StarterReceiver;
import mx.ralririo.sync.RESTResponse;

/**
 * Main page. One list shows the section chosen in the spinner: newest episodes, weekly top,
 * covers, favourites, rated, genres, or the last search (by text or by genre). Anime rows open
 * InfoPage; episode rows play through MediaService.
 */
public class MainPage extends AppCompatActivity implements
        MainAdapter.OnItemClickListener,
        CoverAdapter.OnItemClickListener,
        FavoriteAdapter.OnItemClickListener,
        GenreAdapter.OnItemClickListener,
        SearchAdapter.OnItemClickListener,
        MediaService.Client.Callback
{
    //region FINALS ids
    private static final int SECTION_RECENTS = 0;
    private static final int SECTION_TOP = 1;
    private static final int SECTION_COVERS = 2;
    private static final int SECTION_FAVORITES = 3;
    private static final int SECTION_RATED = 4;
    private static final int SECTION_GENRES = 5;
    private static final int SECTION_SEARCH = 6;
    /**
     * Starts the update notice skips once it has been ignored; SplashPage counts them down.
     */
    private static final int MAX_IGNORE_TIME = 5;
    //endregion

    //callback api
    private final MediaServiceActivity.Helper vHelper = new MediaServiceActivity.Helper(this, this);
    protected MediaService mVService;
    //data objects
    private EpisodesRepository mEpisodeRepository = null;//database
    private AnimeRepository mAnimeRepository = null;//database
    private FavoritesRepository mFavoritesRepository = null;//database
    private RatedRepository mRatedRepository = null;//database
    private EpisodeInfo episodeExtra = null;//episodio de la notificación de descarga
    //region Material Elements
    private FastScrollRecyclerView rv;
    private Spinner sectionSpinner;
    private TextView loadingText;
    //endregion
    private SearchAdapter searchAdapter;
    //search status
    private AnimesList searchList = AnimesList.empty();
    private String searchField;
    private String searchValue;
    private int searchTotal;
    private boolean loading = false;
    private boolean finished = false;
    private int page = 1;
    private int visibleItemCount;
    private int totalItemCount;
    private int pastVisiblesItems;

    @Override
    protected void onStart()
    {
        super.onStart();
        vHelper.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        vHelper.onStop();
    }

    //region Activity Code
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_page);

        mFavoritesRepository = FavoritesRepository.get(this);//inicializando base de favoritos
        mEpisodeRepository = EpisodesRepository.get(this);//inicializando repositorio de episodios
        mAnimeRepository = AnimeRepository.get(this);//inicializando repositorio de animes
        mRatedRepository = RatedRepository.get(this);//inicializando repositorio de calificados

        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        Utils.setAppTheme(this);

        loadingText = findViewById(R.id.loadingText);
        rv = findViewById(R.id.recyclerView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        rv.setLayoutManager(mLayoutManager);
        rv.setPopupBgColor(NekoPage.getAppResources().getColor(R.color.colorPrimary));
        rv.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                // Only the search list pages, while scrolling down or after a layout (dy 0), so a
                // page too short to scroll still asks for the next one.
                if(dy >= 0 && rv.getAdapter() == searchAdapter)
                {
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount() - 3;
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                    // near the end of the list, request the next page while there are more results
                    if (!loading && searchList.size() < searchTotal && (visibleItemCount + pastVisiblesItems) >= totalItemCount)
                    {
                        page++;
                        loadSearch();
                    }
                }
            }
        });

        sectionSpinner = findViewById(R.id.sectionSpinner);
        sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                showSection(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // The alarm of new episodes follows the same rule as the settings page: only one, and only
        // while notifications are on.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(NekoPage.getAppContext());
        if(settings.getBoolean("APP_NOTIFICATIONS", true) && !StarterReceiver.getExistIntent(this))
            StarterReceiver.setupAlarm(this);

        if(!NetworkUtils.isNetworkAvailable(this))
        {
            // Without connection the stored favourites are shown first.
            sectionSpinner.setSelection(SECTION_FAVORITES);
            new MaterialDialog.Builder(this)
                    .title("Modo desconectado")
                    .content("No se ha detectado conexión a internet.\n\nSe mostraran tus animes guardados, y solo podras ver los episodios que hayas descargado.")
                    .negativeText("ENTIENDO")
                    .show();
        }

        readEpisodeExtra(getIntent());
        showUpdate();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        if(Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            // A suggestion carries the anime id as the data's last segment; a typed search carries the query.
            if(intent.getData() != null)
            {
                AnimeInfo anime = mAnimeRepository.getById(Integer.parseInt(intent.getData().getLastPathSegment()));
                if(anime != null)
                    onItemClick(anime);
            }
            else
                startSearch("Query", intent.getStringExtra(SearchManager.QUERY));
        }
        else
        {
            readEpisodeExtra(intent);
            if(episodeExtra != null && mVService != null)
                playEpisodeExtra();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Utils.checkUserLogin(MainPage.this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == SettingsPage.ACTIVITY_ID && data != null && data.getBooleanExtra("themeChanged", false))
            Utils.setAppTheme(this);

        if(requestCode == InfoPage.ACTIVITY_ID && resultCode == InfoPage.NO_CACHE)
            Toast.makeText(this, "No se pudo obtener la información del anime.", Toast.LENGTH_SHORT).show();

        super.onActivityResult(requestCode, resultCode, data);
    }
    //endregion

    //region Sections
    /**
     * The lists from the service are asked again each time their section is chosen; favourites
     * and rated come from the repositories.
     */
    private void showSection(int section)
    {
        loadingText.setVisibility(View.GONE);
        if(section == SECTION_RECENTS || section == SECTION_TOP)
        {
            MainAdapter adapter = new MainAdapter(null, this);
            rv.setAdapter(adapter);
            loadEpisodes(section, adapter);
        }
        else if(section == SECTION_COVERS)
        {
            CoverAdapter adapter = new CoverAdapter(null, this);
            rv.setAdapter(adapter);
            loadCovers(adapter);
        }
        else if(section == SECTION_FAVORITES)
            rv.setAdapter(new FavoriteAdapter(mFavoritesRepository.getAll(), this));
        else if(section == SECTION_RATED)
            rv.setAdapter(new FavoriteAdapter(mRatedRepository.getAll(), this));
        else if(section == SECTION_GENRES)
        {
            GenreAdapter adapter = new GenreAdapter(this);
            rv.setAdapter(adapter);
            loadGenres(adapter);
        }
        else if(section == SECTION_SEARCH)
        {
            if(searchAdapter == null)
                searchAdapter = new SearchAdapter(searchList, this);
            rv.setAdapter(searchAdapter);
            if(searchValue == null)
                showNotice("Usa el buscador para encontrar animes.");
            else if(searchList.size() == 0)
                showNotice(loading ? "Buscando..." : "No se encontraron resultados.");
        }
    }

    private void showNotice(String text)
    {
        loadingText.setText(text);
        loadingText.setVisibility(View.VISIBLE);
    }

    /**
     * Called on the UI thread when a list arrives; tells whether it came. A 403 ends the session;
     * any other failure shows a notice in place of the list, if its section is still shown.
     */
    private boolean onListQuery(RESTResponse query, RecyclerView.Adapter<?> adapter)
    {
        if(query.getResponseCode() == 403)
        {
            remoteLogout();
            return false;
        }
        if(rv.getAdapter() == adapter)
        {
            if(query.isSuccess())
                loadingText.setVisibility(View.GONE);
            else if(query.getResponseCode() == 0)
                showNotice("Sin conexión a internet...");
            else
                showNotice("No se pudo obtener la lista, intenta más tarde.");
        }
        return query.isSuccess();
    }

    private void loadEpisodes(int section, MainAdapter adapter)
    {
        showNotice("Cargando...");
        NekoPage.runBackground(() -> {
            String url = section == SECTION_RECENTS ? "https://media-app.example/api/v1/GetRecents/" : "https://media-app.example/api/v1/GetWeeklyTop/";
            RESTResponse query = NetworkUtils.restQuery(url, SplashPage.getUserToken(MainPage.this), "POST");
            EpisodesList list = null;
            if(query.isSuccess())
            {
                RalriRio ralriRio = RalriRio.getInstancia();
                list = section == SECTION_RECENTS ?
                        ralriRio.newGetAnimesRecients(query.getMessage(), mEpisodeRepository) :
                        ralriRio.newGetAnimesWeeklyTop(query.getMessage(), mEpisodeRepository);
            }
            final EpisodesList episodes = list;
            runOnUiThread(() -> {
                if(onListQuery(query, adapter))
                    adapter.updateItems(episodes);
            });
        });
    }

    private void loadCovers(CoverAdapter adapter)
    {
        showNotice("Cargando...");
        NekoPage.runBackground(() -> {
            RESTResponse query = NetworkUtils.restQuery("https://media-app.example/api/v1/GetCovers/", SplashPage.getUserToken(MainPage.this), "POST");
            AnimesList list = query.isSuccess() ? RalriRio.getInstancia().newGetAnimesCover(query.getMessage(), mAnimeRepository) : null;
            runOnUiThread(() -> {
                if(onListQuery(query, adapter))
                    adapter.updateItems(list);
            });
        });
    }

    private void loadGenres(GenreAdapter adapter)
    {
        showNotice("Cargando...");
        NekoPage.runBackground(() -> {
            RESTResponse query = NetworkUtils.restQuery("https://media-app.example/api/v1/GetGenres/", SplashPage.getUserToken(MainPage.this), "POST");
            List<InfoGeneros> list = new ArrayList<>();
            if(query.isSuccess())
                RalriRio.getInstancia().getAnimesGenres(query.getMessage(), list);
            runOnUiThread(() -> {
                if(onListQuery(query, adapter))
                    adapter.setGenreList(list);
            });
        });
    }

    /**
     * Starts a new search by "Query" or "Genre" from its first page and shows the search section.
     */
    private void startSearch(String field, String value)
    {
        searchField = field;
        searchValue = value;
        searchTotal = 0;
        page = 1;
        searchList = AnimesList.empty();
        if(searchAdapter == null)
            searchAdapter = new SearchAdapter(searchList, this);
        searchAdapter.swapItems(searchList);
        sectionSpinner.setSelection(SECTION_SEARCH);
        rv.setAdapter(searchAdapter);
        showNotice("Buscando...");
        loadSearch();
    }

    private void loadSearch()
    {
        loading = true;
        final AnimesList list = searchList;
        // A null last entry shows the loading row while a further page is fetched.
        if(page > 1)
        {
            list.add(null);
            searchAdapter.notifyItemInserted(list.size());
        }
        final int searchPage = page;
        NekoPage.runBackground(() -> {
            RESTResponse query = NetworkUtils.restQuery("https://media-app.example/api/v1/Search/", SplashPage.getUserToken(MainPage.this), "POST",
                    searchField, searchValue,
                    "Page", String.valueOf(searchPage));
            AnimesList pageList = AnimesList.empty();
            int total = query.isSuccess() ? RalriRio.getInstancia().recibirBusqueda(query.getMessage(), pageList, mAnimeRepository) : 0;
            runOnUiThread(() -> {
                // A newer search replaced this list: its results are dropped.
                if(list != searchList)
                    return;
                if(searchPage > 1)
                    list.remove(list.size() - 1);
                loading = false;
                if(onListQuery(query, searchAdapter))
                {
                    searchTotal = total;
                    list.addAll(pageList);
                    if(list.size() == 0 && rv.getAdapter() == searchAdapter)
                        showNotice("No se encontraron resultados.");
                }
                else
                    searchTotal = list.size();//sin más páginas hasta una nueva búsqueda
                searchAdapter.swapItems(list);
            });
        });
    }
    //endregion

    //region Clicks
    @Override
    public void onItemClick(AnimeInfo item)
    {
        Intent data = new Intent(this, InfoPage.class);
        data.putExtras(item.toBundle());
        startActivityForResult(data, InfoPage.ACTIVITY_ID);
    }

    @Override
    public void onItemClick(InfoGeneros genre)
    {
        startSearch("Genre", genre.getSource());
    }

    @Override
    public void onItemClick(EpisodeInfo episodio)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(NekoPage.getAppContext());
        //region SI SE DETECTA CONEXION A INTERNET...
        if(NetworkUtils.isNetworkAvailable(MainPage.this))
        {
            // Over a metered network playback needs a confirmation, unless the user allowed it.
            if(!NetworkUtils.isNetworkAvailable(MainPage.this, settings.getBoolean("ALLOW_METERED_NETWORK", false)))
            {
                new MaterialDialog.Builder(MainPage.this)
                        .title("¿Reproducir con datos móviles?")
                        .content("Se ha detectado que actualmente te encuentras conectado mediante datos móviles (3G/4G).\n\nTen en cuenta que esto puede generar una tarifa elevada con tu proveedor de servicios, o en otro caso, consumir el resto de tu disponibilidad de datos.\n\n¿Que deseas hacer?")
                        .checkBoxPrompt("No volver a mostrar.", false, (buttonView, isChecked) -> {
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("ALLOW_METERED_NETWORK", isChecked);
                            editor.apply();
                        })
                        .positiveText(R.string.mobile_play)
                        .negativeText(R.string.cancel)
                        .onPositive((dialog, which) -> mVService.loadAndCreateItem(episodio))
                        .show();
            }
            else
                mVService.loadAndCreateItem(episodio);
        }
        //endregion
        //region SI NO SE DETECTA CONEXION A INTERNET SE CHEQUEA POR EL PATH
        else
        {
            if(!episodio.path.isEmpty())
                mVService.loadAndCreateItem(episodio);
            else
                new MaterialDialog.Builder(MainPage.this)
                        .title("Sin conexión a internet")
                        .content("No se ha detectado conexión a internet y es requerido para reproducir este episodio.")
                        .positiveText(R.string.accept)
                        .show();
        }
        //endregion
    }

    /**
     * The finished download notification opens this page with the episode's extras. Its stored
     * state (the downloaded file) is read back from the repository.
     */
    private void readEpisodeExtra(Intent intent)
    {
        if(intent.getExtras() != null && intent.hasExtra("number"))
        {
            episodeExtra = new EpisodeInfo(intent.getExtras());
            mEpisodeRepository.addOrUpdate(episodeExtra);
        }
    }

    private void playEpisodeExtra()
    {
        EpisodeInfo episodio = episodeExtra;
        episodeExtra = null;
        // A downloaded episode plays its local file without asking about the network.
        if(episodio.status == Utils.ESTADO_DESCARGADO && !episodio.path.isEmpty())
            mVService.loadAndCreateItem(episodio);
        else
            onItemClick(episodio);
    }
    //endregion

    //region Update notice
    /**
     * Shows the update SplashPage stored, when it is newer than this version. A forced update
     * cannot be dismissed; an ignored one is skipped for the next MAX_IGNORE_TIME starts.
     */
    private void showUpdate()
    {
        SharedPreferences MiscPreferences = getSharedPreferences("NekoUpdater", Context.MODE_PRIVATE);
        boolean forced = MiscPreferences.getBoolean("Forced", false);
        if(MiscPreferences.getInt("LatestVersion", 0) <= Utils.getCurrentVersion() || (!forced && MiscPreferences.getInt("MaxIgnoreTime", 0) > 0))
            return;

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .title("Actualización disponible")
                .content("Versión " + MiscPreferences.getString("VersionName", "") + "\n\n" + MiscPreferences.getString("Changelog", ""))
                .positiveText("DESCARGAR")
                .onPositive((dialog, which) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MiscPreferences.getString("DownloadUrl", "")))));
        if(forced)
            builder.cancelable(false).autoDismiss(false);
        else
            builder.negativeText("IGNORAR")
                    .onNegative((dialog, which) -> {
                        SharedPreferences.Editor editor = MiscPreferences.edit();
                        editor.putInt("MaxIgnoreTime", MAX_IGNORE_TIME);
                        editor.apply();
                    });
        builder.show();
    }
    //endregion

    //region Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main_page, menu);
        // Suggestions come from SearchSuggestion; a search or a chosen suggestion comes back
        // through onNewIntent.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == R.id.menu_downloads)
            startActivity(new Intent(this, DownloadPage.class));
        else if(item.getItemId() == R.id.menu_settings)
            startActivityForResult(new Intent(this, SettingsPage.class), SettingsPage.ACTIVITY_ID);
        else if(item.getItemId() == R.id.menu_donate)
            startActivity(new Intent(this, DonateMethodActivity.class));
        else if(item.getItemId() == R.id.menu_logout)
            Utils.userLogout(this);

        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region Magic
    private void remoteLogout()
    {
        // The finished flag makes this run once even if several requests return 403.
        if(!finished)
        {
            finished = true;
            final Intent mainIntent = new Intent(MainPage.this, SplashPage.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mainIntent.putExtra("RemoteLogout", true);
            startActivity(mainIntent);

            finish();
        }
    }

    @Override
    public void onConnected(MediaService service)
    {
        mVService = service;
        if(episodeExtra != null)
            playEpisodeExtra();
    }

    @Override
    public void onDisconnected()
    {
        mVService = null;
    }
    //endregion
}
