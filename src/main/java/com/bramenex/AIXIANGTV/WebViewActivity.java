/*
 * Shows the page named by the 'url' extra in an in-app WebView, with the 'title' extra as heading.
 */
package com.bramenex.AIXIANGTV;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 应用内网页页面：无外部浏览器时显示隐私政策等链接。
 *
 * <p>入参（Intent extras）：{@code url} 网页地址，{@code title} 标题。</p>
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        TextView tvTitle = findViewById(R.id.tv_web_title);
        // A missing title extra leaves the heading empty.
        tvTitle.setText(getIntent().getStringExtra("title"));

        WebView webView = findViewById(R.id.web_view);
        // 链接在本页内打开，不再跳出应用
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
