/*
 * Robolectric tests for MainPage and the pieces it reaches, run against the stub API server. setUp
 * signs in once through the GoogleLogin endpoint and caches the token statically. It writes the
 * token into SplashPage by reflection, adds a sync account, turns off notifications, allows
 * metered plays and binds MediaService. Each test builds MainPage with start() and picks a section
 * on the spinner. rows() then waits for the expected rows and lays the list out so its view
 * holders exist. The test then checks the started InfoPage intent, the episode held by the bound
 * service, a shown dialog or stored data.
 */
package mx.ralririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import mx.ralririo.common.recyclerView.FastScrollRecyclerView;
import mx.ralririo.common.utils.network.NetworkUtils;
import mx.ralririo.core.db.AnimeRepository;
import mx.ralririo.core.db.EpisodesRepository;
import mx.ralririo.core.db.FavoritesRepository;
import mx.ralririo.core.db.RatedRepository;
import mx.ralririo.core.db.StorageHelper;
import mx.ralririo.core.lists.AnimesList;
import mx.ralririo.core.models.AnimeInfo;
import mx.ralririo.core.models.AnimeSummary;
import mx.ralririo.core.models.EpisodeInfo;
import mx.ralririo.pages.donations.DonateMethodActivity;
import mx.ralririo.pages.settings.SettingsPage;
import mx.ralririo.services.mediaplayer.MediaService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
    private static final String EMAIL = "mainpage-tests@example.com";
    private static final String SYNC = "mx.ralririo.android.SYNC";
    /**
     * Static, so the login request runs only in the first setUp; later tests reuse the returned
     * token.
     */
    private static String token;

    private Application app;
    private MediaService service;
    /**
     * Kept so that search() and the lifecycle test drive the same running activity through
     * newIntent, pause and resume.
     */
    private ActivityController<MainPage> controller;

    @Before
    public void setUp() throws Exception {
        stubs.api.ApiServer.start();
        app = RuntimeEnvironment.getApplication();
        // The login response message is JSON whose "token" field is the session token.
        if (token == null) {
            token = new JSONObject(NetworkUtils.restQuery("https://media-app.example/api/v1/GoogleLogin/", null, "POST",
                    "IdToken", "id", "Email", EMAIL, "Password", "pw").getMessage()).getString("token");
        }
        // Set again in every setUp because aRefusedTokenLogsOut replaces it with an invalid value.
        setToken(token);
        // Without an account of this type MainPage leaves for SplashPage on resume, as
        // aRemovedAccountSendsBackToTheSplashOnResume checks.
        shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, SYNC));
        // No alarm here (StarterReceiver is the settings part's), and plays are not asked about.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("APP_NOTIFICATIONS", false).putBoolean("ALLOW_METERED_NETWORK", true).commit();
        // Clicks in the lists are checked through this bound service's getCurrentEpisode().
        service = Host.service(MediaService.class);
    }

    /** The token SplashPage keeps for the session once it has signed in. */
    private static void setToken(String value) throws Exception {
        // The field is static and private, so it is made accessible and set with a null target.
        java.lang.reflect.Field field = SplashPage.class.getDeclaredField("userAccessToken");
        field.setAccessible(true);
        field.set(null, value);
    }

    private MainPage start(Intent intent) {
        controller = Robolectric.buildActivity(MainPage.class, intent);
        controller.setup();
        return controller.get();
    }

    private static RecyclerView list(MainPage page) {
        // The cast fails with ClassCastException if the layout's recyclerView is not a
        // FastScrollRecyclerView.
        return (FastScrollRecyclerView) page.findViewById(R.id.recyclerView);
    }

    /** Shows a section and waits until its list holds the given rows (with the header row). */
    private static RecyclerView section(MainPage page, int section, int rows) {
        ((Spinner) page.findViewById(R.id.sectionSpinner)).setSelection(section);
        return rows(page, rows);
    }

    private static RecyclerView rows(MainPage page, int rows) {
        RecyclerView rv = list(page);
        // Rows below zero ask for at least that many (the repositories outlive a test here); a
        // last row still loading (type 3) does not count.
        Host.waitFor(() -> rv.getAdapter() != null && (rows < 0 ? rv.getAdapter().getItemCount() >= -rows
                : rv.getAdapter().getItemCount() == rows) && rv.getAdapter().getItemViewType(rv.getAdapter().getItemCount() - 1) != 3);
        // Measuring and laying out at a fixed 480x640 makes the RecyclerView bind view holders.
        // Without this, findViewHolderForAdapterPosition returns null and row() throws. Only rows
        // that fit in 640 px get a holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 640);
        return rv;
    }

    private static View row(RecyclerView rv, int position) {
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(RecyclerView rv, int position) {
        return ((TextView) row(rv, position).findViewById(R.id.textGroup)).getText().toString();
    }

    private String notice(MainPage page) {
        TextView text = page.findViewById(R.id.loadingText);
        // Returns "" while the text is hidden, so a waitFor on a given notice only passes once it
        // is actually shown.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    /** The anime InfoPage was opened with. */
    private static AnimeInfo openedAnime(MainPage page) {
        // InfoPage is started for a result, and this call takes that entry off the queue. Each
        // opened anime can therefore be read only once.
        Intent intent = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(InfoPage.class.getName(), intent.getComponent().getClassName());
        return new AnimeInfo(intent.getExtras());
    }

    private static void search(ActivityController<MainPage> controller, String query) {
        // newIntent delivers the search to the running MainPage instead of building a new one.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
    }

    private static AnimeSummary stored(int id, String source, String title) {
        AnimeInfo anime = new AnimeInfo(id, title, "", source, "", AnimeInfo.STATUS_COMPLETED);
        // Stores the anime in AnimeRepository as a side effect. The returned summary is what the
        // favourites and rated repositories take.
        AnimeRepository.get(RuntimeEnvironment.getApplication()).add(anime);
        return new AnimeSummary(anime);
    }

    @Test
    public void newestEpisodesAreListedStoredAndPlayedOnClick() {
        MainPage page = start(new Intent());
        // 21 rows are the header row plus 20 newest episodes, and position 1 is the first episode.
        RecyclerView rv = rows(page, 21);
        // The newest catalogue episode is Academia Estelar's 8th (2024-08-23).
        assertEquals("Academia Estelar Nanairo", title(rv, 1));
        row(rv, 1).performClick();
        EpisodeInfo played = service.getCurrentEpisode();
        assertEquals("academia-estelar", played.source);
        assertEquals(8, played.number);
        assertTrue("stored by the parser", played.id > 0);
    }

    @Test
    public void onAMeteredNetworkThePlayIsAskedFirst() {
        // A metered play is asked about only when both conditions hold: this preference is off and
        // the active network is a connected mobile one.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ALLOW_METERED_NETWORK", false).commit();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                        android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                        android.net.NetworkInfo.State.CONNECTED));
        MainPage page = start(new Intent());
        RecyclerView rv = rows(page, 21);
        row(rv, 2).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("¿Reproducir con datos móviles?", dialog.getTitleView().getText().toString());
        // Nothing plays while the dialog is open; only the positive button starts the episode.
        assertNull(service.getCurrentEpisode());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertNotNull(service.getCurrentEpisode());
    }

    @Test
    public void weeklyTopListsTheLatestEpisodeOfEachListedAnime() {
        MainPage page = start(new Intent());
        // Section 1 with 5 rows is the header plus four entries. The loop starts at 1 to skip the
        // header.
        RecyclerView rv = section(page, 1, 5);
        List<String> titles = new ArrayList<>();
        for (int i = 1; i < 5; i++) titles.add(title(rv, i));
        assertTrue(titles.toString(), titles.contains("Piratas del Cielo Gris"));
    }

    @Test
    public void coversListTheServiceAnimesAndOpenTheirPage() {
        MainPage page = start(new Intent());
        // Section 2 with 7 rows is the header plus six covers.
        RecyclerView rv = section(page, 2, 7);
        assertEquals("Ruta de Viento", title(rv, 1));
        row(rv, 1).performClick();
        AnimeInfo opened = openedAnime(page);
        assertEquals(101, opened.id);
        assertEquals("ruta-de-viento", opened.source);
        // Clicking a cover also writes the anime to AnimeRepository, under id 101.
        assertNotNull("stored by the parser", AnimeRepository.get(app).getById(101));
    }

    @Test
    public void favouritesAndRatedComeFromTheRepositories() {
        FavoritesRepository.get(app).add(stored(106, "piratas-del-cielo", "Piratas del Cielo Gris"));
        AnimeSummary rated = stored(103, "alas-de-hierro", "Alas de Hierro: La Pelicula");
        rated.myRate = 4;
        RatedRepository.get(app).add(rated);
        MainPage page = start(new Intent());
        // -2 waits for the header plus at least one entry, because earlier tests may have added
        // more favourites or rated animes.
        RecyclerView rv = section(page, 3, -2);
        assertEquals("Piratas del Cielo Gris", title(rv, 1));
        rv = section(page, 4, -2);
        assertEquals("Alas de Hierro: La Pelicula", title(rv, 1));
        row(rv, 1).performClick();
        assertEquals("alas-de-hierro", openedAnime(page).source);
    }

    @Test
    public void aGenreShowsItsAnimesPageByPageWithALoadingRow() {
        MainPage page = start(new Intent());
        // In the genre section position 0 is itself a genre row: "Accion", counted as 3 animes.
        RecyclerView rv = section(page, 5, 10);
        assertEquals("Accion", ((TextView) row(rv, 0).findViewById(R.id.textGenre)).getText().toString());
        assertEquals("3 animes", ((TextView) row(rv, 0).findViewById(R.id.countGenre)).getText().toString());
        row(rv, 0).performClick();
        RecyclerView.Adapter<?> results = list(page).getAdapter();
        List<Integer> inserted = new ArrayList<>();
        // Only range insertions are recorded, each by the view type of its first new row. The test
        // expects exactly one, the type-3 loading row.
        results.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(results.getItemViewType(start));
            }
        });
        // Pages of two: the first does not fill the list, so the second is asked at once.
        rv = rows(page, 4);
        assertEquals("[3]", inserted.toString()); // the loading row of page 2
        assertEquals("Alas de Hierro: La Pelicula", title(rv, 1));
        assertEquals("Ruta de Viento", title(rv, 3));
        assertEquals(6, ((Spinner) page.findViewById(R.id.sectionSpinner)).getSelectedItemPosition());
    }

    @Test
    public void aSearchPagesUpToTotalCountAndItsResultOpensTheAnime() {
        MainPage page = start(new Intent());
        // The empty query matches all six results.
        search(controller, "");
        // Six results in pages of two: scrolling down (or a page that leaves room) asks the next
        // one, and none is asked past total_count.
        RecyclerView rv = rows(page, 5);
        // Scrolling down makes the list ask for the last page.
        rv.scrollBy(0, 2000);
        // 7 rows are the header plus all six.
        rv = rows(page, 7);
        // This extra wait and the count check that no page is asked beyond total_count.
        Host.waitFor(() -> true);
        assertEquals(7, rv.getAdapter().getItemCount());

        search(controller, "ruta");
        // 2 rows are the header plus the single match for "ruta".
        rv = rows(page, 2);
        row(rv, 1).performClick();
        assertEquals("ruta-de-viento", openedAnime(page).source);
    }

    @Test
    public void anEmptySearchShowsANotice() {
        MainPage page = start(new Intent());
        search(controller, "zzz");
        Host.waitFor(() -> notice(page).equals("No se encontraron resultados."));
        // While the notice shows, the list keeps a single row.
        assertEquals(1, list(page).getAdapter().getItemCount());
    }

    @Test
    public void suggestionsComeFromTheStoredAnimesAndOpenTheChosenOne() throws Exception {
        MainPage page = start(new Intent());
        section(page, 2, 7); // covers store the animes
        Cursor c = app.getContentResolver().query(
                Uri.parse("content://mx.ralririo.android.search/search_suggest_query/piratas?limit=5"), null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getCount());
        assertEquals("Piratas del Cielo Gris", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        String id = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
        // the search box's data: the searchable's prefix, "/" and the suggestion's id; none without a prefix
        XmlResourceParser searchable = app.getResources().getXml(R.xml.searchable);
        while (searchable.next() != XmlResourceParser.START_TAG) ;
        // Reads searchSuggestIntentData from the first start tag of res/xml/searchable.
        String prefix = searchable.getAttributeValue("http://schemas.android.com/apk/res/android", "searchSuggestIntentData");
        // Builds the data the search box would send for the chosen suggestion. ACTION_SEARCH with
        // that data opens the anime directly instead of listing results.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).setData(prefix == null ? null : Uri.parse(prefix + "/" + Uri.encode(id))));
        assertEquals("piratas-del-cielo", openedAnime(page).source);
    }

    @Test
    public void withoutNetworkANoticeAndTheStoredFavouritesShow() {
        FavoritesRepository.get(app).add(stored(101, "ruta-de-viento", "Ruta de Viento"));
        // A null active network is read as no connection, and that shows the offline dialog.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainPage page = start(new Intent());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Modo desconectado", dialog.getTitleView().getText().toString());
        // -2 waits for the header plus at least the stored favourite.
        assertEquals("Ruta de Viento", title(rows(page, -2), 1));
    }

    @Test
    public void aRefusedTokenLogsOut() throws Exception {
        setToken("not-a-token");
        MainPage page = start(new Intent());
        // A token the server refuses makes MainPage finish and start SplashPage with RemoteLogout
        // set.
        Host.waitFor(page::isFinishing);
        Intent splash = shadowOf(page).getNextStartedActivity();
        assertEquals(SplashPage.class.getName(), splash.getComponent().getClassName());
        assertTrue(splash.getBooleanExtra("RemoteLogout", false));
    }

    @Test
    public void theMenuReachesEachPageAndSettingsReappliesTheTheme() {
        MainPage page = start(new Intent());
        shadowOf(page).clickMenuItem(R.id.menu_downloads);
        assertEquals(DownloadPage.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        shadowOf(page).clickMenuItem(R.id.menu_donate);
        assertEquals(DonateMethodActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        shadowOf(page).clickMenuItem(R.id.menu_settings);
        Intent settings = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(SettingsPage.class.getName(), settings.getComponent().getClassName());
        // The theme colour is read from the "NekoPage" preferences. Returning RESULT_OK with
        // themeChanged makes the page apply it again, which is checked through the navigation bar
        // colour.
        app.getSharedPreferences("NekoPage", 0).edit().putInt("themeColor", 0xFF00AA00).commit();
        shadowOf(page).receiveResult(settings, android.app.Activity.RESULT_OK, new Intent().putExtra("themeChanged", true));
        assertEquals(0xFF00AA00, page.getWindow().getNavigationBarColor());

        shadowOf(page).clickMenuItem(R.id.menu_logout);
        // Logging out removes the sync accounts and starts SplashPage with UserLogout set.
        assertEquals(0, AccountManager.get(app).getAccountsByType(SYNC).length);
        assertTrue(shadowOf(page).getNextStartedActivity().getBooleanExtra("UserLogout", false));
    }

    @Test
    public void aRemovedAccountSendsBackToTheSplashOnResume() {
        MainPage page = start(new Intent());
        // The account is only checked on resume, so it is removed between pause and resume.
        controller.pause();
        shadowOf(AccountManager.get(app)).removeAllAccounts();
        controller.resume();
        assertTrue(page.isFinishing());
        assertTrue(shadowOf(page).getNextStartedActivity().getBooleanExtra("AccountRemoved", false));
    }

    /**
     * Writes the update record MainPage reads on start. forced fills Forced, and ignored fills
     * MaxIgnoreTime.
     */
    private void storedUpdate(boolean forced, int ignored) {
        app.getSharedPreferences("NekoUpdater", Context.MODE_PRIVATE).edit()
                .putInt("LatestVersion", 10137600).putString("VersionName", "1.0.13 (7600)")
                .putString("DownloadUrl", "https://media-app.example/download/ralririo-10137600.apk")
                .putString("Changelog", "- Correcciones").putBoolean("Forced", forced).putInt("MaxIgnoreTime", ignored).commit();
    }

    @Test
    public void aForcedUpdateCannotBeDismissedAndItsButtonOpensTheDownload() {
        storedUpdate(true, 3);
        MainPage page = start(new Intent());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Actualización disponible", dialog.getTitleView().getText().toString());
        // A forced update can't be cancelled and has no negative button. Its positive button opens
        // the download URL in an ACTION_VIEW intent and leaves the dialog showing.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getActionButton(DialogAction.NEGATIVE).getVisibility());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        Intent download = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://media-app.example/download/ralririo-10137600.apk", download.getDataString());
    }

    @Test
    public void anIgnoredUpdateWaitsItsStartsAndAnOlderOneNeverShows() {
        // MaxIgnoreTime 0 lets the dialog show on this start. Ignoring it sets the count to 5, as
        // the next assertion checks.
        storedUpdate(false, 0);
        start(new Intent());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(5, app.getSharedPreferences("NekoUpdater", 0).getInt("MaxIgnoreTime", 0));
        int shown = ShadowDialog.getShownDialogs().size();
        // Neither this start, with the count at 5, nor the next one, with a lower LatestVersion,
        // may add a dialog. The shown count must stay as it was.
        start(new Intent());
        app.getSharedPreferences("NekoUpdater", 0).edit().putInt("MaxIgnoreTime", 0).putInt("LatestVersion", 10127520).commit();
        start(new Intent());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theDownloadNotificationPlaysTheEpisodesLocalFile() throws Exception {
        EpisodeInfo downloaded = new EpisodeInfo("Piratas del Cielo Gris - 2", "", "piratas-del-cielo", 2);
        EpisodesRepository episodes = EpisodesRepository.get(app);
        episodes.addOrUpdate(downloaded);
        File file = new File(app.getFilesDir(), "piratas-del-cielo-2.nk4");
        new FileOutputStream(file).close();
        // Status 4 and the file path are saved through addOrUpdateUser. The empty file exists so
        // that the path points at a real file.
        downloaded.status = 4;
        downloaded.path = file.getPath();
        episodes.addOrUpdateUser(downloaded);
        // What DownloadService.doneNotification puts in its intent.
        EpisodeInfo extra = new EpisodeInfo(downloaded.title, downloaded.image, downloaded.source, downloaded.number);
        // With no network the played episode is still expected to be the local file.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start(new Intent(app, MainPage.class).putExtras(extra.toBundle()));
        Host.waitFor(() -> service.getCurrentEpisode() != null);
        assertEquals(file.getPath(), service.getCurrentEpisode().path);
        assertEquals(2, service.getCurrentEpisode().number);
    }

    @Test
    public void aVersion1DatabaseIsUpgradedWithTheRatedTable() {
        // Builds a version-1 database by hand with only the animes table and one row, then closes
        // it.
        app.deleteDatabase("NekoStorage");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("NekoStorage"), null);
        old.execSQL("CREATE TABLE animes (id INTEGER PRIMARY KEY, title TEXT NOT NULL, source TEXT NOT NULL, type TEXT,"
                + " image TEXT NOT NULL, episodes INTEGER, duration INTEGER, synopsis TEXT, status TEXT, genres TEXT,"
                + " premiere_at TEXT, finished_at TEXT, rating REAL, created_at INTEGER, last_update INTEGER)");
        old.execSQL("INSERT INTO animes (id, title, source, image) VALUES (101, 'Guardado', 'guardado', '')");
        old.setVersion(1);
        old.close();

        // Opening it through StorageHelper upgrades it. The single query checks that user_rated
        // exists and is empty and that the old row is kept.
        SQLiteDatabase db = new StorageHelper(app).getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT (SELECT COUNT(*) FROM user_rated), (SELECT title FROM animes)", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
            assertEquals("Guardado", c.getString(1));
        }
    }

    @Test
    public void theFirstEntriesOfAShorterListAreAllOfIt() {
        AnimesList list = AnimesList.empty();
        list.add(new AnimeInfo(1, "Uno", "", "uno", "", ""));
        // Asking for more entries than the list holds returns the whole list, here 1 entry.
        assertEquals(1, list.first(3).size());
    }
}
