/*
 * Sends the app's calls to its HTTP API through one shared Volley queue, and downloads files to
 * external storage. Each api method builds a map of form parameters and can show
 * Utils.showLoadingProgress. It then queues a VolleyStringRequest, which adds the bearer entry and
 * an Authorization header. The reply passes through getResponseHandler to ParseJsonInBackground,
 * which parses it with Gson and calls ProcessResponse.onSuccess or onError on the main thread.
 * Transport failures go through createErrorListener, which calls onError and shows a message or a
 * retry overlay. Static fields hold the context, the last request, its handler and the download
 * views, so the latest constructor or call overwrites them for every instance.
 */
package com.veldarex.lastgrab.services;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.veldarex.lastgrab.LastGrabApplication;
import com.veldarex.lastgrab.R;
import com.veldarex.lastgrab.models.ApiErrorModel;
import com.veldarex.lastgrab.models.ApiResponseModel;
import com.veldarex.lastgrab.utils.CryptoUtils;
import com.veldarex.lastgrab.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every constructor takes its queue from VolleyServiceSingleton.getInstance(), so requests from
 * all instances go to one Volley queue. The static fields below are shared by all instances and
 * hold whatever the latest constructor or call wrote.
 */
public class WebService
{
    /**
     * lastgrab.api.url or this; ends with "/", no path constant starts with one. getFinalUrl joins them by plain
     * concatenation, e.g. API_URL + "api/CityApi/GetAllCities".
     */
    private static final String                         API_URL                                 = System.getProperty("lastgrab.api.url", "https://api.booking.example/");
    /**
     * 30 * 1000 = 30 000 ms. This timeout is used both by mRetryPolicy and by the policy that
     * VolleyStringRequest.getRetryPolicy returns.
     */
    private static final int                            TIMEOUT_IN_MILLISECONDS                 = 30 * 1000;
    private static final String                         AVAD_HTTP_CONTENT_TYPE                  = "application/json";
    /**
     * Static, so the DownloadFileFromURL task reads it at each step. A second downloadFileAsync
     * call replaces it, and an earlier task that is still running then updates the newer bar.
     */
    private static ProgressBar                          mFileDownloadProgressBar;
    /**
     * Runs on the main thread after a download attempt ends, or at once when the file is already
     * on disk. Each downloadFileAsync call replaces it.
     */
    private static Runnable                             mFileExecutionTaskAfterDownload         = null;
    public static final String                          mAccess                                 = "";
    /**
     * Timeout 30 000 ms, zero retries and backoff multiplier 1.0. Each request is therefore tried
     * once, and a reply slower than 30 seconds becomes a TimeoutError.
     */
    private DefaultRetryPolicy                          mRetryPolicy                            = new DefaultRetryPolicy(TIMEOUT_IN_MILLISECONDS, 0, 1.0f);
    /**
     * All three error listeners run this hook before they log. Every VolleyStringRequest and
     * VolleyJsonObjectRequest constructor sets it back to null, so a caller must assign it after
     * the request it should apply to is built. Until the next request is built, it also fires for
     * any other request that fails.
     */
    public static Runnable                              afterRequestErrorRunnable               = null;
    private int                                         mNumberOfRetriesDone                    = 0;
    private com.android.volley.Response.ErrorListener   errorListener;
    private VolleyServiceSingleton                      mVolleySingleton;
    private RequestQueue                                mVolleyApiClient;
    /**
     * An instance field. The inner DownloadFileFromURL task reads it through its enclosing
     * instance, while the progress bar is static.
     */
    private TextView                                    mFileDownloadProgressBarPercent;
    /**
     * Absolute path of the file that the last download produced or found already present.
     * DownloadFileFromURL clears it when it starts and again after a failure, so after the
     * completion runnable it is null if the attempt failed.
     */
    public static String                                fileDownloadedResultPath;
    /**
     * Name of the subfolder under <external storage>/pdf. downloadFileAsync and
     * DownloadFileFromURL build the same path from it, which is how an earlier download is found
     * again.
     */
    private String                                      mFileDownloadSubDirectoryId;
    private ProcessResponse                             mProcessResponse;
    /**
     * Every api method writes this just before it queues its request. The retry overlay's button
     * re-sends a copy of it, so a retry repeats the most recent call from any instance, not
     * necessarily the call that failed.
     */
    private static VolleyStringRequest                  mLastDoneVolleyRequest                  = null;
    private static VolleyStringRequest                  mLastDoneVolleyRequestSaved             = null;
    private static VolleyJsonObjectRequest              mLastDoneVolleyJsonRequest              = null;
    /**
     * The handler of the most recent api call, written together with mLastDoneVolleyRequest. The
     * retry button hands the re-sent request to this handler, so the reply reaches the same
     * ProcessResponse.
     */
    private static Response.Listener<String>            mResponseHandler                        = null;
    private static Response.Listener<JSONObject>        mResponseHandlerJson                    = null;
    private static Response.Listener<String>            mValidateUserHandler                    = null;
    private static String                               COMMON_API_URL_GET_ALL_CITIES           = "api/CityApi/GetAllCities";
    private static String                               COMMON_API_URL_GET_ALL_TAGS             = "api/TagApi/GetAllTags";
    private static String                               COMMON_API_URL_LOGIN                    = "api/LoginApi/Login";
    private static String                               COMMON_API_URL_REGISTER_USER            = "api/LoginApi/RegisterUser";
    private static String                               COMMON_API_URL_REGISTER                 = "api/LoginApi/Register";
    private static String                               COMMON_API_URL_API_VERSION              = "api/LoginApi/ApiVersion";
    private static String                               COMMON_API_URL_REGISTER_WITH_FB_TOKEN   = "api/LoginApi/RegisterWithFBToken";
    private static String                               COMMON_API_URL_AUTHENTICATE             = "api/LoginApi/Authenticate";
    private static String                               COMMON_API_URL_VALIDATE_TOKEN           = "api/LoginApi/ValidateToken";
    private static String                               COMMON_API_URL_REGISTER_FOR_PUSH_NOTIFICATIONS = "api/LoginApi/RegisterPushForToken";
    private static String                               COMMON_API_URL_VALIDATE_FACEBOOK_TOKEN = "api/LoginApi/ValidateTokenByFBToken";
    private static String                               COMMON_API_URL_FORGOT_PASSWORD          = "api/LoginApi/ForgotPassword";
    private static String                               COMMON_API_URL_GET_ALL_FOOD_TYPES       = "api/FoodTypeApi/GetAllFoodTypes";
    private static String                               COMMON_API_URL_GET_USER_BOOKINGS        = "api/BookingApi/GetUserBookings";
    private static String                               COMMON_API_URL_GET_USER_BOOKINGS_BY_FB_TOKEN = "api/BookingApi/GetUserBookingsByFBToken";
    private static String                               COMMON_API_URL_GET_ALL_ACTIVE_CAMPAIGNS = "api/CampaignApi/GetAllActiveCampaigns";
    private static String                               COMMON_API_URL_GET_ALL_CAMPAIGNS        = "api/CampaignApi/GetAllCampaigns";
    private static String                               COMMON_API_URL_GET_ALL_CAMPAIGNS_BY_CITY = "api/CampaignApi/GetCampaignsByCity";
    private static String                               COMMON_API_URL_GET_ALL_CAMPAIGNS_BY_LOCATION = "api/CampaignApi/GetCampaignsByLocation";
    private static String                               COMMON_API_URL_GET_ALL_ACTIVE_BY_DATE   = "api/CampaignApi/GetAllActiveByDate";
    private static String                               COMMON_API_URL_ADD_BOOKING              = "api/CampaignApi/AddBooking";
    private static String                               COMMON_API_URL_ADD_BOOKING_BY_FB_TOKEN  = "api/CampaignApi/AddBookingByFBToken";
    private static String                               COMMON_API_URL_DELETE_BOOKING           = "api/CampaignApi/DeleteBooking";
    private static String                               COMMON_API_URL_DELETE_BOOKING_BY_FB_TOKEN  = "api/CampaignApi/DeleteBookingByFBToken";
    private static String                               COMMON_API_URL_GET_ALL_RESTAURANT_TYPES = "api/RestaurantTypeApi/GetAllRestaurantTypes";
    private static String                               COMMON_API_URL_GET_ALL_RESTAURANT_CATEGORY_TYPES = "api/RestaurantCategoryTypeApi/GetAllRestaurantCategoryTypes";
    private static String                               COMMON_API_URL_GET_ALL_COMPANIES = "api/CompanyApi/GetAll";
    private static String                               COMMON_API_URL_REMOVE_COMPANY_LOGO = "api/CompanyApi/RemoveCompanyLogo";
    private static String                               COMMON_API_URL_GET_ALL_LOCATIONS = "api/LocationApi/GetAllLocations";
    private static String                               COMMON_API_URL_GET_USER_FAVORITES = "api/FavoriteApi/GetUserFavorites";
    private static String                               COMMON_API_URL_ADD_FAVORITE = "api/FavoriteApi/AddFavorite";
    private static String                               COMMON_API_URL_DELETE_FAVORITE = "api/FavoriteApi/DeleteFavorite";
    private static String                               COMMON_API_URL_GET_USER_FAVORITES_BY_FB_TOKEN = "api/FavoriteApi/GetUserFavoritesByFBToken";
    private static String                               COMMON_API_URL_ADD_FAVORITE_BY_FB_TOKEN = "api/FavoriteApi/AddFavoriteByFBToken";
    private static String                               COMMON_API_URL_DELETE_FAVORITE_BY_FB_TOKEN = "api/FavoriteApi/DeleteFavoriteByFBToken";
    /**
     * Every request the api methods queue gets this tag, so all of them share one tag. Requests
     * re-sent from the retry overlay are built without it.
     */
    private static int                                  REQUEST_TAG                             = 123;
    public static final String                          TAG                                     = WebService.class.getSimpleName();
    private static String                               mSessionCode                            = "";
    /**
     * Static and replaced by each constructor. The retry overlay, the JSON error message,
     * Utils.hideLoadingProgress and the download text all use this latest context, not the context
     * passed to the call.
     */
    private static Context                              mContext;
    private static String                               mEmail;
    private static String                               mPassword;
    /**
     * Read by showProgressDialog, hideProgressDialog and the retry button. The api methods assign
     * it only inside their loading-message branch.
     */
    private static LinearLayout                         mProgressBar;
    private static WebService                           mInstance                               = null;
    /**
     * Takes the shared queue and makes this context the one the static UI helpers use. The static
     * session code keeps whatever value an earlier constructor gave it.
     */
    public WebService(Context context)
    {
        mVolleySingleton = VolleyServiceSingleton.getInstance();
        mVolleyApiClient = mVolleySingleton.gerRequestQueue();
        mContext         = context;
        mInstance        = this;
    }
    /**
     * Works like the one-argument form, and also replaces the static session code for all
     * instances.
     */
    public WebService(Context context, String sessionCode)
    {
        mSessionCode     = sessionCode;
        mVolleySingleton = VolleyServiceSingleton.getInstance();
        mVolleyApiClient = mVolleySingleton.gerRequestQueue();
        mContext         = context;
        mInstance        = this;
    }
    /**
     * Also stores the e-mail and password in static fields, which every instance shares.
     */
    public WebService(Context context, String sessionCode, String email, String password)
    {
        mSessionCode     = sessionCode;
        mPassword        = password;
        mVolleySingleton = VolleyServiceSingleton.getInstance();
        mVolleyApiClient = mVolleySingleton.gerRequestQueue();
        mContext         = context;
        mEmail           = email;
        mPassword        = password;
        mInstance        = this;
    }
    /**
     * Removes a favourite for the Facebook-token user; the token comes from SettingsService, not
     * from the arguments. A transport failure reaches _processResponse.onError as well as the logs,
     * messages and overlay.
     */
    public <T>                  void apiDeleteFavoriteByFBToken(Context context, String activityProgressMsg, String campaignId, ProcessResponse<T> _processResponse, final Type inClass, boolean hideProgressDialog)
    {
        String url = COMMON_API_URL_DELETE_FAVORITE_BY_FB_TOKEN;
        LinearLayout progress = null;
        // With a null message Utils.showLoadingProgress is skipped and the call runs with no
        // loading indicator. Once shown, the indicator is hidden by ParseJsonInBackground only on
        // success and only when hideProgressDialog is true.
        if (activityProgressMsg != "" && activityProgressMsg != null)
        {
            Utils.showLoadingProgress(context, activityProgressMsg);
            mProgressBar = progress;
        }
        HashMap<String, String> params = new HashMap<>();
        // The Facebook token is read from SettingsService.settings when the call is made, so it
        // must be stored there first. Every value passes through Utils.nullToStringOrString before
        // it enters the map.
        params.put("token", Utils.nullToStringOrString(SettingsService.settings.facebookToken));
        params.put("campaignId", Utils.nullToStringOrString(campaignId));
        // Kept only for the retry button. The request gets its own handler, built the same way in
        // the next statement, and both handlers deliver to _processResponse.
        mResponseHandler = getResponseHandler(url, _processResponse, inClass, hideProgressDialog);
        // The map goes into the POST body, where the constructor may add "bearer". The URL has no
        // query string because getFinalUrl receives null.
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.POST,
                getFinalUrl(url, null),
                getResponseHandler(url, _processResponse, inClass, hideProgressDialog),
                createErrorListener(context, progress, _processResponse),
                params);
        request.setRetryPolicy(mRetryPolicy);
        request.setTag(REQUEST_TAG);
        // Recorded for the retry overlay, which re-sends whatever request is stored here at the
        // moment its button is pressed.
        mLastDoneVolleyRequest = request;
        // Volley sends the request on its own threads and calls the listeners on the main thread,
        // so this method returns at once.
        mVolleyApiClient.add(request);
    }
    /**
     * Adds a favourite for the Facebook-token user. Transport failures reach _processResponse.
     */
    public <T>                  void apiAddFavoriteByFBToken(Context context, String activityProgressMsg, String campaignId, ProcessResponse<T> _processResponse, final Type inClass, boolean hideProgressDialog)
    {
        String url = COMMON_API_URL_ADD_FAVORITE_BY_FB_TOKEN;
        LinearLayout progress = null;
        if (activityProgressMsg != "" && activityProgressMsg != null)
        {
            Utils.showLoadingProgress(context, activityProgressMsg);
            mProgressBar = progress;
        }
        HashMap<String, String> params = new HashMap<>();
        // The token comes from the same settings source as in the delete call, and "campaignId"
        // names the campaign to add.
        params.put("token", Utils.nullToStringOrString(SettingsService.settings.facebookToken));
        params.put("campaignId", Utils.nullToStringOrString(campaignId));
        mResponseHandler = getResponseHandler(url, _processResponse, inClass, hideProgressDialog);
        // Built in the same order as the other api methods: response handler, then URL, then the
        // three-argument error listener, so transport failures also reach
        // _processResponse.onError.
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.POST,
                getFinalUrl(url, null),
                getResponseHandler(url, _processResponse, inClass, hideProgressDialog),
                createErrorListener(context, progress, _processResponse),
                params);
        request.setRetryPolicy(mRetryPolicy);
        request.setTag(REQUEST_TAG);
        mLastDoneVolleyRequest = request;
        mVolleyApiClient.add(request);
    }

    /**
     * Lists favourites for the Facebook-token user. Transport failures reach _processResponse.
     */
    public <T>                  void apiGetUserFavoritesByFBToken(Context context, String activityProgressMsg, ProcessResponse<T> _processResponse, final Type inClass, boolean hideProgressDialog)
    {
        String url = COMMON_API_URL_GET_USER_FAVORITES_BY_FB_TOKEN;
        LinearLayout progress = null;
        if (activityProgressMsg != "" && activityProgressMsg != null)
        {
            Utils.showLoadingProgress(context, activityProgressMsg);
            mProgressBar = progress;
        }
        HashMap<String, String> params = new HashMap<>();
        // The body is "token" plus "bearer" when logged in, since this list needs no campaign id.
        params.put("token", Utils.nullToStringOrString(SettingsService.settings.facebookToken));
        mResponseHandler = getResponseHandler(url, _processResponse, inClass, hideProgressDialog);
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.POST,
                getFinalUrl(url, null),
                getResponseHandler(url, _processResponse, inClass, hideProgressDialog),
                createErrorListener(context, progress, _processResponse),
                params);
        request.setRetryPolicy(mRetryPolicy);
        request.setTag(REQUEST_TAG);
        mLastDoneVolleyRequest = request;
        mVolleyApiClient.add(request);
    }
    /**
     * Removes a favourite. The only user identity sent is the bearer parameter, and that is added
     * only when logged in with a non-empty token. Transport failures reach _processResponse.
     */
    public <T>                  void apiDeleteFavorite(Context context, String activityProgressMsg, String campaignId, ProcessResponse<T> _processResponse, final Type inClass, boolean hideProgressDialog)
    {
        String url = COMMON_API_URL_DELETE_FAVORITE;
        LinearLayout progress = null;
        if (activityProgressMsg != "" && activityProgressMsg != null)
        {
            Utils.showLoadingProgress(context, activityProgressMsg);
            mProgressBar = progress;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("campaignId", Utils.nullToStringOrString(campaignId));
        mResponseHandler = getResponseHandler(url, _processResponse, inClass, hideProgressDialog);
        // Volley form-encodes the map as the POST body, for example campaignId=17 and, when logged
        // in, bearer=<token>. The entry order follows the HashMap.
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.POST,
                                                              getFinalUrl(url, null),
                                                              getResponseHandler(url, _processResponse, inClass, hideProgressDialog),
                                                              createErrorListener(context, progress, _processResponse),
                                                              params);
        request.setRetryPolicy(mRetryPolicy);
        request.setTag(REQUEST_TAG);
        mLastDoneVolleyRequest = request;
        mVolleyApiClient.add(request);
    }
    /**
     * Adds a favourite for the bearer-token user. Transport failures reach _processResponse.
     */
    public <T>                  void apiAddFavorite(Context context, String activityProgressMsg, String campaignId, ProcessResponse<T> _processResponse, final Type inClass, boolean hideProgressDialog)
    {
        String url = COMMON_API_URL_ADD_FAVORITE;
        LinearLayout progress = null;
        if (activityProgressMsg != "" && activityProgressMsg != null)
        {
            Utils.showLoadingProgress(context, activityProgressMsg);
            mProgressBar = progress;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("campaignId", Utils.nullToStringOrString(campaignId));
        mResponseHandler = getResponseHandler(url, _processResponse, inClass, hideProgressDialog);
        // Same body shape as apiDeleteFavorite. Only the endpoint path separates adding from
        // removing.
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.POST,
                                                              getFinalUrl(url, null),
                                                              getResponseHandler(url, _processResponse, inClass, hideProgressDialog),
                                                              createErrorListener(context, progress, _processResponse),
                                                              params);
        request.setRetryPolicy(mRetryPolicy);
        request.setTag(REQUEST_TAG);
        mLastDoneVolleyRequest = request;
        mVolleyApiClient.add(request);
    }

    /**
     * POST with no arguments. The null map is replaced by an empty one, which carries at most the
     * bearer parameter. Transport failures reach _processResponse.
     */
    public <T>                  void apiGetUserFavorites(Context context, String activityProgressMsg, ProcessResponse<T> _processResponse, final Type inClass, boolean hideProgressDialog)
    {
        String url = COMMON_API_URL_GET_USER_FAVORITES;
        LinearLayout progress = null;
        if (activityProgressMsg != "" && activityProgressMsg != null)
        {
            Utils.showLoadingProgress(context, activityProgressMsg);
            mProgressBar = progress;
        }
        mResponseHandler = getResponseHandler(url, _processResponse, inClass, hideProgressDialog);
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.POST,
                                                              getFinalUrl(url, null),
                                                              getResponseHandler(url, _processResponse, inClass, hideProgressDialog),
                                                              createErrorListener(context, progress, _processResponse),
                                                              null);
        request.setRetryPolicy(mRetryPolicy);
        request.setTag(REQUEST_TAG);
        mLastDoneVolleyRequest = request;
        mVolleyApiClient.add(request);
    }
    /**
     * GET with no parameters. Volley writes no body for GET, so the bearer entry the constructor
     * may add is not sent; the Authorization header from getHeaders is.
     */
    public <T>                  void apiGetAllLocations(Context context, String activityProgressMsg, ProcessResponse<T> _processResponse, final Type inClass, boolean hideProgressDialog)
    {
        String url = COMMON_API_URL_GET_ALL_LOCATIONS;
        LinearLayout progress = null;
        if (activityProgressMsg != "" && activityProgressMsg != null)
        {
            Utils.showLoadingProgress(context, activityProgressMsg);
            mProgressBar = progress;
        }
        mResponseHandler = getResponseHandler(url, _processResponse, inClass, hideProgressDialog);
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.GET,
                getFinalUrl(url, null),
                getResponseHandler(url, _processResponse, inClass, hideProgressDialog),
                createErrorListener(context, progress, _processResponse),
                null);
        request.setRetryPolicy(mRetryPolicy);
        request.setTag(REQUEST_TAG);
        mLastDoneVolleyRequest = request;
        mVolleyApiClient.add(request);
    }
    public <T>                  void apiRemoveCompanyLogo(Context context, String activityProgressMsg, String applicationId, String companyIdOfLogo, ProcessResponse<T> _processResponse, final Type inClass, boolean hideProgressDialog)
    {
        // applicationId is appended as a raw path segment without URL encoding, so "42" gives
        // api/CompanyApi/RemoveCompanyLogo/42 and a null id gives the segment "null".
        String url = COMMON_API_URL_REMOVE_COMPANY_LOGO + "/" + applicationId;
        LinearLayout progress = null;
        if (activityProgressMsg != "" && activityProgressMsg != null)
        {
            Utils.showLoadingProgress(context, activityProgressMsg);
            mProgressBar = progress;
        }
        HashMap<String, String> params = new HashMap<>();
        // The company id travels in the POST body, separate from the application id in the path.
        params.put("companyId", Utils.nullToStringOrString(companyIdOfLogo));
        mResponseHandler = getResponseHandler(url, _processResponse, inClass, hideProgressDialog);
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.POST,
                                                              getFinalUrl(url, null),
                                                              getResponseHandler(url, _processResponse, inClass, hideProgressDialog),
                                                              createErrorListener(context, progress, _processResponse),
                                                              params);
        request.setRetryPolicy(mRetryPolicy);
        request.setTag(REQUEST_TAG);
        mLastDoneVolleyRequest = request;
        mVolleyApiClient.add(request);
    }
    /**
     * GET without parameters. Transport failures reach _processResponse.onError, because the
     * three-argument listener is used, as in every call.
     */
    public <T>                  void apiGetAllCompanies(Context context, String activityProgressMsg, ProcessResponse<T> _processResponse, final Type inClass, boolean hideProgressDialog)
    {
        String url = COMMON_API_URL_GET_ALL_COMPANIES;
        LinearLayout progress = null;
        if (activityProgressMsg != "" && activityProgressMsg != null)
        {
            Utils.showLoadingProgress(context, activityProgressMsg);
            mProgressBar = progress;
        }
        mResponseHandler = getResponseHandler(url, _processResponse, inClass, hideProgressDialog);
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.GET,
                getFinalUrl(url, null),
                getResponseHandler(url, _processResponse, inClass, hideProgressDialog),
                createErrorListener(context, progress, _processResponse),
                null);
        request.setRetryPolicy(mRetryPolicy);
        request.setTag(REQUEST_TAG);
        mLastDoneVolleyRequest = request;
        mVolleyApiClient.add(request);
    }
    /**
     * GET on the restaurant-type list. Gson parses the reply into whatever inClass describes, so
     * the caller picks the element type.
     */
    public <T>                  void apiGetRestaurantTypes(Context context, String activityProgressMsg, ProcessResponse<T> _processResponse, final Type inClass, boolean hideProgressDialog)
    {
        String url = COMMON_API_URL_GET_ALL_RESTAURANT_TYPES;
        LinearLayout progress = null;
        if (activityProgressMsg != "" && activityProgressMsg != null)
        {
            Utils.showLoadingProgress(context, activityProgressMsg);
            mProgressBar = progress;
        }
        mResponseHandler = getResponseHandler(url, _processResponse, inClass, hideProgressDialog);
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.GET,
                                                              getFinalUrl(url, null),
                                                              getResponseHandler(url, _processResponse, inClass, hideProgressDialog),
                                                              createErrorListener(context, progress, _processResponse),
                                                              null);
        request.setRetryPolicy(mRetryPolicy);
        request.setTag(REQUEST_TAG);
        mLastDoneVolleyRequest = request;
        mVolleyApiClient.add(request);
    }
/**
 * Both filters are optional and each is sent only when non-empty. City "Oslo" with cityLocation ""
 * sends just city=Oslo, plus bearer when logged in.
 */
public <T>                  void apiGetRestaurantCategoryTypes(Context context, String activityProgressMsg, String city, String cityLocation, ProcessResponse<T> _processResponse, final Type inClass, boolean hideProgressDialog)
{
    String url = COMMON_API_URL_GET_ALL_RESTAURANT_CATEGORY_TYPES;
    LinearLayout progress = null;
    if (activityProgressMsg != "" && activityProgressMsg != null)
    {
        Utils.showLoadingProgress(context, activityProgressMsg);
        mProgressBar = progress;
    }
    HashMap<String, String> params = new HashMap<>();
    // A null or empty value leaves the key out of the body entirely rather than sending it blank.
    if (city != null && city.length() > 0)
    {
        params.put("city", Utils.nullToStringOrString(city));
    }
    if (cityLocation != null && cityLocation.length() > 0)
    {
        params.put("cityLocation", Utils.nullToStringOrString(cityLocation));
    }
    mResponseHandler = getResponseHandler(url, _processResponse, inClass, hideProgressDialog);
    VolleyStringRequest request = new VolleyStringRequest(Request.Method.POST,
            getFinalUrl(url, null),
            getResponseHandler(url, _processResponse, inClass, hideProgressDialog),
            createErrorListener(context, progress, _processResponse),
            params);
    request.setRetryPolicy(mRetryPolicy);
    request.setTag(REQUEST_TAG);
    mLastDoneVolleyRequest = request;
    mVolleyApiClient.add(request);
}
    public <T>                  void apiDeleteBookingByFacebookToken(Context context, String activityProgressMsg, String bookingId, ProcessResponse<T> _processResponse, final Type inClass, boolean hideProgressDialog)
    {
        String url = COMMON_API_URL_DELETE_BOOKING_BY_FB_TOKEN;
        LinearLayout progress = null;
        if (activityProgressMsg != "" && activityProgressMsg != null)
        {
            Utils.showLoadingProgress(context, activityProgressMsg);
            mProgressBar = progress;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("id", Utils.nullToStringOrString(bookingId));
        params.put("token", Utils.nullToStringOrString(SettingsService.settings.facebookToken));
        mResponseHandler = getResponseHandler(url, _processResponse, inClass, hideProgressDialog);
        // Unlike the other methods, this one also passes params to getFinalUrl, so id and token
        // appear in both the query string and the POST body. getFinalUrl runs before the
        // constructor adds "bearer", so bearer appears only in the body. For example, id 5 gives
        // …/DeleteBookingByFBToken?id=5&token=<encoded token>, in HashMap order.
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.POST,
                                                              getFinalUrl(url, params),
                                                              getResponseHandler(url, _processResponse, inClass, hideProgressDialog),
                                                              createErrorListener(context, progress, _processResponse),
                                                              params);
        request.setRetryPolicy(mRetryPolicy);
        request.setTag(REQUEST_TAG);
        mLastDoneVolleyRequest = request;
        mVolleyApiClient.add(request);
    }
    public <T>                  void apiDeleteBooking(Context context, String activityProgressMsg, String bookingId, ProcessResponse<T> _processResponse, final Type inClass, boolean hideProgressDialog)
    {
        String url = COMMON_API_URL_DELETE_BOOKING;
        LinearLayout progress = null;
        if (activityProgressMsg != "" && activityProgressMsg != null)
        {
            Utils.showLoadingProgress(context, activityProgressMsg);
            mProgressBar = progress;
        }
        HashMap<String, String> params = new HashMap<>();
        // The booking id is the only argument sent; the user is identified only by whatever bearer
        // entry the request constructor adds.
        params.put("id", Utils.nullToStringOrString(bookingId));
        mResponseHandler = getResponseHandler(url, _processResponse, inClass, hideProgressDialog);
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.POST,
                                                              getFinalUrl(url, null),
                                                              getResponseHandler(url, _processResponse, inClass, hideProgressDialog),
                                                              createErrorListener(context, progress, _processResponse),
                                                              params);
        request.setRetryPolicy(mRetryPolicy);
        request.setTag(REQUEST_TAG);
        mLastDoneVolleyRequest = request;
        mVolleyApiClient.add(request);
    }
    /**
     * Sends the stored Facebook token together with the booking details. lat and lon come from
     * SettingsService.settings, not from the arguments.
     */
    public <T>                  void apiAddBookingByFacebookToken(Context context, String activityProgressMsg, String timeSlotID, String nrOfPeople, String userMobileNumber, String batLocationId, ProcessResponse<T> _processResponse, final Type inClass, boolean hideProgressDialog)
    {
        String url = COMMON_API_URL_ADD_BOOKING_BY_FB_TOKEN;
        LinearLayout progress = null;
        if (activityProgressMsg != "" && activityProgressMsg != null)
        {
            Utils.showLoadingProgress(context, activityProgressMsg);
            mProgressBar = progress;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("token", Utils.nullToStringOrString(SettingsService.settings.facebookToken));
        params.put("timeSlotID", Utils.nullToStringOrString(timeSlotID));
        params.put("nrOfPeople", Utils.nullToStringOrString(nrOfPeople));
        params.put("phonenumber", Utils.nullToStringOrString(userMobileNumber));
        params.put("batLocationId", Utils.nullToStringOrString(batLocationId));
        // String.valueOf turns the stored coordinates into text when the call is made, so they
        // reflect the last location saved in settings.
        params.put("lat", String.valueOf(SettingsService.settings.locationLatitude));
        params.put("lon", String.valueOf(SettingsService.settings.locationLongitude));
        mResponseHandler = getResponseHandler(url, _processResponse, inClass, hideProgressDialog);
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.POST,
                                                              getFinalUrl(url, null),
                                                              getResponseHandler(url, _processResponse, inClass, hideProgressDialog),
                                                              createErrorListener(context, progress, _processResponse),
                                                              params);
        request.setRetryPolicy(mRetryPolicy);
        request.setTag(REQUEST_TAG);
        mLastDoneVolleyRequest = request;
        mVolleyApiClient.add(request);
    }
    /**
     * Same body as the Facebook-token variant but without "token". The bearer entry added by the
     * constructor is the only token in the body.
     */
    public <T>                  void apiAddBooking(Context context, String activityProgressMsg, String timeSlotID, String nrOfPeople, String userMobileNumber, String batLocationId, ProcessResponse<T> _processResponse, final Type inClass, boolean hideProgressDialog)
    {
        String url = COMMON_API_URL_ADD_BOOKING;
        LinearLayout progress = null;
        if (activityProgressMsg != "" && activityProgressMsg != null)
        {
            Utils.showLoadingProgress(context, activityProgressMsg);
            mProgressBar = progress;
        }
        HashMap<String, String> params = new HashMap<>();
        // nrOfPeople and the phone number arrive as strings and are sent unchanged; no number
        // parsing or validation happens here.
        params.put("timeSlotID", Utils.nullToStringOrString(timeSlotID));
        params.put("nrOfPeople", Utils.nullToStringOrString(nrOfPeople));
        params.put("phonenumber", Utils.nullToStringOrString(userMobileNumber));
        params.put("batLocationId", Utils.nullToStringOrString(batLocationId));
        params.put("lat", String.valueOf(SettingsService.settings.locationLatitude));
        params.put("lon", String.valueOf(SettingsService.settings.locationLongitude));
        mResponseHandler = getResponseHandler(url, _processResponse, inClass, hideProgressDialog);
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.POST,
                                                              getFinalUrl(url, null),
                                                              getResponseHandler(url, _processResponse, inClass, hideProgressDialog),
                                                              createErrorListener(context, progress, _processResponse),
                                                              params);
        request.setRetryPolicy(mRetryPolicy);
        request.setTag(REQUEST_TAG);
        mLastDoneVolleyRequest = request;
        mVolleyApiClient.add(request);
    }
    /**
     * The date string is sent exactly as given; nothing here formats or checks it.
     */
    public <T>                  void apiGetAllActiveByDate(Context context, String activityProgressMsg, String date, ProcessResponse<T> _processResponse, final Type inClass, boolean hideProgressDialog)
    {
        String url = COMMON_API_URL_GET_ALL_ACTIVE_BY_DATE;
        LinearLayout progress = null;
        if (activityProgressMsg != "" && activityProgressMsg != null)
        {
            Utils.showLoadingProgress(context, activityProgressMsg);
            mProgressBar = progress;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("date", Utils.nullToStringOrString(date));
        mResponseHandler = getResponseHandler(url, _processResponse, inClass, hideProgressDialog);
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.POST,
                                                              getFinalUrl(url, null),
                                                              getResponseHandler(url, _processResponse, inClass, hideProgressDialog),
                                                              createErrorListener(context, progress, _processResponse),
                                                              params);
        request.setRetryPolicy(mRetryPolicy);
        request.setTag(REQUEST_TAG);
        mLastDoneVolleyRequest = request;
        mVolleyApiClient.add(request);
    }
    /**
     * Filters by city and the coordinates the caller passes, and also sends the stored push token
     * as "pushID".
     */
    public <T>                  void apiGetAllCampaigns(Context context, String activityProgressMsg, String city, String lat, String lon, ProcessResponse<T> _processResponse, final Type inClass, boolean hideProgressDialog)
    {
        String url = COMMON_API_URL_GET_ALL_CAMPAIGNS;
        LinearLayout progress = null;
        if (activityProgressMsg != "" && activityProgressMsg != null)
        {
            Utils.showLoadingProgress(context, activityProgressMsg);
            mProgressBar = progress;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("city", Utils.nullToStringOrString(city));
        params.put("pushID", SettingsService.settings.pushNotificationsToken);
        params.put("lat", Utils.nullToStringOrString(lat));
        params.put("lon", Utils.nullToStringOrString(lon));
        mResponseHandler = getResponseHandler(url, _processResponse, inClass, hideProgressDialog);
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.POST,
                                                              getFinalUrl(url, null),
                                                              getResponseHandler(url, _processResponse, inClass, hideProgressDialog),
                                                              createErrorListener(context, progress, _processResponse),
                                                              params);
        request.setRetryPolicy(mRetryPolicy);
        request.setTag(REQUEST_TAG);
        mLastDoneVolleyRequest = request;
        mVolleyApiClient.add(request);
    }
    /**
     * A GET without the city, push id or coordinates that apiGetAllCampaigns sends by POST.
     */
    public <T>                  void apiGetAllActiveCampaigns(Context context, String activityProgressMsg, ProcessResponse<T> _processResponse, final Type inClass, boolean hideProgressDialog)
    {
        String url = COMMON_API_URL_GET_ALL_ACTIVE_CAMPAIGNS;
        LinearLayout progress = null;
        if (activityProgressMsg != "" && activityProgressMsg != null)
        {
            Utils.showLoadingProgress(context, activityProgressMsg);
            mProgressBar = progress;
        }
        mResponseHandler = getResponseHandler(url, _processResponse, inClass, hideProgressDialog);
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.GET,
                                                              getFinalUrl(url, null),
                                                              getResponseHandler(url, _processResponse, inClass, hideProgressDialog),
                                                              createErrorListener(context, progress, _processResponse),
                                                              null);
        request.setRetryPolicy(mRetryPolicy);
        request.setTag(REQUEST_TAG);
        mLastDoneVolleyRequest = request;
        mVolleyApiClient.add(request);
    }
    /**
     * Identifies the user by the stored Facebook token in the body, while apiGetUserBookings
     * relies on the bearer entry.
     */
    public <T>                  void apiGetUserBookingsByFacebookToken(Context context, String activityProgressMsg, ProcessResponse<T> _processResponse, final Type inClass, boolean hideProgressDialog)
    {
        String url = COMMON_API_URL_GET_USER_BOOKINGS_BY_FB_TOKEN;
        LinearLayout progress = null;
        if (activityProgressMsg != "" && activityProgressMsg != null)
        {
            Utils.showLoadingProgress(context, activityProgressMsg);
            mProgressBar = progress;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("token", Utils.nullToStringOrString(SettingsService.settings.facebookToken));
        mResponseHandler = getResponseHandler(url, _processResponse, inClass, hideProgressDialog);
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.POST,
                                                              getFinalUrl(url, null),
                                                              getResponseHandler(url, _processResponse, inClass, hideProgressDialog),
                                                              createErrorListener(context, progress, _processResponse),
                                                              params);
        request.setRetryPolicy(mRetryPolicy);
        request.setTag(REQUEST_TAG);
        mLastDoneVolleyRequest = request;
        mVolleyApiClient.add(request);
    }
    /**
     * POST with a null map. When logged in the body is just bearer=<token>; when logged out it is
     * empty.
     */
    public <T>                  void apiGetUserBookings(Context context, String activityProgressMsg, ProcessResponse<T> _processResponse, final Type inClass, boolean hideProgressDialog)
    {
        String url = COMMON_API_URL_GET_USER_BOOKINGS;
        LinearLayout progress = null;
        if (activityProgressMsg != "" && activityProgressMsg != null)
        {
            Utils.showLoadingProgress(context, activityProgressMsg);
            mProgressBar = progress;
        }
        mResponseHandler = getResponseHandler(url, _processResponse, inClass, hideProgressDialog);
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.POST,
                                                              getFinalUrl(url, null),
                                                              getResponseHandler(url, _processResponse, inClass, hideProgressDialog),
                                                              createErrorListener(context, progress, _processResponse),
                                                              null);
        request.setRetryPolicy(mRetryPolicy);
        request.setTag(REQUEST_TAG);
        mLastDoneVolleyRequest = request;
        mVolleyApiClient.add(request);
    }
    /**
     * GET with no parameters. The caller's inClass decides what the reply is parsed into.
     */
    public <T>                  void apiGetAllFoodTypes(Context context, String activityProgressMsg, ProcessResponse<T> _processResponse, final Type inClass, boolean hideProgressDialog)
    {
        String url = COMMON_API_URL_GET_ALL_FOOD_TYPES;
        LinearLayout progress = null;
        if (activityProgressMsg != "" && activityProgressMsg != null)
        {
            Utils.showLoadingProgress(context, activityProgressMsg);
            mProgressBar = progress;
        }
        mResponseHandler = getResponseHandler(url, _processResponse, inClass, hideProgressDialog);
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.GET,
                                                              getFinalUrl(url, null),
                                                              getResponseHandler(url, _processResponse, inClass, hideProgressDialog),
                                                              createErrorListener(context, progress, _processResponse),
                                                              null);
        request.setRetryPolicy(mRetryPolicy);
        request.setTag(REQUEST_TAG);
        mLastDoneVolleyRequest = request;
        mVolleyApiClient.add(request);
    }
    /**
     * Sends only the e-mail address. The outcome reaches the caller through ProcessResponse, as in
     * the other calls.
     */
    public <T>                  void apiForgotPassword(Context context, String activityProgressMsg, String email, ProcessResponse<T> _processResponse, final Type inClass, boolean hideProgressDialog)
    {
        String url = COMMON_API_URL_FORGOT_PASSWORD;
        LinearLayout progress = null;
        if (activityProgressMsg != "" && activityProgressMsg != null)
        {
            Utils.showLoadingProgress(context, activityProgressMsg);
            mProgressBar = progress;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("email", Utils.nullToStringOrString(email));
        mResponseHandler = getResponseHandler(url, _processResponse, inClass, hideProgressDialog);
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.POST,
                                                              getFinalUrl(url, null),
                                                              getResponseHandler(url, _processResponse, inClass, hideProgressDialog),
                                                              createErrorListener(context, progress, _processResponse),
                                                              params);
        request.setRetryPolicy(mRetryPolicy);
        request.setTag(REQUEST_TAG);
        mLastDoneVolleyRequest = request;
        mVolleyApiClient.add(request);
    }
    /**
     * The push id and coordinates come from the arguments, already converted to strings by the
     * caller.
     */
    public <T>                  void apiRegisterPushForToken(Context context, String activityProgressMsg, String pushId, String lat, String lon, ProcessResponse<T> _processResponse, final Type inClass, boolean hideProgressDialog)
    {
        String url = COMMON_API_URL_REGISTER_FOR_PUSH_NOTIFICATIONS;
        LinearLayout progress = null;
        if (activityProgressMsg != "" && activityProgressMsg != null)
        {
            Utils.showLoadingProgress(context, activityProgressMsg);
            mProgressBar = progress;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("pushID", Utils.nullToStringOrString(pushId));
        params.put("lat", Utils.nullToStringOrString(lat));
        params.put("lon", Utils.nullToStringOrString(lon));
        mResponseHandler = getResponseHandler(url, _processResponse, inClass, hideProgressDialog);
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.POST,
                                                              getFinalUrl(url, null),
                                                              getResponseHandler(url, _processResponse, inClass, hideProgressDialog),
                                                              createErrorListener(context, progress, _processResponse),
                                                              params);
        request.setRetryPolicy(mRetryPolicy);
        request.setTag(REQUEST_TAG);
        mLastDoneVolleyRequest = request;
        mVolleyApiClient.add(request);
    }
    /**
     * Unlike the other Facebook-token calls, the token here is the token argument, not
     * SettingsService.settings.facebookToken.
     */
    public <T> void apiValidateTokenByFacebookToken(Context context, String activityProgressMsg, String token, String pushId, String lat, String lon, ProcessResponse<T> _processResponse, final Type inClass, boolean hideProgressDialog)
    {
        String url = COMMON_API_URL_VALIDATE_FACEBOOK_TOKEN;
        LinearLayout progress = null;
        if (activityProgressMsg != "" && activityProgressMsg != null)
        {
            Utils.showLoadingProgress(context, activityProgressMsg);
            mProgressBar = progress;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("token", Utils.nullToStringOrString(token));
        params.put("pushID", Utils.nullToStringOrString(pushId));
        params.put("lat", Utils.nullToStringOrString(lat));
        params.put("lon", Utils.nullToStringOrString(lon));
        mResponseHandler = getResponseHandler(url, _processResponse, inClass, hideProgressDialog);
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.POST,
                                                              getFinalUrl(url, null),
                                                              getResponseHandler(url, _processResponse, inClass, hideProgressDialog),
                                                              createErrorListener(context, progress, _processResponse),
                                                              params);
        request.setRetryPolicy(mRetryPolicy);
        request.setTag(REQUEST_TAG);
        mLastDoneVolleyRequest = request;
        mVolleyApiClient.add(request);
    }
    public <T> void apiValidateToken(Context context, String activityProgressMsg, ProcessResponse<T> _processResponse, final Type inClass, boolean hideProgressDialog)
    {
        String url = COMMON_API_URL_VALIDATE_TOKEN;
        LinearLayout progress = null;
        if (activityProgressMsg != "" && activityProgressMsg != null)
        {
            Utils.showLoadingProgress(context, activityProgressMsg);
            mProgressBar = progress;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("pushID", SettingsService.settings.pushNotificationsToken);
        // Concatenating with "" turns the stored coordinate into text, just as String.valueOf does
        // in the booking calls.
        params.put("lat", "" + SettingsService.settings.locationLatitude);
        params.put("lon", "" + SettingsService.settings.locationLongitude);
        mResponseHandler = getResponseHandler(url, _processResponse, inClass, hideProgressDialog);
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.POST,
                getFinalUrl(url, null),
                getResponseHandler(url, _processResponse, inClass, hideProgressDialog),
                createErrorListener(context, progress, _processResponse),
                params);
        request.setRetryPolicy(mRetryPolicy);
        request.setTag(REQUEST_TAG);
        mLastDoneVolleyRequest = request;
        mVolleyApiClient.add(request);
    }
    /**
     * The password goes into the body as given, whereas apiLogin and apiRegisterUser pass it
     * through CryptoUtils.encrypt256s first.
     */
    public <T> void apiAuthenticate(Context context, String activityProgressMsg, String userName, String password, ProcessResponse<T> _processResponse, final Type inClass, boolean hideProgressDialog)
    {
        String url = COMMON_API_URL_AUTHENTICATE;
        LinearLayout progress = null;
        if (activityProgressMsg != "" && activityProgressMsg != null)
        {
            Utils.showLoadingProgress(context, activityProgressMsg);
            mProgressBar = progress;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("username", Utils.nullToStringOrString(userName));
        params.put("password", Utils.nullToStringOrString(password));
        mResponseHandler = getResponseHandler(url, _processResponse, inClass, hideProgressDialog);
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.POST,
                                                              getFinalUrl(url, null),
                                                              getResponseHandler(url, _processResponse, inClass, hideProgressDialog),
                                                              createErrorListener(context, progress, _processResponse),
                                                              params);
        request.setRetryPolicy(mRetryPolicy);
        request.setTag(REQUEST_TAG);
        mLastDoneVolleyRequest = request;
        mVolleyApiClient.add(request);
    }
    /**
     * Registers the stored Facebook token together with the push id and the stored coordinates.
     */
    public <T>                  void apiRegisterWithFacebookToken(Context context, String activityProgressMsg, ProcessResponse<T> _processResponse, final Type inClass, boolean hideProgressDialog)
    {
        String url = COMMON_API_URL_REGISTER_WITH_FB_TOKEN;
        LinearLayout progress = null;
        if (activityProgressMsg != "" && activityProgressMsg != null)
        {
            Utils.showLoadingProgress(context, activityProgressMsg);
            mProgressBar = progress;
        }
        HashMap<String, String> params = new HashMap<>();
        // A null Facebook token leaves the "token" key out of the body instead of sending a
        // placeholder.
        if (SettingsService.settings.facebookToken != null)
        {
            params.put("token", SettingsService.settings.facebookToken);
        }
        params.put("pushID", SettingsService.settings.pushNotificationsToken);
        params.put("lat", "" + SettingsService.settings.locationLatitude);
        params.put("lon", "" + SettingsService.settings.locationLongitude);
        mResponseHandler = getResponseHandler(url, _processResponse, inClass, hideProgressDialog);
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.POST,
                                                              getFinalUrl(url, null),
                                                              getResponseHandler(url, _processResponse, inClass, hideProgressDialog),
                                                              createErrorListener(context, progress, _processResponse),
                                                              params);
        request.setRetryPolicy(mRetryPolicy);
        request.setTag(REQUEST_TAG);
        mLastDoneVolleyRequest = request;
        mVolleyApiClient.add(request);
    }
    /**
     * GET with no parameters. As with every api method, the reply reaches the caller only after
     * ParseJsonInBackground has parsed it.
     */
    public <T>                  void apiGetApiVersion(Context context, String activityProgressMsg, ProcessResponse<T> _processResponse, final Type inClass, boolean hideProgressDialog)
    {
        String url = COMMON_API_URL_API_VERSION;
        LinearLayout progress = null;
        if (activityProgressMsg != "" && activityProgressMsg != null)
        {
            Utils.showLoadingProgress(context, activityProgressMsg);
            mProgressBar = progress;
        }
        mResponseHandler = getResponseHandler(url, _processResponse, inClass, hideProgressDialog);
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.GET,
                                                              getFinalUrl(url, null),
                                                              getResponseHandler(url, _processResponse, inClass, hideProgressDialog),
                                                              createErrorListener(context, progress, _processResponse),
                                                              null);
        request.setRetryPolicy(mRetryPolicy);
        request.setTag(REQUEST_TAG);
        mLastDoneVolleyRequest = request;
        mVolleyApiClient.add(request);
    }
    /**
     * GET with a null map. If a loading message is given, Utils.showLoadingProgress runs before
     * the request is queued.
     */
    public <T>                  void apiGetAllCities(Context context, String activityProgressMsg, ProcessResponse<T> _processResponse, final Type inClass, boolean hideProgressDialog)
    {
        String url = COMMON_API_URL_GET_ALL_CITIES;
        LinearLayout progress = null;
        if (activityProgressMsg != "" && activityProgressMsg != null)
        {
            Utils.showLoadingProgress(context, activityProgressMsg);
            mProgressBar = progress;
        }
        mResponseHandler = getResponseHandler(url, _processResponse, inClass, hideProgressDialog);
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.GET,
                                                              getFinalUrl(url, null),
                                                              getResponseHandler(url, _processResponse, inClass, hideProgressDialog),
                                                              createErrorListener(context, progress, _processResponse),
                                                              null);
        request.setRetryPolicy(mRetryPolicy);
        request.setTag(REQUEST_TAG);
        mLastDoneVolleyRequest = request;
        mVolleyApiClient.add(request);
    }
    /**
     * GET with no parameters. A null message runs it without the loading indicator.
     */
    public <T>                  void apiGetAllTags(Context context, String activityProgressMsg, ProcessResponse<T> _processResponse, final Type inClass, boolean hideProgressDialog)
    {
        String url = COMMON_API_URL_GET_ALL_TAGS;
        LinearLayout progress = null;
        if (activityProgressMsg != "" && activityProgressMsg != null)
        {
            Utils.showLoadingProgress(context, activityProgressMsg);
            mProgressBar = progress;
        }
        mResponseHandler = getResponseHandler(url, _processResponse, inClass, hideProgressDialog);
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.GET,
                                                              getFinalUrl(url, null),
                                                              getResponseHandler(url, _processResponse, inClass, hideProgressDialog),
                                                              createErrorListener(context, progress, _processResponse),
                                                              null);
        request.setRetryPolicy(mRetryPolicy);
        request.setTag(REQUEST_TAG);
        mLastDoneVolleyRequest = request;
        mVolleyApiClient.add(request);
    }
    /**
     * Login sends the e-mail, the processed password, the push token and the stored coordinates in
     * one POST body.
     */
    public <T>                  void apiLogin(Context context, String activityProgressMsg, String email, String password, ProcessResponse<T> _processResponse, final Type inClass, boolean hideProgressDialog)
    {
        String url = COMMON_API_URL_LOGIN;
        LinearLayout progress = null;
        if (activityProgressMsg != "" && activityProgressMsg != null)
        {
            Utils.showLoadingProgress(context, activityProgressMsg);
            mProgressBar = progress;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("email", Utils.nullToStringOrString(email));
        // The password passes through Utils.nullToStringOrString and then CryptoUtils.encrypt256s,
        // and only the result enters the body.
        params.put("password", CryptoUtils.encrypt256s(Utils.nullToStringOrString(password)));
        params.put("pushID", SettingsService.settings.pushNotificationsToken);
        params.put("lat", "" + SettingsService.settings.locationLatitude);
        params.put("lon", "" + SettingsService.settings.locationLongitude);
        mResponseHandler = getResponseHandler(url, _processResponse, inClass, hideProgressDialog);
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.POST,
                                                              getFinalUrl(url, null),
                                                              getResponseHandler(url, _processResponse, inClass, hideProgressDialog),
                                                              createErrorListener(context, progress, _processResponse),
                                                              params);
        request.setRetryPolicy(mRetryPolicy);
        request.setTag(REQUEST_TAG);
        mLastDoneVolleyRequest = request;
        mVolleyApiClient.add(request);
    }
    /**
     * Same body as apiLogin plus "userFullName", sent to the register-user endpoint.
     */
    public <T>                  void apiRegisterUser(Context context, String activityProgressMsg, String userFullName, String email, String password, ProcessResponse<T> _processResponse, final Type inClass, boolean hideProgressDialog)
    {
        String url = COMMON_API_URL_REGISTER_USER;
        LinearLayout progress = null;
        if (activityProgressMsg != "" && activityProgressMsg != null)
        {
            Utils.showLoadingProgress(context, activityProgressMsg);
            mProgressBar = progress;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("userFullName", Utils.nullToStringOrString(userFullName));
        params.put("email", Utils.nullToStringOrString(email));
        // Processed the same way as in apiLogin, so both endpoints receive the password in the
        // same form.
        params.put("password", CryptoUtils.encrypt256s(Utils.nullToStringOrString(password)));
        params.put("pushID", SettingsService.settings.pushNotificationsToken);
        params.put("lat", "" + SettingsService.settings.locationLatitude);
        params.put("lon", "" + SettingsService.settings.locationLongitude);
        mResponseHandler = getResponseHandler(url, _processResponse, inClass, hideProgressDialog);
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.POST,
                                                              getFinalUrl(url, null),
                                                              getResponseHandler(url, _processResponse, inClass, hideProgressDialog),
                                                              createErrorListener(context, progress, _processResponse),
                                                              params);
        request.setRetryPolicy(mRetryPolicy);
        request.setTag(REQUEST_TAG);
        mLastDoneVolleyRequest = request;
        mVolleyApiClient.add(request);
    }
    /**
     * Sends userName, password, telephone and name. The password is put in as given, without
     * CryptoUtils.
     */
    public <T>                  void apiRegister(Context context, String activityProgressMsg, String userName, String password, String telephone, String name, ProcessResponse<T> _processResponse, final Type inClass, boolean hideProgressDialog)
    {
        String url = COMMON_API_URL_REGISTER;
        LinearLayout progress = null;
        if (activityProgressMsg != "" && activityProgressMsg != null)
        {
            Utils.showLoadingProgress(context, activityProgressMsg);
            mProgressBar = progress;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("userName", Utils.nullToStringOrString(userName));
        // Unprocessed here, unlike the "password" entry of apiLogin and apiRegisterUser.
        params.put("password", Utils.nullToStringOrString(password));
        params.put("telephone", Utils.nullToStringOrString(telephone));
        params.put("name", Utils.nullToStringOrString(name));
        mResponseHandler = getResponseHandler(url, _processResponse, inClass, hideProgressDialog);
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.POST,
                                                              getFinalUrl(url, null),
                                                              getResponseHandler(url, _processResponse, inClass, hideProgressDialog),
                                                              createErrorListener(context, progress, _processResponse),
                                                              params);
        request.setRetryPolicy(mRetryPolicy);
        request.setTag(REQUEST_TAG);
        mLastDoneVolleyRequest = request;
        mVolleyApiClient.add(request);
    }
    /**
     * Reuses a file already saved under <external storage>/pdf/<subfolder>/<name>, or else starts
     * DownloadFileFromURL. Either way the runnable runs and fileDownloadedResultPath tells where
     * the file is. Example: source …/docs/menu.pdf with subfolder 12 checks
     * <storage>/pdf/12/menu.pdf.
     */
    public void downloadFileAsync(
            final String fileDownloadLocalFolderSubDirectory,
            final String fileDownloadSource,
            final Runnable fileExecutionTaskAfterDownload,
            final ProgressBar progressBar,
            final TextView progressBarPercentage)
    {
        // Stored in fields because DownloadFileFromURL reads them later, in its worker-thread and
        // main-thread callbacks.
        mFileDownloadSubDirectoryId     = fileDownloadLocalFolderSubDirectory;
        mFileDownloadProgressBar        = progressBar;
        mFileDownloadProgressBarPercent = progressBarPercentage;
        mFileExecutionTaskAfterDownload = fileExecutionTaskAfterDownload;
        String destinationExt = Environment.getExternalStorageDirectory().toString();
        // The name is everything after the last slash. A source with no slash gives lastIndexOf -1
        // and so the whole string.
        String fileName = fileDownloadSource.substring(fileDownloadSource.lastIndexOf("/")+1);
        // Must stay built the same way as the path in DownloadFileFromURL.doInBackground, or saved
        // files are never recognised and are downloaded again.
        String pathDirectoryToCheckIfExists = destinationExt + "/pdf/" + mFileDownloadSubDirectoryId + "/" + fileName;
        File checkForExistingDocument = new File(pathDirectoryToCheckIfExists);
        // A directory at that path counts as missing, so the download runs.
        if (!checkForExistingDocument.exists() || checkForExistingDocument.isDirectory())
        {
            // AsyncTask.execute runs the download off the main thread, and this method returns
            // before it ends.
            new DownloadFileFromURL().execute(fileDownloadSource);
        }
        else
        {
            // On a cache hit the views are hidden and the runnable runs synchronously on the
            // caller's thread, before this method returns.
            fileDownloadedResultPath = pathDirectoryToCheckIfExists;
            if (mFileDownloadProgressBar != null)
            {
                mFileDownloadProgressBar.setVisibility(View.GONE);
            }
            if (mFileDownloadProgressBarPercent != null)
            {
                mFileDownloadProgressBarPercent.setVisibility(View.GONE);
            }
            if (mFileExecutionTaskAfterDownload != null)
            {
                mFileExecutionTaskAfterDownload.run();
            }
        }
    }
    /**
     * Builds a query string from the map: null or empty gives "", otherwise "?" followed by
     * name=value pairs joined by "&". Example: {id=5, token=a b} gives ?id=5&token=a+b, or the
     * reverse order, because HashMap iteration order is unspecified. Names are not encoded.
     */
    public String                               getParametersString(HashMap<String, String> params)
    {
        String parameterUrl = "";
        // Checking for null first is what lets callers pass null to mean no query string.
        if (params != null && params.entrySet().size() > 0)
        {
            parameterUrl = "?";
            for (Map.Entry<String, String> pair : params.entrySet())
            {
                String parameterName = pair.getKey();
                String parameterValue = pair.getValue();
                // The one-argument URLEncoder.encode uses the platform default charset and encodes
                // a space as "+".
                parameterValue = URLEncoder.encode(parameterValue);
                parameterUrl += parameterName + "=" + parameterValue + "&";
            }
            // Drops the trailing "&" the loop leaves, so "?id=5&" becomes "?id=5".
            parameterUrl = parameterUrl.substring(0, parameterUrl.length() - 1);
        }
        return parameterUrl;
    }
    /**
     * Listener the api methods use for transport failures. It hides the given layout, runs
     * afterRequestErrorRunnable, logs the error type and hands a failed ApiResponseModel to
     * _processResponse.onError. Then, for a non-application context, it stops the swipe refreshers
     * and shows a message or the retry overlay.
     */
    public <T> Response.ErrorListener           createErrorListener(Context context, LinearLayout progressBar, final ProcessResponse<T> _processResponse)
    {
        return new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                if (progressBar != null)
                {
                    progressBar.setVisibility(View.GONE);
                }
                // Runs before the logging and UI steps. Because building a request clears it, it
                // runs only if it was set after the request was built.
                if (afterRequestErrorRunnable != null)
                {
                    afterRequestErrorRunnable.run();
                }
                // NoConnectionError is tested before NetworkError because in Volley it is a
                // subclass of NetworkError. Swapping the two would log every missing connection as
                // "Network Error".
                if (error instanceof NoConnectionError)
                {
                    Log.e("Internet", "No internet connection");
                }
                else if (error instanceof ServerError)
                {
                    Log.e("Internet", "Server error");
                }
                else if (error instanceof AuthFailureError)
                {
                    Log.e("Internet", "Auth Failure Error");
                }
                else if (error instanceof ParseError)
                {
                    Log.e("Internet", "Parse Error");
                }
                else if (error instanceof NetworkError)
                {
                    Log.e("Internet", "Network Error");
                }
                else if (error instanceof TimeoutError)
                {
                    Log.e("Internet", "Timeout Error");
                }
                // Uses the same type order as the log. An error of any other VolleyError type
                // matches no branch, and Error keeps whatever ApiResponseModel's constructor set.
                ApiResponseModel<T> result = new ApiResponseModel<T>();
                if (error instanceof NoConnectionError)
                {
                    result.Error = new ApiErrorModel(0, "No internet connection");
                }
                else if (error instanceof ServerError)
                {
                    result.Error = new ApiErrorModel(0, "Server error");
                }
                else if (error instanceof AuthFailureError)
                {
                    result.Error = new ApiErrorModel(0, "Auth Failure Error");
                }
                else if (error instanceof ParseError)
                {
                    result.Error = new ApiErrorModel(0, "Parse Error");
                }
                else if (error instanceof NetworkError)
                {
                    result.Error = new ApiErrorModel(0, "Network Error");
                }
                else if (error instanceof TimeoutError)
                {
                    result.Error = new ApiErrorModel(0, "Timeout Error");
                }
                result.Data = null;
                result.Success = false;
                // onError runs before the UI steps below, so the caller learns of the failure even
                // if showing a message throws.
                _processResponse.onError(result);
                // When the context is the application object, the swipers, messages and retry
                // overlay are skipped, and the failure is reported only through onError and the
                // log.
                if (!(context instanceof LastGrabApplication))
                {
                    if (LastGrabApplication.swiper != null)
                    {
                        LastGrabApplication.swiper.setRefreshing(false);
                    }
                    if (LastGrabApplication.swiperBookings != null)
                    {
                        LastGrabApplication.swiperBookings.setRefreshing(false);
                    }
                    // Exceptions thrown while showing messages are dropped, so a failure in this
                    // UI step does not escape into Volley's delivery.
                    try
                    {
                        if (error instanceof NoConnectionError)
                        {
                            // Missing-connection and other network errors show the retry overlay.
                            // Server, auth, parse and timeout errors show a message with the
                            // error's localized text appended, which reads "null" when the error
                            // has none.
                            showCurrentTopActivityRetryAlert();
                        } else if (error instanceof ServerError)
                        {
                            MessagesService.errorMessage(context, "Server error " + error.getLocalizedMessage());
                        } else if (error instanceof AuthFailureError)
                        {
                            MessagesService.errorMessage(context, "Auth Failure Error " + error.getLocalizedMessage());
                        } else if (error instanceof ParseError)
                        {
                            MessagesService.errorMessage(context, "Parse Error " + error.getLocalizedMessage());
                        } else if (error instanceof NetworkError)
                        {
                            showCurrentTopActivityRetryAlert();
                        } else if (error instanceof TimeoutError)
                        {
                            MessagesService.errorMessage(context, "Timeout Error " + error.getLocalizedMessage());
                        }
                    } catch (Exception ex)
                    {

                    }
                }
            }
        };
    }
    /**
     * Same UI handling as the three-argument form but with no ProcessResponse, so only the log,
     * the swipers and the messages report the failure. The retry button uses this listener for
     * re-sent requests.
     */
    public com.android.volley.Response.ErrorListener createErrorListener(Context context, LinearLayout progressBar)
    {
        return new com.android.volley.Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                if (progressBar != null)
                {
                    progressBar.setVisibility(View.GONE);
                }
                if (afterRequestErrorRunnable != null)
                {
                    afterRequestErrorRunnable.run();
                }
                if (error instanceof NoConnectionError)
                {
                    Log.e("Internet", "No internet connection");
                }
                else if (error instanceof ServerError)
                {
                    Log.e("Internet", "Server error");
                }
                else if (error instanceof AuthFailureError)
                {
                    Log.e("Internet", "Auth Failure Error");
                }
                else if (error instanceof ParseError)
                {
                    Log.e("Internet", "Parse Error");
                }
                else if (error instanceof NetworkError)
                {
                    Log.e("Internet", "Network Error");
                }
                else if (error instanceof TimeoutError)
                {
                    Log.e("Internet", "Timeout Error");
                }
                // Same application-context rule as the three-argument listener: with the
                // application object as context there is no UI reaction.
                if (!(context instanceof LastGrabApplication))
                {
                    if(LastGrabApplication.swiper != null)
                    {
                        LastGrabApplication.swiper.setRefreshing(false);
                    }
                    if(LastGrabApplication.swiperBookings != null)
                    {
                        LastGrabApplication.swiperBookings.setRefreshing(false);
                    }
                    try
                    {
                        if (error instanceof NoConnectionError)
                        {
                            showCurrentTopActivityRetryAlert();
                        } else if (error instanceof ServerError)
                        {
                            MessagesService.errorMessage(context, "Server error " + error.getLocalizedMessage());
                        } else if (error instanceof AuthFailureError)
                        {
                            MessagesService.errorMessage(context, "Auth Failure Error " + error.getLocalizedMessage());
                        } else if (error instanceof ParseError)
                        {
                            MessagesService.errorMessage(context, "Parse Error " + error.getLocalizedMessage());
                        } else if (error instanceof NetworkError)
                        {
                            showCurrentTopActivityRetryAlert();
                        } else if (error instanceof TimeoutError)
                        {
                            MessagesService.errorMessage(context, "Timeout Error " + error.getLocalizedMessage());
                        }
                    }
                    catch(Exception ex)
                    {

                    }
                }
            }
        };
    }
    /**
     * Only runs afterRequestErrorRunnable and logs the error type. It touches no progress view,
     * swiper, message or callback.
     */
    public com.android.volley.Response.ErrorListener createsilentErrorListener()
    {
        return new com.android.volley.Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                if (afterRequestErrorRunnable != null)
                {
                    afterRequestErrorRunnable.run();
                }
                if (error instanceof NoConnectionError)
                {
                    Log.e("Internet", "No internet connection");
                }
                else if (error instanceof ServerError)
                {
                    Log.e("Internet", "Server error");
                }
                else if (error instanceof AuthFailureError)
                {
                    Log.e("Internet", "Auth Failure Error");
                }
                else if (error instanceof ParseError)
                {
                    Log.e("Internet", "Parse Error");
                }
                else if (error instanceof NetworkError)
                {
                    Log.e("Internet", "Network Error");
                }
                else if (error instanceof TimeoutError)
                {
                    Log.e("Internet", "Timeout Error");
                }
            }
        };
    }
    /**
     * The first time, it adds the no-connection layout to the current main container; on later
     * calls it only makes that layout visible, so each container gets one overlay and one click
     * listener. If Utils.getMainContainerLayout finds no container for mContext, nothing happens.
     */
    public void                                 showCurrentTopActivityRetryAlert()
    {
        RelativeLayout mainContainerLayout = Utils.getMainContainerLayout(mContext);
        if (mainContainerLayout != null)
        {
            // Looks for the container id from the inflated layout, which is how an overlay added
            // earlier is found.
            LinearLayout checkForErrorLayoutExists = (LinearLayout)mainContainerLayout.findViewById(R.id.last_grab_error_layout_container);
            if (checkForErrorLayoutExists == null)
            {
                View errorView = View.inflate(mContext, R.layout.no_internet_connection_layout, null);
                final LinearLayout errorContainer = (LinearLayout) errorView.findViewById(R.id.last_grab_error_layout_container);
                Button errorRetryButton = (Button) errorView.findViewById(R.id.avad_error_layout_retry_button);
                // The listener reads the static last-request fields at click time, so it repeats
                // whatever call was made last, even one made after the overlay appeared.
                errorRetryButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (mLastDoneVolleyRequest != null)
                        {
                            // Makes mProgressBar visible, if one was stored, before the request is
                            // re-sent.
                            showProgressDialog();
                            if (mLastDoneVolleyRequest != null)
                            {
                                // Copies the method, the URL with its query string, the same
                                // parameter map object and the stored response handler. The
                                // constructor writes the current bearer into that map again when
                                // logged in.
                                VolleyStringRequest request = new VolleyStringRequest(
                                        mLastDoneVolleyRequest.getMethod(),
                                        mLastDoneVolleyRequest.getUrl(),
                                        mResponseHandler,
                                        createErrorListener(mContext, mProgressBar),
                                        mLastDoneVolleyRequest.getParams());
                                // The copy carries no REQUEST_TAG, and its timeout comes from
                                // VolleyStringRequest.getRetryPolicy.
                                mVolleyApiClient.add(request);
                            }
                            else if (mLastDoneVolleyJsonRequest != null)
                            {
                                VolleyJsonObjectRequest request = new VolleyJsonObjectRequest(
                                        mLastDoneVolleyJsonRequest.getMethod(),
                                        mLastDoneVolleyJsonRequest.getUrl(),
                                        (JSONObject)mLastDoneVolleyJsonRequest.getTag(),
                                        mResponseHandlerJson,
                                        createErrorListener(mContext, mProgressBar));
                                mVolleyApiClient.add(request);
                            }
                        }
                        // The overlay is hidden after the click whether or not anything was
                        // re-sent. The view stays in the container, ready for the next call to
                        // show it.
                        errorContainer.setVisibility(View.GONE);
                    }
                });
                mainContainerLayout.addView(errorView);
            } else
            {
                // An overlay left from an earlier failure is shown again, and its existing
                // listener handles the retry.
                checkForErrorLayoutExists.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Plain concatenation, for example API_URL + "api/BookingApi/DeleteBookingByFBToken" +
     * "?id=5". With null or empty params nothing is appended.
     */
    public String                               getFinalUrl(String url, HashMap<String, String> params)
    {
        return API_URL + url + getParametersString(params);
    }
    /**
     * Delegates to the singleton, so all instances share one image loader.
     */
    public ImageLoader                          getImageLoader()
    {
        return mVolleySingleton.getImageLoader();
    }
    /**
     * INVISIBLE keeps the layout's space, and showProgressDialog sets it back to VISIBLE. Both do
     * nothing when no layout was stored.
     */
    public void                                 hideProgressDialog()
    {
        if (mProgressBar != null)
        {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }
    public static void                                 showProgressDialog()
    {
        if (mProgressBar != null)
        {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Success listener for all api methods. Volley calls it on the main thread with the body text,
     * and parsing is handed to ParseJsonInBackground so Gson does not run on that thread.
     */
    private <T> Response.Listener<String> getResponseHandler(final String responseTag, final ProcessResponse<T> _processResponse, final Type inClass, final boolean hideProgressDialog)
    {
        return new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                // Logs the whole body at error level under the tag "response".
                Log.e("response", response);
                try
                {
                    JSONObject json = null;
                    try
                    {
                        // This parse only checks that the body is a JSON object. A JSON array or
                        // plain text throws and lands in the catch.
                        json = new JSONObject(response);
                        ParseJsonInBackground<T> parserTask = new ParseJsonInBackground<T>(_processResponse, inClass, hideProgressDialog);
                        // The task receives the text of the parsed object. With the default
                        // AsyncTask executor, parse tasks run one at a time, in order.
                        parserTask.execute(json.toString());
                    } catch (JSONException e)
                    {
                        // Shown with the static mContext, which is the context of the latest
                        // constructed instance.
                        MessagesService.errorMessage(mContext, "JSON deserialisation exception, probably bad server response");
                        // The parser makes a "Parsing error" result of it, so the caller is told too.
                        new ParseJsonInBackground<T>(_processResponse, inClass, hideProgressDialog).execute(response);
                    }
                } finally
                {
                }
            }
        };
    }
    /**
     * Callback pair for the api methods, always called on the main thread. onSuccess gets a model
     * whose Success is true. onError gets server-reported failures, parse failures and the
     * transport failures passed on by the three-argument createErrorListener.
     */
    public interface                    ProcessResponse<T>
    {
        public void                     onSuccess(ApiResponseModel<T> result);
        public void                     onError(ApiResponseModel<T> result);
    }
    /**
     * Turns a JSON string into ApiResponseModel<T> with Gson off the main thread, then dispatches
     * to ProcessResponse in onPostExecute on the main thread.
     */
    class ParseJsonInBackground<T> extends AsyncTask<String, Void, ApiResponseModel<T>>
    {
        private ProcessResponse<T>          func;
        private Type                        inClass;
        private boolean                     hideProgress = true;
        public ParseJsonInBackground(ProcessResponse<T> _func, final Type inClass, final boolean hideProgressDialog)
        {
            func = _func;
            this.inClass = inClass;
            hideProgress = hideProgressDialog;
        }
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
        @Override
        protected ApiResponseModel<T> doInBackground(String... json)
        {
            ApiResponseModel<T> result;
            final Gson gson = new Gson();
            try
            {
                // inClass must describe ApiResponseModel<T>, for example a Gson TypeToken type. A
                // type that parses into something else fails this cast inside the try and becomes
                // the "Parsing error" result.
                result = (ApiResponseModel<T>) gson.fromJson(json[0], this.inClass);
            }
            catch (Exception ex)
            {
                // Any exception, malformed JSON included, becomes Success false with
                // ApiErrorModel(0, "Parsing error"), so the caller's onError still runs.
                result = new ApiResponseModel<T>();
                result.Data = null;
                result.Success = false;
                result.Error = new ApiErrorModel(0,"Parsing error");
            }
            return result;
        }
        @Override
        protected void onPostExecute(ApiResponseModel<T> result)
        {
            // A null result, or a task built without a callback, ends here and no callback runs.
            if (result != null && func != null)
            {
                if (result.Success)
                {
                    // Only this path calls Utils.hideLoadingProgress, and it does so before
                    // onSuccess. With hideProgress false the indicator stays visible for the
                    // caller to hide.
                    if (hideProgress)
                    {
                        Utils.hideLoadingProgress(mContext);
                        func.onSuccess(result);
                    }
                    else
                    {
                        func.onSuccess(result);
                    }
                }
                else
                {
                    // Errors go to onError without touching the loading indicator.
                    func.onError(result);
                }
            }
        }

    }
    /**
     * Form-encoded string request used by every api method. It adds the bearer parameter, sends an
     * Authorization header and always uses the 30 000 ms single-attempt policy.
     */
    public class VolleyStringRequest extends StringRequest
    {
        private Map<String, String> mParams;
        /**
         * The map is kept, not copied. The bearer entry below is written into the caller's map,
         * and the retry button later passes this same map in again.
         */
        public VolleyStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, Map<String,String> requestParams)
        {
            super(method, url, listener, errorListener);
            mParams = requestParams;
            // A null map becomes an empty one, so getParams never returns null.
            if (mParams == null)
            {
                mParams = new HashMap<String, String>();
            }
            // "bearer" is added only while SettingsService.settings.loggedIn is true and the
            // stored token is non-empty, so a logged-out request carries no bearer.
            if (mParams != null && SettingsService.settings.loggedIn && SettingsService.settings.token != null && SettingsService.settings.token.length() > 0)
            {
                mParams.put("bearer", Utils.nullToStringOrString(SettingsService.settings.token));
            }
            if (mParams != null)
            {
                Iterator it = mParams.entrySet().iterator();
                while (it.hasNext())
                {
                    Map.Entry pair = (Map.Entry) it.next();
                    // Only parameter names are logged; values may hold passwords or tokens
                    Log.e("parameter", "" + pair.getKey());
                }
            }
            // Building any request clears the error hook described at afterRequestErrorRunnable.
            afterRequestErrorRunnable = null;
            // Logs the full URL, including its query string.
            Log.e("Request", url);
        }
        @Override
        protected VolleyError parseNetworkError(VolleyError volleyError)
        {
            // Volley calls this when a request fails. It logs the body of an HTTP error reply as
            // UTF-8 text; a reply with no body logs nothing.
            if(volleyError.networkResponse != null && volleyError.networkResponse.data != null)
            {
                try
                {
                    String errorResponse = new String(volleyError.networkResponse.data,"utf-8");
                    Log.e("errorResponse", errorResponse);
                }
                catch (Exception ex)
                {
                }
            }

            // Returning the parent's result keeps the VolleyError subtype, so the listeners'
            // instanceof checks still apply.
            return super.parseNetworkError(volleyError);

        }
        @Override
        public RetryPolicy getRetryPolicy()
        {
            // Returns a new policy on each call: 30 000 ms timeout and no retry. This policy, not
            // the one given to setRetryPolicy, is what Volley reads.
            return new DefaultRetryPolicy(TIMEOUT_IN_MILLISECONDS, 0, 1.0f);
        }
        @Override
        public Map getHeaders() throws AuthFailureError
        {
            Map headers = new HashMap<>();
            headers.put("Accept", "application/json");
            // GET passes false to CryptoUtils.createSignatureString and every other method passes
            // true. The header value is "amx " followed by the result.
            if (getMethod() == Request.Method.GET)
            {
                headers.put("Authorization", "amx " + CryptoUtils.createSignatureString(this, false));
            }
            else
            {
                headers.put("Authorization", "amx " + CryptoUtils.createSignatureString(this, true));
            }
            Iterator it = headers.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry pair = (Map.Entry)it.next();
                // Only header names are logged; the signature stays out of the log
                Log.e("header", "" + pair.getKey());
            }
            return headers;
        }
        /**
         * Volley form-encodes this map as the body of POST requests. A GET sends no body, so for
         * GET calls these entries, bearer included, are not transmitted.
         */
        @Override
        public Map<String, String> getParams()
        {
            return mParams;
        }
    }
    /**
     * JSON-body request that carries only an Accept header, without VolleyStringRequest's
     * Authorization header. The retry button's JSON branch is the only code here that builds one.
     */
    class VolleyJsonObjectRequest extends JsonObjectRequest
    {
        public VolleyJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener listener, Response.ErrorListener errorListener)
        {
            super(method, url, jsonRequest, listener, errorListener);
            // Clears the error hook, as VolleyStringRequest does.
            afterRequestErrorRunnable = null;
        }

        @Override
        public Map getHeaders() throws AuthFailureError
        {
            Map headers = new HashMap<>();
            // A new map on each call, so nothing carries over between requests.
            headers.put("Accept", "application/json");
            return headers;
        }
    }
    /**
     * Downloads one URL to <external storage>/pdf/<subfolder>/<name>, publishing percentages as it
     * goes, then hides the progress views and runs the completion runnable. It reads the static
     * views and runnable at each step, so a later downloadFileAsync call redirects them.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String>
    {

        /**
         * Before starting background thread
         * Show the progress bar
         * */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the main thread before the worker starts. Either view may be null.
            if(mFileDownloadProgressBar != null)
            {
                mFileDownloadProgressBar.setVisibility(View.VISIBLE);
            }
            if(mFileDownloadProgressBarPercent != null)
            {
                mFileDownloadProgressBarPercent.setVisibility(View.VISIBLE);
            }
        }
        /**
         * Downloading file in background thread
         * */
        @Override
        protected String doInBackground(String... f_url)
        {
            int count;
            // Set again below once this download has a file, so a failure deletes only its own.
            fileDownloadedResultPath = null;
            InputStream input = null;
            OutputStream output = null;
            try
            {
                // Only the first argument is used.
                URL url = new URL(f_url[0]);
                // This connection supplies the content length. The bytes are read from the stream
                // that url.openStream opens next.
                URLConnection conection = url.openConnection();
                conection.connect();
                // this will be useful so that you can show a tipical 0-100% progress bar
                int lenghtOfFile = conection.getContentLength();
                // download the file
                input = new BufferedInputStream(url.openStream(), 8192);
                // Output stream
                String destinationExt = Environment.getExternalStorageDirectory().toString();
                // File.mkdir creates one level only, so the pdf folder must be made before its
                // subfolder. Reversing the two calls would leave the subfolder missing on a first
                // download.
                File folder = new File(destinationExt, "pdf"); //it's ok if dir already exists
                folder.mkdir();
                File subFolder = new File(destinationExt + "/pdf", mFileDownloadSubDirectoryId);
                subFolder.mkdir(); //it's ok if dir already exists
                // Uses the same last-slash rule as downloadFileAsync, so the name matches the one
                // its cache check looks for.
                String fileName = url.toString().substring(url.toString().lastIndexOf("/") + 1);
                // Set before the file is opened, so the catch block can delete a partly written
                // file.
                fileDownloadedResultPath = subFolder + "/" + fileName;
                output = new FileOutputStream(subFolder + "/" + fileName);
                // Copies in 1 024-byte chunks from a stream buffered with 8 192 bytes.
                byte data[] = new byte[1024];
                long total = 0;
                while ((count = input.read(data)) != -1)
                {
                    total += count;
                    // publishing the progress.... (only with a known length: -1 when sent chunked)
                    // After this onProgressUpdate will be called
                    if (lenghtOfFile > 0)
                    {
                        // Example: 512 000 of 1 024 000 bytes gives (512 000 * 100) / 1 024 000 =
                        // 50. total is a long, so the product does not overflow int for large
                        // files.
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    }

                    // writing data to file
                    output.write(data, 0, count);
                }
                // flushing output
                output.flush();
                // closing streams
                output.close();
                input.close();
            } catch (Exception e)
            {
                Log.e("Error: ", e.getMessage());
                // A download cut short leaves no file, so the next call downloads it again.
                if (fileDownloadedResultPath != null)
                {
                    // File.delete returns false when nothing was created yet, and the path is
                    // cleared either way.
                    new File(fileDownloadedResultPath).delete();
                    fileDownloadedResultPath = null;
                }
            } finally
            {
                // closing them also when the download failed (a second close does nothing)
                try { if (output != null) output.close(); } catch (IOException ignored) { }
                try { if (input != null) input.close(); } catch (IOException ignored) { }
            }
            // onPostExecute ignores its argument and relies on fileDownloadedResultPath instead.
            return null;
        }
        /**
         * Updating progress bar
         * */
        protected void onProgressUpdate(String... progress)
        {
            if(mFileDownloadProgressBar != null)
            {
                // The progress is published as text and parsed back here to an int from 0 to 100.
                mFileDownloadProgressBar.setProgress(Integer.parseInt(progress[0]));
            }
            if(mFileDownloadProgressBarPercent != null)
            {
                // Shows the downloading_file string, a space and the percentage, for example
                // "<text> 50%"; %% prints a literal percent sign.
                mFileDownloadProgressBarPercent.setText(mContext.getString(R.string.downloading_file) + " " + String.format("%s%%", "" + Integer.parseInt(progress[0])));
            }
        }
        /**
         * After completing background task
         * Hide the progress bar
         * **/
        @Override
        protected void onPostExecute(String file_url)
        {
            // hide the progress views after the file was downloaded
            if(mFileDownloadProgressBar != null)
            {
                // Hidden after success and failure alike, since this callback runs after either.
                mFileDownloadProgressBar.setVisibility(View.GONE);
            }
            if(mFileDownloadProgressBarPercent != null)
            {
                mFileDownloadProgressBarPercent.setVisibility(View.GONE);
            }
            // Runs after every attempt, including one that ended in the catch block, because
            // doInBackground always returns null; after a failed one fileDownloadedResultPath is
            // null.
            if(mFileExecutionTaskAfterDownload != null)
            {
                mFileExecutionTaskAfterDownload.run();
            }
        }

    }
}
