/*
 * Robolectric tests of the campaign detail screen, always reached through the UI with startMain,
 * then openCategory, then openCampaign. They check the fields shown, the map marker, the time-slot
 * and people lists, the gallery's timing, booking through login and validation, the rate-us dialog
 * and sharing. The static helpers texts and click serve the booking tests: click calls texts first
 * so that rows exist before a view holder is looked up. Some tests read private fields
 * (mCampaignMarker, timer) by reflection, so renaming those fields breaks the tests. State is
 * shared through the static SettingsService.settings and LastGrabApplication fields; the test that
 * changes serviceConnected sets it back in a finally block.
 */
package com.veldarex.lastgrab;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.veldarex.lastgrab.activities.CampaignDetailActiity;
import com.veldarex.lastgrab.activities.CampaignsActivity;
import com.veldarex.lastgrab.activities.LoginSignUpActivity;
import com.veldarex.lastgrab.activities.MainActivity;
import com.veldarex.lastgrab.customControls.RatingBarCustom;
import com.veldarex.lastgrab.services.BroadcastMessagingService;
import com.veldarex.lastgrab.services.SettingsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static com.veldarex.lastgrab.AppHost.layOut;
import static com.veldarex.lastgrab.AppHost.latestMessage;
import static com.veldarex.lastgrab.AppHost.openCampaign;
import static com.veldarex.lastgrab.AppHost.openCategory;
import static com.veldarex.lastgrab.AppHost.signUp;
import static com.veldarex.lastgrab.AppHost.startMain;
import static com.veldarex.lastgrab.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The campaign detail screen, booking from it (with the rate-us rule) and
 * sharing, each reached as a user gets there: main page, category, campaigns list, row.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignDetailTest {

    /** The texts of a horizontal list's items (time slots, people counts). */
    static List<String> texts(RecyclerView list) {
        // Lays the list out first, because getChildCount counts only the item views that are laid
        // out. Without this call a fresh list can report no children, and items laid out off
        // screen would be missing from the result.
        layOut(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Both the time-slot list and the people list are read through the same view id,
            // timeslot, so their items must keep a view with that id.
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.timeslot)).getText().toString());
        }
        return out;
    }

    /** Taps the item at the position of a horizontal list. */
    static void click(RecyclerView list, int position) {
        texts(list);
        // findViewHolderForAdapterPosition returns null for a position that has not been laid out,
        // which would end in a NullPointerException; the texts call above runs the layout first.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void detailShowsTheTappedCampaign() throws Exception {
        // time_selection3 is the Lunch filter (CampaignsTest shows it selecting "Lunch"), which is
        // where this campaign is listed.
        CampaignDetailActiity detail = openCampaign(openCategory(startMain(), "Italian"), R.id.time_selection3, "Pasta del giorno");
        Toolbar toolbar = (Toolbar) detail.findViewById(R.id.app_bar);
        assertEquals("Trattoria Nonna", toolbar.getTitle().toString());
        assertEquals("Pasta del giorno", text(detail, R.id.item_campaign_title));
        assertEquals("Italian", text(detail, R.id.item_campaign_category_title));
        assertEquals("Pasta of the day with bread and salad", text(detail, R.id.item_campaign_details));
        assertEquals("Trattoria Nonna", text(detail, R.id.item_campaign_restaurant_title));
        assertEquals("Drottninggatan 54", text(detail, R.id.item_campaign_restaurant_location_text));
        assertEquals(LocalDate.now().toString(), text(detail, R.id.booking_selected_date));
        assertEquals("0.72km", text(detail, R.id.item_campaign_distance));
        // price level 2 of 5: five empty icons and two filled ones
        assertEquals(7, ((RatingBarCustom) detail.findViewById(R.id.item_campaign_price_level)).getChildCount());

        // Gives the map time to place the marker before the private mCampaignMarker field is read
        // by reflection; if it is read too early it may still be null.
        AppHost.idleFor(200);
        Field field = CampaignDetailActiity.class.getDeclaredField("mCampaignMarker");
        field.setAccessible(true);
        Marker marker = (Marker) field.get(detail);
        assertEquals(59.3345, marker.getPosition().latitude, 1e-9);
        assertEquals(18.0610, marker.getPosition().longitude, 1e-9);
        assertNotNull(marker.getIcon());

        // Only the two slots of this campaign are expected, in this order; the people list always
        // offers 1 to 8.
        assertEquals(Arrays.asList("11:00", "12:30"), texts((RecyclerView) detail.findViewById(R.id.timeslots_recyclerview)));
        assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8"), texts((RecyclerView) detail.findViewById(R.id.people_recyclerview)));

        // the gallery starts a second after opening, then turns every 5 s
        ViewPager gallery = (ViewPager) detail.findViewById(R.id.gallery_pager);
        // One second in, the gallery is set up with its two pages and still shows page 0.
        AppHost.idleFor(1000);
        assertEquals(2, gallery.getAdapter().getCount());
        assertEquals(0, gallery.getCurrentItem());
        // took is measured with the wall clock, so the check below holds only if idleUntil lets
        // real time pass while it waits. Requiring more than 4000 ms shows the page did not turn
        // early; with a 5 s period it should turn at about 5000 ms.
        long start = System.currentTimeMillis();
        assertTrue(AppHost.idleUntil(() -> gallery.getCurrentItem() == 1, 10000));
        long took = System.currentTimeMillis() - start;
        assertTrue("turned after " + took + " ms", took > 4000);
        // both pages show their image once it has arrived from the API
        assertTrue(AppHost.idleUntil(() -> gallery.getChildCount() == 2
                && gallery.getChildAt(0).findViewById(R.id.progressBar).getVisibility() == View.GONE
                && gallery.getChildAt(1).findViewById(R.id.progressBar).getVisibility() == View.GONE, 20000));
    }

    /**
     * The gallery stops with the screen: closed within its first second it never starts, closed by
     * the close-all message its timer ends; and with the service not bound yet the screen closes.
     */
    @Test
    public void galleryStopsWithTheScreen() {
        // The intent comes from a detail screen opened through the UI, so every controller below
        // starts with the same campaign extras.
        Intent intent = openCampaign(openCategory(startMain(), "Italian"), R.id.time_selection3, "Pasta del giorno").getIntent();
        // setup() runs create, start and resume, so the gallery's one-second delay begins here.
        ActivityController<CampaignDetailActiity> detail = Robolectric.buildActivity(CampaignDetailActiity.class, intent).setup();
        detail.get().onBackPressed();
        detail.pause().stop().destroy();
        // 1500 ms is past the one-second start delay, so a null timer means the back press and
        // destroy kept the gallery from ever starting.
        AppHost.idleFor(1500);
        assertNull(ReflectionHelpers.getField(detail.get(), "timer"));

        detail = Robolectric.buildActivity(CampaignDetailActiity.class, intent).setup();
        AppHost.idleFor(1500);
        // After 1500 ms the gallery has started; the timer is kept so it can be probed after the
        // screen is destroyed.
        Timer timer = ReflectionHelpers.getField(detail.get(), "timer");
        BroadcastMessagingService.sendBroadcastMessageCloseAll(detail.get());
        AppHost.idleFor(100);
        assertTrue(detail.get().isFinishing());
        detail.pause().stop().destroy();
        // java.util.Timer.schedule throws IllegalStateException once the timer is cancelled, so
        // this proves the close-all message ended it. A null timer would throw
        // NullPointerException and fail the assertion.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));

        LastGrabApplication.serviceConnected = false;
        try {
            // Only create() is called: with the service flag off, the screen must already be
            // finishing by the end of onCreate.
            detail = Robolectric.buildActivity(CampaignDetailActiity.class, intent).create();
            assertTrue(detail.get().isFinishing());
            detail.destroy();
        } finally {
            LastGrabApplication.serviceConnected = true;
        }
    }

    @Test
    public void bookingAsksForLoginThenSendsTheBooking() {
        MainActivity main = startMain();
        CampaignDetailActiity detail = openCampaign(openCategory(main, "Asian"), R.id.time_selection4, "Wok night");
        View book = detail.findViewById(R.id.booking_button);
        View panel = detail.findViewById(R.id.booking_container);
        book.performClick();
        // The first tap while logged out must open the login screen and show the please-login
        // message.
        LoginSignUpActivity login = AppHost.follow(detail);
        assertEquals(detail.getString(R.string.please_login_first), latestMessage());
        signUp(login, "Eva Tester");

        // Once signed up, the same button opens the booking panel instead; after 1000 ms its
        // animated height must exceed 300 px.
        book.performClick();
        AppHost.idleFor(1000);
        assertTrue(panel.getHeight() > 300);

        ((EditText) detail.findViewById(R.id.booking_phone)).setText("070123");
        // Position 1 in the people list 1 to 8 is "2", which is why the confirmation below says 2
        // personer.
        click((RecyclerView) detail.findViewById(R.id.people_recyclerview), 1);
        click((RecyclerView) detail.findViewById(R.id.timeslots_recyclerview), 0);
        // The count is taken before the tap so that exactly one new booking can be waited for
        // below.
        int bookings = LastGrabApplication.locationService.mBookings.size();
        book.performClick();
        // The confirmation text comes back from the API, so it is awaited for up to 20 s instead
        // of being read at once.
        assertTrue(AppHost.idleUntil(() -> latestMessage().startsWith("Din bokning"), 20000));
        assertEquals("Din bokning om 2 personer har mottagits av Lotus Kök. Du får en bekräftelse inom kort.", latestMessage());
        assertTrue(AppHost.idleUntil(() -> LastGrabApplication.locationService.mBookings.size() == bookings + 1, 20000));

        // closing the thank-you dialog: never rated, never reminded -> rate us; "rate" goes home
        ShadowDialog.getLatestDialog().dismiss();
        AppHost.idleFor(200);
        assertEquals(detail.getString(R.string.rate_us_text_desc), latestMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleFor(200);
        // The rating link is a market URI built from the app's package name; the detail screen
        // then finishes while the main page stays open.
        assertEquals("market://details?id=com.veldarex.lastgrab", shadowOf(detail).getNextStartedActivity().getDataString());
        assertTrue(detail.isFinishing());
        assertFalse(main.isFinishing());
        // Reloading from storage shows the rated flag was saved, not only set in memory.
        SettingsService.loadSettings(detail);
        assertTrue(SettingsService.settings.applicationWasRated);
    }

    @Test
    public void rateUsOnlyWhenNeverRatedAndLastReminderOver48HoursAgo() {
        MainActivity main = startMain();
        CampaignDetailActiity detail = openCampaign(openCategory(main, "Asian"), R.id.time_selection4, "Wok night");
        // now is in seconds, like lastTimeReminded. 49 h back is 176400 s, which is over the 48 h
        // limit, so the dialog must appear.
        int now = (int) (System.currentTimeMillis() / 1000);
        SettingsService.settings.lastTimeReminded = now - 49 * 3600;
        detail.checkAndDisplayRateUs();
        assertEquals(detail.getString(R.string.rate_us_text_desc), latestMessage());
        // "later": the reminder time is kept and the screen stays
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idleFor(200);
        assertFalse(detail.isFinishing());
        SettingsService.loadSettings(detail);
        // lastTimeReminded at least now shows that "later" saved the current time as the last
        // reminder.
        assertTrue(SettingsService.settings.lastTimeReminded >= now);

        // reminded less than 48 h ago: straight back to the main page
        Dialog before = ShadowDialog.getLatestDialog();
        detail.checkAndDisplayRateUs();
        AppHost.idleFor(200);
        assertSame(before, ShadowDialog.getLatestDialog());
        assertTrue(detail.isFinishing());
        assertFalse(main.isFinishing());

        // rated once: never asked again
        SettingsService.settings.applicationWasRated = true;
        // A reminder time of 0 would pass the 48 h check by itself, so only the rated flag can be
        // what suppresses the dialog.
        SettingsService.settings.lastTimeReminded = 0;
        // A fresh detail screen is opened because the previous one is already finishing.
        detail = openCampaign(openCategory(main, "Asian"), R.id.time_selection4, "Wok night");
        before = ShadowDialog.getLatestDialog();
        detail.checkAndDisplayRateUs();
        AppHost.idleFor(200);
        assertSame(before, ShadowDialog.getLatestDialog());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void shareShowsTheAppLink() {
        CampaignsActivity campaigns = openCategory(startMain(), "Asian");
        // The campaigns screen's floating share item shows the app's site link.
        campaigns.findViewById(R.id.floating_menu_item_share).performClick();
        AppHost.idleFor(500);
        assertEquals("http://www.app-site.example/", latestMessage());
        CampaignDetailActiity detail = openCampaign(campaigns, R.id.time_selection4, "Wok night");
        Toolbar toolbar = (Toolbar) detail.findViewById(R.id.app_bar);
        // The detail screen's toolbar share action shows a different link, the campaigns link; the
        // menu item is passed to onOptionsItemSelected directly.
        detail.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_share));
        AppHost.idleFor(500);
        assertEquals("http://www.campaigns.example/", latestMessage());
    }

    @Test
    public void bookingChecksPhoneThenPeopleThenTimeAndShowsTheApiError() {
        // time_selection1 is the Breakfast filter, where this campaign is listed.
        CampaignDetailActiity detail = openCampaign(openCategory(startMain(), "Swedish"), R.id.time_selection1, "Early bird breakfast");
        View book = detail.findViewById(R.id.booking_button);
        book.performClick();
        signUp((LoginSignUpActivity) AppHost.follow(detail), "Eva Tester");
        book.performClick();
        AppHost.idleFor(1000);
        EditText phone = (EditText) detail.findViewById(R.id.booking_phone);
        RecyclerView people = (RecyclerView) detail.findViewById(R.id.people_recyclerview);
        RecyclerView slots = (RecyclerView) detail.findViewById(R.id.timeslots_recyclerview);

        // the phone (at least 5 characters) is checked first, then the people count, then the time
        phone.setText("0701");
        book.performClick();
        // "0701" has 4 characters, one short of the minimum of 5, so the phone error comes first.
        // At "07012" the check moves on to the people count.
        assertEquals(detail.getString(R.string.please_enter_your_mobile_phone_number), latestMessage());
        phone.setText("07012");
        book.performClick();
        assertEquals(detail.getString(R.string.please_select_people_count), latestMessage());
        // Position 2 in the people list 1 to 8 is "3".
        click(people, 2);
        book.performClick();
        assertEquals(detail.getString(R.string.please_select_time), latestMessage());

        // three people at 08:30, where at most 2 places are left: the API's message is shown
        click(slots, 1);
        book.performClick();
        // The test accepts either the "places left" wording with any single digit or the
        // fully-booked wording, since the reply depends on the places the API reports.
        assertTrue(AppHost.idleUntil(() -> latestMessage().matches("Only \\d places left at this time|This time slot is fully booked"), 20000));
    }
}
