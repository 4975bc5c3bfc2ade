/*
 * Robolectric tests of the campaigns screen opened from a category on the main page. They cover
 * the meal-time and party-size filters, the order of results, the options bar, the floating menu,
 * the map with its carousel, pull to refresh, and the adapters' long-click listeners. Private
 * helpers read rows by adapter position (titles, row), get the GoogleMap through its async
 * callback (map), and build raw touch events (tap, drag). Each helper idles afterwards so the
 * screen can react before the asserts run. Login is faked by setting the shared
 * SettingsService.settings directly. Location is faked through Robolectric's LocationManager
 * shadow.
 */
package com.veldarex.lastgrab;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.veldarex.lastgrab.activities.CampaignsActivity;
import com.veldarex.lastgrab.activities.FavoritesActivity;
import com.veldarex.lastgrab.activities.LoginSignUpActivity;
import com.veldarex.lastgrab.activities.MainActivity;
import com.veldarex.lastgrab.activities.MyBookingsActivity;
import com.veldarex.lastgrab.adapters.BookingsRecyclerViewAdapter;
import com.veldarex.lastgrab.adapters.CampaignsRecyclerViewAdapter;
import com.veldarex.lastgrab.adapters.HorizontalCampaignsRecyclerViewAdapter;
import com.veldarex.lastgrab.adapters.TimeSlotLocationRecyclerViewAdapter;
import com.veldarex.lastgrab.customControls.CarouselLayoutManager;
import com.veldarex.lastgrab.services.SettingsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.veldarex.lastgrab.AppHost.afterEachMessage;
import static com.veldarex.lastgrab.AppHost.loaded;
import static com.veldarex.lastgrab.AppHost.openCategory;
import static com.veldarex.lastgrab.AppHost.rows;
import static com.veldarex.lastgrab.AppHost.startMain;
import static com.veldarex.lastgrab.AppHost.tapMenuButton;
import static com.veldarex.lastgrab.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The campaigns of a category tapped on the main page, their filters, the map with its
 * carousel and the pull to refresh, against the stand-in API (Stockholm is the selected city).
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignsTest {

    /** The category's campaigns, one meal time at a time, each row with its details. */
    @Test
    public void categoryShowsItsCampaignsFilteredByMealTime() {
        // The Asian category opens on Dinner and lists a single campaign.
        CampaignsActivity screen = openCategory(startMain(), "Asian");
        assertEquals("Asian", ((Toolbar) screen.findViewById(R.id.app_bar)).getTitle().toString());
        assertEquals("Dinner", text(screen, R.id.time_selected));
        assertEquals(Arrays.asList("Wok night"), titles(screen, R.id.campaigns_activity_campaigns_recycler_view));
        View row = row(screen, R.id.campaigns_activity_campaigns_recycler_view, 0);
        assertEquals("Lotus Kök", text(row, R.id.item_company_title));
        assertEquals("Asian", text(row, R.id.item_campaign_category));
        assertEquals("18:00", text(row, R.id.item_campaign_time_item1));
        // price level 1: five empty coins and one filled
        assertEquals(6, ((ViewGroup) row.findViewById(R.id.item_campaign_rating_bar_custom)).getChildCount());
        // Distances on this list have two decimals and a space before km, for example "0.72 km".
        // The detail screen shows "0.72km" with no space.
        assertTrue(text(row, R.id.item_campaign_distance).matches("\\d+\\.\\d\\d km"));
        // A row starts in the not-favourite state.
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_campaign_favorite_false).getVisibility());

        // time_selection3 switches to Lunch. The list is rebuilt, so the row at position 0 now
        // shows the lunch campaign's 11:30 slot.
        screen.findViewById(R.id.time_selection3).performClick();
        AppHost.idleFor(500);
        assertEquals("Lunch", text(screen, R.id.time_selected));
        assertEquals(Arrays.asList("Dumpling lunch"), titles(screen, R.id.campaigns_activity_campaigns_recycler_view));
        assertEquals("11:30", text(row(screen, R.id.campaigns_activity_campaigns_recycler_view, 0), R.id.item_campaign_time_item1));
    }

    /** Only the meal times the category has can be chosen; party size filters by free seats. */
    /** Open campaigns come first, the nearest first; a booked-out one goes last, in the list and the carousel. */
    @Test
    public void openCampaignsFirstThenNearestFirst() {
        MainActivity main = startMain();
        // Picks the second row of the city list, then waits for the main page to load that city
        // before opening the category.
        rows(AppHost.openCities(main)).get(1).performClick();
        CampaignsActivity screen = openCategory(loaded(main), "Swedish");
        // time_selection2 is Brunch.
        screen.findViewById(R.id.time_selection2).performClick();
        AppHost.idleFor(500);
        // Göteborg's centre to Kajen Kök 0.2 km, Haga Café 1.6 km, the booked-out Torgets Deli 0.02 km
        List<String> ordered = Arrays.asList("Harbour brunch", "Haga brunch", "Deli brunch");
        assertEquals(ordered, titles(screen, R.id.campaigns_activity_campaigns_recycler_view));
        // The carousel shown with the map must keep exactly the same order as the list.
        screen.onOptionsItemSelected(((Toolbar) screen.findViewById(R.id.app_bar)).getMenu().findItem(R.id.action_show_map));
        AppHost.idleFor(1000);
        assertEquals(ordered, titles(screen, R.id.campaigns_activity_campaigns_recycler_view_horizontal));
    }

    @Test
    public void mealTimesEnabledOnlyWhenPresentAndPartySizeFilters() {
        // Vegetarian has a brunch only: that meal time is the one enabled and chosen
        CampaignsActivity screen = openCategory(startMain(), "Vegetarian");
        // Buttons for meal times the category has no campaign for are disabled, and the only
        // enabled one is selected.
        assertFalse(screen.findViewById(R.id.time_selection1).isEnabled());
        assertTrue(screen.findViewById(R.id.time_selection2).isEnabled());
        assertFalse(screen.findViewById(R.id.time_selection4).isEnabled());
        assertEquals("Brunch", text(screen, R.id.time_selected));
        assertEquals(Arrays.asList("Green brunch"), titles(screen, R.id.campaigns_activity_campaigns_recycler_view));
        // The first screen is finished before a second category is opened from a new main page.
        screen.finish();

        screen = openCategory(startMain(), "Swedish");
        assertTrue(screen.findViewById(R.id.time_selection1).isEnabled());
        assertFalse(screen.findViewById(R.id.time_selection2).isEnabled());
        assertFalse(screen.findViewById(R.id.time_selection3).isEnabled());
        assertTrue(screen.findViewById(R.id.time_selection4).isEnabled());
        // Meatball supper: one slot with no places left
        assertEquals(Arrays.asList("Meatball supper"), titles(screen, R.id.campaigns_activity_campaigns_recycler_view));
        // The empty-state container stays hidden while the list has rows. It becomes visible once
        // the party-size filter removes the last row.
        assertEquals(View.GONE, screen.findViewById(R.id.no_campaigns_container).getVisibility());

        // With no party size chosen, a slot with no places left still counts. Choosing one person
        // filters it out, leaving the list empty.
        screen.findViewById(R.id.people_selection1).performClick();
        AppHost.idleFor(500);
        assertEquals("1 person", text(screen, R.id.people_selected));
        assertEquals(Arrays.asList(), titles(screen, R.id.campaigns_activity_campaigns_recycler_view));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_campaigns_container).getVisibility());

        // Early bird breakfast: 6 + 2 places
        screen.findViewById(R.id.time_selection1).performClick();
        // Both filters change before a single idle, and the result must reflect both: Breakfast
        // with 5+ people keeps the campaign with 6 + 2 places.
        screen.findViewById(R.id.people_selection5).performClick();
        AppHost.idleFor(500);
        assertEquals("Breakfast", text(screen, R.id.time_selected));
        assertEquals("5+ people", text(screen, R.id.people_selected));
        assertEquals(Arrays.asList("Early bird breakfast"), titles(screen, R.id.campaigns_activity_campaigns_recycler_view));
        assertEquals(View.GONE, screen.findViewById(R.id.no_campaigns_container).getVisibility());
    }

    /** The options bar opens on a tap and closes on the next scroll of the list. */
    @Test
    public void optionsBarOpensOnTapAndClosesOnScroll() {
        CampaignsActivity screen = openCategory(startMain(), "Italian");
        View oneLine = screen.findViewById(R.id.campaigns_activity_options_bar);
        View twoLines = screen.findViewById(R.id.campaigns_activity_options_bar_opened);
        // The closed height is measured first so the opened bar can be compared against it.
        int closedHeight = oneLine.getHeight();
        oneLine.performClick();
        AppHost.idleFor(1000);
        assertEquals(View.VISIBLE, twoLines.getVisibility());
        assertEquals(View.GONE, oneLine.getVisibility());
        // The opened bar, with two lines, must be more than twice the closed height once the 1000
        // ms animation is over.
        assertTrue(twoLines.getHeight() > closedHeight * 2);

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.campaigns_activity_campaigns_recycler_view);
        // A scroll of only 10 px is enough to close the bar again.
        list.scrollBy(0, 10);
        AppHost.idleFor(1000);
        assertEquals(View.VISIBLE, oneLine.getVisibility());
        // The opened view ends at the closed height rather than at zero.
        assertEquals(closedHeight, twoLines.getHeight());
    }

    /** The floating menu: overlay, login first for favourites and bookings, then each screen. */
    @Test
    public void floatingMenuLeadsToLoginFavouritesBookingsAndShare() {
        CampaignsActivity screen = openCategory(startMain(), "Asian");
        View overlay = screen.findViewById(R.id.floating_black_overlay);
        // tapMenuButton toggles the black overlay: the first tap shows it and the second hides it.
        tapMenuButton(screen);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        tapMenuButton(screen);
        assertEquals(View.GONE, overlay.getVisibility());

        screen.findViewById(R.id.floating_menu_item_bookings).performClick();
        AppHost.idleFor(500);
        // getNextStartedActivity removes the intent it returns, so each later check sees only the
        // activity started by the click just before it.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginSignUpActivity.class.getName(), intent.getComponent().getClassName());
        // While logged out, the bookings item opens login with the extra message set to
        // "shouldLogin".
        assertEquals("shouldLogin", intent.getStringExtra("message"));
        screen.findViewById(R.id.floating_menu_item_login).performClick();
        AppHost.idleFor(1000);
        assertEquals(LoginSignUpActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Login is faked by setting the shared flag directly, with no sign-up; favourites and
        // bookings then open their own screens.
        SettingsService.settings.loggedIn = true;
        screen.findViewById(R.id.floating_menu_item_favorites).performClick();
        AppHost.idleFor(500);
        assertEquals(FavoritesActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.floating_menu_item_bookings).performClick();
        AppHost.idleFor(500);
        assertEquals(MyBookingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        screen.findViewById(R.id.floating_menu_item_share).performClick();
        AppHost.idleFor(500);
        assertEquals("http://www.app-site.example/", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Map and carousel of the shown campaigns; card and marker follow each other. */
    @Test
    public void mapShowsMarkersAndCarouselThatFollowEachOther() {
        CampaignsActivity screen = openCategory(startMain(), "Italian");
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.app_bar);
        screen.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_show_map));
        AppHost.idleFor(1000);
        MapView mapView = (MapView) screen.findViewById(R.id.google_map);
        RecyclerView carousel = (RecyclerView) screen.findViewById(R.id.campaigns_activity_campaigns_recycler_view_horizontal);
        assertEquals(View.VISIBLE, mapView.getVisibility());
        assertEquals(View.VISIBLE, carousel.getVisibility());
        // The map view replaces the vertical list, which is hidden rather than removed.
        assertEquals(View.GONE, screen.findViewById(R.id.campaigns_activity_campaigns_recycler_view).getVisibility());
        assertEquals(Arrays.asList("Late pizza"), titles(screen, R.id.campaigns_activity_campaigns_recycler_view_horizontal));

        // One marker at Trattoria Nonna (59.3345/18.0610) and one for the user's position
        GoogleMap map = map(mapView);
        // markers is the map's own list object, read by reflection. The size check after changing
        // the meal time reads this same object, so it relies on the map clearing and refilling
        // that list.
        List<Marker> markers = ReflectionHelpers.getField(map, "mMarkers");
        assertEquals(2, markers.size());
        // The campaign marker is told apart from the user's marker by an exact latitude match.
        Marker nonna = markers.get(0).getPosition().latitude == 59.3345 ? markers.get(0) : markers.get(1);
        assertEquals(18.0610, nonna.getPosition().longitude, 1e-9);
        // The unhighlighted icon is kept so that highlighting and clearing can be compared against
        // it.
        BitmapDescriptor plain = nonna.getIcon();

        // Centring the card (a drag the carousel snaps back) highlights its marker and centres it
        drag(carousel, -200);
        assertNotEquals(plain, nonna.getIcon());
        Point at = map.getProjection().toScreenLocation(nonna.getPosition());
        // The marker's screen point must lie within 1 px of the map view's centre, measured as the
        // hypot of its x and y offsets.
        assertTrue(Math.hypot(at.x - mapView.getWidth() / 2f, at.y - mapView.getHeight() / 2f) <= 1);

        // A tap on empty map clears it; a tap on the marker highlights it and shows its card
        tap(mapView, new Point(5, 5));
        assertEquals(plain, nonna.getIcon());
        tap(mapView, map.getProjection().toScreenLocation(nonna.getPosition()));
        assertNotEquals(plain, nonna.getIcon());
        // Tapping the marker makes its card, position 0, the carousel's centre item.
        assertEquals(0, ((CarouselLayoutManager) carousel.getLayoutManager()).getCenterItemPosition());

        // Another meal time replaces the markers and the cards
        screen.findViewById(R.id.time_selection3).performClick();
        AppHost.idleFor(1000);
        // Still 2 markers: the one Lunch campaign plus the user's position.
        assertEquals(2, markers.size());
        assertEquals(Arrays.asList("Pasta del giorno"), titles(screen, R.id.campaigns_activity_campaigns_recycler_view_horizontal));

        // Switching back to the list hides both the map and the carousel.
        screen.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_show_list));
        AppHost.idleFor(1000);
        assertEquals(View.GONE, mapView.getVisibility());
        assertEquals(View.GONE, carousel.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.campaigns_activity_campaigns_recycler_view).getVisibility());
    }

    /** Pulling down reloads cities, categories and campaigns, with the stored position. */
    @Test
    public void pullToRefreshReloadsWithThePosition() {
        Application app = RuntimeEnvironment.getApplication();
        // The fine-location permission and an enabled GPS provider with a last known location are
        // needed before the screen can use the position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // 1050.3 m north of Lotus Kök (59.3150/18.0720) on the stand-in's 6371 km sphere
        location.setLatitude(59.3150 + Math.toDegrees(1050.3 / 6371000));
        location.setLongitude(18.0720);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        CampaignsActivity screen = openCategory(startMain(), "Asian");
        View row = row(screen, R.id.campaigns_activity_campaigns_recycler_view, 0);
        // Before the refresh, the row must not yet show the distance from this position.
        assertNotEquals("1.05 km", text(row, R.id.item_campaign_distance));

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen.findViewById(R.id.swipeRefreshLayout);
        // Registered after the screen's receiver, so it sees each message once the screen has
        // handled it: the first message after which the spinner is off is the one that stopped it.
        String[] stoppedBy = new String[1];
        List<String> messages = new ArrayList<>();
        afterEachMessage(message -> {
            messages.add(message);
            if (stoppedBy[0] == null && !swipe.isRefreshing()) {
                stoppedBy[0] = message;
            }
        });
        swipe.setRefreshing(true); // what the layout does when pulled down, before onRefresh
        // The private OnRefreshListener is called directly instead of simulating a pull gesture;
        // setRefreshing above stands in for the spinner the gesture would start.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(swipe, "mListener");
        listener.onRefresh();
        assertTrue(AppHost.idleUntil(() -> stoppedBy[0] != null, 20000));
        // Only the campaigns message may stop the spinner. The cities and categories messages must
        // also have been seen along the way.
        assertEquals("done-loading-CAMPAIGNS", stoppedBy[0]);
        assertTrue(messages.contains("done-loading-CITIES"));
        assertTrue(messages.contains("start-loading-RESTAURANT_CATEGORIES"));
        assertEquals("1.05 km", text(row(screen, R.id.campaigns_activity_campaigns_recycler_view, 0), R.id.item_campaign_distance));
    }

    // --- helpers -------------------------------------------------------------------------------

    private static List<String> titles(CampaignsActivity screen, int recyclerId) {
        List<String> titles = new ArrayList<>();
        // Reads the title of every row that rows returns for the list, in the order rows gives
        // them.
        for (View row : rows((RecyclerView) screen.findViewById(recyclerId))) {
            titles.add(text(row, R.id.item_campaign_title));
        }
        return titles;
    }

    /** A long-click listener set on a list's adapter hears a long press on its rows. */
    @Test
    public void longPressesReachTheAdaptersListeners() {
        // A real MainActivity is used as the context for inflating the rows.
        MainActivity context = Robolectric.buildActivity(MainActivity.class).setup().get();
        FrameLayout parent = new FrameLayout(context);
        List<String> heard = new ArrayList<>();
        // Each adapter gets an empty list, because only onCreateViewHolder is called; nothing is
        // bound.
        CampaignsRecyclerViewAdapter list = new CampaignsRecyclerViewAdapter(context, new ArrayList<>());
        list.setLongClickListener((view, position) -> heard.add("campaign"));
        HorizontalCampaignsRecyclerViewAdapter carousel = new HorizontalCampaignsRecyclerViewAdapter(context, new ArrayList<>());
        carousel.setLongClickListener((view, position) -> heard.add("card"));
        TimeSlotLocationRecyclerViewAdapter slots = new TimeSlotLocationRecyclerViewAdapter(context, new ArrayList<>());
        slots.setLongClickListener((view, position) -> heard.add("time slot"));
        BookingsRecyclerViewAdapter bookings = new BookingsRecyclerViewAdapter(context, new ArrayList<>());
        bookings.setLongClickListener((view, position) -> heard.add("booking"));
        AppHost.sleep(1100); // the campaign lists ignore presses in their first second
        // The order of this list fixes the order expected in heard.
        for (RecyclerView.ViewHolder row : Arrays.asList(list.onCreateViewHolder(parent, 0), carousel.onCreateViewHolder(parent, 0),
                slots.onCreateViewHolder(parent, 0), bookings.onCreateViewHolder(parent, 0))) {
            parent.addView(row.itemView);
            row.itemView.performLongClick();
        }
        assertEquals(Arrays.asList("campaign", "card", "time slot", "booking"), heard);
    }

    private static View row(CampaignsActivity screen, int recyclerId, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(recyclerId);
        // Lets a layout pass run before the lookup. assertNotNull names the position, so a row
        // that is not laid out fails with a clear message instead of a NullPointerException.
        AppHost.idleFor(100);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private static GoogleMap map(MapView mapView) {
        // A one-element array lets the lambda hand the map out. The result is null if the callback
        // has not run within the 100 ms idle.
        GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(googleMap -> map[0] = googleMap);
        AppHost.idleFor(100);
        return map[0];
    }

    private static void tap(View view, Point at) {
        // Down and up at the same point, 50 ms apart, form a tap rather than a long press or a
        // drag; the 500 ms idle lets the screen react.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        AppHost.idleFor(500);
    }

    private static void drag(View view, int dx) {
        // The drag starts at the view's centre and moves in 10 equal steps, 20 ms apart; with dx
        // of -200 the steps are -20, -40 and so on down to -200 px. The finger lifts at 400 ms,
        // and the 2000 ms idle lets the carousel finish snapping.
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 400, MotionEvent.ACTION_UP, x + dx, y, 0));
        AppHost.idleFor(2000);
    }
}
