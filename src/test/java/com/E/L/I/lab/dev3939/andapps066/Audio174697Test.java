/*
 * Drives the Audio174697 screen under Robolectric, with the Screens rule supplying the playback
 * service as screens.service and helpers for clicks, menus, toasts and views. Each test starts the
 * activity, acts on it and checks both the visible controls and the service's state; the expected
 * titles, durations and URI come from the screen's bundled playlist and the local server on port
 * 8000.
 */
package com.E.L.I.lab.dev3939.andapps066;

import static com.E.L.I.lab.dev3939.andapps066.Screens.click;
import static com.E.L.I.lab.dev3939.andapps066.Screens.menu;
import static com.E.L.I.lab.dev3939.andapps066.Screens.shown;
import static com.E.L.I.lab.dev3939.andapps066.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio174697Test {
    @Rule
    public final Screens screens = new Screens("174697");

    /**
     * Null extras start the screen as a launcher would; a bundle supplies extras such as
     * AutoPlayTrack.
     */
    private static Audio174697 start(Bundle extras) {
        return Screens.start(Audio174697.class, extras).get();
    }

    @Test
    public void opensWithItsPlaylistAndNoTrack() {
        Audio174697 a = start(null);
        assertEquals(Arrays.asList(a.getResources().getStringArray(R.array.Audio174697_track_titles)),
                Screens.titles(a));
        assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
        assertEquals("0:00", text(a, R.id.time_total));
        assertTrue(shown(a, R.id.play));
        assertFalse(shown(a, R.id.pause));
    }

    @Test
    public void playPausePlay() {
        Audio174697 a = start(null);
        click(a, R.id.play);
        assertTrue(screens.service.isPlaying());
        assertEquals("Morning Theme", text(a, R.id.track_title));
        assertEquals("1:30", text(a, R.id.time_total));
        assertFalse(shown(a, R.id.play));
        assertTrue(shown(a, R.id.pause));
        // After 3500 ms of idle time the current time reads "0:03", since whole seconds are
        // floored: 3500 / 1000 = 3.
        Screens.idleFor(3500);
        assertEquals("0:03", text(a, R.id.time_current));
        // The seek bar tracks the service position to within one second.
        assertEquals(screens.service.getCurrentPosition(), ((SeekBar) a.findViewById(R.id.seekbar)).getProgress(), 1000);

        click(a, R.id.pause);
        assertTrue(screens.service.isPaused());
        assertTrue(shown(a, R.id.play));
        assertFalse(shown(a, R.id.pause));
        // While paused the current time blinks: hidden after 500 ms, visible again after another
        // 500.
        Screens.idleFor(500);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
        Screens.idleFor(500);
        assertTrue(shown(a, R.id.time_current));

        click(a, R.id.play);
        assertTrue(screens.service.isPlaying());
        // Resuming continues from the paused position, about 3500 ms, not from zero.
        assertEquals(3500, screens.service.getCurrentPosition(), 1000);
        assertTrue(shown(a, R.id.pause));
        Screens.idleFor(1000);
        assertTrue(shown(a, R.id.time_current));
    }

    @Test
    public void nextAndPrevious() {
        Audio174697 a = start(null);
        // With no track selected, the first next starts the first track rather than skipping to
        // the second.
        click(a, R.id.next);
        assertTrue(screens.service.isPlaying());
        assertEquals("Morning Theme", text(a, R.id.track_title));
        click(a, R.id.next);
        assertEquals("Evening Theme", text(a, R.id.track_title));
        click(a, R.id.prev);
        assertEquals("Morning Theme", screens.service.getCurrentItem().title);
        assertEquals("Morning Theme", text(a, R.id.track_title));
    }

    @Test
    public void tapARowAndAutoPlayTrack() {
        Audio174697 a = start(null);
        // Row indices are zero-based, so row 1 is the second title.
        Screens.clickRow(a, 1);
        assertTrue(screens.service.isPlaying());
        assertEquals("Evening Theme", text(a, R.id.track_title));

        Bundle extras = new Bundle();
        // AutoPlayTrack 3 plays the fourth entry, the remote file served from localhost.
        extras.putInt("AutoPlayTrack", 3);
        a = start(extras);
        assertTrue(screens.service.isPlaying());
        assertEquals("http://localhost:8000/remote.mp3", screens.service.getCurrentItem().uri);
        assertEquals("Remote Song", text(a, R.id.track_title));
    }

    @Test
    public void stopFromTheMenu() {
        Audio174697 a = start(null);
        click(a, R.id.play);
        Screens.idleFor(2000);
        menu(a, R.id.stop);
        assertTrue(screens.service.isStopped());
        assertTrue(shown(a, R.id.play));
        // Stop resets the position and leaves an empty title, not the no_track text shown at
        // start.
        assertEquals("0:00", text(a, R.id.time_current));
        assertEquals("", text(a, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatCycleAndStay() {
        Audio174697 a = start(null);
        // An active indicator is tinted white with SRC_IN.
        int active = a.getResources().getColor(android.R.color.white);
        click(a, R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), Screens.toast());
        assertEquals(new PorterDuffColorFilter(active, PorterDuff.Mode.SRC_IN),
                ((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter());
        // Repeat cycles one track, all tracks, then off, each step announced by a toast.
        click(a, R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_current_song), Screens.toast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, Screens.icon(a, R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screens.service.getRepeatMode());

        // Restarting the activity restores both modes, showing they are kept in settings; shuffle
        // is stored as "SHUFFLE" under PLAYLIST_MODE.
        a = start(null);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, Screens.icon(a, R.id.indicator_repeat));
        assertEquals("SHUFFLE", Screens.setting(a, "PLAYLIST_MODE"));
        click(a, R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_all_songs), Screens.toast());
        click(a, R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeat_is_off), Screens.toast());
        click(a, R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_off), Screens.toast());

        // The menu items set a mode directly instead of stepping through the cycle.
        menu(a, R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, Screens.icon(a, R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screens.service.getRepeatMode());
        menu(a, R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, screens.service.getPlaylistMode());
    }

    @Test
    public void shareFromMenuAndContextMenu() {
        Audio174697 a = start(null);
        // With no track the shared text is the generic "Listening to Audio"; a remote track adds
        // its URI, while the bundled track shared from row 1's context menu has none.
        menu(a, R.id.share);
        assertEquals("Listening to Audio", Screens.sharedText(a));
        Screens.clickRow(a, 3);
        menu(a, R.id.share);
        assertEquals("Listening to Remote Song http://localhost:8000/remote.mp3", Screens.sharedText(a));
        Screens.contextMenu(a, 1, R.string.audio_context_menu_share);
        assertEquals("Listening to Evening Theme", Screens.sharedText(a));
    }

    @Test
    public void rotationKeepsStatusAndTrackInfo() throws Exception {
        ActivityController<Audio174697> screen = Screens.start(Audio174697.class, null);
        Screens.clickRow(screen.get(), 1);
        Screens.trackInfo(screen.get(), 0);
        // recreate simulates a configuration change such as rotation; the playing track and the
        // open track-info dialog for row 0 must both survive it.
        screen.recreate();
        Screens.idle();
        Audio174697 a = screen.get();
        assertEquals("Evening Theme", text(a, R.id.track_title));
        Dialog info = Screens.shownDialog(a);
        assertEquals("Morning Theme", Screens.info(info, R.id.title_text));
        assertEquals("A bundled track", Screens.info(info, R.id.description_text));
    }
}
