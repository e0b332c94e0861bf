/*
 * Performs blocking HTTP(S) requests for the app and checks connectivity. getRaw is the basic
 * HTTPS text fetch: getJsonObject parses its result, and getRedirectUrl runs it against video host
 * pages, pulling a direct media URL out with regular expressions. grabSource reads from and adds
 * to the two static cookie stores, and followRedirects sends the first of them. authorize posts a
 * form and hands the returned cookies to CookieParser, while restQuery builds REST calls through
 * makeQuery and wraps the result or any exception in a RESTResponse. isNetworkAvailable checks the
 * active network, optionally rejecting roaming or metered links.
 */
package mx.ralririo.common.utils.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import mx.ralririo.NekoPage;
import mx.ralririo.common.utils.Log;
import mx.ralririo.sync.RESTResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static HTTP helpers shared by the app. Two process-wide cookie stores are kept, one for URLs
 * containing "ralririo" and one for everything else, and a single session cookie is remembered
 * from the first redirect that sets one.
 */
public class NetworkUtils {

    public static final String HTTP_GET = "GET";
    public static final String HTTP_POST = "POST";
    public static final String HTTP_PUT = "PUT";
    public static final String HTTP_DELETE = "DELETE";

    public static final String ERRNO_NO_VIDEO_DISP = "150";
    public static final String ERRNO_NO_LIST_DISP = "151";
    public static final String ERRNO_NEXT_TO_RELEASE = "110";

    private static final String COOKIES_HEADER = "Set-Cookie";

    /**
     * Set only by followRedirects, from the first non-empty set-cookie header it sees; later
     * values never replace it.
     */
    private static String sCookie = null;

    public static final String TAG = "NetworkUtils"; // main tag for the class

    public static final String TAG_RESPONSE = TAG + "-response";
    public static final String TAG_REQUEST = TAG + "-request";
    public static final String TAG_ERROR = TAG + "-error";

    /**
     * Fetches url over HTTPS and returns the body with its line breaks removed, because readLine
     * drops each terminator and nothing is added back. A plain http URL fails the cast with
     * ClassCastException. A non-empty cookie is sent verbatim as the Cookie header. An error
     * status makes getInputStream throw IOException. The reader is closed in finally, whether the
     * read succeeds or fails.
     */
    public static String getRaw(String url, String cookie) throws IOException {
        BufferedReader input = null;
        try {
            HttpsURLConnection uc = (HttpsURLConnection) new URL(url).openConnection();

            // Installs the factory from NoSSLv3SocketFactory.getInstance() only on API levels
            // above LOLLIPOP_MR1 (22); older devices keep the default factory.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                uc.setSSLSocketFactory(NoSSLv3SocketFactory.getInstance());
            }

            if (!TextUtils.isEmpty(cookie)) {
                uc.setRequestProperty("Cookie", cookie);
            }
            uc.setConnectTimeout(15000);
            // open the stream and put it into BufferedReader
            input = new BufferedReader(new InputStreamReader(uc.getInputStream()));
            String inputLine;
            StringBuilder content = new StringBuilder();
            while ((inputLine = input.readLine()) != null) {
                content.append(inputLine);
            }
            return content.toString();
        } finally {
            if (input != null) {
                input.close();
            }
        }
    }

    /**
     * Calls getRaw without a cookie; a body that is not a JSON object, including an empty one,
     * throws JSONException.
     */
    public static JSONObject getJsonObject(String url) throws IOException, JSONException {
        return new JSONObject(getRaw(url, null));
    }

    /**
     * POSTs the form-encoded pairs in data and, on HTTP 200, returns a CookieParser built from the
     * Set-Cookie header values. That list is null when no cookie was set. Returns null on any
     * other status and on any exception, including a non-HTTPS URL or an odd-length data array.
     */
    public static CookieParser authorize(String url, String... data) {
        DataOutputStream wr = null;
        try {
            HttpsURLConnection uc = (HttpsURLConnection) new URL(url).openConnection();

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                uc.setSSLSocketFactory(NoSSLv3SocketFactory.getInstance());
            }
            uc.setConnectTimeout(15000);

            uc.setRequestMethod(HTTP_POST);
            uc.setDoOutput(true);
            uc.setInstanceFollowRedirects(true);

            // Send post request
            wr = new DataOutputStream(uc.getOutputStream());
            // getOutputStream already opens the connection, so the body is written first and the
            // later connect() call is ignored.
            wr.writeBytes(makeQuery(data));
            wr.flush();
            uc.connect();

            if (uc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return new CookieParser(uc.getHeaderFields().get(COOKIES_HEADER));
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        finally {
            if (wr != null) {
                try {
                    wr.close();
                } catch (IOException ignored) {}
            }
        }
    }

    /**
     * Process-wide cookie stores. grabSource uses mCookieManager for URLs containing "ralririo"
     * and mCookieManagerJK for all others; followRedirects only reads mCookieManager.
     */
    private static CookieManager mCookieManager = new CookieManager();
    private static CookieManager mCookieManagerJK = new CookieManager();

    /**
     * Resolves a hosting page to a direct video URL, choosing the branch by the first of three
     * substrings found in url; any other URL yields an empty string. A result containing
     * "jkdemo.mp4" becomes null, so callers can get null, an empty string or a URL. Network
     * failures propagate as IOException from getRaw.
     */
    public static String getRedirectUrl(String url) throws IOException {
        String html = "";
        String videoUrl = "";
        PreferenceManager.getDefaultSharedPreferences(NekoPage.getAppContext());
        if (url.contains("rapidvideo")) {
            html = "";
            // rapidVideo
            Pattern pSource = Pattern.compile("<source src=\"(.*?)\".*?>");
            // Swaps the /v/ path segment for /e/ and first requests the variant with "&q=720p"
            // appended. If no <source> tag matches, the /e/ page is fetched again without that
            // suffix. The literal "rapidVideo" is sent as the Cookie header.
            url = url.replace("/v/", "/e/");
            Matcher mSource = pSource.matcher(getRaw(url + "&q=" + "720p", "rapidVideo"));
            if(mSource.find()){
                html = mSource.group(1);
            } else {
                mSource = pSource.matcher(getRaw(url, "rapidVideo"));
                if(mSource.find()){
                    html = mSource.group(1);
                } else {
                    html = "";
                }
            }
            // A captured source that still contains "rapidvideo" is discarded, leaving an empty
            // result.
            if (html.contains("rapidvideo")) {
                videoUrl = "";
            } else {
                videoUrl = html;
            }
        } else if (url.contains("dailymotion")) {
            // dailymotion
            html = getRaw(url.replace("http", "https"), "dailymotion");
            String[] qualities = new String[]{"720", "480", "360"};
            videoUrl = "";

            // try each quality in turn until a video url is found
            int quality = 0;
            while (videoUrl.contentEquals("") && quality < qualities.length){
                Pattern p = Pattern.compile("\"" + qualities[quality] + "\":.*?\"" + qualities[quality] + "\":.*?\"type\":\"video.*?\"url\":\"(.*?)\"");
                Matcher m = p.matcher(html);
                if (m.find()){
                    videoUrl = m.group(1).replace("\\", "");
                }
                Log.d("Internet", videoUrl);
                quality++;
            }
            // Only URLs containing "/cdn/" are kept; anything else, including no match at all,
            // becomes empty.
            if (videoUrl.contains("/cdn/")) {
                videoUrl = (videoUrl);
            } else {
                videoUrl = "";
            }
        } else if (url.contains("sendvid")) {
            // Sendvid
            Pattern pSource = Pattern.compile("<source src=\"(.*?)\" type=.*? id=\"video_source\"/>");
            Matcher mSource = pSource.matcher(getRaw(url, "sendvid"));
            if(mSource.find()){
                html = mSource.group(1);
            }
            videoUrl = html;
        }

        if (videoUrl.contains("jkdemo.mp4")) {
            return null;
        } else {
            return videoUrl;
        }
    }

    /**
     * Desktop browser User-Agent sent by grabSource and followRedirects.
     */
    private static final String USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
                    "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.78 Safari/537.36";

    /**
     * Downloads url as text, appending "\n" after each line. An IOException is not thrown: its
     * stack trace is printed and its text plus a newline is appended to whatever was already read,
     * so callers can receive partial content followed by an error line. Before the request it
     * sends the cookies of the store matching the URL, and afterwards it adds each Set-Cookie
     * value to that store. Both timeouts are 5 seconds.
     */
    public static String grabSource(String url) {
        HttpsURLConnection uc = null;
        StringBuilder sb = new StringBuilder();
        try {
            uc = (HttpsURLConnection) new URL(url).openConnection();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                uc.setSSLSocketFactory(NoSSLv3SocketFactory.getInstance());
            }
            uc.setReadTimeout(5000);
            uc.setConnectTimeout(5000);
            uc.setRequestProperty("User-Agent", USER_AGENT);
            uc.setRequestProperty("Referer", url);

            CookieManager store = url.contains("ralririo") ? mCookieManager : mCookieManagerJK;
            if (store.getCookieStore().getCookies().size() > 0) {
                // The stored cookies' string forms are joined with ";" and no space.
                uc.setRequestProperty("Cookie",
                        TextUtils.join(";",  store.getCookieStore().getCookies()));
            }

            BufferedReader buffer = new BufferedReader(
                    new InputStreamReader(uc.getInputStream()));
            String s = "";
            while ((s = buffer.readLine()) != null) {
                sb.append(s);
                sb.append("\n");
            }
            buffer.close();

            // For each Set-Cookie header, only the first cookie returned by HttpCookie.parse is
            // kept. Adding it with a null URI leaves it unassociated with any host, so it is sent
            // to every later URL that uses the same store.
            List<String> cookies = uc.getHeaderFields().get(COOKIES_HEADER);

            if (cookies != null) {
                for (String cookie : cookies) {
                    if (url.contains("ralririo")) {
                        mCookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                    } else {
                        mCookieManagerJK.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            sb.append(ex.toString());
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Requests address without following redirects and returns its Location header. It returns an
     * empty string when there is no Location header or when the target contains "jkdemo.mp4".
     * Because the connection is a plain HttpURLConnection, both http and https addresses are
     * accepted. Only cookies from mCookieManager are sent.
     */
    public static String followRedirects(String address) throws IOException {
        String result = "";
        final URL url = new URL(address);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("User-Agent", USER_AGENT);
        conn.setRequestProperty("Referer", "http://jkanime.net/assets/images/players/jkplayer.swf");
        conn.setRequestProperty("DNT", "1");
        conn.setRequestProperty("x-flash-version", "12,0,0,70");
        conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
        conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Accept-Language", "es-ES,es;q=0.8,en-US;q=0.5,en;q=0.3");

        // setRequestProperty replaces the fixed player Referer set above, so the request actually
        // carries the address itself as Referer.
        conn.setRequestProperty("Referer", address);

        if (mCookieManager.getCookieStore().getCookies().size() > 0) {
            conn.setRequestProperty("Cookie", TextUtils.join(";",  mCookieManager.getCookieStore().getCookies()));
        }

        // Must come before getHeaderFields below, which opens the connection; if redirects were
        // followed, the final response would have no Location header to return.
        conn.setInstanceFollowRedirects( false );

        Map<String, List<String>> map = conn.getHeaderFields();
        System.out.println("orignal url: " + address );
        if (map.get("Location") != null){
            result = map.get("Location").get(0);
        }
        System.out.println("redirected url: " + result );

        final String cookie = conn.getHeaderField("set-cookie");
        if(sCookie == null && cookie != null && cookie.length() > 0) {
            sCookie = cookie;     //got session id. Use this session id in your further calls
        }

        if (result.contains("jkdemo.mp4")) {
            return "";
        } else {
            return result;
        }
    }

    /**
     * Sends a REST request and returns the parsed JSON body together with the status code. A
     * non-empty token goes in the X-AuthToken header. Any exception, including a non-JSON or empty
     * body, is returned through RESTResponse.fromThrowable rather than thrown.
     */
    public static RESTResponse restQuery(final String restUrl,
                                         final String token,
                                         final String httpMethod,
                                         final String... data) {
        BufferedReader reader = null;
        try {
            // For GET the encoded pairs go into the query string, e.g. restUrl?a=1&b=2; with no
            // data the URL still ends in "?". Other methods send the pairs as the body instead.
            final URL url = new URL(HTTP_GET.equals(httpMethod) ? restUrl + "?" + makeQuery(data) : restUrl);
            final HttpsURLConnection uc = (HttpsURLConnection) url.openConnection();

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                uc.setSSLSocketFactory(NoSSLv3SocketFactory.getInstance());
            }

            if (!TextUtils.isEmpty(token)) {
                uc.setRequestProperty("X-AuthToken", token);
            }
            uc.setConnectTimeout(15000);
            uc.setRequestMethod(httpMethod);
            if (!HTTP_GET.equals(httpMethod)) {
                // Send post request.
                uc.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(uc.getOutputStream());
                wr.writeBytes(makeQuery(data));
                wr.flush();
                wr.close();
            }

            int responseCode = uc.getResponseCode();
            // open the stream and put it into BufferedReader.
            reader = new BufferedReader(
                    new InputStreamReader(
                            isOk(responseCode) ?
                                    uc.getInputStream() : uc.getErrorStream()
                    )
            );
            StringBuilder sb = new StringBuilder();
            String inputLine;
            while ((inputLine = reader.readLine()) != null) {
                sb.append(inputLine);
            }

            return new RESTResponse(new JSONObject(sb.toString()), responseCode);
        } catch (Exception ex) {
            return RESTResponse.fromThrowable(ex);
        } finally {
            if (reader != null) {
                try{
                    reader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Treats params as alternating names and values, UTF-8 URL-encoding each one: ("q", "a b",
     * "n", "1") gives q=a+b&n=1. Any complete pair leaves at least "=&", so the length check
     * always removes the trailing "&". An empty array yields "". An odd count throws
     * ArrayIndexOutOfBoundsException on the missing value, and a null element makes URLEncoder
     * throw NullPointerException.
     */
    private static String makeQuery(final String[] params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            sb.append(URLEncoder.encode(params[i], "UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(params[i + 1], "UTF-8"));
            sb.append("&");
        }
        if (sb.length() > 1) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Calls the two-argument form with allowMMS true, so any connected active network counts.
     */
    public static boolean isNetworkAvailable(final Context context) {
        return isNetworkAvailable(context, true);
    }

    /**
     * Requires an active, connected network; when allowMMS is false, the network must also pass
     * isNotMetered. A null ConnectivityManager or no active network gives false.
     */
    public static boolean isNetworkAvailable(final Context context, boolean allowMMS) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return false;
        } else {
            final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected() && (allowMMS || isNotMetered(networkInfo));
        }
    }

    /**
     * Roaming always counts as metered, whatever the type. Only WiMAX, Ethernet and Wi-Fi count as
     * unmetered; mobile and every other type return false.
     */
    private static boolean isNotMetered(final NetworkInfo info) {
        if (info.isRoaming()) {
            return false;
        }

        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIMAX:
            case ConnectivityManager.TYPE_ETHERNET:
            case ConnectivityManager.TYPE_WIFI:
                return true;
            default:
                return false;
        }
    }

    /**
     * Accepts the 2xx range: 200 and 299 pass, while 199 and 300 do not.
     */
    private static boolean isOk(int responseCode) {
        return 200 <= responseCode && responseCode < 300;
    }
}
