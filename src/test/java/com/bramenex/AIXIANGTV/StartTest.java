/*
 * Covers the first and later starts of MainActivity around the privacy_agreed flag in
 * privacy_pref. Without the flag, MainActivity opens PrivacyActivity for a result, and firstRun
 * plays out that round trip by starting the privacy screen from the captured intent and handing
 * its result code back. Every activity opened through start is destroyed in tearDown, which also
 * resets the renderer. Other tests check that back on the consent screen is refused, that a policy
 * link falls back to the in-app WebView when no browser resolves, and that an upload through
 * FileReceiverServerTest's helper appears on the start screen.
 */
package com.bramenex.AIXIANGTV;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** 启动与隐私同意、政策链接、经由启动页的文件接收。 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Controllers for every activity a test starts, destroyed in tearDown in start order.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
        TestMedia.resetRenderer();
    }

    private static boolean agreed() {
        // False when the flag was never written.
        return RuntimeEnvironment.getApplication().getSharedPreferences("privacy_pref", Context.MODE_PRIVATE)
                .getBoolean("privacy_agreed", false);
    }

    /** 启动页打开隐私页并等待结果；隐私页按下按钮后把结果交回启动页。 */
    private MainActivity firstRun(int buttonId) {
        MainActivity main = start(MainActivity.class, null);
        // Robolectric records startActivityForResult without running it; the same intent is used
        // both to launch the privacy screen and to return its result, so receiveResult matches the
        // pending request.
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PrivacyActivity.class.getName(), consent.getComponent().getClassName());
        PrivacyActivity privacy = start(PrivacyActivity.class, consent);
        privacy.findViewById(buttonId).performClick();
        assertTrue(privacy.isFinishing());
        // Delivers the privacy screen's result code with no data intent.
        shadowOf(main).receiveResult(consent, shadowOf(privacy).getResultCode(), null);
        return main;
    }

    @Test
    public void agreeStoresConsentAndStartsServices() throws Exception {
        MainActivity main = firstRun(R.id.btn_agree);
        assertTrue(agreed());
        assertFalse(main.isFinishing());
        // After agreeing, the status text must mention 8899.
        assertTrue(((TextView) main.findViewById(R.id.tv_status)).getText().toString().contains("8899"));
        // A 404 from the file receiver shows it is listening after consent; request retries until
        // the port is ready.
        assertTrue(FileReceiverServerTest.request("GET / HTTP/1.1\r\n\r\n", new byte[0]).startsWith("HTTP/1.1 404"));
    }

    @Test
    public void disagreeClosesTheApp() {
        MainActivity main = firstRun(R.id.btn_disagree);
        assertTrue(main.isFinishing());
        assertFalse(agreed());
        assertEquals("需要同意隐私政策才能使用本应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backOnConsentScreenIsRefused() {
        PrivacyActivity privacy = start(PrivacyActivity.class, null);
        // Both key-down and key-up are sent, so the refusal holds whichever event the screen
        // handles.
        privacy.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        privacy.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(privacy.isFinishing());
        assertEquals("请选择同意或不同意", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void policyLinkWithoutBrowserOpensWebView() {
        // With checkActivities on, starting an intent that no activity resolves fails, which
        // stands for a device without a browser and forces the WebView fallback.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        PrivacyActivity privacy = start(PrivacyActivity.class, null);
        privacy.findViewById(R.id.btn_agreement).performClick();
        Intent web = shadowOf(privacy).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        WebViewActivity page = start(WebViewActivity.class, web);
        assertEquals("用户协议", ((TextView) page.findViewById(R.id.tv_web_title)).getText().toString());
        // The in-app WebView must have loaded the agreement address.
        assertEquals("https://www.vendor.example/agreement.php",
                shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void laterStartSkipsConsentAndShowsUploads() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("privacy_pref", Context.MODE_PRIVATE)
                .edit().putBoolean("privacy_agreed", true).commit();
        MainActivity main = start(MainActivity.class, null);
        // Null means no consent screen was started.
        assertNull(shadowOf(main).getNextStartedActivity());
        String resp = FileReceiverServerTest.upload("电影.mp4", new byte[2 * 1024 * 1024]);
        // The response body after the blank line is the saved path.
        String path = resp.substring(resp.indexOf("\r\n\r\n") + 4);
        TextView status = main.findViewById(R.id.tv_file_status);
        // The status updates asynchronously, so this waits up to 5 s for the "已保存：" prefix
        // followed by exactly that path.
        TestMedia.waitFor("saved path", 5000, () -> status.getText().toString().equals("已保存：" + path));
        assertTrue(path.endsWith("爱享投屏TV/电影.mp4"));
    }
}
