/*
 * Runs the app under Robolectric against the StubApiServer held in AppHost.api, which several
 * tests stop and restart on the same port to cut the connection. With it, the tests check the
 * loading HUD, the no-connection retry overlay, the fallback to stored campaigns, the signed and
 * encrypted API calls, and how each Volley error kind maps to an overlay or a message dialog. All
 * tests share the app's static state: SettingsService.settings,
 * LastGrabApplication.locationService and the request counter. The call helper turns the
 * asynchronous ProcessResponse callbacks into a plain return value by idling until the first
 * answer arrives.
 */
package com.veldarex.lastgrab;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.veldarex.lastgrab.activities.LoginSignUpActivity;
import com.veldarex.lastgrab.activities.MainActivity;
import com.veldarex.lastgrab.models.ApiResponseModel;
import com.veldarex.lastgrab.models.BookingModel;
import com.veldarex.lastgrab.models.CampaignModel;
import com.veldarex.lastgrab.models.UserModel;
import com.veldarex.lastgrab.services.SettingsService;
import com.veldarex.lastgrab.services.VolleyServiceSingleton;
import com.veldarex.lastgrab.services.WebService;
import com.veldarex.lastgrab.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import stubapi.StubApiServer;

import static com.veldarex.lastgrab.AppHost.afterEachMessage;
import static com.veldarex.lastgrab.AppHost.categories;
import static com.veldarex.lastgrab.AppHost.hud;
import static com.veldarex.lastgrab.AppHost.latestMessage;
import static com.veldarex.lastgrab.AppHost.openCities;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The loading HUD, the error messages and the retry overlay of a failed request,
 * the stored campaigns when their load fails; and the rules the API calls rest on (signature,
 * encrypted password, the Facebook delete-booking query string, the error kinds).
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorsAndOfflineTest {

    /**
     * Choosing a city shows "Loading restaurant categories.." while they load and hides it
     * when the loads end, also after a favourites load was lost with no connection.
     */
    @Test
    public void hudSaysLoadingRestaurantCategoriesWhileTheyLoad() {
        // setup() runs the activity through create, start and resume, so its views exist before
        // openCities taps through them.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView cities = openCities(main);
        // Marks the user as logged in so the favourites load goes out as a logged-in request. The
        // nanoTime suffix keeps the token different from any token an earlier test left in the
        // shared settings.
        SettingsService.settings.loggedIn = true;
        SettingsService.settings.token = "lost" + System.nanoTime();
        List<String> finished = new ArrayList<>();
        // Records the URL of every request the queue finishes, whether it succeeded or failed.
        // This lets the test wait for the favourites request itself to end, not for one of its
        // callbacks.
        VolleyServiceSingleton.getInstance().gerRequestQueue().addRequestFinishedListener(request -> finished.add(request.getUrl()));
        // The port is kept so the restarted server listens where the app was already sending its
        // requests.
        int port = AppHost.api.getPort();
        AppHost.api.stop();
        try {
            LastGrabApplication.locationService.loadFavorites();
            // Waits up to 20000 ms for the favourites request to finish while the server is down,
            // so the lost load is over before the city is chosen.
            assertTrue(AppHost.idleUntil(() -> finished.toString().contains("GetUserFavorites"), 20000));
        } finally {
            // The restart sits in finally so that a failed assertion does not leave the API down
            // for the tests that follow.
            AppHost.api = StubApiServer.start(port);
        }
        // What the screen shows as each load message reaches it (after the screen's own receiver)
        List<String> seen = new ArrayList<>();
        // hud(main) is read inside the listener, so each entry pairs a load message with the HUD
        // text at that moment.
        afterEachMessage(message -> seen.add(message + ": " + hud(main)));
        cities.getChildAt(0).performClick();
        // The test waits both for the done message and for the app's count of outstanding API
        // requests to reach zero. The message alone can arrive while other loads are still
        // running.
        assertTrue(AppHost.idleUntil(() -> seen.toString().contains("done-loading-RESTAURANT_CATEGORIES")
                && LastGrabApplication.getRemainingApiRequests() == 0, 20000));
        // The extra idle lets a HUD dismissal posted after the last message run before isShowing
        // is checked.
        AppHost.idleFor(500);
        assertTrue(seen.toString(), seen.contains("start-loading-RESTAURANT_CATEGORIES: Loading restaurant categories.."));
        assertFalse(seen.toString(), main.mProgressHUD.isShowing());
    }

    /** A sign-up sent with no connection brings the overlay; retry sends it again and hides it. */
    @Test
    public void noConnectionOverlayRetriesTheLastRequest() {
        LoginSignUpActivity screen = Robolectric.buildActivity(LoginSignUpActivity.class).setup().get();
        // Switches the screen to its sign-up form. The idle after it lets that switch finish
        // before the fields are filled.
        screen.findViewById(R.id.login_signup_button_container).performClick();
        AppHost.idleFor(1000);
        ((EditText) screen.findViewById(R.id.sign_up_username)).setText("Ada Lovelace");
        ((EditText) screen.findViewById(R.id.sign_up_email)).setText("ada" + System.nanoTime() + "@example.com");
        ((EditText) screen.findViewById(R.id.sign_up_password)).setText("secret12");
        AppHost.idleFor(1000);
        settled(); // the start's loads are over, so the sign-up is the last request
        // The overlay is searched for in the screen's main container layout, because that layout
        // is where the test expects the error overlay to be added.
        RelativeLayout root = Utils.getMainContainerLayout(screen);
        // A one-element array is used because the lambda below must write the view back, and
        // lambdas can only capture effectively final locals.
        View[] overlay = new View[1];
        int port = AppHost.api.getPort();
        AppHost.api.stop();
        try {
            screen.findViewById(R.id.sign_up_button_container).performClick();
            // The assignment inside the condition keeps the overlay view found on the polling pass
            // that first sees it.
            assertTrue(AppHost.idleUntil(() -> (overlay[0] = root.findViewById(R.id.last_grab_error_layout_container)) != null, 20000));
            assertEquals(View.VISIBLE, overlay[0].getVisibility());
            // The failed sign-up must not have logged anyone in.
            assertFalse(SettingsService.settings.loggedIn);
        } finally {
            AppHost.api = StubApiServer.start(port);
        }
        // Retry is clicked only after the server is back, so the resent sign-up reaches a live
        // API.
        overlay[0].findViewById(R.id.avad_error_layout_retry_button).performClick();
        // The overlay hides as soon as retry is clicked, before any idling.
        assertEquals(View.GONE, overlay[0].getVisibility());
        // The screen finishing means the resent sign-up succeeded.
        assertTrue(AppHost.idleUntil(screen::isFinishing, 20000));
        assertTrue(SettingsService.settings.loggedIn);
        // The stored profile name matches the one typed, which shows that retry resent the same
        // sign-up request.
        assertEquals("Ada Lovelace", SettingsService.settings.userProfile.Name);
    }

    /** With the API gone, a new campaigns load shows the ones stored at the last good load. */
    @Test
    public void storedCampaignsAreShownWhenTheirLoadFails() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView cities = openCities(main);
        settled();
        // A snapshot is taken into a new list, so the later comparison does not depend on the list
        // the service hands back afterwards.
        List<CampaignModel> loaded = new ArrayList<>(LastGrabApplication.locationService.getCampaigns());
        List<String> counts = categories(main);
        int port = AppHost.api.getPort();
        AppHost.api.stop();
        try {
            // Choosing the city again starts a fresh campaigns load while the server is down.
            cities.getChildAt(0).performClick();
            assertTrue(AppHost.idleUntil(() -> LastGrabApplication.getRemainingApiRequests() == 0, 20000));
            AppHost.idleFor(500);
        } finally {
            AppHost.api = StubApiServer.start(port);
        }
        List<CampaignModel> shown = LastGrabApplication.locationService.getCampaigns();
        assertEquals(loaded.size(), shown.size());
        for (int i = 0; i < shown.size(); i++) {
            // The same IDs in the same order, but different objects, per the comment below.
            assertEquals(loaded.get(i).CampaignID, shown.get(i).CampaignID);
            assertNotSame(loaded.get(i), shown.get(i)); // read back from the database
        }
        assertEquals(counts, categories(main));
        assertFalse(main.mProgressHUD.isShowing());
    }

    /** The stand-in API accepts what CryptoUtils signs and encrypts, and refuses a broken signature. */
    @Test
    public void signatureAndEncryptedPasswordAreWhatTheApiChecks() {
        LoginSignUpActivity screen = Robolectric.buildActivity(LoginSignUpActivity.class).setup().get();
        WebService ws = new WebService(screen);
        // The anonymous TypeToken subclass keeps the full generic type at runtime, so Gson can
        // parse the nested response.
        Type user = new TypeToken<ApiResponseModel<UserModel>>() {}.getType();
        String email = "grace" + System.nanoTime() + "@example.com";
        // The nanoTime address makes each run register an e-mail not used before.
        ApiResponseModel<UserModel> signUp = call(r -> ws.apiRegisterUser(screen, null, "Grace Hopper", email, "cobol59", r, user, false));
        assertTrue(signUp.Success);
        // A password one character off must come back as a failed response that carries the
        // server's message.
        ApiResponseModel<UserModel> wrong = call(r -> ws.apiLogin(screen, null, email, "cobol60", r, user, false));
        assertFalse(wrong.Success);
        assertEquals("Wrong password", wrong.Error.Message);
        // The explicit <UserModel> is needed because the result is used directly, which leaves
        // inference no target type.
        assertTrue(ErrorsAndOfflineTest.<UserModel>call(r -> ws.apiLogin(screen, null, email, "cobol59", r, user, false)).Success);

        // The latest dialog is remembered so the test can tell whether the refusal opens a new
        // one.
        Dialog before = ShadowDialog.getLatestDialog();
        // The request is built by hand with the app's createErrorListener, so the refusal goes
        // through the app's normal error path. The success listener does nothing.
        ApiResponseModel<Object> refused = call(r -> VolleyServiceSingleton.getInstance().gerRequestQueue().add(
                ws.new VolleyStringRequest(Request.Method.POST, ws.getFinalUrl("api/CityApi/GetAllCities", null),
                        response -> { }, ws.createErrorListener(screen, null, r), new HashMap<>()) {
                    @Override
                    public Map getHeaders() throws AuthFailureError {
                        // super.getHeaders() produces the headers the app has already signed; the
                        // override alters them only after signing.
                        Map headers = super.getHeaders();
                        // another timestamp than the one signed
                        String[] part = ((String) headers.get("Authorization")).split(":");
                        // Rebuilds the header from its first four ":"-separated parts with the
                        // fourth one plus one; for example, "a:b:c:1000" becomes "a:b:c:1001". Any
                        // parts after the fourth are dropped.
                        headers.put("Authorization", part[0] + ":" + part[1] + ":" + part[2] + ":" + (Long.parseLong(part[3]) + 1));
                        return headers;
                    }
                }));
        assertEquals("Auth Failure Error", refused.Error.Message);
        // A new dialog shows that the auth failure was also shown to the user.
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertTrue(latestMessage().startsWith("Auth Failure Error"));
    }

    /** The Facebook delete-booking call carries id and token in its query string too, signed with it. */
    @Test
    public void facebookDeleteBookingSendsItsQueryString() {
        Application app = RuntimeEnvironment.getApplication();
        // Built on the application context, so no activity is involved in these calls.
        WebService ws = new WebService(app);
        HashMap<String, String> params = new HashMap<>();
        params.put("id", "7");
        params.put("token", "a b&c");
        // Form encoding turns the space into "+" and "&" into "%26", so the token's "&" cannot
        // start a new parameter. The whole string is prefixed with "?".
        assertEquals("?id=7&token=a+b%26c", ws.getParametersString(params));
        // An empty map gives an empty string, not a lone "?".
        assertEquals("", ws.getParametersString(new HashMap<>()));

        // The token holds a space and an "&", so the real requests below exercise the same
        // encoding. The nanoTime part makes it unique for each run.
        SettingsService.settings.facebookToken = "fb token&" + System.nanoTime();
        // The token is registered first; the booking calls that follow send that same token.
        assertTrue(ErrorsAndOfflineTest.<UserModel>call(r -> ws.apiRegisterWithFacebookToken(app, null, r,
                new TypeToken<ApiResponseModel<UserModel>>() {}.getType(), false)).Success);
        ApiResponseModel<BookingModel> booked = call(r -> ws.apiAddBookingByFacebookToken(app, null, "101", "1", "0701234567", "11", r,
                new TypeToken<ApiResponseModel<BookingModel>>() {}.getType(), false));
        assertTrue(booked.Success);
        ApiResponseModel<List<BookingModel>> left = call(r -> ws.apiDeleteBookingByFacebookToken(app, null, booked.Data.BookingID, r,
                new TypeToken<ApiResponseModel<List<BookingModel>>>() {}.getType(), false));
        assertTrue(left.Success);
        // The call returns the bookings left, and the only booking this fresh token had was just
        // deleted.
        assertEquals(0, left.Data.size());
    }

    /** No connection brings the overlay; server, auth, parse and timeout errors a message; none for the app context. */
    @Test
    public void errorKindsChooseOverlayOrMessage() {
        LoginSignUpActivity screen = Robolectric.buildActivity(LoginSignUpActivity.class).setup().get();
        WebService ws = new WebService(screen);
        // errors and texts are paired by index.
        VolleyError[] errors = {new ServerError(), new AuthFailureError(), new ParseError(), new TimeoutError()};
        String[] texts = {"Server error", "Auth Failure Error", "Parse Error", "Timeout Error"};
        for (int i = 0; i < errors.length; i++) {
            // fail feeds each error straight to the error listener, with no request sent.
            ApiResponseModel<Object> result = fail(ws, screen, errors[i]);
            assertEquals(texts[i], result.Error.Message);
            assertTrue(latestMessage().startsWith(texts[i]));
        }
        // Everything after this point must not open another dialog.
        Dialog last = ShadowDialog.getLatestDialog();
        RelativeLayout root = Utils.getMainContainerLayout(screen);
        // With the application context the result still carries the message, but no dialog is
        // shown.
        assertEquals("Server error", fail(ws, RuntimeEnvironment.getApplication(), new ServerError()).Error.Message);
        // No connection gives the overlay instead of a dialog.
        assertEquals("No internet connection", fail(ws, screen, new NoConnectionError()).Error.Message);
        assertSame(last, ShadowDialog.getLatestDialog());
        assertNotNull(root.findViewById(R.id.last_grab_error_layout_container));
    }

    /** A download cut short leaves no file behind and no path to it, so a later call fetches it again. */
    @Test
    public void downloadCutShortLeavesNoFile() throws Exception {
        // Port 0 lets the system pick a free port; the socket is bound to loopback only, with a
        // backlog of 50.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread serving = new Thread(() -> {
                while (true) {
                    try (Socket socket = server.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        // Reads the request's header lines up to the blank line and ignores them
                        // before answering.
                        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        }
                        // one chunk of 1024 bytes, then the connection drops
                        socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n".getBytes());
                        // The try-with-resources then closes the socket without a terminating
                        // chunk, so the client sees the body cut short.
                        socket.getOutputStream().write(new byte[1024]);
                    } catch (IOException e) {
                        // accept throws once the server socket closes at the end of the outer try,
                        // and this return ends the thread.
                        return;
                    }
                }
            });
            // As a daemon thread it cannot keep the JVM alive if it is still blocked in accept.
            serving.setDaemon(true);
            serving.start();
            boolean[] done = {false};
            // The id "7" becomes the folder in the pdf/7/menu.pdf path checked below. The first
            // callback marks completion; the two nulls are passed for the other arguments.
            new WebService(RuntimeEnvironment.getApplication()).downloadFileAsync("7",
                    "http://127.0.0.1:" + server.getLocalPort() + "/menu.pdf", () -> done[0] = true, null, null);
            // The completion callback is expected to run even though the download failed.
            assertTrue(AppHost.idleUntil(() -> done[0], 20000));
        }
        // The static result path must stay null, so a later call has no stale path to reuse.
        assertNull(WebService.fileDownloadedResultPath);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "pdf/7/menu.pdf").exists());
    }

    // --- helpers -------------------------------------------------------------------------------

    /** Sends one request through the app's WebService and waits for its answer. */
    private static <T> ApiResponseModel<T> call(Consumer<WebService.ProcessResponse<T>> request) {
        // Both callbacks add to the same list, so a failure returns its result just like a
        // success.
        List<ApiResponseModel<T>> answer = new ArrayList<>();
        request.accept(new WebService.ProcessResponse<T>() {
            @Override
            public void onSuccess(ApiResponseModel<T> result) {
                answer.add(result);
            }

            @Override
            public void onError(ApiResponseModel<T> result) {
                answer.add(result);
            }
        });
        assertTrue(AppHost.idleUntil(() -> !answer.isEmpty(), 20000));
        // Only the first answer is returned; any later ones are ignored.
        return answer.get(0);
    }

    /**
     * Drives createErrorListener directly with a chosen VolleyError, so each error kind can be
     * tested without the network.
     */
    private static ApiResponseModel<Object> fail(WebService ws, Context context, VolleyError error) {
        return call(r -> ws.createErrorListener(context, null, r).onErrorResponse(error));
    }

    /** Waits until the loads the app starts with are over. */
    private static void settled() {
        // The service must be connected and its campaigns ready before the request counter can be
        // trusted as showing no pending loads.
        assertTrue(AppHost.idleUntil(() -> LastGrabApplication.serviceConnected
                && LastGrabApplication.locationService.campaignsLoadingReady
                && LastGrabApplication.getRemainingApiRequests() == 0, 20000));
    }
}
