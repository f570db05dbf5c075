/*
 * Drives one Robolectric run: it builds WelcomeActivity with a MAIN intent, or a VIEW intent when
 * -Durl is given. Then, for up to five rounds, it advances the paused main looper by two seconds,
 * builds whichever activity was started next, and prints its visible view tree. The loop ends
 * early as soon as a round starts no activity.
 */
package com.prisario.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prisario.browser.activity.WelcomeActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a phone would (mvn -Pstart test [-Durl=...]): the Application, then the
 * launcher activity; lets the splash delay and the start dialog run, follows each started
 * activity and prints what the screen shows. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // An empty or absent url property keeps the launcher-style MAIN intent.
        String url = System.getProperty("url", "");
        if (!url.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        // setup() takes the activity through create, start, postCreate and resume, and makes it
        // visible.
        Activity activity = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        print(activity);
        // The chain is capped at five activity hops; any later starts are not followed.
        for (int i = 0; i < 5; i++) {
            // idleFor runs every task due within the next 2000 ms of looper time. A task delayed
            // longer runs in a later round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            // getNextStartedActivity consumes the recorded start intent, so each start is followed
            // only once. It returns null when none is pending.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                break;
            }
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, next).setup().get();
            } catch (ClassNotFoundException e) {
                // A started activity class that cannot be loaded fails the test.
                throw new IllegalStateException(e);
            }
            // idle runs the tasks that setup posted, without advancing the clock.
            shadowOf(Looper.getMainLooper()).idle();
            print(activity);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                // getResourceEntryName throws Resources.NotFoundException for ids that are not in
                // the resources, such as those from View.generateViewId.
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException ignored) {
                // a generated id
            }
        }
        String text = view instanceof TextView && ((TextView) view).getText().length() > 0
                ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Only views with a resource id or non-empty text get a line; other views are passed
        // through.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + id + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children of a printed view are indented two more spaces, while unprinted views
                // pass their indent on. For example, a TextView inside an unnamed layout prints at
                // the layout's own depth.
                print(group.getChildAt(i), id.isEmpty() && text.isEmpty() ? indent : indent + "  ");
            }
        }
    }
}
