/*
 * Robolectric tests that drive the splash screen, the tutorial pager and the main page, and check
 * what it shows against data served by AppHost.api: the greeting, the city and location lists, and
 * the category counts. Each test builds activities directly or through AppHost helpers such as
 * startMain, launch and loaded. It then advances the looper with AppHost.idleFor or idleUntil
 * before asserting. Load progress is watched through local broadcasts: afterEachMessage hands back
 * a receiver that is kept in mReceiver so stopListening can unregister it after the test. send
 * posts such a message directly. State is shared across steps through SettingsService.settings and
 * LastGrabApplication.
 */
package com.veldarex.lastgrab;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldarex.lastgrab.activities.MainActivity;
import com.veldarex.lastgrab.activities.SplashScreenActivity;
import com.veldarex.lastgrab.activities.TutorialActivity;
import com.veldarex.lastgrab.fragments.TutorialFragment;
import com.veldarex.lastgrab.models.UserModel;
import com.veldarex.lastgrab.services.SettingsService;
import com.veldarex.lastgrab.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubapi.StubApiServer;

import static com.veldarex.lastgrab.AppHost.afterEachMessage;
import static com.veldarex.lastgrab.AppHost.categories;
import static com.veldarex.lastgrab.AppHost.hud;
import static com.veldarex.lastgrab.AppHost.launch;
import static com.veldarex.lastgrab.AppHost.loaded;
import static com.veldarex.lastgrab.AppHost.rows;
import static com.veldarex.lastgrab.AppHost.startMain;
import static com.veldarex.lastgrab.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Launch, tutorial, main page, choosing a city or a location, against the stand-in API;
 * and the rules they rest on (greeting, counts, rows of two, loading HUD).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndMainPageTest {

    /**
     * Set only by tests that listen to load messages and left null in the others, so stopListening
     * unregisters only when a receiver exists.
     */
    private BroadcastReceiver mReceiver;

    /** Letters and logo animate; after 3 s the first launch opens the tutorial, a later one the main page. */
    @Test
    public void launchOpensTutorialOnceThenMainPage() {
        // location already allowed: the screens ask for nothing else
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Taken before the splash is built so the later check can show the hand-off waited at
        // least 3000 ms of Robolectric's uptime clock.
        long start = SystemClock.uptimeMillis();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        LinearLayout letters = (LinearLayout) splash.findViewById(R.id.logo_text);
        // The logo text is built as one TextView per letter: eight children, with index 4 holding
        // "g".
        assertEquals(8, letters.getChildCount());
        assertEquals("g", ((TextView) letters.getChildAt(4)).getText().toString());

        // A one-element array, because the lambda below can only capture effectively final locals
        // yet must store the activity that follow returns.
        Activity[] next = new Activity[1];
        // Idles until follow yields a non-null activity, giving up after 10000 ms; the assignment
        // inside the condition keeps that activity for the checks below.
        assertTrue(AppHost.idleUntil(() -> (next[0] = AppHost.follow(splash)) != null, 10000));
        assertTrue(SystemClock.uptimeMillis() - start >= 3000);
        assertTrue(next[0] instanceof TutorialActivity);
        // The first launch records that the tutorial was seen; the launch() call at the end relies
        // on this flag to land on MainActivity.
        assertTrue(SettingsService.settings.tutorialWasSeenFirstTime);
        // Advances 600 ms more so the splash has time to finish before isFinishing is checked.
        AppHost.idleFor(600);
        assertTrue(splash.isFinishing());

        // A second launch in the same test sees tutorialWasSeenFirstTime already true and goes
        // straight to the main page.
        assertTrue(launch() instanceof MainActivity);
    }

    /** Four pages with title, text and image, the indicator, "Skip" then "Get started"; it opens the main page. */
    @Test
    public void tutorialShowsFourPagesThenOpensMainPage() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.tutorialPager);
        TextView bottom = (TextView) tutorial.findViewById(R.id.tutorial_skip_text);
        assertEquals(4, ((ViewGroup) tutorial.findViewById(R.id.tutorialIndicator)).getChildCount());
        List<String> shown = new ArrayList<>();
        // Each page is selected and idled for 1000 ms so the pager creates its fragment and the
        // bottom text updates before either is read.
        for (int page = 0; page < 4; page++) {
            pager.setCurrentItem(page);
            AppHost.idleFor(1000);
            // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
            // this tag finds the fragment for the current page.
            TutorialFragment fragment = (TutorialFragment) tutorial.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.tutorialPager + ":" + page);
            assertEquals(View.VISIBLE, fragment.mTutorialContent.getVisibility());
            assertTrue(fragment.mTutorialContent.getText().length() > 0);
            assertTrue(fragment.mTutorialImageView.getDrawable() instanceof BitmapDrawable);
            // Pairs each title with the bottom text; only the fourth page turns "Skip" into "Get
            // started".
            shown.add(fragment.mTutorialTitle.getText() + " / " + bottom.getText());
        }
        assertEquals(Arrays.asList("Categories / Skip", "Listings / Skip", "Booking / Skip", "Discount / Get started"), shown);

        // On the last page the bottom text reads "Get started", and clicking it must start
        // MainActivity.
        bottom.performClick();
        assertTrue(AppHost.follow(tutorial) instanceof MainActivity);
    }

    /** After a rotation the pages keep their title and text, and turning to another one works. */
    @Test
    public void tutorialSurvivesRotation() {
        ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class).setup();
        // recreate destroys and rebuilds the activity as a rotation does, so every view and
        // fragment below is looked up on controller.get(), the new instance.
        controller.recreate();
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.tutorialPager);
        pager.setCurrentItem(1);
        AppHost.idleFor(1000);
        TutorialFragment fragment = (TutorialFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.tutorialPager + ":1");
        // Position 1 must come back with the second page's title, "Listings".
        assertEquals("Listings", fragment.mTutorialTitle.getText().toString());
        assertEquals(View.VISIBLE, fragment.mTutorialContent.getVisibility());
    }

    /** The main page's menu opens the tutorial, whose bottom text then returns to that page. */
    @Test
    public void tutorialFromMainPageMenuReturnsToIt() {
        // Granted up front so MainActivity has no location permission to request during this test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.app_bar);
        // Calls the menu handler directly with the tutorial item taken from the toolbar's menu, as
        // a tap on that item would.
        main.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_tutorial));
        TutorialActivity tutorial = AppHost.follow(main);
        tutorial.findViewById(R.id.tutorial_skip_text).performClick();
        AppHost.idleFor(600);
        // Opened from the main page, the tutorial only finishes on its bottom text: it starts no
        // new activity, which the null check proves.
        assertTrue(tutorial.isFinishing());
        assertNull(shadowOf(tutorial).getNextStartedActivity());
    }

    /** Greeting with the name, the city's card and image, the campaigns counted per category. */
    @Test
    public void mainPageGreetsAndCountsCampaignsPerCategory() {
        // A three-word name, so the greeting must keep the first two words on one line.
        UserModel user = new UserModel();
        user.Name = "Anna Maria Berg";
        SettingsService.settings.userProfile = user;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = loaded(controller.get());

        // The greeting is split on line breaks and trimmed: "Anna Maria Berg" gives "Hello Anna
        // Maria" and "Berg".
        assertEquals(Arrays.asList("Hello Anna Maria", "Berg"), lines(text(main, R.id.main_activity_hello_text)));
        assertEquals("Stockholm", text(main, R.id.main_activity_selected_city));
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_activity_selected_city_container).getVisibility());
        assertTrue(((ImageView) main.findViewById(R.id.main_activity_header_image)).getDrawable() instanceof BitmapDrawable);
        // Categories are shown two to a row, so four categories make two rows; a count of 1 uses
        // the singular "restaurant".
        List<String> counts = Arrays.asList("Asian: 2 restaurants, Italian: 2 restaurants",
                "Swedish: 2 restaurants, Vegetarian: 1 restaurant");
        assertEquals(counts, categories(main));

        // a resume announces the finished loads again: the campaigns are counted anew, not added
        controller.pause().resume();
        // Gives the messages re-sent on resume 500 ms to be handled before the counts are compared
        // again.
        AppHost.idleFor(500);
        assertEquals(counts, categories(main));
    }

    /** The greeting breaks before the last word of a longer name only; no profile, no name. */
    @Test
    public void greetingSplitsOnlyLongerNames() {
        UserModel user = new UserModel();
        // A one-word name stays on a single line: "Hello Anna".
        user.Name = "Anna";
        SettingsService.settings.userProfile = user;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Hello Anna", text(controller.get(), R.id.main_activity_hello_text));

        // The shared profile object is changed and the activity resumed, which shows the greeting
        // is rebuilt on each resume; two words already split into "Hello Anna" and "Berg".
        user.Name = "Anna Berg";
        controller.pause().resume();
        assertEquals(Arrays.asList("Hello Anna", "Berg"), lines(text(controller.get(), R.id.main_activity_hello_text)));

        // With no profile at all the greeting is just "Hello".
        SettingsService.settings.userProfile = null;
        controller.pause().resume();
        assertEquals("Hello", text(controller.get(), R.id.main_activity_hello_text));
    }

    /** An inactive city is greyed and reloads nothing; an active one reloads its categories and campaigns. */
    @Test
    public void choosingCityReloadsItsCategoriesAndCampaigns() {
        MainActivity main = startMain();
        RecyclerView cities = (RecyclerView) main.findViewById(R.id.main_activity_cities_recycler_view);
        // Tapping the selected city's container shows the cities list.
        main.findViewById(R.id.main_activity_selected_city_container).performClick();
        assertEquals(View.VISIBLE, cities.getVisibility());
        List<String> names = new ArrayList<>();
        for (View row : rows(cities)) {
            TextView title = (TextView) row.findViewById(R.id.title);
            // An inactive city is recognised by its title being drawn in the divider colour.
            boolean grey = title.getCurrentTextColor() == ContextCompat.getColor(main, R.color.divider);
            names.add(title.getText() + (grey ? " (grey)" : ""));
        }
        assertEquals(Arrays.asList("Stockholm", "Göteborg", "Malmö (grey)"), names);

        // Index 2 is Malmö, the inactive city: tapping it starts no request, so the remaining
        // count is 0 and Stockholm stays selected.
        rows(cities).get(2).performClick();
        assertEquals(0, LastGrabApplication.getRemainingApiRequests());
        // 1000 ms lets the list close before its visibility is checked.
        AppHost.idleFor(1000);
        assertEquals(View.GONE, cities.getVisibility());
        assertEquals("Stockholm", text(main, R.id.main_activity_selected_city));

        // Snapshots the category rows at the moment the campaigns load starts, to show the counts
        // being reset during the load.
        List<List<String>> whileLoading = new ArrayList<>();
        // Kept in mReceiver so stopListening removes the receiver after the test.
        mReceiver = afterEachMessage(message -> {
            if (message.equals("start-loading-CAMPAIGNS")) {
                whileLoading.add(categories(main));
            }
        });
        main.findViewById(R.id.main_activity_selected_city_container).performClick();
        // Index 1 is Göteborg, an active city, so both loads run this time.
        rows(cities).get(1).performClick();
        loaded(main);
        // While campaigns load, every category shows "Calculating…" in place of its count.
        assertEquals(Arrays.asList("Asian: Calculating…, Italian: Calculating…",
                "Swedish: Calculating…, Vegetarian: Calculating…"), whileLoading.get(0));
        assertEquals("Göteborg", text(main, R.id.main_activity_selected_city));
        assertEquals("Göteborg", LastGrabApplication.locationService.selectedCity.CityName);
        // Göteborg has two categories, so there is a single row: Italian with 1 restaurant and
        // Swedish with 4.
        assertEquals(Collections.singletonList("Italian: 1 restaurant, Swedish: 4 restaurants"), categories(main));
        assertEquals(Arrays.asList("Centrum", "Haga"), locations(main));
    }

    /** A launch while the app lives shows the city chosen before, with its categories and counts. */
    @Test
    public void relaunchKeepsTheChosenCity() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Marked as seen so the launch() call below goes to the main page rather than the
        // tutorial.
        SettingsService.settings.tutorialWasSeenFirstTime = true;
        MainActivity main = startMain();
        rows(AppHost.openCities(main)).get(1).performClick();
        loaded(main);
        // Back leaves the main page while the application object, and the city chosen in it, lives
        // on.
        main.onBackPressed();

        // The relaunched main page must show Göteborg, the earlier choice, with that city's counts
        // rather than Stockholm's.
        MainActivity again = loaded((MainActivity) launch());
        assertEquals("Göteborg", text(again, R.id.main_activity_selected_city));
        assertEquals(Collections.singletonList("Italian: 1 restaurant, Swedish: 4 restaurants"), categories(again));
    }

    /** A location of the city reloads the categories there; an odd count leaves one in the last row. */
    @Test
    public void choosingLocationReloadsItsCategories() {
        MainActivity main = startMain();
        RecyclerView locations = (RecyclerView) main.findViewById(R.id.main_activity_city_locations_recycler_view);
        // Stockholm's locations, in list order.
        assertEquals(Arrays.asList("Norrmalm", "Södermalm", "Östermalm"), locations(main));

        // Index 0 is Norrmalm.
        rows(locations).get(0).performClick();
        loaded(main);
        AppHost.idleFor(1000);
        assertEquals(View.GONE, locations.getVisibility());
        // Only one category has campaigns at Norrmalm, so the single row holds one item.
        assertEquals(Collections.singletonList("Italian: 2 restaurants"), categories(main));
        RecyclerView list = (RecyclerView) main.findViewById(R.id.main_activity_category_recycler_view);
        // With an odd count the last row has no second title view, so looking up
        // item_category_title2 there returns null.
        assertNull(rows(list).get(0).findViewById(R.id.item_category_title2));
    }

    /**
     * BaseActivity's HUD: "Loading restaurant categories.." while requests remain (campaigns do not
     * change it), hidden when none remain; a failed campaigns load leaves it.
     */
    @Test
    public void loadingHudFollowsRemainingRequests() {
        MainActivity main = startMain();
        List<String> huds = new ArrayList<>();
        // Logs each message together with the HUD text read right after the message is handled.
        mReceiver = afterEachMessage(message -> huds.add(message + " -> " + hud(main)));
        // The port is kept so a new server can be started on the same address once the test is
        // done.
        int port = AppHost.api.getPort();
        // With the server stopped, the loads started by the city choice below cannot reach it.
        AppHost.api.stop();
        try {
            main.findViewById(R.id.main_activity_selected_city_container).performClick();
            rows((RecyclerView) main.findViewById(R.id.main_activity_cities_recycler_view)).get(1).performClick();
            // Waits up to 10000 ms for no remaining requests and four logged messages; the first
            // two are the starts of the two loads.
            assertTrue(AppHost.idleUntil(() -> LastGrabApplication.getRemainingApiRequests() == 0 && huds.size() == 4, 10000));
        } finally {
            // Restarted in finally so AppHost.api is serving again even when the wait above fails.
            AppHost.api = StubApiServer.start(port);
        }
        // Starting the campaigns load leaves the categories HUD text in place.
        assertEquals(Arrays.asList("start-loading-RESTAURANT_CATEGORIES -> Loading restaurant categories..",
                "start-loading-CAMPAIGNS -> Loading restaurant categories.."), huds.subList(0, 2));
        // Once no requests remain, the HUD is hidden.
        assertNull(hud(main));
        // the stored campaigns are Stockholm's: Göteborg has no locations among them
        assertEquals(Collections.emptyList(), locations(main));

        // A different HUD text is shown directly to check which failure hides it: a campaigns
        // failure leaves it and a categories failure hides it.
        Utils.showLoadingProgress(main, "Booking…");
        send("fail-loading-CAMPAIGNS");
        assertEquals("Booking…", hud(main));
        send("fail-loading-RESTAURANT_CATEGORIES");
        assertNull(hud(main));
    }

    @After
    public void stopListening() {
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(mReceiver);
        }
    }

    /** Sends a load message as LocationService does. */
    private static void send(String message) {
        // Uses the "broadcast-update" action with the text in the "message" extra, then idles 100
        // ms so receivers have run before the caller asserts.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent("broadcast-update").putExtra("message", message));
        AppHost.idleFor(100);
    }

    /** The names in the main page's locations list. */
    private static List<String> locations(MainActivity main) {
        List<String> names = new ArrayList<>();
        // Reads the title of each row that AppHost.rows returns for the locations list.
        for (View row : rows((RecyclerView) main.findViewById(R.id.main_activity_city_locations_recycler_view))) {
            names.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return names;
    }

    /**
     * Splits on line breaks and trims each line, so a trailing space such as the one in "Berg "
     * does not affect comparisons.
     */
    private static List<String> lines(String text) {
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\n")) {
            lines.add(line.trim());
        }
        return lines;
    }
}
