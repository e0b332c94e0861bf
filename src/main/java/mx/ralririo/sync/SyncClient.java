package mx.ralririo.sync;

import mx.ralririo.common.utils.network.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls of the service that need the user's session: the sign-in with a Google account, which
 * gives the session token, and the favorites sync made with that token.
 */
public class SyncClient  {
    private static final String API_URL = "https://media-app.example/api/v1/";
    private final String mToken;

    public SyncClient(String token) {
        mToken = token;
    }

    /**
     * Returns the reply's object (username, usericon, usercover, token), or null when the service
     * refuses the account or cannot be reached.
     */
    public static JSONObject googleAuthenticate(String idToken, String email, String password) {
        RESTResponse response = NetworkUtils.restQuery(API_URL + "GoogleLogin/", null, NetworkUtils.HTTP_POST,
                "IdToken", idToken, "Email", email, "Password", password);
        if (!response.isSuccess()) {
            return null;
        }
        try {
            return new JSONObject(response.getMessage());
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Sends the favorites added and deleted since the last sync time; the reply's message holds
     * the ones added and deleted elsewhere since then. A 403 means the token is no longer valid.
     */
    public RESTResponse pushFavourites(JSONArray added, JSONArray deleted, long time) throws InvalidTokenException {
        RESTResponse response = NetworkUtils.restQuery(API_URL + "SyncFavorites/", mToken, NetworkUtils.HTTP_POST,
                "Added", added.toString(), "Deleted", deleted.toString(), "LastSync", String.valueOf(time));
        if (response.getResponseCode() == 403) {
            throw new InvalidTokenException();
        }
        return response;
    }

    public static class InvalidTokenException extends Exception {
    }
}
