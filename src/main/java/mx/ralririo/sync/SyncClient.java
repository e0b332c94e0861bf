package mx.ralririo.sync;

import org.json.JSONArray;
import org.json.JSONObject;

/** Placeholder until issue 4 fills it. */
public class SyncClient  {
    public SyncClient(String token) {
    }

    public static JSONObject googleAuthenticate(String idToken, String email, String password) {
        throw new UnsupportedOperationException("issue 4: SyncClient");
    }

    public RESTResponse pushFavourites(JSONArray added, JSONArray deleted, long time) throws InvalidTokenException {
        throw new UnsupportedOperationException("issue 10: SyncClient");
    }

    public static class InvalidTokenException extends Exception {
    }
}
