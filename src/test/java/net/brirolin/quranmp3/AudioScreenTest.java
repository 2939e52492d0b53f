/*
 * Drives the playlist launcher screen Audio526503 as a user would, against the AudioService that
 * RealServices binds, and checks both what the screen shows and what the service ends up doing.
 * setUp binds the services, makes every media source a 90 s track that prepares after 100 ms,
 * records the state, text and track broadcasts as short strings, and then launches the screen.
 * Each user step is followed by idle(), which pumps RealServices, or by advance(), which also
 * moves the main looper's clock first. That way timed work such as preparation, progress updates
 * and the paused blink has happened before the asserts run.
 */
package net.brirolin.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The audio playlist screen (the launcher) driven as a user drives it, with the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

    /**
     * Length in milliseconds of every track: 90,000 ms is shown as 1:30, and advancing the clock
     * by it runs a track to completion.
     */
    private static final int DURATION = 90_000;
    /**
     * One string per broadcast, in arrival order, built by the receiver registered in setUp.
     */
    private final List<String> events = new ArrayList<>();
    private ActivityController<Audio526503> controller;
    private Audio526503 activity;
    /**
     * Fetched again by every start(), so tests that relaunch the screen read the service bound for
     * that launch.
     */
    private AudioService service;

    @Before
    public void setUp() {
        // Services are bound before start() launches the screen, and the test that relaunches does
        // the same again.
        RealServices.bind();
        // Every data source (the asset fds the service opens) is a 90 s track, prepared after 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // The 100 ms preparation delay is why the playing steps advance 200 ms before they
                // expect Playing.
                return new ShadowMediaPlayer.MediaInfo(DURATION, 100);
            }
        });
        IntentFilter filter = new IntentFilter("net.brirolin.quranmp3.broadcast.STATE_CHANGED");
        filter.addAction("net.brirolin.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("net.brirolin.quranmp3.broadcast.TRACK_CHANGED");
        // The filter also lists CATEGORY_DEFAULT, because an intent filter rejects any intent
        // carrying a category it does not list.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Keeps only the last dotted segment of the action and appends the three extras.
                // Absent string extras print as null and an absent index as -1, so a TRACK_CHANGED
                // for index 1 reads TRACK_CHANGED:nullnull1.
                events.add(action.substring(action.lastIndexOf('.') + 1) + ":"
                        + intent.getStringExtra("net.brirolin.quranmp3.extra.STATE")
                        + intent.getStringExtra("net.brirolin.quranmp3.extra.NOW_PLAYING_TEXT")
                        + intent.getIntExtra("net.brirolin.quranmp3.extra.TRACK_INDEX", -1));
            }
        }, filter);
        start();
    }

    private void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("net.brirolin.quranmp3");
        // setup() takes the screen through create, start and resume before the service is fetched
        // and pumped.
        controller = Robolectric.buildActivity(Audio526503.class, launch).setup();
        activity = controller.get();
        service = RealServices.get(AudioService.class);
        idle();
    }

    private static void idle() {
        RealServices.pump();
    }

    private static void advance(int ms) {
        // Moves the main looper's clock forward so delayed posts fall due, then pumps the services
        // for the work that follows from them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        RealServices.pump();
    }

    private View row(int position) {
        // The position indexes the children of the list that RealServices.rows finds on the
        // screen.
        return RealServices.rows(activity).getChildAt(position);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private android.view.MenuItem menu(int id) {
        return shadowOf(activity).getOptionsMenu().findItem(id);
    }

    /** The context menu the row's long press builds (PlaylistAdapter asks the screen to fill it). */
    private android.view.ContextMenu contextMenu(int position) {
        // The empty ContextMenuBuilder receives the items that the row's context menu listener
        // adds when createContextMenu is called, as on a long press.
        com.android.internal.view.menu.ContextMenuBuilder menu =
                new com.android.internal.view.menu.ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    private static android.view.MenuItem inGroup(android.view.Menu menu, int group) {
        // Returns the first item of the given group, or null when the menu has none.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Clicks the row, lets the service take the PLAY, and advances past the 100 ms preparation so
     * the track is playing on return.
     */
    private void playRow(int position) {
        row(position).performClick();
        idle();
        advance(200);
    }

    private Intent nextServiceIntent() {
        // Peeks at the queue of started services without removing the entry.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
    }

    private static int tint(View view) {
        // The indicator must carry a PorterDuffColorFilter; comparing its colour before and after
        // shows whether a mode changed.
        return ((android.graphics.PorterDuffColorFilter) ((android.widget.ImageView) view).getColorFilter()).getColor();
    }

    @Test
    public void tapRowPlaysTrackThroughService() {
        row(1).performClick();
        // The tap reaches the service as a PLAY intent carrying the row position, checked before
        // anything is pumped.
        Intent play = nextServiceIntent();
        assertEquals("net.brirolin.quranmp3.audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra("net.brirolin.quranmp3.extra.TRACK_INDEX", -1));
        idle();
        advance(200);
        // The broadcast order is checked as a whole: track change, then Preparing, then the title
        // text, then Playing once the 100 ms preparation is over.
        assertEquals(java.util.Arrays.asList("TRACK_CHANGED:nullnull1", "STATE_CHANGED:Preparingnull-1",
                "NOW_PLAYING_TEXT_CHANGED:nullTrack 2-1", "STATE_CHANGED:Playingnull-1"), events);
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals("Track 2", text(R.id.track_title));
        // 90,000 ms formats as minutes and seconds, 1:30.
        assertEquals("1:30", text(R.id.time_total));
        SeekBar seek = activity.findViewById(R.id.seekbar);
        int before = seek.getProgress();
        advance(3000);
        // Three seconds of playback moves the bar by about 3000; the 100 of slack allows for when
        // the progress updates fall.
        assertTrue(seek.getProgress() >= before + 2900);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void pausePlayAndStop() {
        click(R.id.play);   // nothing chosen yet: the first track
        advance(200);
        assertEquals("Track 1", text(R.id.track_title));
        // Pausing swaps the buttons and starts the blinking of the elapsed time label.
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        View time = activity.findViewById(R.id.time_current);
        assertEquals(View.INVISIBLE, time.getVisibility());   // the time label blinks while paused
        // After another 500 ms the blink has turned the label back on.
        advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // While playing, the label stays visible however far the clock runs.
        advance(1000);
        assertEquals(View.VISIBLE, time.getVisibility());

        // Stop is reached through the options menu, and afterwards the title falls back to the
        // no_track string.
        activity.onOptionsItemSelected(menu(R.id.stop));
        idle();
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousFollowServiceAndRepeatMode() {
        playRow(0);
        click(R.id.next);
        advance(200);
        assertEquals("Track 2", text(R.id.track_title));
        click(R.id.prev);
        advance(200);
        assertEquals(0, service.trackIndex);

        // At the end: completion with OFF stops, ONE_TRACK replays, ALL_TRACKS wraps (repeat button cycles).
        int[] after = {-1, 2, 0};
        // Mode 0 is the starting repeat setting, and one click on the repeat indicator after each
        // run moves to the next. The entries of after are the current index for OFF, ONE_TRACK and
        // ALL_TRACKS, where -1 means no current track once stopped, 2 replays the same row and 0
        // wraps to the first.
        for (int mode = 0; mode < 3; mode++) {
            playRow(2);
            // Advancing by the full 90 s track length brings the last row to completion.
            advance(DURATION);
            assertEquals(after[mode], service.getPlaylist().getCurrentIndex());
            assertEquals(mode == 0 ? AudioService.PlayerState.Stopped : AudioService.PlayerState.Playing,
                    service.getPlayerState());
            // Three clicks cycle through all three modes and land back on OFF for the check after
            // the loop.
            click(R.id.indicator_repeat);
        }
        playRow(2);
        click(R.id.next);   // repeat is OFF again: next on the last track stops
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
    }

    @Test
    public void nextOnlyMovesLocalCursorWhileAnotherPlaylistPlays() {
        // A playlist built from the Podcast37168 folder becomes the service's playlist, so the
        // screen's own playlist is no longer the one it plays.
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(activity);
        other.folder = "Podcast37168/playlist_0";
        other.id = "Podcast37168";
        service.setPlaylist(other.build());
        click(R.id.next);
        // Next therefore sends nothing to the service.
        assertEquals(null, nextServiceIntent());
        assertEquals("Track 1", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        // After the click, row 0's title is drawn bold.
        assertEquals(android.graphics.Typeface.BOLD, ((TextView) row(0).findViewById(R.id.row_title)).getTypeface().getStyle());
    }

    @Test
    public void draggingSeekBarSeeks() {
        playRow(0);
        SeekBar seek = activity.findViewById(R.id.seekbar);
        // The bar needs a size for touch positions to map to progress, so it is measured and laid
        // out at 1000 x 60 px.
        seek.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        seek.layout(0, 0, 1000, 60);
        long t = android.os.SystemClock.uptimeMillis();
        seek.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 30, 0));
        // The drag from x 100 ends at x 500, the middle of the 1000 px bar, which asks for half of
        // 90,000 ms: 45000 ms, shown as 0:45.
        seek.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, 500, 30, 0));
        seek.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, 500, 30, 0));
        idle();
        assertEquals(45000, service.getPosition());
        assertEquals("0:45", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreSetTintedPersistedAndReadBack() {
        View shuffle = activity.findViewById(R.id.indicator_shuffle);
        int off = tint(shuffle);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertTrue(tint(shuffle) != off);
        activity.onOptionsItemSelected(menu(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The screen keeps the modes in this preferences file as the enum names, under
        // PLAYLIST_MODE and REPEAT_MODE.
        android.content.SharedPreferences prefs = activity.getSharedPreferences("net.brirolin.quranmp3.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        activity.onOptionsItemSelected(menu(R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(off, tint(shuffle));
        // Turning shuffle back on leaves SHUFFLE and ALL_TRACKS as the stored values before the
        // screen is torn down.
        activity.onOptionsItemSelected(menu(R.id.shuffle_mode_on));

        controller.pause().stop().destroy();
        // A fresh bind and launch must read both modes back from preferences into the new service.
        RealServices.bind();
        start();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Checked states are set when the menu is prepared, so it is prepared again before they
        // are read.
        activity.onPrepareOptionsMenu(shadowOf(activity).getOptionsMenu());
        assertTrue(menu(R.id.shuffle_mode_on).isChecked() && menu(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareMenuAndRowShareSendListeningTo() {
        activity.onOptionsItemSelected(menu(R.id.share));   // nothing played yet: the theme's title
        // Before any track plays, the shared text is built from the current theme's title.
        assertEquals(activity.getString(R.string.listening_to, ThemeUtils.getThemeTitle(activity, ThemeUtils.getThemeId(activity))),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        playRow(1);
        activity.onOptionsItemSelected(menu(R.id.share));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Track 2", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 of a row's context menu shares that row, so row 2 gives Track 3 without playing
        // it.
        activity.onContextItemSelected(inGroup(contextMenu(2), 4));
        assertEquals("Listening to Track 3", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowPauseStopRewindActOnlyOnThisPlaylist() {
        playRow(0);
        // The screen's own row menu offers only groups 1-4 and 6; onContextItemSelected handles 14-18
        // too, so those items are added to the row's menu the way the podcast screens offer them.
        android.view.ContextMenu menu = contextMenu(0);
        // Five seconds in, Rewind (group 18) on the active row 0 brings the position back under
        // one second.
        advance(5000);
        activity.onContextItemSelected(menu.add(18, 0, 0, "Rewind"));
        idle();
        assertTrue(service.getPosition() < 1000);
        activity.onContextItemSelected(menu.add(16, 1, 0, "Pause"));   // not the active row
        assertEquals(null, nextServiceIntent());
        // Item id 0 names row 0, the row that plays, so this Pause reaches the service.
        activity.onContextItemSelected(menu.add(16, 0, 0, "Pause"));
        idle();
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        // Group 14 resumes the same row.
        activity.onContextItemSelected(menu.add(14, 0, 0, "Play"));
        idle();
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());

        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(activity);
        other.folder = "Podcast37168/playlist_0";
        service.setPlaylist(other.build());
        // Once the service holds another playlist, Stop on this screen's row sends nothing.
        activity.onContextItemSelected(menu.add(17, 0, 0, "Stop"));
        assertEquals(null, nextServiceIntent());
    }

    @Test
    public void goToCurrentTrackShowsToast() {
        activity.onOptionsItemSelected(menu(R.id.goto_current_track));
        // With nothing played, going to the current track only shows the no_current_track toast.
        assertEquals(activity.getString(R.string.no_current_track), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreationKeepsStatusTextAndModes() {
        // One click moves repeat from OFF to ONE_TRACK, the same order the completion loop walks.
        click(R.id.indicator_repeat);
        playRow(2);
        click(R.id.pause);
        int repeatTint = tint(activity.findViewById(R.id.indicator_repeat));
        // recreate() builds a new activity instance, so the field is refreshed before any view is
        // read.
        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals("Track 3", text(R.id.track_title));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());   // blinks again
        // The new screen's repeat tint and the service's mode both still show ONE_TRACK.
        assertEquals(repeatTint, tint(activity.findViewById(R.id.indicator_repeat)));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The service keeps row 2 as the current track across recreation.
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }
}
