/*
 * Runs the app under Robolectric as a long interactive session rather than as a test with
 * assertions. main sets the run time and runs the single JUnit test. run launches MainActivity,
 * then loops: it takes a stdin command, advances the main looper by the real time elapsed, and
 * calls hostStep. hostStep and launch keep a stack of Screen records and play the system's part:
 * they start requested activities, reuse singleTop or singleTask ones, hand results back and move
 * pages through pause, resume, stop and destroy in the platform's order. The session ends when the
 * stack empties, on quit, or at the deadline.
 */
package com.bramenex.AIXIANGTV;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * 启动命令：在 Robolectric 上从启动页运行本应用，充当 Android 的宿主，直到给定秒数或读到 quit。
 * 它启动应用要启动的每个页面（singleTop/singleTask 的页面收到 onNewIntent），把页面结果交回，
 * 销毁已结束的页面，按真实时间运行主线程，并把应用日志打印到控制台。
 *
 * <p>标准输入每行一条遥控命令：click 视图id名、key KEYCODE_名、show、
 * start 页面类名 [名=值 ...]、quit。不属于常规测试（surefire 排除），用法见 README。</p>
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    public static void main(String[] args) {
        // run reads the property through Long.getLong; running the test without main also gives
        // 600 seconds.
        System.setProperty("app.seconds", args.length > 0 ? args[0] : "600");
        org.junit.runner.Result result = JUnitCore.runClasses(AppRunner.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // Exit code 1 whenever the test threw, so a script can detect a crashed session.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** 宿主管理的一个页面。 */
    private static class Screen {
        ActivityController<? extends Activity> controller;
        /**
         * -1 when the page was started without asking for a result.
         */
        int requestCode;
        Activity caller;
        /**
         * False once another page covers it and it was stopped; tells hostStep and launch to
         * restart it.
         */
        boolean resumed = true;
    }

    private final List<Screen> stack = new ArrayList<>();
    private Application app;
    private int toastCount = 0;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        // 电视上没有浏览器等外部应用：隐式 Intent 无人处理
        shadowOf(app).checkActivities(true);
        // 电视的动画时长倍率是 1（Robolectric 默认 0）；帧只随时钟推进（唱片旋转是无限动画）
        ValueAnimator.setDurationScale(1f);
        ShadowChoreographer.setPaused(true);
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        // Reading stdin blocks, so it runs on its own thread and feeds a queue; the daemon flag
        // keeps it from holding the JVM open.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) commands.add(line.trim());
            } catch (Exception ignored) {
            }
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        long deadline = System.currentTimeMillis() + Long.getLong("app.seconds", 600) * 1000;
        launch(new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class), -1);
        System.out.println("== 应用已启动，输入命令：click / key / show / start / quit");
        long last = System.currentTimeMillis();
        // Also ends once the app has finished every page.
        while (System.currentTimeMillis() < deadline && !stack.isEmpty()) {
            // The 20 ms wait bounds how far a tick lags when no command arrives.
            String command = commands.poll(20, TimeUnit.MILLISECONDS);
            if ("quit".equals(command)) break;
            if (command != null && !command.isEmpty()) {
                try {
                    handle(command);
                } catch (Exception e) {
                    System.out.println("== 命令失败：" + command + "：" + e);
                }
            }
            long now = System.currentTimeMillis();
            // Moves the main looper clock by real elapsed time, so Handler delays and animation
            // frames run at wall-clock speed.
            shadowMainLooper().idleFor(Duration.ofMillis(now - last));
            last = now;
            hostStep();
        }
        // Finishes pages from the top, one per step, so each gets the normal teardown and results
        // still reach callers that are alive.
        while (!stack.isEmpty()) {
            top().controller.get().finish();
            hostStep();
        }
        System.out.println("== 结束");
    }

    private Screen top() {
        return stack.get(stack.size() - 1);
    }

    /** 宿主的一步：启动新页面、交回结果、销毁已结束的页面、打印新的 Toast。 */
    private void hostStep() {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
            launch(started.intent, started.requestCode);
        }
        // Walks from the top down so removing an entry does not shift the ones not yet visited.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            Activity activity = screen.controller.get();
            if (!activity.isFinishing()) continue;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            // A result is handed back only when one was requested and the caller has not finished.
            if (screen.requestCode >= 0 && screen.caller != null && !screen.caller.isFinishing()) {
                ShadowActivity result = shadowOf(activity);
                shadowOf(screen.caller).receiveResult(activity.getIntent(), result.getResultCode(), result.getResultIntent());
            }
            // Platform order: the finishing page pauses, the page below resumes, and only then
            // does the finishing page stop and get destroyed.
            if (screen.resumed) screen.controller.pause();
            if (wasTop && !stack.isEmpty() && !top().resumed) {
                top().controller.restart().resume();
                top().resumed = true;
            }
            if (screen.resumed) screen.controller.stop();
            screen.controller.destroy();
            System.out.println("== 已关闭 " + activity.getClass().getSimpleName());
        }
        // New Toasts are detected by count; only the latest text is printed, so two Toasts in one
        // step print a single line.
        if (ShadowToast.shownToastCount() != toastCount) {
            toastCount = ShadowToast.shownToastCount();
            System.out.println("== Toast：" + ShadowToast.getTextOfLatestToast());
        }
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, int requestCode) {
        try {
            // The manifest entry supplies launchMode; a component that is not registered throws
            // and is reported instead of launched.
            ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.name);
            System.out.println("== 启动 " + cls.getSimpleName() + " " + intent.getExtras());
            for (int i = stack.size() - 1; i >= 0; i--) {
                Screen screen = stack.get(i);
                // singleTask and singleInstance pages are reused at any depth, singleTop pages
                // only when on top.
                boolean reuse = screen.controller.get().getClass() == cls
                        && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                        || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
                        || (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && i == stack.size() - 1));
                if (!reuse) continue;
                // singleTask：清掉其上的页面，再把新 Intent 交给 onNewIntent
                for (int j = stack.size() - 1; j > i; j--) stack.get(j).controller.get().finish();
                // Tears down the finished pages now, so the reused page is on top before it
                // receives the intent.
                hostStep();
                if (!screen.resumed) {
                    screen.controller.restart().resume();
                    screen.resumed = true;
                }
                screen.controller.newIntent(intent);
                return;
            }
            Screen screen = new Screen();
            screen.requestCode = requestCode;
            if (!stack.isEmpty()) {
                screen.caller = top().controller.get();
                // The old top pauses before the new page is created and stops only after the new
                // one has resumed, as on a device.
                top().controller.pause();
            }
            // setup creates, starts and resumes the new page.
            screen.controller = Robolectric.buildActivity(cls, intent).setup();
            if (!stack.isEmpty()) {
                top().controller.stop();
                top().resumed = false;
            }
            stack.add(screen);
        } catch (Exception e) {
            System.out.println("== 无法启动 " + intent + "：" + e);
        }
    }

    private void handle(String command) {
        String[] words = command.split("\\s+");
        Activity activity = top().controller.get();
        switch (words[0]) {
            case "click": {
                int id = activity.getResources().getIdentifier(words[1], "id", app.getPackageName());
                View view = activity.findViewById(id);
                // Reports when no view has that id or the view has no click handler.
                System.out.println("== click " + words[1] + (view != null && view.performClick() ? "" : "：没有可点击的视图"));
                break;
            }
            case "key": {
                // Sends both down and up, as one press on a remote.
                int code = KeyEvent.keyCodeFromString(words[1]);
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            }
            case "show":
                System.out.println("== 当前页面：" + activity.getClass().getSimpleName());
                printTexts(activity.getWindow().getDecorView());
                break;
            case "start": {
                // A bare name gets the app package: 'start WebViewActivity title=Help' opens
                // WebViewActivity with the string extra title set to Help. A word without '='
                // makes substring throw, and run reports the command as failed.
                String name = words[1].contains(".") ? words[1] : app.getPackageName() + "." + words[1];
                Intent intent = new Intent().setClassName(app, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                for (int i = 2; i < words.length; i++) {
                    int eq = words[i].indexOf('=');
                    intent.putExtra(words[i].substring(0, eq), words[i].substring(eq + 1));
                }
                launch(intent, -1);
                break;
            }
            default:
                System.out.println("== 未知命令：" + command);
        }
    }

    private static void printTexts(View view) {
        // Hidden and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Views without an id print with empty brackets.
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            System.out.println("   [" + id + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
