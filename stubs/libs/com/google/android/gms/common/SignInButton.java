// Stand-in for Google's sign-in button: a plain Button with a word on it, usable from layout XML.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {
    public static final int SIZE_WIDE = 1;

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Iniciar sesión");
    }

    public void setSize(int size) {
    }
}
