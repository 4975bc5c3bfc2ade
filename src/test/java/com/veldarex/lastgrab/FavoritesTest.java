/*
 * Drives favouriting through the UI under Robolectric: the heart on campaign rows, the detail
 * screen's toolbar add/remove items and FavoritesActivity. After each step it checks both the UI
 * mark and LastGrabApplication.locationService.mFavoriteCampaigns. The helpers wait for the UI to
 * flip, not for the request, so the state asserted is the one left after the API's answer.
 * Navigation, sign-up and the campaign names and IDs come from AppHost and the server's data.
 */
package com.veldarex.lastgrab;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import com.veldarex.lastgrab.activities.CampaignDetailActiity;
import com.veldarex.lastgrab.activities.CampaignsActivity;
import com.veldarex.lastgrab.activities.FavoritesActivity;
import com.veldarex.lastgrab.activities.LoginSignUpActivity;
import com.veldarex.lastgrab.activities.MainActivity;
import com.veldarex.lastgrab.models.CampaignModel;
import com.veldarex.lastgrab.services.SettingsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubapi.StubApiServer;

import static com.veldarex.lastgrab.AppHost.openCampaign;
import static com.veldarex.lastgrab.AppHost.loaded;
import static com.veldarex.lastgrab.AppHost.openCategory;
import static com.veldarex.lastgrab.AppHost.row;
import static com.veldarex.lastgrab.AppHost.rows;
import static com.veldarex.lastgrab.AppHost.signUp;
import static com.veldarex.lastgrab.AppHost.sleep;
import static com.veldarex.lastgrab.AppHost.startMain;
import static com.veldarex.lastgrab.AppHost.tapFloating;
import static com.veldarex.lastgrab.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Favourites from the campaigns list's heart, the detail screen's menu and
 * FavoritesActivity, for an e-mail login and a Facebook login; logged out nothing is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /** Taps the row's heart (after the list's one-second tap guard) and waits until it shows the given state. */
    static void tapHeart(RecyclerView list, String title, boolean favourite) {
        // Precondition: the heart must show the opposite state first, so a wrong call fails at
        // once instead of timing out.
        assertEquals(!favourite, heart(list, title));
        sleep(1100);
        // Taps whichever icon is visible now: the unfilled one (favorite_false) to add, the filled
        // one to remove.
        row(list, title).findViewById(favourite ? R.id.item_campaign_favorite_false : R.id.item_campaign_favorite_true).performClick();
        assertTrue(AppHost.idleUntil(() -> heart(list, title) == favourite, 20000));
    }

    static boolean heart(RecyclerView list, String title) {
        // The state is read from the filled icon's visibility alone.
        return row(list, title).findViewById(R.id.item_campaign_favorite_true).getVisibility() == View.VISIBLE;
    }

    static List<Integer> favourites() {
        List<Integer> ids = new ArrayList<>();
        // IDs keep the list's order, so assertions such as List.of(2, 1) check the order in which
        // favourites were added.
        for (CampaignModel c : LastGrabApplication.locationService.mFavoriteCampaigns) {
            ids.add(c.CampaignID);
        }
        return ids;
    }

    /** Invokes the detail menu's add/remove item and waits until the menu shows the other one. */
    static void menuFavourite(CampaignDetailActiity detail, boolean add) {
        Menu menu = ((Toolbar) detail.findViewById(R.id.app_bar)).getMenu();
        // The item is passed to onOptionsItemSelected directly instead of being clicked in the
        // menu.
        detail.onOptionsItemSelected(menu.findItem(add ? R.id.action_add_favorites : R.id.action_remove_favorites));
        assertTrue(AppHost.idleUntil(() -> menuShowsRemove(detail) == add, 20000));
    }

    static boolean menuShowsRemove(CampaignDetailActiity detail) {
        Menu menu = ((Toolbar) detail.findViewById(R.id.app_bar)).getMenu();
        // Each read also checks that exactly one of the two items is visible.
        assertTrue(menu.findItem(R.id.action_add_favorites).isVisible() != menu.findItem(R.id.action_remove_favorites).isVisible());
        return menu.findItem(R.id.action_remove_favorites).isVisible();
    }

    @Test
    public void favouritesFromListDetailAndFavouritesScreen() {
        CampaignsActivity campaigns = openCategory(startMain(), "Asian");
        signUp(tapFloating(campaigns, R.id.floating_menu_item_login), "Eva Tester");
        RecyclerView list = (RecyclerView) campaigns.findViewById(R.id.campaigns_activity_campaigns_recycler_view);
        // The result is not asserted; a missing row would surface in the next step.
        AppHost.idleUntil(() -> row(list, "Wok night") != null, 20000);

        tapHeart(list, "Wok night", true);
        // By this assertion, "Wok night" has CampaignID 2.
        assertEquals(List.of(2), favourites());

        // The time selection is chosen before the row is opened, because "Wok night" is listed
        // under that selection.
        CampaignDetailActiity detail = openCampaign(campaigns, R.id.time_selection4, "Wok night");
        assertTrue(menuShowsRemove(detail));
        menuFavourite(detail, false);
        assertEquals(List.of(), favourites());
        menuFavourite(detail, true);
        assertEquals(List.of(2), favourites());
        // Switches the list to the selection that lists "Dumpling lunch".
        campaigns.findViewById(R.id.time_selection3).performClick();
        tapHeart(list, "Dumpling lunch", true);
        // ID 1 is appended after 2, in the order of adding.
        assertEquals(List.of(2, 1), favourites());

        // the favourites screen lists both, opens one's detail and removes the other
        campaigns.findViewById(R.id.floating_menu_item_favorites).performClick();
        AppHost.idleFor(500);
        // follow returns the activity that the tap started from campaigns.
        FavoritesActivity favorites = AppHost.follow(campaigns);
        RecyclerView favList = (RecyclerView) favorites.findViewById(R.id.favorites_recycler_view);
        AppHost.idleFor(500);
        // On the favourites screen, every listed row should show a filled heart.
        assertTrue(heart(favList, "Wok night") && heart(favList, "Dumpling lunch"));
        sleep(1100);
        row(favList, "Dumpling lunch").performClick();
        detail = AppHost.follow(favorites);
        assertEquals("Dumpling lunch", text(detail, R.id.item_campaign_title));
        sleep(1100);
        // Removing on this screen takes the row out of the list, not just its mark.
        row(favList, "Wok night").findViewById(R.id.item_campaign_favorite_true).performClick();
        assertTrue(AppHost.idleUntil(() -> row(favList, "Wok night") == null, 20000));
        assertTrue(heart(favList, "Dumpling lunch"));
        assertEquals(List.of(1), favourites());
    }

    /** A favourite of another city than the chosen one opens its detail screen from the favourites screen. */
    @Test
    public void favouriteOfAnotherCityOpensItsDetail() {
        MainActivity main = startMain();
        // Picks the second city, so the favourite below belongs to a city other than the one
        // chosen later.
        rows(AppHost.openCities(main)).get(1).performClick();
        CampaignsActivity campaigns = openCategory(loaded(main), "Italian");
        signUp(tapFloating(campaigns, R.id.floating_menu_item_login), "Eva Tester");
        RecyclerView list = (RecyclerView) campaigns.findViewById(R.id.campaigns_activity_campaigns_recycler_view);
        AppHost.idleUntil(() -> row(list, "Canal dinner") != null, 20000);
        tapHeart(list, "Canal dinner", true);
        campaigns.onBackPressed();
        // Goes back to the first city before opening the favourites screen.
        rows(AppHost.openCities(main)).get(0).performClick();

        campaigns = openCategory(loaded(main), "Asian");
        campaigns.findViewById(R.id.floating_menu_item_favorites).performClick();
        AppHost.idleFor(500);
        FavoritesActivity favorites = AppHost.follow(campaigns);
        RecyclerView favList = (RecyclerView) favorites.findViewById(R.id.favorites_recycler_view);
        AppHost.idleFor(500);
        sleep(1100);
        row(favList, "Canal dinner").performClick();
        CampaignDetailActiity detail = AppHost.follow(favorites);
        // The title shows the favourite's own restaurant, not one from the city now chosen.
        assertEquals("Pasta Porto", detail.getSupportActionBar().getTitle());
        assertEquals("Canal dinner", text(detail, R.id.item_campaign_title));
        // The detail screen lists that campaign's single time slot.
        assertEquals(1, rows((RecyclerView) detail.findViewById(R.id.timeslots_recyclerview)).size());
    }

    @Test
    public void favouritesNeedALoginAndFollowTheApiForAFacebookLogin() {
        CampaignsActivity campaigns = openCategory(startMain(), "Asian");
        RecyclerView list = (RecyclerView) campaigns.findViewById(R.id.campaigns_activity_campaigns_recycler_view);
        AppHost.idleUntil(() -> row(list, "Wok night") != null, 20000);

        // logged out: neither the heart nor the menu sends anything (no loading HUD) or changes a mark
        sleep(1100);
        AppHost.idleFor(500);
        // No new dialog means no loading HUD appeared, so nothing was sent.
        Dialog before = ShadowDialog.getLatestDialog();
        row(list, "Wok night").findViewById(R.id.item_campaign_favorite_false).performClick();
        AppHost.idleFor(500);
        assertSame(before, ShadowDialog.getLatestDialog());
        assertFalse(heart(list, "Wok night"));
        CampaignDetailActiity detail = openCampaign(campaigns, R.id.time_selection4, "Wok night");
        Menu menu = ((Toolbar) detail.findViewById(R.id.app_bar)).getMenu();
        before = ShadowDialog.getLatestDialog();
        // With no login, the menu's add item must also leave the menu unchanged.
        detail.onOptionsItemSelected(menu.findItem(R.id.action_add_favorites));
        AppHost.idleFor(500);
        assertSame(before, ShadowDialog.getLatestDialog());
        assertFalse(menuShowsRemove(detail));
        detail.onBackPressed();

        // Facebook login: the list's heart and the detail menu both follow the API's answer
        LoginSignUpActivity login = tapFloating(campaigns, R.id.floating_menu_item_login);
        // The login screen finishes once the Facebook login has gone through.
        login.findViewById(R.id.login_facebook_button_container).performClick();
        assertTrue(AppHost.idleUntil(login::isFinishing, 20000));
        assertTrue(SettingsService.settings.loggedInWithFacebook);
        tapHeart(list, "Wok night", true);
        assertEquals(List.of(2), favourites());
        detail = openCampaign(campaigns, R.id.time_selection4, "Wok night");
        assertTrue(menuShowsRemove(detail));
        menuFavourite(detail, false);
        assertEquals(List.of(), favourites());
        menuFavourite(detail, true);
        assertEquals(List.of(2), favourites());
        detail.onBackPressed();
        // Removal through the heart must also empty the favourites.
        tapHeart(list, "Wok night", false);
        assertEquals(List.of(), favourites());

        // with no connection the heart's HUD goes once the request has failed
        int port = AppHost.api.getPort();
        AppHost.api.stop();
        try {
            // The sleep lets the tap guard pass before the tap, while the server is down.
            sleep(1100);
            row(list, "Wok night").findViewById(R.id.item_campaign_favorite_false).performClick();
            // The adding HUD is up right after the tap, before any idling.
            assertEquals(campaigns.getString(R.string.adding_to_favorites), AppHost.hud(campaigns));
            assertTrue(AppHost.idleUntil(() -> AppHost.hud(campaigns) == null, 20000));
        } finally {
            AppHost.api = StubApiServer.start(port);
        }
        // The failed add leaves the heart unfilled.
        assertFalse(heart(list, "Wok night"));
    }
}
