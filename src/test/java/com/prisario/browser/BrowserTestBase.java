package com.prisario.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prisario.browser.activity.MainActivity;

import common.AppHolder;
import task.BackgroundTask;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the app's tests. Robolectric makes a new Application per test but keeps the loaded
 * classes, so the app's lazily made singletons (which hold the old Application's preferences and
 * databases) are dropped after each test, as a new process would start without them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BrowserTestBase {

    @After
    public void dropSingletons() throws Exception {
        // Background work of this test ends first, so that it makes no singleton on the old Application.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) BackgroundTask.getExecutor();
        // A task just handed to an idle worker is not counted active until that thread wakes:
        // idle must hold twice, 30 ms apart.
        do {
            await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
            Thread.sleep(30);
        } while (pool.getActiveCount() != 0);
        for (String root : new String[]{"src/main/java", "stubs/java"}) {
            drop(new File(root), "");
        }
        // The screens of this test stay alive (never destroyed): their bus subscriptions go too.
        Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // FileProvider keeps the roots (this test's temp folders) for the process.
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    private static void drop(File dir, String pkg) throws Exception {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                drop(file, pkg + name + ".");
            } else if (name.endsWith(".java") && !pkg.startsWith("com.bumptech.")) {
                Class<?> type = Class.forName(pkg + name.substring(0, name.length() - 5), false,
                        BrowserTestBase.class.getClassLoader());
                for (Field field : type.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        }
    }

    /** Starts MainActivity as WelcomeActivity does once the app has started. */
    protected static MainActivity startMain(Intent intent) {
        AppHolder.getInstance().setStarted(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    protected static MainActivity startMain() {
        return startMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Starts the activity that the last startActivity call asked for. */
    protected static <T extends Activity> T startNext(Class<T> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getName() + " to start, got " + next);
        }
        T activity = Robolectric.buildActivity(type, next).setup().get();
        idle();
        return activity;
    }

    /** Back as the system does it: Robolectric's back finishes without the activity's finish() override. */
    protected static void pressBack(Activity activity) {
        activity.onBackPressed();
        if (!activity.isFinishing()) {
            throw new AssertionError("back did not finish " + activity);
        }
        activity.finish();
    }

    /** Clicks the first view under root that shows the text (dialog buttons, keypad keys). */
    protected static void clickText(View root, CharSequence text) {
        View view = findText(root, text.toString());
        if (view == null) {
            throw new AssertionError("no view shows " + text);
        }
        view.performClick();
        idle();
    }

    protected static View findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (work on background threads), at most 5 s. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 5 s");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The content of the dialog shown last. */
    protected static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }
}
