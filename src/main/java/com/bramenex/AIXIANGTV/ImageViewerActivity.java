/*
 * Shows a pushed image full screen, with an optional title, loading it with Glide from the
 * image_url extra. onCreate and onNewIntent both go through handleIntent, so a push into a running
 * instance swaps the picture without recreating the activity. The activity registers itself in
 * VideoInstanceHolder on creation and clears that slot on destroy.
 */
package com.bramenex.AIXIANGTV;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

/**
 * 远程推送图片展示页。
 *
 * <p>入参（Intent extras）：</p>
 * <ul>
 *     <li>{@code image_url}: 图片地址</li>
 *     <li>{@code image_title}: 可选，图片标题</li>
 * </ul>
 */
public class ImageViewerActivity extends AppCompatActivity {

    private static final String TAG = "ImageViewerActivity";

    private ImageView imageView;
    private TextView tvTitle;
    /** 当前已加载的图片 URL，避免相同 URL 重复加载 */
    private String currentImageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        // 隐藏系统栏
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN
        );

        imageView = findViewById(R.id.image_view);
        tvTitle = findViewById(R.id.tv_image_title);

        VideoInstanceHolder.set(this);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() returning the newest push after this call.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) return;
        String imageUrl = intent.getStringExtra("image_url");
        String imageTitle = intent.getStringExtra("image_title");

        // The title is applied before the URL checks, so a push that repeats the URL can still
        // change the title.
        if (TextUtils.isEmpty(imageTitle)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(imageTitle);
        }

        // An empty URL closes the activity, even one already showing an image.
        if (TextUtils.isEmpty(imageUrl)) {
            Toast.makeText(this, "图片地址为空", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 同一图片 URL 不重复加载
        if (imageUrl.equals(currentImageUrl)) {
            Log.d(TAG, "同一图片 URL，忽略重复加载");
            return;
        }
        currentImageUrl = imageUrl;

        Log.d(TAG, "load image: " + imageUrl);
        // 先清掉上次的加载
        Glide.with(this).clear(imageView);
        Glide.with(this)
                .load(imageUrl)
                .into(imageView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears only while the holder still returns this instance, leaving an entry set by
        // another instance in place.
        if (VideoInstanceHolder.get() == this) {
            VideoInstanceHolder.clear();
        }
    }
}
