package net.brirolin.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the launcher does and prints what its first screen shows. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsAudioPlaylist() {
        RealServices.bind();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("net.brirolin.quranmp3");
        Activity activity = Robolectric.buildActivity(Audio526503.class, launch).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        StringBuilder screen = new StringBuilder();
        screen.append("Toolbar: ").append(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()).append('\n');
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            screen.append("Row ").append(i + 1).append(": ")
                    .append(((TextView) row.findViewById(R.id.row_title)).getText()).append(" | ")
                    .append(((TextView) row.findViewById(R.id.row_subtitle)).getText()).append('\n');
        }
        screen.append("Now playing: ").append(((TextView) activity.findViewById(R.id.track_title)).getText()).append('\n');
        screen.append("Time: ").append(((TextView) activity.findViewById(R.id.time_current)).getText())
                .append(" / ").append(((TextView) activity.findViewById(R.id.time_total)).getText()).append('\n');
        screen.append("Play button: ").append(visibility(activity.findViewById(R.id.play)))
                .append(", pause button: ").append(visibility(activity.findViewById(R.id.pause))).append('\n');
        System.out.print(screen);

        assertEquals(activity.getString(R.string.Audio526503_activity_title),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(screen.toString().contains("Track 1"));
    }

    private static String visibility(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
