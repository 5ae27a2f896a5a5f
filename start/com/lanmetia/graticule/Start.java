/*
 * Launches the package's launcher activity under Robolectric with native graphics at 960 by 600 dp
 * against a local TrackerServer. It then saves the drawn screen to target/screen.png and prints
 * the text of each row next to the status row.
 */
package com.lanmetia.graticule;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import tracker.TrackerServer;

import static org.robolectric.Shadows.shadowOf;

/** The start under Robolectric: the tracker stand-in, the screen as a PNG, and its rows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp")
public class Start {

    @Test
    public void start() throws Exception {
        // The fixed port 8765 is set before the activity starts, so every client it builds posts
        // to this server.
        System.setProperty("tracker.url", TrackerServer.start(8765).url());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.lanmetia.graticule");
        // The activity class comes from the package's launch intent rather than being named here.
        Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
        // The sleep gives background posts time to finish, and idle then applies their results to
        // the views before drawing.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // The decor view's size comes from the Config qualifiers; a zero width or height would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Every sibling of the status row is cast to TextView, so a different view type there
        // would throw ClassCastException.
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.status).getParent();
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println(((TextView) rows.getChildAt(i)).getText());
        }
    }
}
