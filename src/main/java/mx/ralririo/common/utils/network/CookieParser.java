package mx.ralririo.common.utils.network;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

/**
 * The cookies of a reply's Set-Cookie headers. A null header list gives no cookies.
 */
public class CookieParser {
    private final List<HttpCookie> cookies = new ArrayList<>();

    public CookieParser(List<String> setCookieHeaders) {
        if (setCookieHeaders != null) {
            for (String header : setCookieHeaders) {
                cookies.addAll(HttpCookie.parse(header));
            }
        }
    }
}
