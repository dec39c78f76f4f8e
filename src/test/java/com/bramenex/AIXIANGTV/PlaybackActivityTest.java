/*
 * Launches PlaybackActivity with a Movie extra. It checks that the movie URL reaches Android's
 * MediaPlayer and that the title and description appear as text somewhere in the window.
 * Robolectric's ShadowMediaPlayer needs media info for each data source, so the provider both
 * supplies it and records every source it is asked about.
 */
package com.bramenex.AIXIANGTV;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackActivityTest {

    private static void texts(View view, List<String> out) {
        // Depth-first walk that collects the text of every TextView; a TextView is not a
        // ViewGroup, so each view goes through at most one branch.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void movieTitleAndDescriptionOnControlsAndUrlToPlayer() throws Exception {
        String url = "http://127.0.0.1:8080/movie.mp4";
        List<DataSource> asked = new ArrayList<>();
        // Every source gets the same media info: a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            asked.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaybackActivity.class)
                .putExtra("Movie", new Movie("大片", "一部电影的简介", url));
        PlaybackActivity screen = Robolectric.buildActivity(PlaybackActivity.class, intent).setup().get();
        // 500 ms of looper time lets the player get its source and the controls fill in.
        TestMedia.idle(500);
        // Equal DataSource values prove the activity handed exactly this URL to MediaPlayer.
        assertTrue(asked.contains(DataSource.toDataSource(url)));
        List<String> shown = new ArrayList<>();
        // Scans the whole decor view, so the strings are found wherever the controls place them.
        texts(screen.getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.contains("大片") && shown.contains("一部电影的简介"));
    }
}
