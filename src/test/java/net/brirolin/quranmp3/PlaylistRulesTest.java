/*
 * Checks how a Playlist's cursor moves under each repeat and shuffle mode, and when two playlists
 * or two items count as the same. Every test builds fresh three-track playlists from the
 * launcher's resource arrays inside the Robolectric application. The two helpers set the mode and
 * the cursor before making one move, so each assertion starts from a known state even though one
 * Playlist is shared across a test. An index of -1 is the "no current track" position, both as a
 * start and as the result of running off the end.
 */
package net.brirolin.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cursor, identity and sameness rules the audio screen and AudioService rely on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /** The launcher's three bundled tracks, built as Audio526503 builds them. */
    private static Playlist playlist(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.folder = "Audio526503/playlist_0";
        builder.fromResources(RuntimeEnvironment.getApplication(), R.array.Audio526503_track_files,
                R.array.Audio526503_track_titles, R.array.Audio526503_track_descriptions, R.array.Audio526503_track_types);
        // Folder and id are what the sameness test below varies: equal ids match, a different id
        // does not.
        builder.id = id;
        return builder.build();
    }

    /**
     * Sets the mode and cursor first, so the result depends only on the arguments and not on
     * earlier moves on the same playlist.
     */
    private static int advanced(Playlist playlist, int from, Playlist.RepeatMode mode, Playlist.AdvanceReason reason) {
        playlist.repeatMode = mode;
        playlist.setCurrentIndex(from);
        playlist.advance(reason);
        return playlist.getCurrentIndex();
    }

    private static int previous(Playlist playlist, int from, Playlist.RepeatMode mode) {
        playlist.repeatMode = mode;
        playlist.setCurrentIndex(from);
        playlist.previous();
        return playlist.getCurrentIndex();
    }

    @Test
    public void sequentialCursorFollowsRepeatMode() {
        Playlist p = playlist("a");
        Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL, done = Playlist.AdvanceReason.COMPLETED;
        // Trace: a manual advance from -1 starts at 0. A completed track moves 0 to 1. Completing
        // the last track with OFF gives -1.
        assertEquals(0, advanced(p, -1, Playlist.RepeatMode.OFF, manual));
        assertEquals(1, advanced(p, 0, Playlist.RepeatMode.OFF, done));
        assertEquals(-1, advanced(p, 2, Playlist.RepeatMode.OFF, done));
        // ONE_TRACK repeats only on completion (2 stays 2), while a manual advance still moves on
        // (0 to 1). ALL_TRACKS wraps 2 to 0.
        assertEquals(2, advanced(p, 2, Playlist.RepeatMode.ONE_TRACK, done));
        assertEquals(1, advanced(p, 0, Playlist.RepeatMode.ONE_TRACK, manual));
        assertEquals(0, advanced(p, 2, Playlist.RepeatMode.ALL_TRACKS, manual));
        // Previous stops at 0 under OFF but wraps to the last index 2 under ALL_TRACKS. From -1 it
        // lands on the last track.
        assertEquals(0, previous(p, 0, Playlist.RepeatMode.OFF));
        assertEquals(2, previous(p, 0, Playlist.RepeatMode.ALL_TRACKS));
        assertEquals(1, previous(p, 2, Playlist.RepeatMode.OFF));
        assertEquals(2, previous(p, -1, Playlist.RepeatMode.OFF));
    }

    @Test
    public void shuffledCursorPlaysEveryTrackOnceFromTheCurrentAndPreviousRetracesIt() {
        Set<String> orders = new HashSet<>();
        // There are two possible orders of the other tracks, and the final assertion needs both,
        // so forty runs give the shuffle many chances to produce each.
        for (int run = 0; run < 40; run++) {
            Playlist p = playlist("a");
            p.setCurrentIndex(1);
            p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            p.shuffle();
            // The order starts with "1" because the track that is current when shuffling is
            // expected to play first.
            String order = "1";
            p.advance(Playlist.AdvanceReason.MANUAL);
            order += p.getCurrentIndex();
            p.advance(Playlist.AdvanceReason.MANUAL);
            order += p.getCurrentIndex();
            // The three digits must be a permutation of 0, 1 and 2, so each track plays exactly
            // once.
            assertEquals(new HashSet<>(java.util.Arrays.asList('0', '1', '2')),
                    new HashSet<>(java.util.Arrays.asList(order.charAt(0), order.charAt(1), order.charAt(2))));
            p.previous();
            assertEquals(order.charAt(1) - '0', p.getCurrentIndex());
            // Advancing from the last track of the shuffled order ends at -1, just as running off
            // the end does without shuffle.
            p.setCurrentIndex(order.charAt(2) - '0');
            p.advance(Playlist.AdvanceReason.MANUAL);
            assertEquals(-1, p.getCurrentIndex());
            orders.add(order);
        }
        assertEquals(2, orders.size());   // both orders of the two other tracks turn up
    }

    @Test
    public void samePlaylistMeansSameFolderAndIdAndSameItemMeansSameUrl() {
        Playlist screen = playlist("net.brirolin.quranmp3.Audio526503");
        Playlist service = playlist("net.brirolin.quranmp3.Audio526503");
        // Two separately built playlists with equal folder and id are the same playlist with the
        // same content, yet isSameAs is false for them.
        assertTrue(screen.isSamePlaylist(service) && !screen.isSameAs(service) && screen.isSameContent(service));
        assertFalse(screen.isSamePlaylist(playlist("net.brirolin.quranmp3.Podcast37168")));
        assertFalse(screen.isSamePlaylist(null));

        // An item with only its url set matches the bundled item with that url, and indexOf finds
        // it in the other playlist.
        AudioItem copy = new AudioItem();
        copy.url = screen.getItem(1).url;
        assertTrue(AudioItem.isSame(screen.getItem(1), copy));
        assertEquals(1, service.indexOf(copy));
        assertFalse(AudioItem.isSame(screen.getItem(0), copy));
        // Two empty items never match each other, and a null on either side never matches.
        assertFalse(AudioItem.isSame(AudioItem.empty(), AudioItem.empty()));
        assertFalse(AudioItem.isSame(null, copy) || copy.isSameAs(null));
        // Index 3 is one past the last track, and getItem returns null there rather than throwing.
        assertEquals(null, screen.getItem(3));
    }
}
