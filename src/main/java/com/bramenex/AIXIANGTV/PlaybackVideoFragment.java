/*
 * Plays one Movie with leanback transport controls: onCreate reads the Movie passed as the "Movie"
 * extra of the host activity's intent, joins a MediaPlayerAdapter to a control glue hosted by this
 * fragment, shows its title and description, and starts playback once the source is prepared.
 * onPause pauses playback whenever the fragment leaves the foreground.
 */
package com.bramenex.AIXIANGTV;

import android.net.Uri;
import android.os.Bundle;

import androidx.leanback.app.VideoSupportFragment;
import androidx.leanback.app.VideoSupportFragmentGlueHost;
import androidx.leanback.media.MediaPlayerAdapter;
import androidx.leanback.media.PlaybackTransportControlGlue;
import androidx.leanback.widget.PlaybackControlsRow;

/** 视频播放 Fragment */
public class PlaybackVideoFragment extends VideoSupportFragment {
    /** 播放控制 Glue */
    private PlaybackTransportControlGlue<MediaPlayerAdapter> mTransportControlGlue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Precondition: the host intent carries a Movie under "Movie", since its title,
        // description and video URL are read below with no null check.
        super.onCreate(savedInstanceState);
        // 获取播放的视频对象（Serializable对象传递方式）
        Movie selectedMovie = (Movie) getActivity().getIntent().getSerializableExtra("Movie");
        // 创建 VideoSupportFragmentGlueHost：继承 PlaybackGlueHost，用于管理视频播放的 Fragment 和 UI 逻辑
        VideoSupportFragmentGlueHost glueHost = new VideoSupportFragmentGlueHost(this);
        // 创建 MediaPlayerAdapter：用于管理视频播放的 MediaPlayer 实例
        MediaPlayerAdapter playerAdapter = new MediaPlayerAdapter(getContext());
        // 播放完成后不重复播放
        playerAdapter.setRepeatAction(PlaybackControlsRow.RepeatAction.NONE);
        // 创建 PlaybackTransportControlGlue：用于管理视频播放的控制 UI
        mTransportControlGlue = new PlaybackTransportControlGlue<>(getContext(), playerAdapter);
        // 设置 Host
        mTransportControlGlue.setHost(glueHost);
        // 设置标题
        mTransportControlGlue.setTitle(selectedMovie.getTitle());
        // 设置二级标题
        mTransportControlGlue.setSubtitle(selectedMovie.getDescription());
        // 设置视频资源可以播放后自动播放
        mTransportControlGlue.playWhenPrepared();
        // 设置视频源，可以是本地视频或者网络视频
        playerAdapter.setDataSource(Uri.parse(selectedMovie.getVideoUrl()));
    }

    /**
     * 当 Fragment 处于后台（如用户切出应用）时，暂停视频播放。
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mTransportControlGlue != null) {
            mTransportControlGlue.pause();
        }
    }
}
