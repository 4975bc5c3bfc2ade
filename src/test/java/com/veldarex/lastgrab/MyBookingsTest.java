/*
 * Drives the bookings screen under Robolectric in three tests. The first two make bookings by the
 * same WebService calls the app uses, then open MyBookingsActivity from CampaignsActivity's
 * floating menu and read its rows; the third binds BookingsRecyclerViewAdapter directly to check
 * how start and end strings are split. The tests share static state:
 * LastGrabApplication.locationService holds the loaded bookings, and SettingsService.settings
 * holds the login kind. book reads that login kind, so a test must sign up or log in before
 * booking. titles lays the list out before reading it, so rows match the adapter's latest data.
 */
package com.veldarex.lastgrab;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.gson.reflect.TypeToken;
import com.veldarex.lastgrab.activities.CampaignsActivity;
import com.veldarex.lastgrab.activities.LoginSignUpActivity;
import com.veldarex.lastgrab.activities.MyBookingsActivity;
import com.veldarex.lastgrab.adapters.BookingsRecyclerViewAdapter;
import com.veldarex.lastgrab.models.ApiResponseModel;
import com.veldarex.lastgrab.models.BookingModel;
import com.veldarex.lastgrab.services.SettingsService;
import com.veldarex.lastgrab.services.WebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.veldarex.lastgrab.AppHost.latestMessage;
import static com.veldarex.lastgrab.AppHost.layOut;
import static com.veldarex.lastgrab.AppHost.openCategory;
import static com.veldarex.lastgrab.AppHost.signUp;
import static com.veldarex.lastgrab.AppHost.startMain;
import static com.veldarex.lastgrab.AppHost.tapFloating;
import static com.veldarex.lastgrab.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The floating menu's "bookings" on CampaignsActivity opens MyBookingsActivity with the
 * user's bookings from the stand-in API; the cancel mark deletes one after a question.
 */
@RunWith(RobolectricTestRunner.class)
public class MyBookingsTest {

    /**
     * The login screen opened by the logged-out tap is the one signed up on. Later taps still go
     * through the same CampaignsActivity, which stays open underneath.
     */
    @Test
    public void listAndCancelBookings() {
        CampaignsActivity campaigns = openCategory(startMain(), "Asian");
        // logged out, the bookings item asks for a login first
        LoginSignUpActivity login = tapFloating(campaigns, R.id.floating_menu_item_bookings);
        // latestMessage is compared to the string resource itself, so the check follows the
        // resource's text in any locale.
        assertEquals(login.getString(R.string.please_login_first), latestMessage());
        signUp(login, "Cecilia Dahl");

        // Slot "401" for 2 people and slot "1001" for 1 person. The expected titles below tie them
        // to "Late pizza" and "Canal dinner", in that order.
        book(campaigns, "401", 2);
        book(campaigns, "1001", 1);
        MyBookingsActivity screen = tapFloating(campaigns, R.id.floating_menu_item_bookings);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view_bookings);
        assertEquals(Arrays.asList("Late pizza", "Canal dinner"), titles(list));
        View row = list.getChildAt(0);
        // Row 0 is the slot 401 booking. Its date must equal today's date in yyyy-MM-dd form,
        // which LocalDate.toString gives in the JVM's default zone, so this check depends on the
        // day the test runs.
        assertEquals(LocalDate.now().toString(), text(row, R.id.booking_date));
        assertEquals("Sittning: 20:00 / 21:30", text(row, R.id.booking_sitning));
        assertEquals("personer: 2", text(row, R.id.booking_personer));
        // The no-bookings text is hidden while rows exist, and is checked visible again once the
        // last one is cancelled.
        assertEquals(View.GONE, screen.findViewById(R.id.no_bookings_text).getVisibility());

        // the cancel mark asks first, then the list reloads from the API; a refresh while the
        // question is open (listing them the other way round) does not change which one goes
        list.getChildAt(0).findViewById(R.id.booking_cancel).performClick();
        // The tapped row 0 was "Late pizza". Reversing the list in place moves it to index 1.
        // Confirming afterwards leaves only "Canal dinner", which shows the question removes the
        // booking tapped, not whatever now sits at row 0.
        Collections.reverse(LastGrabApplication.locationService.mBookings);
        // The action "broadcast-update" with message "done-loading-BOOKINGS" is what makes the
        // screen redraw from locationService, as the reversed titles at the next check show.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("broadcast-update").putExtra("message", "done-loading-BOOKINGS"));
        AppHost.idleFor(100);
        assertEquals(Arrays.asList("Canal dinner", "Late pizza"), titles(list));
        confirm(list);
        // The list reloads from the API after the delete, so the test waits for the titles instead
        // of asserting at once.
        assertTrue(AppHost.idleUntil(() -> titles(list).equals(Arrays.asList("Canal dinner")), 10000));
        cancel(list, 0);
        assertTrue(AppHost.idleUntil(() -> list.getChildCount() == 0, 10000));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_bookings_text).getVisibility());
    }

    /** Logged in with Facebook, the bookings are listed and cancelled with the Facebook token. */
    @Test
    public void facebookBookings() {
        // This test logs in through the floating menu's login item with Facebook, with no sign-up,
        // so book takes the Facebook-token branch.
        CampaignsActivity campaigns = openCategory(startMain(), "Asian");
        LoginSignUpActivity login = tapFloating(campaigns, R.id.floating_menu_item_login);
        login.findViewById(R.id.login_facebook_button_container).performClick();
        // The wait for the login screen to finish ends only after the Facebook sign-in callback
        // has run. Booking earlier would still see loggedInWithFacebook unset.
        assertTrue(AppHost.idleUntil(login::isFinishing, 10000));
        book(campaigns, "301", 1);
        MyBookingsActivity screen = tapFloating(campaigns, R.id.floating_menu_item_bookings);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view_bookings);
        // Slot "301" comes back titled "Pasta del giorno".
        assertEquals(Arrays.asList("Pasta del giorno"), titles(list));
        cancel(list, 0);
        assertTrue(AppHost.idleUntil(() -> list.getChildCount() == 0, 10000));
    }

    /** A booking's date and sitting times come from its "date T time" strings. */
    @Test
    public void dateAndTimeParts() {
        MyBookingsActivity screen = Robolectric.buildActivity(MyBookingsActivity.class).setup().get();
        // A screen built on its own, with no booking made in this test, shows the no-bookings
        // text.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_bookings_text).getVisibility());
        // "2030-01-02T18:30:00" splits at T into date "2030-01-02" and start "18:30", with the
        // seconds dropped. A null end gives "00:00".
        assertEquals(Arrays.asList("2030-01-02", "Sittning: 18:30 / 00:00"), bind(screen, "2030-01-02T18:30:00", null));
        // A start with no T part gives "00:00", and so does the end "2030-01-02T2", whose time
        // part is too short for hh:mm.
        assertEquals(Arrays.asList("2030-01-02", "Sittning: 00:00 / 00:00"), bind(screen, "2030-01-02", "2030-01-02T2"));
    }

    /**
     * Builds an adapter over one BookingModel, creates a holder with a bare FrameLayout parent and
     * view type 0, binds position 0 and returns the date and sitting texts. No API or RecyclerView
     * is involved.
     */
    private static List<String> bind(MyBookingsActivity screen, String start, String end) {
        BookingModel booking = new BookingModel();
        booking.StartTime = start;
        booking.EndTime = end;
        BookingsRecyclerViewAdapter adapter = new BookingsRecyclerViewAdapter(screen, Arrays.asList(booking));
        BookingsRecyclerViewAdapter.BookingsRecyclerViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(screen), 0);
        adapter.onBindViewHolder(holder, 0);
        return Arrays.asList(holder.bookingDate.getText().toString(), holder.bookingSittning.getText().toString());
    }

    /** Books as the detail screen does, then reloads the bookings as it does. */
    private static void book(CampaignsActivity campaigns, String timeSlotId, int people) {
        // An array, because the anonymous callback can only change state reached through an
        // effectively final local.
        boolean[] done = {false};
        WebService.ProcessResponse<Object> answer = new WebService.ProcessResponse<Object>() {
            @Override
            public void onSuccess(ApiResponseModel<Object> result) {
                // done is set before loadBookings starts. The wait below therefore ends as soon as
                // the booking succeeds, and the one-second idle afterwards covers the reload.
                done[0] = true;
                LastGrabApplication.locationService.loadBookings();
            }

            @Override
            public void onError(ApiResponseModel<Object> result) {
                // An API error fails the test with the server's message, rather than letting the
                // wait time out.
                throw new AssertionError(result.Error.Message);
            }
        };
        WebService webService = new WebService(campaigns);
        if (SettingsService.settings.loggedInWithFacebook) {
            // The people count goes as a string, so 2 becomes "2".
            webService.apiAddBookingByFacebookToken(campaigns, null, timeSlotId, "" + people, "0701234567", "", answer,
                    new TypeToken<ApiResponseModel<Object>>() {}.getType(), false);
        } else {
            webService.apiAddBooking(campaigns, null, timeSlotId, "" + people, "0701234567", "", answer,
                    new TypeToken<ApiResponseModel<Object>>() {}.getType(), false);
        }
        assertTrue(AppHost.idleUntil(() -> done[0], 10000));
        AppHost.idleFor(1000);
    }

    /** Taps the row's cancel mark and confirms the question. */
    private static void cancel(RecyclerView list, int position) {
        list.getChildAt(position).findViewById(R.id.booking_cancel).performClick();
        confirm(list);
    }

    private static void confirm(RecyclerView list) {
        // Takes the most recent dialog Robolectric saw, so it must be called right after the tap
        // that opens the question.
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(list.getContext().getString(R.string.are_you_sure_to_delete), latestMessage());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the booking_removed message, so the delete has been answered before the caller
        // checks the list.
        assertTrue(AppHost.idleUntil(() -> list.getContext().getString(R.string.booking_removed)
                .equals(latestMessage()), 10000));
    }

    private static List<String> titles(RecyclerView list) {
        // Lays the RecyclerView out first. Without this, its children would still show the rows
        // from before the latest data change.
        layOut(list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.booking_title));
        }
        return titles;
    }
}
