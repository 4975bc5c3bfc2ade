package com.veldarex.lastgrab;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.veldarex.lastgrab.activities.BaseActivity;
import com.veldarex.lastgrab.activities.CampaignDetailActiity;
import com.veldarex.lastgrab.activities.CampaignsActivity;
import com.veldarex.lastgrab.activities.LoginSignUpActivity;
import com.veldarex.lastgrab.activities.MainActivity;
import com.veldarex.lastgrab.activities.SplashScreenActivity;
import com.veldarex.lastgrab.services.PushRegistrationIntentService;
import com.veldarex.lastgrab.services.SettingsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stubapi.StubApiServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run under Robolectric, as Android would do it: the stand-in API on this
 * machine, the main looper and its clock, started IntentServices and started activities; then the
 * user's steps and readings that the test classes share.
 */
public final class AppHost {

    public static StubApiServer api;

    /** Starts the stand-in API once per JVM and points WebService's API setting at it. */
    public static synchronized void startApi() {
        if (System.getProperty("lastgrab.api.url") == null) {
            api = StubApiServer.start(0);
            System.setProperty("lastgrab.api.url", "http://127.0.0.1:" + api.getPort() + "/");
        }
    }

    /** Runs the main looper and its clock until the condition holds; false after the timeout. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    /** Runs the main looper and its clock for the given time. */
    public static void idleFor(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Runs the IntentServices the app started, as Android would. */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (PushRegistrationIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(PushRegistrationIntentService.class, intent).create().handleIntent();
            }
        }
    }

    /** Starts the activity that the given one asked for, as Android would; null when none. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- the user's steps and readings the test classes share -------------------------------------

    /** Launches the app's launcher activity and returns the screen it moves on to. */
    public static Activity launch() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Activity[] next = new Activity[1];
        assertTrue(idleUntil(() -> (next[0] = follow(splash)) != null, 10000));
        return next[0];
    }

    /** The main page, once its loads are over and every category shows its count. */
    public static MainActivity startMain() {
        return loaded(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Waits until the page's loads are over and every category shows its count. */
    public static MainActivity loaded(MainActivity main) {
        assertTrue(idleUntil(() -> LastGrabApplication.serviceConnected
                && LastGrabApplication.locationService.campaignsLoadingReady
                && LastGrabApplication.getRemainingApiRequests() == 0
                && !categories(main).isEmpty() && !categories(main).toString().contains("…"), 20000));
        return main;
    }

    /** Each row of categories as "title: counter" for its one or two categories. */
    public static List<String> categories(MainActivity main) {
        List<String> out = new ArrayList<>();
        for (View row : rows((RecyclerView) main.findViewById(R.id.main_activity_category_recycler_view))) {
            StringBuilder s = new StringBuilder();
            for (int[] ids : new int[][]{{R.id.item_category_title, R.id.item_category_counter},
                    {R.id.item_category_title2, R.id.item_category_counter2}}) {
                TextView title = (TextView) row.findViewById(ids[0]);
                if (title != null && title.getText().length() > 0) {
                    s.append(s.length() > 0 ? ", " : "").append(title.getText()).append(": ")
                            .append(((TextView) row.findViewById(ids[1])).getText());
                }
            }
            out.add(s.toString());
        }
        return out;
    }

    /** Taps the category's row on the main page once it shows its count; the campaigns list opens. */
    public static CampaignsActivity openCategory(MainActivity main, String name) {
        RecyclerView categories = (RecyclerView) main.findViewById(R.id.main_activity_category_recycler_view);
        View[] container = new View[1];
        assertTrue(idleUntil(() -> (container[0] = categoryContainer(categories, name)) != null, 20000));
        container[0].performClick();
        CampaignsActivity screen = follow(main);
        assertNotNull(screen);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.campaigns_activity_campaigns_recycler_view);
        assertTrue(idleUntil(() -> list.getAdapter() != null, 20000));
        idleFor(1000);
        return screen;
    }

    private static View categoryContainer(RecyclerView categories, String name) {
        int[][] ids = {{R.id.item_category_title, R.id.item_category_counter, R.id.item_category_container},
                {R.id.item_category_title2, R.id.item_category_counter2, R.id.item_category_container2}};
        for (int i = 0; i < categories.getChildCount(); i++) {
            for (int[] id : ids) {
                TextView title = (TextView) categories.getChildAt(i).findViewById(id[0]);
                TextView counter = (TextView) categories.getChildAt(i).findViewById(id[1]);
                if (title != null && name.contentEquals(title.getText())
                        && !counter.getText().toString().equals(categories.getContext().getString(R.string.calculating))) {
                    return categories.getChildAt(i).findViewById(id[2]);
                }
            }
        }
        categories.scrollBy(0, 200); // the rows further down come into view as the user scrolls
        return null;
    }

    /** Taps the meal time, then the campaign's row; the detail screen opens. */
    public static CampaignDetailActiity openCampaign(CampaignsActivity campaigns, int timeSelectorId, String campaignName) {
        campaigns.findViewById(timeSelectorId).performClick();
        RecyclerView list = (RecyclerView) campaigns.findViewById(R.id.campaigns_activity_campaigns_recycler_view);
        View[] row = {null};
        assertTrue(idleUntil(() -> (row[0] = row(list, campaignName)) != null, 20000));
        sleep(1100); // the list ignores taps in its first second
        row[0].performClick();
        CampaignDetailActiity detail = follow(campaigns);
        assertNotNull(detail);
        return detail;
    }

    /** The main page's city list, opened with a tap on the city card once the cities are loaded. */
    public static RecyclerView openCities(MainActivity main) {
        assertTrue(idleUntil(() -> main.findViewById(R.id.main_activity_selected_city_container).getVisibility() == View.VISIBLE, 20000));
        main.findViewById(R.id.main_activity_selected_city_container).performClick();
        RecyclerView cities = (RecyclerView) main.findViewById(R.id.main_activity_cities_recycler_view);
        assertTrue(idleUntil(() -> cities.getChildCount() > 0, 5000));
        return cities;
    }

    /** The floating menu's own (normal size) button, which the screen gives its open/close listener. */
    public static void tapMenuButton(CampaignsActivity screen) {
        ViewGroup menu = (ViewGroup) screen.findViewById(R.id.floating_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i) instanceof FloatingActionButton
                    && ((FloatingActionButton) menu.getChildAt(i)).getButtonSize() == FloatingActionButton.SIZE_NORMAL) {
                menu.getChildAt(i).performClick();
            }
        }
        idleFor(1000);
    }

    /** Opens the floating menu, taps the item and follows to the screen it opens. */
    public static <T extends Activity> T tapFloating(CampaignsActivity campaigns, int itemId) {
        tapMenuButton(campaigns);
        View item = campaigns.findViewById(itemId);
        assertTrue(item.isShown());
        item.performClick();
        idleFor(1000);
        return follow(campaigns);
    }

    /** Signs a new user up through the login screen's own form, as a user would; returns the e-mail. */
    public static String signUp(LoginSignUpActivity screen, String name) {
        String email = "user" + System.nanoTime() + "@example.com";
        click(screen, R.id.login_signup_button_container);
        type(screen, R.id.sign_up_username, name);
        type(screen, R.id.sign_up_email, email);
        type(screen, R.id.sign_up_password, "secret1");
        click(screen, R.id.sign_up_button_container);
        assertTrue(idleUntil(screen::isFinishing, 20000));
        assertTrue(SettingsService.settings.loggedIn);
        return email;
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idleFor(1000);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        idleFor(1000);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The message of the dialog shown last ("" for the loading HUD). */
    public static String latestMessage() {
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** The message of the screen's HUD, null when it is not showing. */
    public static String hud(BaseActivity activity) {
        if (activity.mProgressHUD == null || !activity.mProgressHUD.isShowing()) {
            return null;
        }
        List<View> views = new ArrayList<>(Collections.singletonList(activity.mProgressHUD.getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof TextView) {
                return ((TextView) views.get(i)).getText().toString();
            }
            if (views.get(i) instanceof ViewGroup) {
                for (int c = 0; c < ((ViewGroup) views.get(i)).getChildCount(); c++) {
                    views.add(((ViewGroup) views.get(i)).getChildAt(c));
                }
            }
        }
        return null;
    }

    /** Runs the action with each load message after the open screens have handled it; returns the receiver. */
    public static BroadcastReceiver afterEachMessage(Consumer<String> action) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                action.accept(intent.getStringExtra("message"));
            }
        };
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, new IntentFilter("broadcast-update"));
        return receiver;
    }

    /** The list's rows in adapter order, all laid out. */
    public static List<View> rows(RecyclerView list) {
        layOut(list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    /** The list's row showing the campaign, or null. */
    public static View row(RecyclerView list, String title) {
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (title.equals(((TextView) child.findViewById(R.id.item_campaign_title)).getText().toString())) {
                return child;
            }
        }
        return null;
    }

    /** Lays the view out large enough for every row of a list to exist. */
    public static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 5000);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
