/*
 * Robolectric tests of LoginSignUpActivity against AppHost.api: log in, sign up, forgotten
 * password, Facebook sign-in, token validation and logout. Each test checks the credentials kept
 * in SettingsService.settings and, after a login, the main page's greeting. Screens are reached
 * from a CampaignsActivity through tapFloating or built directly, filled in with type and click,
 * and advanced with AppHost.idleFor and idleUntil. Load messages are gathered into mMessages
 * through afterEachMessage, so assertLoggedIn can wait until favourites and bookings have finished
 * loading. assertFormRefused and dialogTexts are the shared checks for a refused form and for the
 * dialogs that were shown.
 */
package com.veldarex.lastgrab;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.veldarex.lastgrab.activities.CampaignsActivity;
import com.veldarex.lastgrab.activities.LoginSignUpActivity;
import com.veldarex.lastgrab.activities.MainActivity;
import com.veldarex.lastgrab.services.SettingsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.veldarex.lastgrab.AppHost.afterEachMessage;
import static com.veldarex.lastgrab.AppHost.click;
import static com.veldarex.lastgrab.AppHost.openCategory;
import static com.veldarex.lastgrab.AppHost.signUp;
import static com.veldarex.lastgrab.AppHost.startMain;
import static com.veldarex.lastgrab.AppHost.tapFloating;
import static com.veldarex.lastgrab.AppHost.text;
import static com.veldarex.lastgrab.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The login screen opened from the floating menu of CampaignsActivity (log in,
 * sign up, forgotten password, Facebook) and logout, against the stand-in API.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Load messages received during a test; cleared before a login so the waits in assertLoggedIn
     * only see messages caused by that login.
     */
    private final List<String> mMessages = new ArrayList<>();

    /** Sign up, log out, log in again; the main page greets the user by name. */
    @Test
    public void signUpAndLogIn() {
        // Listens for the whole test, appending every message to mMessages.
        afterEachMessage(mMessages::add);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        CampaignsActivity campaigns = openCategory(main.get(), "Asian");
        LoginSignUpActivity screen = tapFloating(campaigns, R.id.floating_menu_item_login);

        // the panels switch, and back returns from a form to the menu
        click(screen, R.id.login_signup_button_container);
        // The sign-up button swaps the menu panel for the sign-up form.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sign_up_container).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.main_container).getVisibility());
        // Back from a form returns to the menu panel instead of closing the screen.
        screen.onBackPressed();
        AppHost.idleFor(1000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.main_container).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.sign_up_container).getVisibility());
        assertFalse(screen.isFinishing());

        // signUp returns the e-mail it registered, which is reused below for the duplicate sign-up
        // and for logging in with "secret1" as the right password.
        String email = signUp(screen, "Anna Berg");
        assertLoggedIn(main);

        // logout clears the login; the same e-mail cannot sign up twice
        LoginSignUpActivity again = tapFloating(campaigns, R.id.floating_menu_item_logout);
        // Logout empties the stored token.
        assertEquals("", SettingsService.settings.token);
        click(again, R.id.login_signup_button_container);
        type(again, R.id.sign_up_username, "Someone Else");
        type(again, R.id.sign_up_email, email);
        type(again, R.id.sign_up_password, "other");
        click(again, R.id.sign_up_button_container);
        // A second sign-up with the same address is refused: the form's button comes back and
        // nobody is logged in.
        assertFormRefused(again, R.id.sign_up_button_container);

        // log in: a wrong password is refused, the right one logs in
        again.onBackPressed();
        // Back has returned to the menu, so the plain-login panel is opened from there.
        click(again, R.id.login_simple_button_container);
        type(again, R.id.email, email);
        type(again, R.id.password, "wrong");
        click(again, R.id.login_button_container);
        assertFormRefused(again, R.id.login_button_container);
        type(again, R.id.password, "secret1");
        // Cleared just before the successful login so assertLoggedIn waits for loads caused by it,
        // not by the earlier sign-up.
        mMessages.clear();
        click(again, R.id.login_button_container);
        // A successful login closes the screen.
        assertTrue(AppHost.idleUntil(again::isFinishing, 10000));
        assertLoggedIn(main);
        // the token check made after the login keeps it
        AppHost.idleFor(2000);
        assertTrue(SettingsService.settings.loggedIn);
    }

    /** User and token stored, favourites and bookings reloaded, the main page greets by name. */
    private void assertLoggedIn(ActivityController<MainActivity> main) {
        assertTrue(SettingsService.settings.loggedIn);
        assertEquals("Anna Berg", SettingsService.settings.userProfile.Name);
        assertTrue(SettingsService.settings.token.length() > 0);
        // Waits up to 10000 ms for both loads that follow a login to report done.
        assertTrue(AppHost.idleUntil(() -> mMessages.contains("done-loading-FAVORITES")
                && mMessages.contains("done-loading-BOOKINGS"), 10000));
        // Pause and resume rebuild the greeting from the stored profile; "Anna Berg" gives "Hello
        // Anna", a line break, then "Berg ".
        main.pause().resume();
        assertEquals("Hello Anna\nBerg ", text(main.get(), R.id.main_activity_hello_text));
    }

    /** Facebook sign-in through the stand-in and the API, then logout from the menu. */
    @Test
    public void facebookLoginAndLogout() {
        afterEachMessage(mMessages::add);
        CampaignsActivity campaigns = openCategory(startMain(), "Asian");
        LoginSignUpActivity screen = tapFloating(campaigns, R.id.floating_menu_item_login);
        mMessages.clear();
        // A successful Facebook sign-in closes the screen; the credentials are then read from
        // settings.
        click(screen, R.id.login_facebook_button_container);
        assertTrue(AppHost.idleUntil(screen::isFinishing, 10000));
        assertTrue(SettingsService.settings.loggedInWithFacebook);
        assertTrue(SettingsService.settings.facebookToken.length() > 0);
        // The profile from the Facebook sign-in has a name beginning "Facebook User".
        assertTrue(SettingsService.settings.userProfile.Name.startsWith("Facebook User"));
        // the API knows the Facebook token: favourites and bookings load with it
        assertTrue(AppHost.idleUntil(() -> mMessages.contains("done-loading-FAVORITES")
                && mMessages.contains("done-loading-BOOKINGS"), 10000));
        // Bookings must not fail when loaded with the Facebook token.
        assertFalse(mMessages.contains("fail-loading-BOOKINGS"));

        // Logout from the floating menu opens the login screen again and clears every credential,
        // the profile included.
        LoginSignUpActivity loginAgain = tapFloating(campaigns, R.id.floating_menu_item_logout);
        assertNotNull(loginAgain);
        assertFalse(SettingsService.settings.loggedIn);
        assertFalse(SettingsService.settings.loggedInWithFacebook);
        assertEquals("", SettingsService.settings.facebookToken);
        assertEquals("", SettingsService.settings.token);
        assertEquals(null, SettingsService.settings.userProfile);
    }

    /** The check icons follow the typed values; improper values get their messages. */
    @Test
    public void checksAndMessages() {
        LoginSignUpActivity screen = Robolectric.buildActivity(LoginSignUpActivity.class).setup().get();
        click(screen, R.id.login_simple_button_container);
        View emailCheck = screen.findViewById(R.id.email_check);
        type(screen, R.id.email, "anna@example");
        assertEquals(View.GONE, emailCheck.getVisibility());
        type(screen, R.id.email, "anna@example.com");
        assertEquals(View.VISIBLE, emailCheck.getVisibility());
        type(screen, R.id.email, "anna example.com");
        assertEquals(View.GONE, emailCheck.getVisibility());
        // Any non-empty password, even a single character, shows its check, and an empty one hides
        // it.
        type(screen, R.id.password, "x");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.password_check).getVisibility());
        type(screen, R.id.password, "");
        assertEquals(View.GONE, screen.findViewById(R.id.password_check).getVisibility());

        // Clears the record of shown dialogs so dialogTexts only sees messages from this click.
        ShadowDialog.reset();
        screen.findViewById(R.id.login_button_container).performClick();
        assertNull(AppHost.hud(screen)); // nothing is sent
        AppHost.idleFor(1000);
        // Both problems are reported, each one as its own dialog message.
        assertTrue(dialogTexts().contains(screen.getString(R.string.please_enter_proper_email)));
        assertTrue(dialogTexts().contains(screen.getString(R.string.please_enter_proper_password)));
        assertFormRefused(screen, R.id.login_button_container);

        screen.onBackPressed();
        click(screen, R.id.login_signup_button_container);
        // A one-letter name already shows the user check.
        type(screen, R.id.sign_up_username, "A");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sign_up_user_check).getVisibility());
        type(screen, R.id.sign_up_username, "");
        ShadowDialog.reset();
        // The empty name and the e-mail, never typed on this panel, are both reported.
        screen.findViewById(R.id.sign_up_button_container).performClick();
        assertNull(AppHost.hud(screen));
        AppHost.idleFor(1000);
        assertTrue(dialogTexts().contains(screen.getString(R.string.please_enter_proper_full_name)));
        assertTrue(dialogTexts().contains(screen.getString(R.string.please_enter_proper_email)));
        assertFormRefused(screen, R.id.sign_up_button_container);
    }

    /** Forgotten password: asks for an address, sends the reset for a valid one, reports the answer. */
    @Test
    public void forgottenPassword() {
        LoginSignUpActivity screen = Robolectric.buildActivity(LoginSignUpActivity.class).setup().get();
        click(screen, R.id.login_simple_button_container);
        ShadowDialog.reset();
        // An address that fails the check makes the reset ask for an e-mail instead of sending
        // anything.
        type(screen, R.id.email, "not-an-address");
        click(screen, R.id.forgot_password_container);
        assertEquals(screen.getString(R.string.please_enter_your_email), dialogTexts().get(0));

        ShadowDialog.reset();
        // System.nanoTime makes an address that no account uses, so the API refuses the reset.
        type(screen, R.id.email, "nobody" + System.nanoTime() + "@example.com");
        click(screen, R.id.forgot_password_container);
        assertTrue(AppHost.idleUntil(() -> dialogTexts().contains(screen.getString(R.string.your_password_cannot_be_reset)), 10000));
        assertNull(AppHost.hud(screen)); // the message takes the HUD's place, so the form can be used

        screen.onBackPressed();
        // A freshly signed-up address can be reset; the reported text is the ett_nytt string
        // followed by that address.
        String email = signUp(screen, "Bo");
        LoginSignUpActivity again = Robolectric.buildActivity(LoginSignUpActivity.class).setup().get();
        click(again, R.id.login_simple_button_container);
        type(again, R.id.email, email);
        ShadowDialog.reset();
        click(again, R.id.forgot_password_container);
        assertTrue(AppHost.idleUntil(() -> dialogTexts().contains(again.getString(R.string.ett_nytt) + email), 10000));
    }

    /** A token the API rejects clears every credential. */
    @Test
    public void rejectedTokenClearsTheLogin() {
        LoginSignUpActivity screen = Robolectric.buildActivity(LoginSignUpActivity.class).setup().get();
        // Both the login token and the Facebook token are set to a value the API does not know
        // before validation.
        SettingsService.settings.loggedIn = true;
        SettingsService.settings.token = "expired";
        SettingsService.settings.loggedInWithFacebook = true;
        SettingsService.settings.facebookToken = "expired";
        // The answer arrives asynchronously, so the test waits up to 10000 ms for loggedIn to
        // drop.
        screen.validateToken();
        assertTrue(AppHost.idleUntil(() -> !SettingsService.settings.loggedIn, 10000));
        assertFalse(SettingsService.settings.loggedInWithFacebook);
        assertEquals("", SettingsService.settings.token);
        assertEquals("", SettingsService.settings.facebookToken);
    }

    /** The form's button comes back and nobody is logged in. */
    private static void assertFormRefused(LoginSignUpActivity screen, int buttonId) {
        // Waits for the button to reappear, then idles a further 1000 ms and checks it is still
        // visible and the screen still open, so a late success would also fail the check.
        assertTrue(AppHost.idleUntil(() -> screen.findViewById(buttonId).getVisibility() == View.VISIBLE, 10000));
        AppHost.idleFor(1000);
        assertEquals(View.VISIBLE, screen.findViewById(buttonId).getVisibility());
        assertFalse(screen.isFinishing());
        assertFalse(SettingsService.settings.loggedIn);
    }

    /** The messages of the dialogs shown since the last reset. */
    private static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs without the standard message view are skipped.
            TextView message = (TextView) dialog.findViewById(android.R.id.message);
            if (message != null) {
                texts.add(message.getText().toString());
            }
        }
        return texts;
    }
}
