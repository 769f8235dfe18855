package com.E.L.I.lab.dev3939.andapps066;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What the screens' tests share: the stand-in media server, the MediaPlayer shadow's media, the app's
 * services run as the system would run them (bound and started), and reading and clicking a screen.
 * As a rule, {@code @Rule public final Screens screens = new Screens("174697");}, it sets up before each
 * test ({@link #setUp}) and closes the last screen and the services after it.
 */
public final class Screens extends ExternalResource {
    /** The length every registered track has. */
    public static final int TRACK_MS = 90_000;

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static ActivityController<? extends Activity> last;

    private final String[] numbers;
    /** The AudioService the screens bind, set up before each test. */
    public AudioService service;

    public Screens(String... numbers) {
        this.numbers = numbers;
    }

    @Override
    protected void before() throws IOException {
        service = setUp(numbers);
    }

    @Override
    protected void after() {
        if (last != null && !last.get().isDestroyed()) {
            last.pause().stop().destroy();
        }
        idle(); // what closing the screen started (a save) reaches this test's services
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        last = null;
    }

    /** Starts the stand-in media server of stubs/media on localhost:8000. */
    public static MediaServer startServer() throws Exception {
        return onPort8000(() -> MediaServer.start(8000, new File("stubs/media")));
    }

    /** Opens a server on port 8000, waiting while another test run on this machine holds the port. */
    public static <T> T onPort8000(Callable<T> open) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return open.call();
            } catch (BindException e) {
                if (i == 600) throw e;
                Thread.sleep(100);
            }
        }
    }

    /**
     * For the screens numbered {@code screens} ("174697", ...): gives the MediaPlayer shadow a
     * {@link #TRACK_MS} clip for each entry of the screen's files array (bundled files are known by
     * their offset in the package), creates AudioService and answers the screens' bindService with it.
     */
    public static AudioService setUp(String... screens) throws IOException {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String n : screens) {
            int files = app().getResources().getIdentifier("Audio" + n + "_track_files", "array", app().getPackageName());
            for (String uri : app().getResources().getStringArray(files)) {
                if (uri.contains("://")) {
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), info);
                } else {
                    AssetFileDescriptor afd = app().getAssets().openFd("Audio" + n + "/playlist_613904_57219_" + n + "/" + uri);
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(),
                            afd.getStartOffset(), afd.getLength()), info);
                    afd.close();
                }
            }
        }
        AudioService service = (AudioService) service(AudioService.class).get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioService.class), service.onBind(new Intent()));
        return service;
    }

    /**
     * Creates a screen with its launch intent (plus {@code extras}, may be null) and takes it to resumed
     * and visible; the screen started before is closed first, so a second start is a restart.
     */
    public static <T extends Activity> ActivityController<T> start(Class<T> screen, Bundle extras) {
        if (last != null && !last.get().isDestroyed()) {
            last.pause().stop().destroy();
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(app(), screen);
        if (extras != null) {
            intent.putExtras(extras);
        }
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        last = controller;
        idle();
        return controller;
    }

    /**
     * Hands each intent the app gave to startService to its service (created once, as the system
     * does) and runs the main looper, until neither has anything left.
     */
    public static void idle() {
        Intent intent;
        do {
            ShadowLooper.idleMainLooper();
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                try {
                    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Service.class);
                    service(cls).withIntent(intent).startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        } while (!shadowOf(android.os.Looper.getMainLooper()).isIdle());
    }

    /** Lets {@code ms} of time pass on the main looper (playback, blinking). */
    public static void idleFor(int ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        idle();
    }

    /** Runs {@link #idle()} until {@code done} holds (for work on other threads), at most 20 s. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 400) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
            idle();
        }
    }

    public static void click(Activity screen, int viewId) {
        screen.findViewById(viewId).performClick();
        idle();
    }

    /** Taps the row at {@code position} of the screen's list. */
    public static void clickRow(Activity screen, int position) {
        row(screen, position).performClick();
        idle();
    }

    /** Long-presses a row and picks its context-menu entry titled by {@code titleResId}. */
    public static void contextMenu(Activity screen, int position, int titleResId) {
        row(screen, position).performLongClick();
        idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String title = screen.getString(titleResId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i).toString())) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no context-menu entry " + title);
    }

    /** Picks an options-menu item. */
    public static void menu(Activity screen, int itemId) {
        shadowOf(screen).clickMenuItem(itemId);
        idle();
    }

    public static String text(Activity screen, int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    public static boolean shown(Activity screen, int viewId) {
        return screen.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The text of the last ACTION_SEND the screen started. */
    public static String sharedText(Activity screen) {
        Intent send = shadowOf(screen).getNextStartedActivity();
        return send != null && Intent.ACTION_SEND.equals(send.getAction())
                ? send.getStringExtra(Intent.EXTRA_TEXT) : null;
    }

    /** The row view at {@code position} of the screen's list, laid out. */
    public static View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static ServiceController<? extends Service> service(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls.getName(), controller);
        }
        return controller;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
