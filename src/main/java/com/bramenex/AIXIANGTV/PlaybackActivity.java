/*
 * Hosts PlaybackVideoFragment as the whole content view.
 */
package com.bramenex.AIXIANGTV;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/** 承载 PlaybackVideoFragment 的 Leanback 播放页，启动时需在 "Movie" 键下传入 Movie。 */
public class PlaybackActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first create.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PlaybackVideoFragment())
                    .commit();
        }
    }
}
