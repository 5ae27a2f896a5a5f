// Dexter stand-in: one permission request.
package com.karumi.dexter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.karumi.dexter.a.b.a_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class c {
    public final Context a;
    /** Pending permissions. */
    public final Set<String> b = new LinkedHashSet<>();
    public final h c = new h();
    /** A request is running. */
    public final AtomicBoolean d = new AtomicBoolean();
    /** The rationale was accepted. */
    public final AtomicBoolean e = new AtomicBoolean();
    /** DexterActivity, once ready. */
    public Activity f;
    public a_2 g;

    c(Context context) {
        a = context;
    }

    public static void d(Collection<String> permissions) {
        if (null == permissions || permissions.isEmpty()) {
            throw new IllegalArgumentException("Dexter has to be called with at least one permission");
        }
    }

    public void a(Activity activity) {
        f = activity;
        if (null == activity) {
            return;
        }
        List<String> missing = new ArrayList<>();
        boolean rationale = false;
        for (String permission : b) {
            if (ActivityCompat.checkSelfPermission(a, permission) == PackageManager.PERMISSION_GRANTED) {
                c.a.add(permission);
            } else {
                missing.add(permission);
                rationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        if (missing.isEmpty()) {
            finish();
        } else if (rationale && !e.get()) {
            g.a(new j(this));
        } else {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 42);
        }
    }

    void onResult(String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            (grantResults[i] == PackageManager.PERMISSION_GRANTED ? c.a : c.b).add(permissions[i]);
        }
        finish();
    }

    void cancel() {
        c.b.addAll(b);
        c.b.removeAll(c.a);
        finish();
    }

    private void finish() {
        if (null != f) {
            f.finish();
        }
        f = null;
        b.clear();
        e.set(false);
        d.set(false);
        if (c.b.isEmpty()) {
            g.a();
        } else {
            g.b();
        }
    }
}
