package mx.ralririo.sync;

import org.json.JSONObject;

import java.net.SocketTimeoutException;

/**
 * One reply of the service: its HTTP status and the "message" of its JSON body, as text (an array
 * or object as its JSON text). A failed request has code 0 and the failure as its message.
 */
public class RESTResponse {
    private final String message;
    private final int responseCode;

    public RESTResponse(JSONObject body, int responseCode) {
        this(body.optString("message"), responseCode);
    }

    private RESTResponse(String message, int responseCode) {
        this.message = message;
        this.responseCode = responseCode;
    }

    public static RESTResponse fromThrowable(Throwable t) {
        return new RESTResponse(t instanceof SocketTimeoutException ? "timeout" : t.toString(), 0);
    }

    public String getMessage() {
        return message;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public boolean isSuccess() {
        return 200 <= responseCode && responseCode < 300;
    }
}
