/*
 * Exercises Playlist directly, without a service, on the Audio174697 arrays. screen697 builds a
 * playlist with a chosen repeat mode. Covered: moving forward and back at both ends in each repeat
 * mode, shuffled play order, an AudioItem parcel round trip, a loader opening a truncated file,
 * and expanding an Atom feed served locally.
 */
package com.E.L.I.lab.dev3939.andapps066;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The rules the managers' and screens' jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Playlist screen697(Playlist.RepeatMode repeat) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio174697/playlist_613904_57219_174697";
        builder.ownerClassName = "Audio174697";
        builder.repeatMode = repeat;
        return builder.addTracks(app, R.array.Audio174697_track_files, R.array.Audio174697_track_titles,
                                 R.array.Audio174697_track_descriptions, R.array.Audio174697_track_types).build();
    }

    @Test
    public void advanceAndPreviousAtTheEnds() {
        Playlist off = screen697(Playlist.RepeatMode.OFF);
        // A new playlist sits at -1, before the first track. A manual advance goes to 0, and
        // previous at 0 stays there with repeat off.
        assertEquals(-1, off.getCurrentIndex());
        assertTrue(off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        off.previous();
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(3);
        // Completion on the last row, 3, returns false with repeat off and leaves the index where
        // it was.
        assertFalse(off.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, off.getCurrentIndex());

        Playlist one = screen697(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(3);
        // ONE_TRACK repeats the row on completion. A manual advance still moves on from row 1 to
        // 2, but at the last row it returns false.
        assertTrue(one.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, one.getCurrentIndex());
        assertFalse(one.advance(Playlist.AdvanceReason.MANUAL));
        one.setCurrentIndex(1);
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());

        Playlist all = screen697(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(3);
        // ALL_TRACKS wraps forward from 3 to 0, and previous wraps back from 0 to 3.
        assertTrue(all.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(3, all.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheRowsAndPlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = screen697(Playlist.RepeatMode.OFF);
        List<AudioItem> rows = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) rows.add(playlist.getItem(i));
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        playlist.shuffle();
        // Starts from row 2 as already played. Each advance must yield a row not seen before, and
        // the loop ends when advance returns false. The final count then shows every row played
        // exactly once.
        Set<Integer> played = new HashSet<>(List.of(2));
        while (playlist.advance(Playlist.AdvanceReason.COMPLETED)) assertTrue(played.add(playlist.getCurrentIndex()));
        assertEquals(playlist.size(), played.size());
        // Shuffle changes only the play order: each index still holds the same row object.
        for (int i = 0; i < playlist.size(); i++) assertSame(rows.get(i), playlist.getItem(i));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://localhost:8000/stream", "Local Radio", "A live stream", TrackType.STREAM);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "2024";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so the read starts where the write began.
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(List.of(item.uri, item.title, item.description, item.artist, item.album, item.year),
                     List.of(back.uri, back.title, back.description, back.artist, back.album, back.year));
        // The type comes back as the same enum constant, and a stream is not downloadable.
        assertSame(TrackType.STREAM, back.type);
        assertTrue(back.isSameAs(item));
        assertFalse(back.isDownloadable());
    }

    @Test
    public void unparsableFileHasFailed() throws Exception {
        try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // Truncated JSON: opening the file alone is enough to mark the loader failed.
            out.write("{\"id\": ".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "bad.json");
        assertTrue(loader.hasFailed());
    }

    @Test
    public void atomFeedEntriesReplaceTheFeed() throws Exception {
        File folder = Files.createTempDirectory("atom").toFile();
        // One entry has an enclosure with a relative href; the other links only a page.
        Files.write(new File(folder, "feed.xml").toPath(), ("<feed xmlns=\"http://www.w3.org/2005/Atom\" xml:lang=\"fr\">"
                + "<author><name>Someone</name></author><subtitle>Atom test</subtitle>"
                + "<entry><title>One</title><summary>First</summary><link rel=\"enclosure\" href=\"/one.mp3\"/></entry>"
                + "<entry><title>No audio</title><link href=\"/page.html\"/></entry></feed>").getBytes(StandardCharsets.UTF_8));
        MediaServer server = Screens.startServer(folder);
        try {
            Playlist p = new Playlist.PlaylistExpander("id", "name").expand(
                    new String[] {"track1.mp3", "http://localhost:8000/feed.xml", "http://localhost:8000/stream"},
                    new String[] {"Track", "Feed", "Radio"}, new String[] {"", "", ""},
                    new String[] {"file", "podcast", "stream"}).getPlaylist();
            // The entry without an enclosure is dropped and the feed row becomes the single
            // episode, so three rows remain. The relative href is resolved against the feed's
            // server.
            assertEquals(3, p.size());
            assertEquals("http://localhost:8000/one.mp3", p.getUri(1));
            assertEquals("One", p.getItem(1).title);
            assertEquals("First", p.getItem(1).description);
            assertEquals(TrackType.STREAM, p.getItem(2).type);
            // The feed's author name, subtitle and xml:lang fill the playlist's author,
            // description and language. The folder comes from the expander's second argument.
            assertEquals(List.of("Someone", "Atom test", "fr"), List.of(p.author, p.description, p.language));
            assertEquals("name", p.folder);

            // A feed address the server does not have, given with the type in capitals, yields no
            // playlist at all.
            assertNull(new Playlist.PlaylistExpander("id", "name").expand(new String[] {"http://localhost:8000/missing.xml"},
                    new String[] {""}, new String[] {""}, new String[] {"PODCAST"}).getPlaylist());
        } finally {
            server.stop();
        }
    }
}
