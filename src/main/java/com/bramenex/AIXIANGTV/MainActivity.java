/*
 * Launcher page that starts the network services only after a stored privacy consent flag is set.
 * If consent is already saved, it starts the DLNA renderer and a FileReceiverServer at once.
 * Otherwise it opens PrivacyActivity for a result, then starts the services or finishes depending
 * on the answer. The file server reports transfers through the Listener callbacks, which update
 * tv_file_status, and onDestroy shuts both services down.
 */
package com.bramenex.AIXIANGTV;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 启动页。首次使用先显示隐私同意页（PrivacyActivity），同意后启动 DLNA 投屏服务和文件接收服务，
 * 并在屏幕上显示服务状态与文件接收进度；不同意则关闭应用。
 */
public class MainActivity extends AppCompatActivity implements FileReceiverServer.Listener {

    private static final int REQUEST_PRIVACY = 1;

    private TextView tvStatus;
    private TextView tvFileStatus;
    private FileReceiverServer fileReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tvStatus = findViewById(R.id.tv_status);
        tvFileStatus = findViewById(R.id.tv_file_status);

        SharedPreferences sharedPref = getSharedPreferences("privacy_pref", Context.MODE_PRIVATE);
        if (sharedPref.getBoolean("privacy_agreed", false)) {
            startServices();
        } else if (savedInstanceState == null) {
            startActivityForResult(new Intent(this, PrivacyActivity.class), REQUEST_PRIVACY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PRIVACY) return;
        if (resultCode == RESULT_OK) {
            startServices();
        } else {
            // 不同意隐私政策：关闭应用
            finish();
        }
    }

    private void startServices() {
        // The renderer's start ignores repeat calls while running, so recreating this page does
        // not bind its ports twice.
        DlnaRendererService.getInstance(getApplicationContext()).start();
        fileReceiver = new FileReceiverServer(this);
        fileReceiver.setListener(this);
        fileReceiver.start();
        tvStatus.setText("投屏服务已启动：" + getString(R.string.app_name)
                + "\n文件接收端口：" + FileReceiverServer.PORT);
    }

    /* ========== FileReceiverServer.Listener（后台线程回调） ========== */

    @Override
    public void onStart(String fileName, long totalBytes) {
        runOnUiThread(() -> tvFileStatus.setText("正在接收 " + fileName + " 0%"));
    }

    @Override
    public void onProgress(String fileName, long received, long total) {
        // Integer percent of bytes received: 512 of 2048 gives 25. An unknown total of 0 shows 0%
        // instead of dividing by zero.
        int percent = total > 0 ? (int) (received * 100 / total) : 0;
        runOnUiThread(() -> tvFileStatus.setText("正在接收 " + fileName + " " + percent + "%"));
    }

    @Override
    public void onFinished(String fileName, String absolutePath) {
        runOnUiThread(() -> tvFileStatus.setText("已保存：" + absolutePath));
    }

    @Override
    public void onFailed(String fileName, String errorMessage) {
        runOnUiThread(() -> tvFileStatus.setText("接收失败：" + fileName + "，" + errorMessage));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fileReceiver != null) {
            fileReceiver.setListener(null);
            fileReceiver.stop();
            fileReceiver = null;
        }
        // The renderer is a process-wide singleton, so it stops with this page and is started
        // again by the next startServices.
        DlnaRendererService.getInstance(getApplicationContext()).stop();
    }
}
