package com.E.L.I.lab.dev3939.andapps066;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * What the screens' tests share: the stand-in media server, the MediaPlayer shadow's media, the app's
 * services run as the system would run them (bound and started), and reading and clicking a screen.
 * As a rule, {@code @Rule public final Screens screens = new Screens("174697");}, it starts the stand-in
 * server and sets up ({@link #setUp}) before each test, and after it closes the last screen, the
 * services and the server.
 */
public final class Screens extends ExternalResource {
    /** The length every registered track has. */
    public static final int TRACK_MS = 90_000;

    /**
     * These are static, so they outlive a Screens instance. Each service class gets one
     * controller, as the system keeps one instance, until after() clears them.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * This is the screen started last. start() and after() close it if it is still alive.
     */
    private static ActivityController<? extends Activity> last;

    private final String[] numbers;
    /** The AudioService the screens bind, set up before each test. */
    public AudioService service;
    private MediaServer server;

    public Screens(String... numbers) {
        this.numbers = numbers;
    }

    @Override
    protected void before() throws Exception {
        server = startServer();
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
            if (controller.get() instanceof IntentService) {
                // Its worker finishes the job it is on (an expand, a save) within this test, not the next.
                Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                try {
                    // join returns quietly after 20 s, so a worker still busy then keeps running
                    // into the next test.
                    worker.getThread().join(20_000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        // The next test creates fresh services.
        services.clear();
        last = null;
        stopServer();
    }

    /** Stops the stand-in server (a feed that can't be fetched, or port 8000 for another server). */
    public void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public void restartServer() throws Exception {
        server = startServer();
    }

    /** Starts the stand-in media server of stubs/media on localhost:8000. */
    public static MediaServer startServer() throws Exception {
        return startServer(new File("stubs/media"));
    }

    /** Starts the stand-in media server on localhost:8000 with the files of {@code folder}. */
    public static MediaServer startServer(File folder) throws Exception {
        // The playlists and feeds address localhost:8000, so the port is fixed.
        return onPort8000(() -> MediaServer.start(8000, folder));
    }

    /** A server on localhost:8000 that answers every request with 404 and counts them in {@code requests}. */
    public static HttpServer notFound(AtomicInteger requests) throws Exception {
        HttpServer server = onPort8000(
                () -> HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0));
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Port 8000 open but never answering: a request stays pending until the socket it accepts closes. */
    public static ServerSocket silent() throws Exception {
        ServerSocket socket = onPort8000(() -> new ServerSocket(8000, 50, InetAddress.getLoopbackAddress()));
        // Only an accept() call is bounded by this. It throws SocketTimeoutException after 10 s.
        socket.setSoTimeout(10000);
        return socket;
    }

    /** Opens a server on port 8000, waiting while another test run on this machine holds the port. */
    private static <T> T onPort8000(Callable<T> open) throws Exception {
        // Retries every 100 ms. After 601 tries, about 60 s, the BindException is rethrown.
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
     * {@link #TRACK_MS} clip for each entry of the screen's files array and for the feed's two
     * episodes, creates AudioService and answers the screens' bindService with it.
     */
    public static AudioService setUp(String... screens) throws IOException {
        // Every clip is TRACK_MS long and is prepared with no delay.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);
        // A bundled file's source is keyed by its offset in the package, not by its descriptor.
        // That lets asset() build the same key the app's own openFd yields.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String n : screens) {
            int files = app().getResources().getIdentifier("Audio" + n + "_track_files", "array", app().getPackageName());
            for (String uri : app().getResources().getStringArray(files)) {
                // Entries with "://" are URLs. Any other entry is a file in the screen's asset
                // folder.
                ShadowMediaPlayer.addMediaInfo(uri.contains("://") ? DataSource.toDataSource(uri) : asset(n, uri), info);
            }
        }
        for (String episode : new String[] {"episode1", "episode2"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8000/" + episode + ".mp3"), info);
        }
        AudioService service = (AudioService) service(AudioService.class).get();
        // bindService from any screen gets this service's binder, so screens and test share one
        // instance.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioService.class), service.onBind(new Intent()));
        return service;
    }

    /** The data source of screen {@code n}'s bundled {@code file}, known by its offset in the package. */
    public static DataSource asset(String n, String file) throws IOException {
        try (AssetFileDescriptor afd = app().getAssets().openFd("Audio" + n + "/playlist_613904_57219_" + n + "/" + file)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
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
        // setup() takes the screen through create, start, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        last = controller;
        // Services started while the screen came up get their commands before the test looks.
        idle();
        return controller;
    }

    /**
     * Hands each intent the app gave to startService to its service (created once, as the system
     * does) and runs the main looper, until neither has anything left.
     */
    public static void idle() {
        Intent intent;
        // Each pass can feed the other: a started command may post to the main looper, and a
        // posted task may start a service. So the loop repeats until the looper has nothing left.
        do {
            ShadowLooper.idleMainLooper();
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                try {
                    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Service.class);
                    // Every command is delivered with flags 0 and start id 1.
                    service(cls).withIntent(intent).startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Lets {@code ms} of time pass on the main looper (playback, blinking). */
    public static void idleFor(int ms) {
        // The clock moves by ms and runs the tasks that fall due. Then idle delivers what those
        // tasks started.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        idle();
    }

    /** Runs {@link #idle()} until {@code done} holds (for work on other threads), at most 20 s. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms, 400 times at most, which is 20 s.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 400) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
            idle();
        }
    }

    /** Waits until the screen lists {@code rows} tracks (an expandable list comes from its manager's thread). */
    public static <T extends Activity> T listed(T screen, int rows) throws InterruptedException {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The adapter is null until the screen sets its list.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        return screen;
    }

    /** The titles the rows of the screen's list show. */
    public static List<String> titles(Activity screen) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        // A screen with no adapter yet gives an empty list.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(((TextView) row(screen, i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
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
        // The context menu shows as an AlertDialog with a list.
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

    /**
     * Picks "Track info" in a row's context menu and waits for the info dialog (dialog 2) it leads to:
     * the lookup runs on a worker thread while the progress dialog shows.
     */
    public static Dialog trackInfo(Activity screen, int position) throws InterruptedException {
        contextMenu(screen, position, R.string.audio_context_menu_track_info);
        // The progress dialog has no title_text, so this holds only once the info dialog is
        // latest.
        idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return shownDialog(screen);
    }

    /** What the info dialog shows in its view {@code id}; null while that view is hidden. */
    public static String info(Dialog info, int id) {
        TextView view = (TextView) info.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The dialog shown last, checked to be showing and to belong to {@code screen} (not to one before it). */
    public static Dialog shownDialog(Activity screen) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Comparing the owner keeps a dialog left from an earlier screen from passing.
        if (dialog == null || !dialog.isShowing() || dialog.getOwnerActivity() != screen) {
            throw new AssertionError("no dialog of this screen is showing");
        }
        return dialog;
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

    /** The drawable resource the image view {@code viewId} shows. */
    public static int icon(Activity screen, int viewId) {
        return shadowOf(((ImageView) screen.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    /** The screens' kept setting {@code key} (PLAYLIST_MODE, REPEAT_MODE). */
    public static String setting(Activity screen, String key) {
        // The file name must match the one the screens write their settings to.
        return screen.getSharedPreferences("com.E.L.I.lab.dev3939.andapps066.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    /** Whether the toolbar's Refresh item shows its progress view (an expand is running). */
    public static boolean refreshing(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The text of the last ACTION_SEND the screen started. */
    public static String sharedText(Activity screen) {
        // Each call takes the next started activity off the queue. A non-SEND intent is used up
        // and gives null.
        Intent send = shadowOf(screen).getNextStartedActivity();
        return send != null && Intent.ACTION_SEND.equals(send.getAction())
                ? send.getStringExtra(Intent.EXTRA_TEXT) : null;
    }

    /** The row view at {@code position} of the screen's list, laid out. */
    public static View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The list has no row views until it is measured and laid out. Positions beyond what fits
        // in 480 by 800 have no holder, and reading their itemView fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static ServiceController<? extends Service> service(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        if (controller == null) {
            // This only creates the service. Commands reach it through idle(), and binding is set
            // up in setUp().
            controller = Robolectric.buildService(cls).create();
            services.put(cls.getName(), controller);
        }
        return controller;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
