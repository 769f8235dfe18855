/*
 * Finds the launcher activities of the app's own package, starts each in turn with a media server
 * running, waits until its list has rows, and renders its window into a PNG named after the
 * activity. The server is stopped in a finally block so a failing screen does not leave it
 * running.
 */
package com.E.L.I.lab.dev3939.andapps066;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: launches every launcher activity of the manifest, with the stand-in media server
 * running, and writes a PNG of each screen to target/screens/. Run it with
 * {@code mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false} (surefire skips it otherwise).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void startEachScreen() throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        // setPackage limits the query to this app's own launcher activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // Fails early when the query finds nothing, rather than passing with no screenshots.
        assertTrue("no launcher activity", !screens.isEmpty());
        List<Class<? extends Activity>> built = new ArrayList<>();
        for (ResolveInfo screen : screens) {
            built.add(Class.forName(screen.activityInfo.name).asSubclass(Activity.class));
        }
        MediaServer server = Screens.startServer();
        try {
            // Each screen's id is its simple name minus the "Audio" prefix, e.g. Audio174697 gives
            // "174697".
            Screens.setUp(built.stream().map(c -> c.getSimpleName().substring("Audio".length())).toArray(String[]::new));
            for (Class<? extends Activity> cls : built) {
                String name = cls.getName();
                String simple = cls.getSimpleName();
                Activity activity = Screens.start(cls, null).get();
                // An expandable screen's list arrives from its manager's worker thread.
                RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
                // Capturing before the adapter has rows would record an empty list.
                Screens.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
                File png = new File(dir, simple + ".png");
                write(activity.getWindow().getDecorView(), png);
                System.out.println("AppStart: started " + name + ", screenshot " + png);
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Draws the view tree off-screen at the display size: with the w360dp-h640dp-xhdpi qualifiers
     * and xhdpi's scale of 2 that is 720 by 1280 pixels.
     */
    private static void write(View root, File png) throws Exception {
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        // Measure and layout must run before draw, otherwise the views have no size or position
        // and nothing is painted.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
