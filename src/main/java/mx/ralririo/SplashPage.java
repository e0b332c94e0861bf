/*
 * Gates app start behind an account: each resume either reuses the token of a stored sync-type
 * account or runs Google sign-in, which UserLoginTask exchanges with the backend before
 * finishLogin stores a new account and token. Launch intents can carry a notification episode, a
 * view URL for an anime or episode, or logout markers. onCreate turns these into the extra fields
 * and flags that finishLoad consumes once a token is known. finishLoad then routes to playback
 * through the media service, to InfoPage after a server lookup, or to an update check followed by
 * MainPage, clearing flags and calling itself to fall back. A partial wake lock taken in onCreate
 * is released on the finishing and error paths.
 */
package mx.ralririo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.color.CircleView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.io.IOException;

import mx.ralririo.common.Utils;
import mx.ralririo.common.WeakAsyncTask;
import mx.ralririo.common.utils.Log;
import mx.ralririo.common.utils.network.NetworkUtils;
import mx.ralririo.core.db.AnimeRepository;
import mx.ralririo.core.db.EpisodesRepository;
import mx.ralririo.core.models.AnimeInfo;
import mx.ralririo.core.models.EpisodeInfo;
import mx.ralririo.services.mediaplayer.MediaService;
import mx.ralririo.services.mediaplayer.MediaServiceActivity;
import mx.ralririo.sync.RESTResponse;
import mx.ralririo.sync.SyncClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the media service callback, so playback that had to wait for the service resumes in
 * onConnected.
 */
public class SplashPage extends AppCompatActivity implements View.OnClickListener, MediaService.Client.Callback {
    /**
     * Request code passed to startActivityForResult in signIn and matched in onActivityResult to
     * recognise the Google sign-in result.
     */
    private static final int RC_SIGN_IN = 55045;
    /**
     * Static cache of the backend auth token, shared by every instance and by static callers;
     * getUserToken fills it and the logout paths in onResume set it back to null.
     */
    private static String userAccessToken = null;
    private String TAG = "SplashPage"; //for log
    /**
     * Current login exchange; handleSignInResult starts a new one only when this is null or
     * finished, and UserLoginTask sets it back to null when it completes.
     */
    private UserLoginTask mAuthTask = null;
    /**
     * Remembers the last text passed to setLoginStatusText, which is shown in its place when that
     * method receives null.
     */
    private String lastText = "";
    private GoogleSignInClient mGoogleSignInClient;
    private SignInButton signInButton;
    private LinearLayout mLoadingButtons;
    private TextView mStatusLogin;
    private ProgressBar mLoadingSplash;
    private CardView mLoadingText;
    /**
     * Partial wake lock acquired in onCreate with a ten-minute timeout and released by finishLoad,
     * finishLogin or errorLogin, whichever runs first.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * playFromNotif marks an episode delivered through launch extras; waitMediaServ is set by
     * finishLoad when playback is due but mService is still null, so onConnected can finish the
     * job later.
     */
    private boolean playFromNotif = false, waitMediaServ = false;
    /**
     * Pending episode to play, from launch extras or an episode URL; it is set to null once
     * consumed or abandoned.
     */
    private EpisodeInfo episodeExtra = null;
    /**
     * Pending anime to open from a URL; its id holds the -50 marker until the server lookup in
     * finishLoad replaces it.
     */
    private AnimeInfo animeExtra = null;
    /**
     * Tell finishLoad which kind of URL was parsed; onCreate always sets them as an opposite pair,
     * never both true.
     */
    private boolean openAnimeFromUrl = false, openEpisodeFromUrl = false;
    // MediaService
    private final MediaServiceActivity.Helper vHelper = new MediaServiceActivity.Helper(this, this);
    /**
     * Set by onConnected and cleared by onDisconnected; finishLoad and LoadEpisode depend on it
     * being non-null to start playback.
     */
    protected MediaService mService = null;
    /**
     * Logout markers read from launch extras; onResume acts on each once, then removes the extra
     * and resets the flag so a later resume does not repeat it.
     */
    private boolean remoteLogout = false, accountRemoved = false, userLogout = false;

    /**
     * Resumes work that finishLoad deferred with waitMediaServ. A titled episode from a
     * notification or URL goes straight to the service and the flags are cleared; a notification
     * launch without a usable episode is dropped and finishLoad runs again with the cached or
     * freshly fetched token from getUserToken.
     */
    @Override
    public void onConnected(MediaService service) {
        mService = service;
        if (waitMediaServ && (playFromNotif || openEpisodeFromUrl) && episodeExtra != null && episodeExtra.title != null) {
            mService.loadAndCreateItem(episodeExtra);
            episodeExtra = null;
            playFromNotif = false;
            waitMediaServ = false;
        } else if (waitMediaServ && playFromNotif) {
            episodeExtra = null; // remove extras
            playFromNotif = false;
            waitMediaServ = false;
            finishLoad(getUserToken(this));
        }
    }

    @Override
    public void onDisconnected() {
        mService = null;
    }

    /**
     * Parses the launch intent into pending targets before any view exists, then sets up the
     * window, the sign-in client and the wake lock; the account check itself is left to onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // capture extras from notification play
        // from start activity with play action
        if (getIntent().getExtras() != null) {
            remoteLogout = getIntent().getExtras().getBoolean("RemoteLogout", false);
            accountRemoved = getIntent().getExtras().getBoolean("AccountRemoved", false);
            userLogout = getIntent().getExtras().getBoolean("UserLogout", false);
            // Any extras bundle is first assumed to hold a notification episode; EpisodeInfo is
            // built from that same bundle and the attempt is dropped when it yields no title,
            // which covers bundles that only carry logout markers.
            playFromNotif = true;
            episodeExtra = new EpisodeInfo(getIntent().getExtras());
            if (episodeExtra.title == null) {
                playFromNotif = false;
                episodeExtra = null;
            }
        }

        // via url case | its similar to notifications functionality
        // arg data host/anime/audition-s1
        if (getIntent().getAction() != null &&
                getIntent().getAction().contentEquals(Intent.ACTION_VIEW)) {
            String url = getIntent().getData().toString();
            if (url.contains("media-portal.example") || url.contains("jkanime.net") || url.contains("neko://")) {
                String[] urlParts = url.replace("https:","").replace("http:","").replace("//","").split("/");

                // A single part means there is no anime segment, so the URL is ignored and startup
                // continues as a normal launch.
                if (urlParts.length > 1) {

                    if (urlParts[0].contentEquals("neko:")) {
                        // scheme:// case (neko://anime/audition or neko://episode/audition/01)
                        switch (urlParts[0].replace("neko:", "")) {
                            case "anime":
                                // open anime page
                                animeExtra = new AnimeInfo(-50, null, null, urlParts[1], null, null);
                                openAnimeFromUrl = true;
                                openEpisodeFromUrl = false;
                                break;
                            case "episode":
                                // open video player
                                episodeExtra = new EpisodeInfo(null, null, urlParts[1], Integer.parseInt(urlParts[2]));
                                openAnimeFromUrl = false;
                                openEpisodeFromUrl = true;
                                break;
                        }
                    } else {
                        // direct url case
                        if (Utils.verifyFirstPartUrl(urlParts[1])) {
                            // Three or more parts mean an episode number may follow the slug;
                            // Utils.IntTryParse decides, and a non-numeric third part falls back
                            // to opening the anime page.
                            if (urlParts.length >= 3) {
                                // open episode case
                                if (Utils.IntTryParse(urlParts[2])) {
                                    // open video player
                                    episodeExtra = new EpisodeInfo(null, null, urlParts[1], Integer.parseInt(urlParts[2]));
                                    openAnimeFromUrl = false;
                                    openEpisodeFromUrl = true;
                                } else {
                                    // unknow url case
                                    // third part is not an episode number
                                    // goto default case open anime page
                                    animeExtra = new AnimeInfo(-50, null, null, urlParts[1], null, null);
                                    openAnimeFromUrl = true;
                                    openEpisodeFromUrl = false;
                                }
                            } else {
                                // only anime part url, open anime page
                                animeExtra = new AnimeInfo(-50, null, null, urlParts[1], null, null);
                                openAnimeFromUrl = true;
                                openEpisodeFromUrl = false;
                            }
                        } else {
                            // invalid link url
                            // continue openning main app
                            animeExtra = null;
                            // An episode that already came from notification extras survives an
                            // invalid URL; only the URL-derived state is dropped.
                            if (!playFromNotif) {
                                episodeExtra = null;
                            }
                            openAnimeFromUrl = false;
                            openEpisodeFromUrl = false;
                        }
                    }
                } else {
                    // invalid url case
                    // continue openning main app
                    animeExtra = null;
                    if (!playFromNotif) {
                        episodeExtra = null;
                    }
                    openAnimeFromUrl = false;
                    openEpisodeFromUrl = false;
                }
            }
        }

        // dont restore previous extras when launched from history
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            // A launch from recents delivers the old intent again, so every pending target is
            // cleared to avoid reopening it.
            openAnimeFromUrl = false;
            openEpisodeFromUrl = false;
            playFromNotif = false;
            episodeExtra = null;
            animeExtra = null;
        }

        // When another activity already sits below this one in the task and there is nothing to
        // open, the splash closes at once; finish() does not end onCreate, hence the return.
        if (!isTaskRoot() && !playFromNotif && episodeExtra == null &&
                !openAnimeFromUrl && !openEpisodeFromUrl && animeExtra == null) {
            finish();
            return; // dont continue
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The status bar gets a darker shade of the splash background through
            // CircleView.shiftColorDown, and the recents entry uses the app name, logo and the
            // same background colour.
            getWindow().setStatusBarColor(CircleView.shiftColorDown(getResources().getColor(R.color.splash_background)));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.splash_background));

            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_logo);
            setTaskDescription(new ActivityManager.TaskDescription(getString(R.string.app_name), icon, getResources().getColor(R.color.splash_background)));
        }

        setContentView(R.layout.activity_splash);
        // Set up the login form.
        signInButton = findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_WIDE);
        mLoadingButtons = findViewById(R.id.sign_in_layout);
        signInButton.setOnClickListener(this);

        mStatusLogin = findViewById(R.id.login_status_text);
        mLoadingSplash = findViewById(R.id.loading_splash);
        mLoadingText = findViewById(R.id.loading_message);

        // Without Play services mGoogleSignInClient stays null, and the code that starts sign-in
        // checks for that before using it.
        if (isGooglePlayServicesAvailable()) {
            // Build a GoogleSignInClient with the options specified by gso.
            // Configure sign-in to request the user's ID, email address, and basic
            // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(NekoPage.getAppResources().getString(R.string.nekoKey))
                    .requestEmail()
                    .build();

            // The ID token requested with the nekoKey string is what UserLoginTask later sends to
            // SyncClient.googleAuthenticate.
            mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        } else {
            mGoogleSignInClient = null;
        }

        PowerManager pm = (PowerManager) NekoPage.getAppContext().getSystemService(POWER_SERVICE);
        // The lock tag joins a fixed prefix with TAG; the timeout of 600000 ms bounds how long the
        // CPU stays awake if no finishing or error path releases the lock first.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RalriRio:" + TAG);
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
        }

        // Keeps the display lit while login and loading run.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // For a notification launch the status line names the episode right away, before any login
        // work starts.
        if (playFromNotif) {
            setLoginStatusText("Cargando " + episodeExtra.title + "...", true);
        }
    }

    /**
     * Acts only on the Google sign-in request code and only when a client exists; GoogleSignIn
     * turns the returned intent into a completed task that handleSignInResult unwraps.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN && mGoogleSignInClient != null) {
            setLoginStatusText("Iniciando sesión con Google...", true);
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; any other status, including ones that an
     * update of Play services could resolve, counts as unavailable.
     */
    public boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(this);
        return status == ConnectionResult.SUCCESS;
    }

    /**
     * The view work is posted with runOnUiThread, so background threads such as the one in
     * onResume can call this; before setContentView binds mStatusLogin the call does nothing.
     * Visibility only flips between VISIBLE and INVISIBLE, so a view that is GONE stays GONE.
     */
    private void setLoginStatusText(String text, boolean visibility) {
        if (mStatusLogin != null) {
            lastText = text;
            runOnUiThread(() -> {
                if (visibility) {
                    if (mStatusLogin.getVisibility() == View.INVISIBLE) {
                        mStatusLogin.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (mStatusLogin.getVisibility() == View.VISIBLE) {
                        mStatusLogin.setVisibility(View.INVISIBLE);
                    }
                }
                mStatusLogin.setText(text == null ? lastText : text);
            });
        }
    }

    /**
     * Runs the account check on every resume, not only the first, so the account state is read
     * again each time the activity comes back to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setLoginStatusText("Iniciando...", true);
        // Get the account.
        AccountManager am = AccountManager.get(this);
        // Accounts of this type are the ones finishLogin creates; only the first one found is
        // used.
        Account[] accounts = am.getAccountsByType("mx.ralririo.android.SYNC");
        if (accounts.length == 0) {
            // A user logout or removed account clears the cached token and Google access, removes
            // the consumed extras and shows the login controls; the silent sign-in below still
            // runs afterwards when a client exists.
            if (userLogout || accountRemoved) {
                userAccessToken = null;
                if (mGoogleSignInClient != null) {
                    mGoogleSignInClient.revokeAccess();
                }
                if (getIntent().getExtras() != null) {
                    if (userLogout) {
                        getIntent().removeExtra("UserLogout");
                        userLogout = false;
                    }
                    if (accountRemoved) {
                        getIntent().removeExtra("AccountRemoved");
                        accountRemoved = false;
                    }
                }
                errorLogin();
            }
            if (mGoogleSignInClient != null) {
                // try a silent google sign in first
                setLoginStatusText("Conectando a Google...", true);
                // Silent sign-in reuses an account already signed in to Google for this app
                // without showing a chooser; the listener is tied to this activity and passes the
                // task to handleSignInResult.
                mGoogleSignInClient.silentSignIn().addOnCompleteListener(this, this::handleSignInResult);
            } else {
                //error google key not set for the client...
                signInButton.setVisibility(View.GONE);
                // With no Google client the sign-in button stays hidden and the spinner is
                // replaced by the message card and button layout.
                mLoadingButtons.setVisibility(View.VISIBLE);
                mLoadingText.setVisibility(View.VISIBLE);
                mLoadingSplash.setVisibility(View.GONE);
            }
        } else if (!remoteLogout) {
            // skip login if account exists
            NekoPage.runBackground(() -> {
                try {
                    // Passing this activity lets the account manager start the authenticator's own
                    // screen if it needs user input; getResult blocks until a reply arrives, so
                    // this runs on the NekoPage.runBackground thread and finishLoad is then called
                    // on that same thread.
                    AccountManagerFuture<Bundle> fut = am.getAuthToken(accounts[0], "default", null, SplashPage.this, null, null);
                    Bundle result = fut.getResult();
                    String authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
                    finishLoad(authToken);
                    return;
                } catch (AuthenticatorException ae) {
                    ae.printStackTrace();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                } catch (OperationCanceledException oce) {
                    oce.printStackTrace();
                }
                // Reached only when one of the three exceptions was caught; errorLogin changes
                // views, so it is posted to the UI thread.
                runOnUiThread(this::errorLogin);
            });
        } else {
            // remote logout
            new MaterialDialog.Builder(this)
                    .content("Se ha forzado el cierre de sesión de manera remota, por favor vuelva a iniciar sesión.")
                    .positiveText(R.string.accept)
                    .show();
            // Remote logout revokes Google access, removes the stored account and drops the cached
            // token, so the user must sign in again before the app can continue.
            if (mGoogleSignInClient != null) {
                mGoogleSignInClient.revokeAccess();
            }
            if (accounts.length > 0) {
                am.removeAccount(accounts[0], null, null);
            }
            userAccessToken = null;
            if (getIntent().getExtras() != null) {
                getIntent().removeExtra("RemoteLogout");
                remoteLogout = false;
            }
            errorLogin();
        }
    }

    /**
     * Returns the cached token when present; otherwise asks the account manager for the first sync
     * account's "default" token, caches it and returns it, or returns null when the request fails.
     * getResult blocks until the authenticator replies, and the true flag makes the account
     * manager post a notification instead of prompting when credentials fail.
     */
    public static String getUserToken(Context ctx) {
        String authToken = userAccessToken;
        if (userAccessToken == null && ctx != null) {
            AccountManager am = AccountManager.get(ctx);
            Account[] accounts = am.getAccountsByType("mx.ralririo.android.SYNC");
            AccountManagerFuture<Bundle> fut = am.getAuthToken(accounts[0], "default", null, true, null, null);
            try {
                Bundle result = fut.getResult();
                userAccessToken = authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
            } catch (AuthenticatorException ae) {
                ae.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (OperationCanceledException oce) {
                oce.printStackTrace();
            }
        }
        return authToken;
    }

    /**
     * Starts playback of episodeExtra on mService, so both must be non-null when called;
     * finishLoad posts it to the UI thread because it may open dialogs.
     */
    private void LoadEpisode(String authToken) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(NekoPage.getAppContext());

        final boolean NetworkAvailable = NetworkUtils.isNetworkAvailable(this);
        if (NetworkAvailable) {
            // The second availability check receives the stored ALLOW_METERED_NETWORK flag; when
            // it reports no usable network while the first check found one, the connection is
            // treated as mobile data and the user is asked before playing.
            boolean isMeteredNetwork = !NetworkUtils.isNetworkAvailable(this, settings.getBoolean("ALLOW_METERED_NETWORK", false));
            if (isMeteredNetwork) {
                // utiliza datos moviles, verifica si puede reproducir...
                MaterialDialog isOnMobile = new MaterialDialog.Builder(this)
                        .title("¿Reproducir con datos móviles?")
                        .content("Se ha detectado que actualmente te encuentras conectado mediante datos móviles (3G/4G).\n\nTen en cuenta que esto puede generar una tarifa elevada con tu proveedor de servicios, o en otro caso, consumir el resto de tu disponibilidad de datos.\n\n¿Que deseas hacer?")
                        .checkBoxPrompt("No volver a mostrar.", false, (buttonView, isChecked) -> {
                            // Saves the checkbox state in ALLOW_METERED_NETWORK, the same flag the
                            // availability check above reads on later starts.
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("ALLOW_METERED_NETWORK", isChecked);
                            editor.apply();
                        })
                        .positiveText(R.string.mobile_play)
                        .negativeText(R.string.cancel)
                        .onAny((dialog, which) -> {
                            // Confirming plays the episode; any other button abandons every
                            // pending target and continues to the main page through finishLoad.
                            if (which == DialogAction.POSITIVE) {
                                mService.loadAndCreateItem(episodeExtra);
                                episodeExtra = null;
                                playFromNotif = false;
                            } else {
                                playFromNotif = false;
                                episodeExtra = null;
                                waitMediaServ = false;
                                animeExtra = null;
                                openAnimeFromUrl = false;
                                openEpisodeFromUrl = false;
                                // open the main app...
                                finishLoad(authToken);
                            }
                        })
                        .show();
            } else {
                mService.loadAndCreateItem(episodeExtra);
                episodeExtra = null;
                playFromNotif = false;
            }
        } else {
            // Offline, a non-empty path means a locally stored copy is played; an empty path shows
            // a notice whose button abandons the targets and continues to the main page.
            if (!episodeExtra.path.isEmpty()) {
                // load cached offline episode
                mService.loadAndCreateItem(episodeExtra);
            } else {
                // cant play
                new MaterialDialog.Builder(this)
                        .title("Sin conexión a internet")
                        .content("No se ha detectado conexión a internet y es requerido para reproducir este episodio.")
                        .positiveText(R.string.accept)
                        .onAny((dialog, which) -> {
                            playFromNotif = false;
                            episodeExtra = null;
                            waitMediaServ = false;
                            animeExtra = null;
                            openAnimeFromUrl = false;
                            openEpisodeFromUrl = false;
                            // open the main app...
                            finishLoad(authToken);
                        }).show();
            }
        }
    }

    /**
     * Decides where startup goes once a token is known. It runs on the onResume background thread,
     * and on the UI thread when called from onConnected, dialog callbacks or finishLogin; its REST
     * queries run synchronously on whichever thread called. Fallback branches clear the abandoned
     * flags and call finishLoad again, so the next pass skips that target.
     */
    public void finishLoad(String authToken) {
        // Released as soon as a token is available, even though loading may continue for a while
        // after this.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        if (playFromNotif || episodeExtra != null || openAnimeFromUrl || openEpisodeFromUrl || animeExtra != null) {
            // Notification playback takes priority; without a connected service this only sets
            // waitMediaServ, and onConnected starts the episode later.
            if (playFromNotif && episodeExtra != null && episodeExtra.title != null) {
                setLoginStatusText("Cargando " + episodeExtra.title + "...", true);
                // start video player activity
                if (mService != null) {
                    runOnUiThread(() -> LoadEpisode(authToken));
                } else {
                    waitMediaServ = true;
                }
            } else if ((openAnimeFromUrl && animeExtra != null && animeExtra.id == -50) || (openEpisodeFromUrl && episodeExtra != null && episodeExtra.source != null)) {
                if (openEpisodeFromUrl) {
                    // open video player page...
                    setLoginStatusText("Abriendo episodio desde URL...", true);
                    // current authToken
                    RESTResponse response = NetworkUtils.restQuery("https://media-portal.example/api/v1/GetLite/", authToken, "POST",
                            "Source", episodeExtra.source, "Number", episodeExtra.number + "");

                    // The lookup posts Source and Number with the current token; a successful
                    // reply supplies the title and image, which are saved to the episode
                    // repository before playback so the episode has display data.
                    if (response.isSuccess()) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.getMessage());
                            episodeExtra.title = jsonObject.getString("title");
                            episodeExtra.image = jsonObject.getString("image");
                            // save to database
                            EpisodesRepository.get(this).addOrUpdate(episodeExtra);
                            // start video player activity
                            if (mService != null) {
                                setLoginStatusText("Cargando " + episodeExtra.title + "...", true);
                                runOnUiThread(() -> LoadEpisode(authToken));
                            } else {
                                waitMediaServ = true;
                            }
                        } catch (JSONException e) {
                            // Problemas al deserializar obj json
                            e.printStackTrace();
                            // continue loading
                            openEpisodeFromUrl = false;
                            // An episode that came from notification extras is kept; only the URL
                            // state is dropped before finishLoad runs again.
                            if (!playFromNotif) {
                                episodeExtra = null;
                            }
                            finishLoad(authToken);
                        }
                    } else {
                        // A 403 reply is handled as a server-side logout: a new SplashPage starts
                        // with RemoteLogout, whose onResume removes the account, and this instance
                        // finishes.
                        if (response.getResponseCode() == 403) {
                            // force logout
                            Intent splash = new Intent(this, SplashPage.class);
                            splash.putExtra("RemoteLogout", true);
                            startActivity(splash);
                            finish();
                        } else {
                            // continue loading
                            openEpisodeFromUrl = false;
                            if (!playFromNotif) {
                                episodeExtra = null;
                            }
                            finishLoad(authToken);
                        }
                    }
                } else if (openAnimeFromUrl) {
                    // open anime page...
                    setLoginStatusText("Abriendo anime desde URL...", true);
                    // current authToken
                    RESTResponse response = NetworkUtils.restQuery("https://media-portal.example/api/v1/GetLite/", authToken, "POST",
                            "Source", animeExtra.source);

                    // For an anime, the reply replaces the -50 marker with the real id and fills
                    // title, image, synopsis and status; the anime is saved and InfoPage opens
                    // with its bundle, and this path neither finishes the splash nor opens
                    // MainPage.
                    if (response.isSuccess()) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.getMessage());
                            animeExtra.id = jsonObject.getInt("id");
                            animeExtra.title = jsonObject.getString("title");
                            animeExtra.image = jsonObject.getString("image");
                            animeExtra.synopsis = jsonObject.getString("synopsis");
                            animeExtra.status = jsonObject.getString("status");

                            //add to current state to database library
                            AnimeRepository.get(this).add(animeExtra);
                            // launch InfoPage activity
                            setLoginStatusText("Cargando " + animeExtra.title + "...", true);
                            Intent data = new Intent(this, InfoPage.class);
                            data.putExtras(animeExtra.toBundle());
                            startActivity(data);

                            animeExtra = null;
                            openAnimeFromUrl = false;
                        } catch (JSONException e) {
                            // Problemas al deserializar obj json
                            e.printStackTrace();
                            // continue loading
                            openAnimeFromUrl = false;
                            animeExtra = null;
                            finishLoad(authToken);
                        }
                    } else {
                        // Same handling as the episode lookup: 403 restarts the splash with
                        // RemoteLogout, other failures drop the anime and continue.
                        if (response.getResponseCode() == 403) {
                            // force logout
                            Intent splash = new Intent(this, SplashPage.class);
                            splash.putExtra("RemoteLogout", true);
                            startActivity(splash);
                            finish();
                        } else {
                            // continue loading
                            openAnimeFromUrl = false;
                            animeExtra = null;
                            finishLoad(authToken);
                        }
                    }
                }
            } else {
                // default case load main page animes...
                playFromNotif = false;
                episodeExtra = null;
                waitMediaServ = false;
                animeExtra = null;
                openAnimeFromUrl = false;
                openEpisodeFromUrl = false;
                // open the main app...
                finishLoad(authToken);
            }
        } else {
            // verify application update
            SharedPreferences MiscPreferences = getSharedPreferences("NekoUpdater", Context.MODE_PRIVATE);
            // LastCheck is stored in seconds since the epoch and 7200 seconds gives the two-hour
            // cooldown; for example a LastCheck of 1000 skips the check until the current time
            // passes 8200.
            long lastCheckTime = MiscPreferences.getLong("LastCheck", 0);
            //2 hours cooldown time
            long updateCooldown = 7200;
            long currentTime = System.currentTimeMillis() / 1000;
            do {
                // count down the remaining ignored update dialogs
                int ignoredItems = MiscPreferences.getInt("MaxIgnoreTime", 0);
                if (ignoredItems > 0) {
                    SharedPreferences.Editor editor = MiscPreferences.edit();
                    editor.putInt("MaxIgnoreTime", ignoredItems - 1);
                    editor.apply();
                }

                if (lastCheckTime + updateCooldown < currentTime) {
                    setLoginStatusText("Verificando versión...", true);
                    RESTResponse response = NetworkUtils.restQuery("https://media-portal.example/api/v1/GetVersion/", authToken, "POST",
                            "Current", String.valueOf(Utils.getCurrentVersion()));
                    // LastCheck is written only after a successful reply, so a failed request is
                    // tried again on the next start; a JSON error in the reply still records the
                    // time.
                    if (response.isSuccess()) {
                        SharedPreferences.Editor editor = MiscPreferences.edit();
                        editor.putLong("LastCheck", currentTime);
                        try {
                            // 0 no update, 1 update available, 2 blockeable update
                            JSONObject jsonResult = new JSONObject(response.getMessage());
                            int updateStatus = jsonResult.getInt("status");
                            // Update details are stored only for a status above zero, and Forced
                            // is true only for status 2; status 0 writes nothing but LastCheck.
                            if (updateStatus > 0) {
                                editor.putInt("LatestVersion", jsonResult.getInt("current"));
                                editor.putString("VersionName", jsonResult.getString("name"));
                                editor.putString("DownloadUrl", jsonResult.getString("link"));
                                editor.putBoolean("Forced", updateStatus == 2);
                                editor.putString("Changelog", jsonResult.getString("changelog"));
                                Log.d("getUpdate", "Version: " + jsonResult.getInt("current"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        editor.apply();
                    }

                    setLoginStatusText("Iniciando...", true);
                }
            } while (false);
            // open the main app...
            startActivity(new Intent(this, MainPage.class));
            finish();
        }
    }

    /**
     * Forwards the stop to vHelper, which was built with this activity as its MediaService
     * callback.
     */
    @Override
    protected void onStop() {
        super.onStop();
        vHelper.onStop();
    }

    /**
     * Forwards the start to vHelper so the media service connection follows the activity's visible
     * lifetime.
     */
    @Override
    protected void onStart() {
        super.onStart();
        vHelper.onStart();
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            mStatusLogin.setText("Verificando cuenta de Google...");
            GoogleSignInAccount gUser = completedTask.getResult(ApiException.class);
            // Signed in successfully, create the session.
            mStatusLogin.setText("Creando sesión...");
            if (mAuthTask == null || mAuthTask.getStatus() == AsyncTask.Status.FINISHED) {
                mAuthTask = new UserLoginTask(SplashPage.this, gUser.getEmail(), Utils.md5(gUser.getId() + gUser.getEmail().toLowerCase()), gUser.getIdToken());
                mAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            if (e.getStatusCode() == 12501 || e.getStatusCode() == 12500) { // Exit login google
                new MaterialDialog.Builder(this)
                        .title("Inicio de sesión")
                        .titleColor(getResources().getColor(R.color.colorAccent))
                        .iconRes(R.drawable.ic_google_account)
                        .content("Es necesario iniciar sesión con una cuenta de Google para poder utilizar RalriRio.\n\n¿Qué deseas hacer?")
                        .positiveText("REINTENTAR")
                        .negativeText("CANCELAR")
                        .cancelable(false)
                        .canceledOnTouchOutside(false)
                        .onAny((dialog, a) -> {
                            if (a == DialogAction.NEGATIVE) {
                                errorLogin();
                            } else if (a == DialogAction.POSITIVE) {
                                signIn();
                            }
                        }).show();
            } else {
                // unauthenticated, show unauthenticated UI.
                errorLogin();
            }
            // Logged for every ApiException, after whichever UI response was chosen above.
            Log.w(TAG, "handleSignInResult:error", e);
        }
    }

    /**
     * Common failure exit: abandons every pending target, releases the wake lock and replaces the
     * spinner with the login controls. It changes views directly, so background callers post it
     * with runOnUiThread.
     */
    private void errorLogin() {
        playFromNotif = false;
        waitMediaServ = false;
        episodeExtra = null;
        animeExtra = null;
        openAnimeFromUrl = false;
        openEpisodeFromUrl = false;
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        mLoadingSplash.setVisibility(View.GONE);
        // The sign-in button appears only when Play services are available, and the status text is
        // then hidden.
        if (isGooglePlayServicesAvailable()) {
            signInButton.setVisibility(View.VISIBLE);
            setLoginStatusText("", false);
        } else {
            //error google key not set for the client...
            signInButton.setVisibility(View.GONE);
        }
        mLoadingText.setVisibility(View.VISIBLE);
        mLoadingButtons.setVisibility(View.VISIBLE);
    }

    /**
     * The sign-in button starts sign-in only when a Google client exists; login_button only shows
     * a placeholder toast.
     */
    @Override
    public void onClick(View v) {
        //Trigerred when the user has clicked any button..
        if (v.getId() == R.id.sign_in_button && mGoogleSignInClient != null) {
            signIn();
        }
        if (v.getId() == R.id.login_button) {
            Toast.makeText(this, "Proximamente...", Toast.LENGTH_LONG).show();
        }
        if (v.getId() == R.id.login_button) {
            Toast.makeText(this, "Proximamente...", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the spinner and hides the controls while Google's account picker is open; the result
     * comes back through onActivityResult with RC_SIGN_IN. mGoogleSignInClient must be non-null
     * when this is called.
     */
    private void signIn() {
        setLoginStatusText("Obteniendo cuentas de Google...", true);
        mLoadingSplash.setVisibility(View.VISIBLE);
        mLoadingText.setVisibility(View.GONE);
        mLoadingButtons.setVisibility(View.INVISIBLE);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Registers the backend login as an account of the sync type with the hashed password and
     * profile data, and stores the returned token as its "default" auth token, which onResume and
     * getUserToken read on later starts. Automatic sync for the favorites authority is turned on,
     * with a periodic sync every 3 × 60 × 60 = 10800 seconds.
     */
    private void finishLogin(String username, String password, String authtoken, Bundle userData) {
        AccountManager am = AccountManager.get(this);
        final Account curAccount = new Account(username, "mx.ralririo.android.SYNC");

        am.addAccountExplicitly(curAccount, password, userData);
        am.setAuthToken(curAccount, "default", authtoken);

        ContentResolver.setSyncAutomatically(curAccount, "mx.ralririo.android.favorites", true);
        int syncInterval = 3 * 60 * 60;//3 hours (seconds)
        ContentResolver.addPeriodicSync(curAccount, "mx.ralririo.android.favorites", Bundle.EMPTY, syncInterval);

        // finishLoad checks isHeld too, so the lock is released only once whichever of the two
        // runs first.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        finishLoad(authtoken);
    }

    /**
     * Runs the backend Google authentication off the main thread and hands the outcome to the
     * activity passed to its constructor. mPassword is the hash built in handleSignInResult and
     * mToken the Google ID token.
     */
    public static class UserLoginTask extends WeakAsyncTask<SplashPage, Void, Void, JSONObject> {
        private final String mLogin, mPassword, mToken;

        UserLoginTask(SplashPage activity, String login, String password, String token) {
            super(activity);
            mLogin = login;
            mPassword = password;
            mToken = token;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Returns the backend JSON reply; a null result is reported by onPostExecute as a
            // connection error.
            return SyncClient.googleAuthenticate(mToken, mLogin, mPassword);
        }

        @Override
        protected void onPostExecute(SplashPage activity, final JSONObject jsonObject) {
            // Cleared first so handleSignInResult can start a fresh attempt whichever branch
            // follows.
            activity.mAuthTask = null;
            try {
                // The reply must carry username, usericon, usercover and token; a missing key
                // raises JSONException and ends in errorLogin without a toast.
                if (jsonObject != null) {
                    Bundle data = new Bundle();
                    data.putString("AccountName", jsonObject.getString("username"));
                    data.putString("AccountIcon", jsonObject.getString("usericon"));
                    data.putString("AccountCover", jsonObject.getString("usercover"));
                    activity.finishLogin(mLogin, mPassword, jsonObject.getString("token"), data);
                } else {
                    Toast.makeText(NekoPage.getAppContext(), "Se ha detectado un error, por favor revisa tu conexión a internet.", Toast.LENGTH_LONG).show();
                    activity.errorLogin();
                }
            } catch (JSONException e) {
                // Problemas al deserializar obj json
                activity.errorLogin();
            } catch (NullPointerException e) {
                Toast.makeText(NekoPage.getAppContext(), "Se ha detectado un error, por favor revisa tu conexión a internet.", Toast.LENGTH_LONG).show();
                activity.errorLogin();
            }
        }

        /**
         * A cancelled task leaves the user at the login controls.
         */
        @Override
        protected void onTaskCancelled(SplashPage activity) {
            activity.errorLogin();
        }
    }
}
