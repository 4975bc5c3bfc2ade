package com.veldarex.lastgrab;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
        while (!(current[0] instanceof MainActivity)) {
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
        RecyclerView categories = (RecyclerView) main.findViewById(R.id.main_activity_category_recycler_view);
        AppHost.idleUntil(() -> categories.getChildCount() > 0
                && !texts(categories).contains(main.getString(R.string.calculating)), 20000);

        System.out.println("== Main page ==");
        System.out.println(((TextView) main.findViewById(R.id.main_activity_hello_text)).getText());
        System.out.println("City: " + ((TextView) main.findViewById(R.id.main_activity_selected_city)).getText());
        System.out.print(texts(categories));
    }

    /** The category titles and counts the rows show, one category a line. */
    private static String texts(RecyclerView categories) {
        StringBuilder out = new StringBuilder();
        // laid out at full height, so rows below the screen's edge are there too
        categories.measure(View.MeasureSpec.makeMeasureSpec(categories.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST));
        categories.layout(0, 0, categories.getMeasuredWidth(), categories.getMeasuredHeight());
        int[][] ids = {{R.id.item_category_title, R.id.item_category_counter},
                {R.id.item_category_title2, R.id.item_category_counter2}};
        for (int i = 0; i < categories.getChildCount(); i++) {
            View row = categories.getChildAt(i);
            for (int[] pair : ids) {
                TextView title = (TextView) row.findViewById(pair[0]);
                TextView counter = (TextView) row.findViewById(pair[1]);
                if (title != null && title.getText().length() > 0) {
                    out.append("  ").append(title.getText()).append(": ").append(counter.getText()).append('\n');
                }
            }
        }
        return out.toString();
    }
}
