/*
 * Full-screen consent screen whose result tells the caller whether the user agreed. Agree stores
 * privacy_agreed=true in the privacy_pref preferences and returns RESULT_OK; Disagree shows a
 * notice and returns RESULT_CANCELED; Back is consumed so one of the two must be chosen. Two
 * further buttons open the privacy policy and user agreement, first in an external viewer and
 * otherwise in WebViewActivity.
 */
package com.bramenex.AIXIANGTV;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class PrivacyActivity extends AppCompatActivity {

    // 隐私政策和用户协议链接
    private static final String PRIVACY_URL = "https://www.vendor.example/privacy.php";
    private static final String AGREEMENT_URL = "https://www.vendor.example/agreement.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 引用XML布局文件
        setContentView(R.layout.activity_privacy);
        
        // 初始化全屏
        initFullScreen();
        
        // 初始绑定控件
        TextView tvTitle = findViewById(R.id.tv_privacy_title);
        TextView btnPrivacy = findViewById(R.id.btn_privacy);
        TextView btnAgreement = findViewById(R.id.btn_agreement);
        TextView btnAgree = findViewById(R.id.btn_agree);
        TextView btnDisagree = findViewById(R.id.btn_disagree);
        
        // 设置标题
        String appName = getString(R.string.app_name);
        tvTitle.setText("欢迎使用" + appName);
        
        // 设置按钮点击事件
        btnPrivacy.setOnClickListener(v -> openUrl(PRIVACY_URL, "隐私政策"));
        btnAgreement.setOnClickListener(v -> openUrl(AGREEMENT_URL, "用户协议"));
        
        btnAgree.setOnClickListener(v -> {
            // 同意隐私政策
            SharedPreferences sharedPref = getSharedPreferences("privacy_pref", Context.MODE_PRIVATE);
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so a reader in this process sees the flag right after finish.
            sharedPref.edit().putBoolean("privacy_agreed", true).apply();
            setResult(RESULT_OK);
            finish();
        });
        
        btnDisagree.setOnClickListener(v -> {
            // 不同意则关闭页面并返回取消结果
            Toast.makeText(PrivacyActivity.this, "需要同意隐私政策才能使用本应用", Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        });

        // 设置焦点顺序
        btnPrivacy.setNextFocusRightId(R.id.btn_agreement);
        btnAgreement.setNextFocusLeftId(R.id.btn_privacy);
        btnPrivacy.setNextFocusDownId(R.id.btn_disagree);
        btnAgreement.setNextFocusDownId(R.id.btn_agree);
        btnDisagree.setNextFocusUpId(R.id.btn_privacy);
        btnAgree.setNextFocusUpId(R.id.btn_agreement);

        // 设置默认焦点
        btnAgree.requestFocus();
    }
    
    /**
     * 初始化全屏
     */
    private void initFullScreen() {
        // Hides the status and navigation bars; IMMERSIVE_STICKY lets a swipe show them for a
        // moment before they hide again.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }
    
    /**
     * Tries an ACTION_VIEW intent first; if starting it throws, for example when no app can handle
     * the link, the page opens in WebViewActivity with url and title extras, and a toast appears
     * only if that fails too.
     */
    private void openUrl(String url, String title) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            // 如果无法打开外部浏览器，使用WebViewActivity显示
            try {
                Intent intent = new Intent(PrivacyActivity.this, WebViewActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(PrivacyActivity.this, "无法打开链接", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 返回键不关闭，需要选择同意或不同意
            Toast.makeText(this, "请选择同意或不同意", Toast.LENGTH_SHORT).show();
            // Returning true consumes Back, so the screen can only be left through Agree or
            // Disagree, each of which sets a result before finishing.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
