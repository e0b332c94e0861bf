// Stand-in for a Google sign-in account: a device account of type com.google; the id is derived
// from the e-mail and the id token is "idtoken-" + e-mail (the service replacement accepts any).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public String getId() {
        return Long.toString(email.toLowerCase().hashCode() & 0xffffffffL);
    }

    public String getIdToken() {
        return "idtoken-" + email;
    }
}
