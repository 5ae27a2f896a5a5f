// Dexter stand-in: holds the request state.
package com.karumi.dexter;

import android.content.Context;

public final class b {
    public static c a;

    public static void a(Context context) {
        a = new c(context.getApplicationContext());
    }

    public static void a() {
        if (null == a) {
            throw new IllegalStateException("Dexter has not been initialized");
        }
    }
}
