/*
 * Runs one Robolectric test from a plain main: JUnitCore runs the nested Run class, the stack
 * trace of each failure is printed, and the exit status is 0 only on success. Run starts the test
 * server and walks a new user's first start through onboarding to the posts screen, printing each
 * screen's visible texts. It stops the server even when a step fails.
 */
package com.evdaria.chromecastapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the stubs/ blog server and the app in Robolectric, from the launcher activity through
 * a first start as a new user goes (tutorial, next, download and preload, start) to the posts
 * screen, printing what each screen shows.
 */
public class StartApp {

    public static void main(String[] args) {
        // A value given on the command line is kept; otherwise the property defaults to "false".
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null)
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {

        @Test
        public void firstStart() {
            AppDriver.startServer();
            try {
                OnboardingActivity onboarding = AppDriver.launch(OnboardingActivity.class, null);
                show("Onboarding", onboarding);
                System.out.println("> tap Next");
                onboarding.findViewById(R.id.next).performClick();
                // Start appears only once the onboarding work is done, so this waits on a
                // condition rather than idling for a fixed time.
                AppDriver.waitUntil(() -> onboarding.findViewById(R.id.start).getVisibility() == View.VISIBLE);
                show("Onboarding, ready", onboarding);
                System.out.println("> tap Start");
                onboarding.findViewById(R.id.start).performClick();
                ScreenPosts posts = AppDriver.follow(ScreenPosts.class);
                show("Posts", posts);
            } finally {
                AppDriver.stopServer();
            }
        }

        private static void show(String screen, Activity activity) {
            // Half a second of main-looper time lets pending layout run before the texts are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            System.out.println("== " + screen + " (" + activity.getClass().getSimpleName() + ")");
            for (String text : AppDriver.visibleTexts(activity)) System.out.println("   " + text.replace('\n', ' '));
        }
    }
}
