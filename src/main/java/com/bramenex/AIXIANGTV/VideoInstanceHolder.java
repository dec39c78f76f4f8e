/*
 * Static, synchronized slot holding a weak reference to the media page on screen, read when a cast
 * Stop has to close that page.
 */
package com.bramenex.AIXIANGTV;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * 记录当前正在显示的媒体页面（video 或 ImageViewerActivity），供投屏停止时关闭。
 * 只持有弱引用，页面销毁后不会因此泄漏。
 */
public final class VideoInstanceHolder {

    /**
     * Never null itself; get returns null once the page is collected or the slot is cleared.
     */
    private static WeakReference<Activity> current = new WeakReference<>(null);

    private VideoInstanceHolder() {}

    public static synchronized void set(Activity activity) {
        current = new WeakReference<>(activity);
    }

    public static synchronized Activity get() {
        return current.get();
    }

    public static synchronized void clear() {
        current = new WeakReference<>(null);
    }
}
