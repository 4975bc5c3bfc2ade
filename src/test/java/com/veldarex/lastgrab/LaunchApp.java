/*
 * Runs the app's launch flow once under Robolectric and prints what the main page shows. It builds
 * the splash screen, then follows each started activity until a MainActivity appears, tapping the
 * bottom text whenever the tutorial shows up. It then runs the started services, waits through
 * AppHost.loaded, and prints the greeting, the city and each category.
 */
package com.veldarex.lastgrab;

import android.app.Activity;
import android.widget.TextView;

import com.veldarex.lastgrab.activities.MainActivity;
import com.veldarex.lastgrab.activities.SplashScreenActivity;
import com.veldarex.lastgrab.activities.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: Robolectric creates LastGrabApplication and launches
 * SplashScreenActivity against the stand-in API; this class does only the host's part and prints
 * what the main page shows. Not part of the test run (see pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() {
        Activity[] current = {Robolectric.buildActivity(SplashScreenActivity.class).setup().get()};
        System.out.println("Splash screen shown, waiting for it to move on...");
        // Each pass waits up to 20000 ms for the current activity to start another; an activity
        // that starts none ends the run with an AssertionError.
        while (!(current[0] instanceof MainActivity)) {
            // The lambda needs an effectively final reference to the activity being left, because
            // current[0] is overwritten inside the condition.
            Activity from = current[0];
            if (!AppHost.idleUntil(() -> (current[0] = AppHost.follow(from)) != null, 20000)) {
                throw new AssertionError(from.getClass().getSimpleName() + " did not move on");
            }
            if (current[0] instanceof TutorialActivity) {
                TextView bottom = (TextView) current[0].findViewById(R.id.tutorial_skip_text);
                System.out.println("Tutorial shown (first launch); tapping \"" + bottom.getText() + "\"");
                bottom.performClick();
            }
        }
        MainActivity main = (MainActivity) current[0];
        AppHost.runStartedServices();
        AppHost.loaded(main);

        System.out.println("== Main page ==");
        System.out.println(((TextView) main.findViewById(R.id.main_activity_hello_text)).getText());
        System.out.println("City: " + ((TextView) main.findViewById(R.id.main_activity_selected_city)).getText());
        for (String row : AppHost.categories(main)) {
            // Category rows hold up to two entries joined by ", "; they are printed one per line.
            for (String category : row.split(", ")) {
                System.out.println("  " + category);
            }
        }
    }
}
