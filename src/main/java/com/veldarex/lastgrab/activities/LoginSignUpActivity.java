/*
 * Hosts three panels in one layout, a main chooser, a login form and a sign-up form, and switches
 * between them by animating their visibility. Text watchers show or hide a check icon beside each
 * field, and the submit handlers read only those icons' visibility to decide whether to send. A
 * successful email login, registration or Facebook exchange writes the user into
 * SettingsService.settings, saves it, asks the location service to reload favorites and bookings
 * when it is connected, and closes the screen. Facebook results travel from LoginManager through
 * onActivityResult into the CallbackManager and then to the callback registered in setupListeners.
 * Back and up steps out of an open form before they close the activity.
 */
package com.veldarex.lastgrab.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.flurry.android.FlurryAgent;
import com.google.gson.reflect.TypeToken;
import com.veldarex.lastgrab.LastGrabApplication;
import com.veldarex.lastgrab.R;
import com.veldarex.lastgrab.models.ApiResponseModel;
import com.veldarex.lastgrab.models.TokenModel;
import com.veldarex.lastgrab.models.UserModel;
import com.veldarex.lastgrab.services.SettingsService;
import com.veldarex.lastgrab.services.WebService;
import com.veldarex.lastgrab.utils.AnimationUtils;
import com.veldarex.lastgrab.utils.Utils;
import com.r0adkll.slidr.Slidr;

import java.util.Arrays;

import static com.veldarex.lastgrab.Constants.TYPE_FACE_FONT_SFU_TEXT_BOLD;
import static com.veldarex.lastgrab.Constants.TYPE_FACE_FONT_SFU_TEXT_MEDIUM;
import static com.veldarex.lastgrab.Constants.TYPE_FACE_FONT_SFU_TEXT_REGULAR;
import static com.veldarex.lastgrab.services.MessagesService.simpleMessage;
import static com.veldarex.lastgrab.utils.AnimationUtils.applyAnimation;
import static com.veldarex.lastgrab.utils.AnimationUtils.applyAnimationWithFinalHide;
import static com.veldarex.lastgrab.utils.AnimationUtils.applyAnimationWithFinalShow;
import static com.veldarex.lastgrab.utils.Utils.hideLoadingProgress;
import static com.veldarex.lastgrab.utils.Utils.hideSoftKeyboard;
import static com.veldarex.lastgrab.utils.Utils.isEmailValid;

/**
 * No field records which panel is open; every branch that depends on it tests the visibility of
 * mLogInContainer and mSignUpContainer.
 */
public class LoginSignUpActivity extends BaseActivity {

    private Toolbar mToolBar;
    private LinearLayout mMainContainer;
    private LinearLayout mSignUpContainer;
    private LinearLayout mLogInContainer;

    private TextView mLastgrabTitle;
    private TextView mWelcomeText;
    private TextView mSignInText;
    private LinearLayout mFacebookButton;
    private TextView mFacebookButtonText;
    private TextView mLoginButton;
    private TextView mSignUpButton;
    private TextView mBottomText;
    /**
     * Created in onCreate after the click listeners are attached, and used only from inside those
     * listeners, so it exists before any request can be started.
     */
    private WebService mWebService;
    /**
     * Must be created before setupListeners registers the Facebook callback with it and before
     * onActivityResult forwards results to it.
     */
    private CallbackManager mCallbackManager;

    private ImageView mMainLogo;
    private ImageView mSignUpLogoTop;
    private ImageView mSignUpTopImage;
    private TextView mSignUpWelcomeText;
    private TextView mSignUpInfoText;
    private RelativeLayout mSignUpUsernameContainer;
    private RelativeLayout mSignUpEmailContainer;
    private RelativeLayout mSignUpPasswordContainer;
    private RelativeLayout mSignUpButtonContainer;

    /**
     * These icons are the only record of whether a sign-up field is acceptable; the submit handler
     * reads their visibility and nothing else.
     */
    private ImageView mSignUpUsernameCheck;
    private ImageView mSignUpPasswordCheck;
    private ImageView mSignUpEmailCheck;

    private EditText mSignUpUsername;
    private EditText mSignUpPassword;
    private EditText mSignUpEmail;
    /**
     * Spacers above each form whose layout weight the root-view listener switches between 0 and
     * 0.5 as the keyboard opens and closes.
     */
    private RelativeLayout mSignUpTopWeight;
    private RelativeLayout mLoginTopWeight;

    private ImageView mLoginLogoTop;
    private ImageView mLoginTopImage;
    private TextView mLoginWelcomeText;
    private TextView mLoginInfoText;
    private RelativeLayout mLoginEmailContainer;
    private RelativeLayout mLoginPasswordContainer;
    private RelativeLayout mLoginButtonContainer;

    /**
     * Same role for the login form: both must be VISIBLE before actionLogin runs.
     */
    private ImageView mLoginPasswordCheck;
    private ImageView mLoginEmailCheck;

    private EditText mLoginEmail;
    private EditText mLoginPassword;

    private TextView mForgotPasswordButtonContainer;

    /**
     * Last keyboard state the layout listener saw, so spacer weights change only when that state
     * flips and not on every layout pass.
     */
    boolean keyboardIsOpened = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slides the screen in from the bottom; the else branch of onBackPressed plays the reverse
        // pair when leaving.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.animation_fade_in_fast);

        // Initializes the Facebook SDK before the layout is inflated and before setupListeners
        // uses LoginManager.
        FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.activity_login_sign_up);

        mLastgrabTitle = (TextView) findViewById(R.id.login_lastgrab_text);
        mWelcomeText = (TextView) findViewById(R.id.login_welcome);
        mSignInText = (TextView) findViewById(R.id.login_info_text);

        mFacebookButton = (LinearLayout) findViewById(R.id.login_facebook_button_container);
        mFacebookButtonText = (TextView) findViewById(R.id.login_facebook_button_text);

        mLoginButton = (TextView) findViewById(R.id.login_simple_button_container);
        mSignUpButton = (TextView) findViewById(R.id.login_signup_button_container);
        mBottomText = (TextView) findViewById(R.id.login_info_text_bottom);
        mMainLogo = (ImageView) findViewById(R.id.splash_logo);
        mMainContainer = (LinearLayout) findViewById(R.id.main_container);
        mSignUpContainer = (LinearLayout) findViewById(R.id.sign_up_container);
        mLogInContainer = (LinearLayout) findViewById(R.id.login_container);

        mSignUpLogoTop = (ImageView) findViewById(R.id.sign_up_logo_top);
        mSignUpTopImage = (ImageView) findViewById(R.id.sign_up_login_lock);

        mSignUpWelcomeText = (TextView) findViewById(R.id.sign_up_login_hello_text);
        mSignUpInfoText = (TextView) findViewById(R.id.sign_up_login_info_text);
        mSignUpUsernameContainer = (RelativeLayout) findViewById(R.id.sign_up_user_container);
        mSignUpEmailContainer = (RelativeLayout) findViewById(R.id.sign_up_email_container);
        mSignUpPasswordContainer = (RelativeLayout) findViewById(R.id.sign_up_password_container);
        mSignUpUsernameCheck = (ImageView) findViewById(R.id.sign_up_user_check);
        mSignUpPasswordCheck = (ImageView) findViewById(R.id.sign_up_password_check);
        mSignUpEmailCheck = (ImageView) findViewById(R.id.sign_up_email_check);
        mSignUpUsername = (EditText) findViewById(R.id.sign_up_username);
        mSignUpPassword = (EditText) findViewById(R.id.sign_up_password);
        mSignUpEmail = (EditText) findViewById(R.id.sign_up_email);
        mSignUpButtonContainer = (RelativeLayout) findViewById(R.id.sign_up_button_container);

        mSignUpTopWeight = (RelativeLayout) findViewById(R.id.signup_top_weight);
        mLoginTopWeight = (RelativeLayout) findViewById(R.id.login_top_weight);

        mLoginLogoTop = (ImageView) findViewById(R.id.login_logo_top);
        mLoginTopImage = (ImageView) findViewById(R.id.login_lock);

        mLoginWelcomeText = (TextView) findViewById(R.id.login_hello_text);
        mLoginInfoText = (TextView) findViewById(R.id.login_info_text2);
        mLoginEmailContainer = (RelativeLayout) findViewById(R.id.login_email_container);
        mLoginPasswordContainer = (RelativeLayout) findViewById(R.id.login_password_container);
        mLoginPasswordCheck = (ImageView) findViewById(R.id.password_check);
        mLoginEmailCheck = (ImageView) findViewById(R.id.email_check);
        mLoginEmail = (EditText) findViewById(R.id.email);
        mLoginPassword = (EditText) findViewById(R.id.password);
        mLoginButtonContainer = (RelativeLayout) findViewById(R.id.login_button_container);
        mForgotPasswordButtonContainer = (TextView) findViewById(R.id.forgot_password_container);

        // These two labels are only given a typeface and are not kept in fields.
        TextView singUpButton = (TextView) findViewById(R.id.signup_button_text);
        singUpButton.setTypeface(TYPE_FACE_FONT_SFU_TEXT_MEDIUM);

        TextView loginButton = (TextView) findViewById(R.id.login_button_text);
        loginButton.setTypeface(TYPE_FACE_FONT_SFU_TEXT_MEDIUM);

        mLastgrabTitle.setTypeface(TYPE_FACE_FONT_SFU_TEXT_BOLD);
        mWelcomeText.setTypeface(TYPE_FACE_FONT_SFU_TEXT_REGULAR);
        mSignInText.setTypeface(TYPE_FACE_FONT_SFU_TEXT_REGULAR);
        mFacebookButtonText.setTypeface(TYPE_FACE_FONT_SFU_TEXT_REGULAR);
        mLoginButton.setTypeface(TYPE_FACE_FONT_SFU_TEXT_REGULAR);
        mSignUpButton.setTypeface(TYPE_FACE_FONT_SFU_TEXT_REGULAR);
        mBottomText.setTypeface(TYPE_FACE_FONT_SFU_TEXT_REGULAR);

        mSignUpWelcomeText.setTypeface(TYPE_FACE_FONT_SFU_TEXT_REGULAR);
        mSignUpInfoText.setTypeface(TYPE_FACE_FONT_SFU_TEXT_REGULAR);

        mLoginWelcomeText.setTypeface(TYPE_FACE_FONT_SFU_TEXT_REGULAR);
        mLoginInfoText.setTypeface(TYPE_FACE_FONT_SFU_TEXT_REGULAR);

        mSignUpUsername.setTypeface(TYPE_FACE_FONT_SFU_TEXT_REGULAR);
        mSignUpPassword.setTypeface(TYPE_FACE_FONT_SFU_TEXT_REGULAR);
        mSignUpEmail.setTypeface(TYPE_FACE_FONT_SFU_TEXT_REGULAR);

        mLoginPassword.setTypeface(TYPE_FACE_FONT_SFU_TEXT_REGULAR);
        mLoginEmail.setTypeface(TYPE_FACE_FONT_SFU_TEXT_REGULAR);

        mForgotPasswordButtonContainer.setTypeface(TYPE_FACE_FONT_SFU_TEXT_MEDIUM);

        mToolBar = (Toolbar) findViewById(R.id.app_bar);
        // The up arrow enabled here is handled in onOptionsItemSelected by calling onBackPressed;
        // the title is blanked so only the arrow shows.
        setSupportActionBar(mToolBar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        // The main panel's items enter in turn, with the last argument rising 100, 150, 200 and on
        // to 400 along the list.
        applyAnimationWithFinalShow(mContext, mLastgrabTitle, R.anim.animation_appear_from_nothing_tiny, 100);
        applyAnimationWithFinalShow(mContext, mWelcomeText, R.anim.animation_appear_from_nothing_tiny, 150);
        applyAnimationWithFinalShow(mContext, mSignInText, R.anim.animation_appear_from_nothing_tiny, 200);
        applyAnimationWithFinalShow(mContext, mLoginButton, R.anim.animation_appear_from_nothing_tiny, 250);
        applyAnimationWithFinalShow(mContext, mFacebookButton, R.anim.animation_appear_from_nothing_simple, 300);
        applyAnimationWithFinalShow(mContext, mLoginButton, R.anim.animation_appear_from_nothing_simple, 350);
        applyAnimationWithFinalShow(mContext, mSignUpButton, R.anim.animation_appear_from_nothing_simple, 400);
        applyAnimationWithFinalShow(mContext, mBottomText, R.anim.animation_fade_out, 300);
        // Order matters here: the CallbackManager must exist before setupListeners registers with
        // it, and recheckInputValuesListeners runs last to hide every check icon and attach the
        // text watchers.
        setupClicks();
        mCallbackManager = CallbackManager.Factory.create();
        setupListeners();
        mWebService = new WebService(mContext);
        setListenerToRootView();
        recheckInputValuesListeners();

        // Shows a login prompt only when the launching intent carries the extra "message" equal to
        // "shouldLogin"; with no extras, an empty bundle or another message nothing is shown.
        Bundle data = getIntent().getExtras();
        if (data != null) {
            if (!data.isEmpty()) {
                if (data.containsKey("message")) {
                    if (data.getString("message").equals("shouldLogin")) {
                        simpleMessage(mContext, getString(R.string.please_login_first));
                    }
                }
            }
        }

        int colorPrimary = getResources().getColor(R.color.primary);
        int colorPrimaryDark = getResources().getColor(R.color.primary_dark);

        // Attaches a Slidr swipe gesture to the activity, configured by Utils.getSliderConfig.
        Slidr.attach(this, Utils.getSliderConfig(mContext, null));
    }

    /**
     * Wires the three chooser buttons, which open a panel or start Facebook login, and the two
     * submit containers, which validate and send.
     */
    public void setupClicks() {
        mFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides all three chooser buttons; they come back only through the Facebook
                // callback's onCancel, onError or the server exchange's onError.
                applyAnimation(mContext, mFacebookButton, R.anim.animation_tap, 0);
                applyAnimationWithFinalHide(mContext, mLoginButton, R.anim.animation_disappear, 0);
                applyAnimationWithFinalHide(mContext, mSignUpButton, R.anim.animation_disappear, 100);
                applyAnimationWithFinalHide(mContext, mFacebookButton, R.anim.animation_disappear, 300);


                // Requests public_profile and email read permissions; the outcome arrives in
                // onActivityResult, which passes it to the callback registered in setupListeners.
                LoginManager.getInstance().logInWithReadPermissions((LoginSignUpActivity) mContext, Arrays.asList("public_profile", "email"));

            }
        });

        // Moves from the chooser to the login form: the buttons and main container disappear, the
        // main logo is animated onto the login form's top logo, and the form's items appear at
        // rising offsets from 200 to 500.
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyAnimation(mContext, mLoginButton, R.anim.animation_tap, 0);
                applyAnimationWithFinalHide(mContext, mLoginButton, R.anim.animation_disappear, 0);
                applyAnimationWithFinalHide(mContext, mSignUpButton, R.anim.animation_disappear, 100);
                applyAnimationWithFinalHide(mContext, mFacebookButton, R.anim.animation_disappear, 200);
                AnimationUtils.animateImageFromTo(mContext, mMainLogo, mLoginLogoTop, 300);
                applyAnimationWithFinalHide(mContext, mMainContainer, R.anim.animation_menu_disappear, 200);


                applyAnimationWithFinalShow(mContext, mLogInContainer, R.anim.animation_fade_out, 0);

                applyAnimationWithFinalShow(mContext, mLoginTopImage, R.anim.animation_appear_from_nothing_tiny, 200);
                applyAnimationWithFinalShow(mContext, mLoginWelcomeText, R.anim.animation_appear_from_nothing_tiny, 250);
                applyAnimationWithFinalShow(mContext, mLoginInfoText, R.anim.animation_appear_from_nothing_tiny, 300);
                applyAnimationWithFinalShow(mContext, mLoginEmailContainer, R.anim.animation_appear_from_nothing_tiny, 350);
                applyAnimationWithFinalShow(mContext, mLoginPasswordContainer, R.anim.animation_appear_from_nothing_tiny, 400);
                applyAnimationWithFinalShow(mContext, mLoginButtonContainer, R.anim.animation_appear_from_nothing_tiny, 450);
                applyAnimationWithFinalShow(mContext, mForgotPasswordButtonContainer, R.anim.animation_appear_from_nothing_tiny, 500);

                // Tints the back arrow with secondary_text for the form; onBackPressed puts the
                // white_text tint back when returning to the chooser.
                Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
                upArrow.setColorFilter(getResources().getColor(R.color.secondary_text), PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(upArrow);
            }
        });

        // Same transition as the login button, but into the sign-up form, whose items appear at
        // offsets from 200 to 500.
        mSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyAnimation(mContext, mSignUpButton, R.anim.animation_tap, 0);
                applyAnimationWithFinalHide(mContext, mLoginButton, R.anim.animation_disappear, 0);
                applyAnimationWithFinalHide(mContext, mSignUpButton, R.anim.animation_disappear, 100);
                applyAnimationWithFinalHide(mContext, mFacebookButton, R.anim.animation_disappear, 200);
                AnimationUtils.animateImageFromTo(mContext, mMainLogo, mSignUpLogoTop, 300);
                applyAnimationWithFinalHide(mContext, mMainContainer, R.anim.animation_menu_disappear, 200);

                applyAnimationWithFinalShow(mContext, mSignUpContainer, R.anim.animation_fade_out, 0);
                applyAnimationWithFinalShow(mContext, mSignUpTopImage, R.anim.animation_appear_from_nothing_tiny, 200);
                applyAnimationWithFinalShow(mContext, mSignUpWelcomeText, R.anim.animation_appear_from_nothing_tiny, 250);
                applyAnimationWithFinalShow(mContext, mSignUpInfoText, R.anim.animation_appear_from_nothing_tiny, 300);
                applyAnimationWithFinalShow(mContext, mSignUpUsernameContainer, R.anim.animation_appear_from_nothing_tiny, 350);
                applyAnimationWithFinalShow(mContext, mSignUpEmailContainer, R.anim.animation_appear_from_nothing_tiny, 400);
                applyAnimationWithFinalShow(mContext, mSignUpPasswordContainer, R.anim.animation_appear_from_nothing_tiny, 450);
                applyAnimationWithFinalShow(mContext, mSignUpButtonContainer, R.anim.animation_appear_from_nothing_tiny, 500);

                Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
                upArrow.setColorFilter(getResources().getColor(R.color.secondary_text), PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(upArrow);
            }
        });

        mLoginButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each missing check raises its own message, so both can appear at once; for
                // example a valid email with an empty password shows only the password message and
                // sends nothing.
                if (!(mLoginEmailCheck.getVisibility() == View.VISIBLE)) {
                    simpleMessage(mContext, getString(R.string.please_enter_proper_email));
                }
                if (!(mLoginPasswordCheck.getVisibility() == View.VISIBLE)) {
                    simpleMessage(mContext, getString(R.string.please_enter_proper_password));
                }

                // Sent only with both values proper.
                if (mLoginEmailCheck.getVisibility() == View.VISIBLE && mLoginPasswordCheck.getVisibility() == View.VISIBLE) {
                    actionLogin();
                }
            }
        });

        // Checks username, email and password in that order and shows a message for each one whose
        // check icon is not visible.
        mSignUpButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!(mSignUpUsernameCheck.getVisibility() == View.VISIBLE)) {
                    simpleMessage(mContext, getString(R.string.please_enter_proper_full_name));
                }
                if (!(mSignUpEmailCheck.getVisibility() == View.VISIBLE)) {
                    simpleMessage(mContext, getString(R.string.please_enter_proper_email));
                }
                if (!(mSignUpPasswordCheck.getVisibility() == View.VISIBLE)) {
                    simpleMessage(mContext, getString(R.string.please_enter_proper_password));
                }
                // Sent only with every value proper.
                if (mSignUpUsernameCheck.getVisibility() == View.VISIBLE && mSignUpEmailCheck.getVisibility() == View.VISIBLE
                        && mSignUpPasswordCheck.getVisibility() == View.VISIBLE) {
                    actionRegister();
                }
            }
        });
    }

    /**
     * Hides the submit container while the request is in flight; onError shows it again, and
     * success closes the screen.
     */
    public void actionLogin() {
        applyAnimationWithFinalHide(mContext, mLoginButtonContainer, R.anim.animation_fade_in_fast, 0);
        // Sends the raw text of the login email and password fields, with the logging_in string
        // passed to the request, and parses the reply as ApiResponseModel<UserModel> through the
        // TypeToken.
        mWebService.apiLogin(mContext, getString(R.string.logging_in), mLoginEmail.getText().toString(), mLoginPassword.getText().toString(), new WebService.ProcessResponse<UserModel>() {
            @Override
            public void onSuccess(ApiResponseModel<UserModel> response) {
                // Stores the returned profile and its Token, marks the session as a non-Facebook
                // login and saves, all before the activity finishes.
                SettingsService.settings.userProfile = response.Data;
                SettingsService.settings.token = response.Data.Token;
                SettingsService.settings.loggedIn = true;
                SettingsService.settings.loggedInWithFacebook = false;
                SettingsService.saveSettings();

                // Favorites and bookings are reloaded only when LastGrabApplication reports the
                // service connected; otherwise this step is skipped.
                if (LastGrabApplication.serviceConnected) {
                    LastGrabApplication.locationService.loadFavorites();
                    LastGrabApplication.locationService.loadBookings();
                }

                hideLoadingProgress(mContext);
                // validateToken is called after finish, so its request is issued while the
                // activity is closing; its error path clears the credentials that were just saved.
                finish();
                validateToken();
            }

            @Override
            public void onError(ApiResponseModel<UserModel> response) {
                applyAnimationWithFinalShow(mContext, mLoginButtonContainer, R.anim.animation_appear_from_nothing_tiny, 0);
                hideLoadingProgress(mContext);
            }
        }, new TypeToken<ApiResponseModel<UserModel>>() {
        }.getType(), false);
    }

    /**
     * Sends an empty string as the second argument. Success does nothing; the error path wipes
     * both tokens and both login flags and saves, leaving the user logged out.
     */
    public void validateToken() {
        mWebService.apiValidateToken(mContext, "", new WebService.ProcessResponse<Object>() {
            @Override
            public void onSuccess(ApiResponseModel<Object> response) {

            }

            @Override
            public void onError(ApiResponseModel<Object> response) {
                SettingsService.settings.facebookToken = "";
                SettingsService.settings.token = "";
                SettingsService.settings.loggedIn = false;
                SettingsService.settings.loggedInWithFacebook = false;
                SettingsService.saveSettings();
            }
        }, new TypeToken<ApiResponseModel<Object>>() {}.getType(), false);
    }

    /**
     * Same flow as actionLogin but sends username, email and password to the registration call,
     * and does not call validateToken afterwards.
     */
    public void actionRegister() {
        applyAnimationWithFinalHide(mContext, mSignUpButtonContainer, R.anim.animation_fade_in_fast, 0);
        mWebService.apiRegisterUser(mContext, getString(R.string.registering), mSignUpUsername.getText().toString(), mSignUpEmail.getText().toString(), mSignUpPassword.getText().toString(), new WebService.ProcessResponse<UserModel>() {
            @Override
            public void onSuccess(ApiResponseModel<UserModel> response) {
                // On success the settings are filled exactly as for an email login: profile,
                // Token, loggedIn true, loggedInWithFacebook false, then saved.
                SettingsService.settings.userProfile = response.Data;
                SettingsService.settings.token = response.Data.Token;
                SettingsService.settings.loggedIn = true;
                SettingsService.settings.loggedInWithFacebook = false;
                SettingsService.saveSettings();

                if (LastGrabApplication.serviceConnected) {
                    LastGrabApplication.locationService.loadFavorites();
                    LastGrabApplication.locationService.loadBookings();
                }

                hideLoadingProgress(mContext);
                finish();
            }

            @Override
            public void onError(ApiResponseModel<UserModel> response) {
                applyAnimationWithFinalShow(mContext, mSignUpButtonContainer, R.anim.animation_appear_from_nothing_tiny, 0);
                hideLoadingProgress(mContext);
            }
        }, new TypeToken<ApiResponseModel<UserModel>>() {
        }.getType(), false);
    }

    /**
     * Registers one callback on the LoginManager singleton, bound to mCallbackManager, that
     * handles every Facebook login outcome on this screen.
     */
    public void setupListeners() {
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The Facebook access token and flag are saved before the server call, so they
                // stay in settings even when the later exchange fails.
                SettingsService.settings.facebookToken = loginResult.getAccessToken().getToken();
                SettingsService.settings.loggedInWithFacebook = true;
                SettingsService.saveSettings();
                Log.e("foreground", "Authorized with facebook");

                // Exchanges the stored Facebook token with the server; on success it stores the
                // profile, sets registeredWithFacebook and loggedInWithFacebook, sets loggedIn to
                // false and does not write token.
                mWebService.apiRegisterWithFacebookToken(mContext, getString(R.string.logging_in), new WebService.ProcessResponse<UserModel>() {
                    @Override
                    public void onSuccess(ApiResponseModel<UserModel> response) {
                        SettingsService.settings.userProfile = response.Data;
                        SettingsService.settings.registeredWithFacebook = true;
                        SettingsService.settings.loggedInWithFacebook = true;
                        SettingsService.settings.loggedIn = false;
                        SettingsService.saveSettings();
                        Log.e("foreground", "Logged with facebook");

                        if (LastGrabApplication.serviceConnected) {
                            LastGrabApplication.locationService.loadFavorites();
                            LastGrabApplication.locationService.loadBookings();
                        }

                        hideLoadingProgress(mContext);
                        finish();
                    }

                    @Override
                    public void onError(ApiResponseModel<UserModel> response) {
                        // Brings back the three chooser buttons hidden by the Facebook click, with
                        // offsets 200, 100 and 0 so the Facebook button returns first.
                        applyAnimationWithFinalShow(mContext, mLoginButton, R.anim.animation_appear_from_nothing_tiny, 200);
                        applyAnimationWithFinalShow(mContext, mSignUpButton, R.anim.animation_appear_from_nothing_tiny, 100);
                        applyAnimationWithFinalShow(mContext, mFacebookButton, R.anim.animation_appear_from_nothing_tiny, 0);
                        hideLoadingProgress(mContext);
                    }
                }, new TypeToken<ApiResponseModel<UserModel>>() {}.getType(), false);
            }


            // Cancelling only restores the buttons; settings are left untouched because nothing
            // has been stored yet on this path.
            @Override
            public void onCancel() {
                applyAnimationWithFinalShow(mContext, mLoginButton, R.anim.animation_appear_from_nothing_tiny, 200);
                applyAnimationWithFinalShow(mContext, mSignUpButton, R.anim.animation_appear_from_nothing_tiny, 100);
                applyAnimationWithFinalShow(mContext, mFacebookButton, R.anim.animation_appear_from_nothing_tiny, 0);
                Log.e("foreground", "Cancel facebook");
            }

            // A Facebook error restores the buttons the same way and writes nothing to settings.
            @Override
            public void onError(FacebookException error) {
                applyAnimationWithFinalShow(mContext, mLoginButton, R.anim.animation_appear_from_nothing_tiny, 200);
                applyAnimationWithFinalShow(mContext, mSignUpButton, R.anim.animation_appear_from_nothing_tiny, 100);
                applyAnimationWithFinalShow(mContext, mFacebookButton, R.anim.animation_appear_from_nothing_tiny, 0);
                Log.e("foreground", "Error facebook");
            }
        });
    }

    /**
     * Hands the result to the CallbackManager; without this step the callback registered in
     * setupListeners would never be invoked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook login processing
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returning true keeps the menu inflated from menu_clear on the toolbar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_clear, menu);
        return true;
    }

    /**
     * The toolbar's home item is routed to onBackPressed, so the up arrow steps back through the
     * panels exactly as the back key does; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Three cases: login form open returns to the chooser, sign-up form open returns to the
     * chooser, and otherwise the activity closes. The login form is tested first.
     */
    @Override
    public void onBackPressed() {
        hideSoftKeyboard(mContext);

        if (mLogInContainer.getVisibility() == View.VISIBLE) {
            // The main container is made visible directly because the panel transition had hidden
            // it; its items then animate back in at the same offsets used in onCreate.
            mMainContainer.setVisibility(View.VISIBLE);
            applyAnimationWithFinalShow(mContext, mLastgrabTitle, R.anim.animation_appear_from_nothing_tiny, 100);
            applyAnimationWithFinalShow(mContext, mWelcomeText, R.anim.animation_appear_from_nothing_tiny, 150);
            applyAnimationWithFinalShow(mContext, mSignInText, R.anim.animation_appear_from_nothing_tiny, 200);
            applyAnimationWithFinalShow(mContext, mLoginButton, R.anim.animation_appear_from_nothing_tiny, 250);
            applyAnimationWithFinalShow(mContext, mFacebookButton, R.anim.animation_appear_from_nothing_simple, 300);
            applyAnimationWithFinalShow(mContext, mLoginButton, R.anim.animation_appear_from_nothing_simple, 350);
            applyAnimationWithFinalShow(mContext, mSignUpButton, R.anim.animation_appear_from_nothing_simple, 400);
            // The logo travels from the login form's top slot back to the main logo position,
            // reversing the move made by the login button.
            AnimationUtils.animateImageFromTo(mContext, mLoginLogoTop, mMainLogo, 300);
            applyAnimationWithFinalHide(mContext, mLogInContainer, R.anim.animation_fade_in_fast, 0);

            // Puts back the white_text tint on the arrow, undoing the secondary_text tint applied
            // when the form opened.
            Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
            upArrow.setColorFilter(getResources().getColor(R.color.white_text), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);

            // Clearing the password makes its length 0, so its watcher hides the check icon and a
            // reopened form starts without a stale check.
            mLoginPassword.setText("");
            mLoginEmail.setText("");
        } else if (mSignUpContainer.getVisibility() == View.VISIBLE) {
            mMainContainer.setVisibility(View.VISIBLE);
            applyAnimationWithFinalShow(mContext, mLastgrabTitle, R.anim.animation_appear_from_nothing_tiny, 100);
            applyAnimationWithFinalShow(mContext, mWelcomeText, R.anim.animation_appear_from_nothing_tiny, 150);
            applyAnimationWithFinalShow(mContext, mSignInText, R.anim.animation_appear_from_nothing_tiny, 200);
            applyAnimationWithFinalShow(mContext, mLoginButton, R.anim.animation_appear_from_nothing_tiny, 250);
            applyAnimationWithFinalShow(mContext, mFacebookButton, R.anim.animation_appear_from_nothing_simple, 300);
            applyAnimationWithFinalShow(mContext, mLoginButton, R.anim.animation_appear_from_nothing_simple, 350);
            applyAnimationWithFinalShow(mContext, mSignUpButton, R.anim.animation_appear_from_nothing_simple, 400);
            // Reverses the sign-up transition, moving the logo from the sign-up top slot back to
            // the main logo position.
            AnimationUtils.animateImageFromTo(mContext, mSignUpLogoTop, mMainLogo, 300);
            applyAnimationWithFinalHide(mContext, mSignUpContainer, R.anim.animation_fade_in_fast, 0);

            Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
            upArrow.setColorFilter(getResources().getColor(R.color.white_text), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);

            // Clearing the username and password likewise fires their watchers, which hide those
            // check icons because the text is now empty.
            mSignUpUsername.setText("");
            mSignUpPassword.setText("");
            mSignUpEmail.setText("");

        } else {
            // With neither form open the activity closes, using the reverse of the transition
            // played in onCreate.
            supportFinishAfterTransition();
            overridePendingTransition(R.anim.animation_fade_out_fast, R.anim.slide_out_bottom);
        }


    }

    /**
     * Watches every layout pass of the content view to detect the soft keyboard and give the
     * visible form more room while it is open.
     */
    public void setListenerToRootView() {
        final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The root view's height minus the content view's height; for example root
                        // 1920 and content 1200 give 720, which takes the keyboard branch, while
                        // content 1850 gives 70 and takes the closed branch.
                        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();

                        if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                            // Runs only on the change from closed to open, setting the visible
                            // form's top spacer weight to 0; the flag set afterwards stops repeat
                            // passes from doing it again.
                            if (!keyboardIsOpened) {
                                if (mSignUpContainer.getVisibility() == View.VISIBLE) {
                                    LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) mSignUpTopWeight.getLayoutParams();
                                    param.weight = 0.0f;
                                }
                                if (mLogInContainer.getVisibility() == View.VISIBLE) {
                                    LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) mLoginTopWeight.getLayoutParams();
                                    param.weight = 0.0f;
                                }

                            }
                            keyboardIsOpened = true;
                        } else {
                            // On the change from open to closed the spacer weight goes back to
                            // 0.5, and only for a form that is visible at that moment.
                            if (keyboardIsOpened) {
                                if (mSignUpContainer.getVisibility() == View.VISIBLE) {
                                    LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) mSignUpTopWeight.getLayoutParams();
                                    param.weight = 0.5f;
                                }
                                if (mLogInContainer.getVisibility() == View.VISIBLE) {
                                    LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) mLoginTopWeight.getLayoutParams();
                                    param.weight = 0.5f;
                                }
                            }
                            keyboardIsOpened = false;
                        }
                    }
                });
    }

    /**
     * Sends the login email field to the password-reset call; it is reached only from the
     * forgot-password button after that email passes the check there.
     */
    public void actionResetPassword() {
        mWebService.apiForgotPassword(mContext, getString(R.string.resetting_password), mLoginEmail.getText().toString(), new WebService.ProcessResponse<TokenModel>() {
            @Override
            public void onSuccess(ApiResponseModel<TokenModel> response) {
                // The success message joins the ett_nytt string with the email, and passes the
                // kolla_din string as the second argument; the error path shows fixed strings.
                simpleMessage(mContext, getString(R.string.ett_nytt) + "" + mLoginEmail.getText().toString(), getString(R.string.kolla_din));

            }

            @Override
            public void onError(ApiResponseModel<TokenModel> response) {
                simpleMessage(mContext, getString(R.string.your_password_cannot_be_reset), getString(R.string.something_go_wrong));
            }
        }, new TypeToken<ApiResponseModel<TokenModel>>() {
        }.getType(), false);
    }

    /**
     * Every check icon starts GONE, so no submit handler will send until the user types input that
     * the watchers accept.
     */
    public void recheckInputValuesListeners() {
        mLoginPasswordCheck.setVisibility(View.GONE);
        mLoginEmailCheck.setVisibility(View.GONE);

        mSignUpUsernameCheck.setVisibility(View.GONE);
        mSignUpPasswordCheck.setVisibility(View.GONE);
        mSignUpEmailCheck.setVisibility(View.GONE);

        mForgotPasswordButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyAnimation(mContext, mForgotPasswordButtonContainer, R.anim.animation_tap, 0);
                // Reset runs only for a non-empty email that passes isEmailValid; otherwise the
                // user is asked to enter one.
                if (mLoginEmail.getText().toString().length() > 0 && isEmailValid(mLoginEmail.getText().toString())) {
                    actionResetPassword();
                } else {
                    simpleMessage(mContext, getString(R.string.please_enter_your_email));
                }
            }
        });

        mLoginEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field itself rather than s. The bang animation plays only when the
                // icon is GONE and the hide only when it is VISIBLE, so typing more valid
                // characters does not replay the animation.
                if (isEmailValid(mLoginEmail.getText().toString())) {
                    if (mLoginEmailCheck.getVisibility() == View.GONE) {
                        applyAnimationWithFinalShow(mContext, mLoginEmailCheck, R.anim.animation_bang, 0);
                    }
                } else {
                    if (mLoginEmailCheck.getVisibility() == View.VISIBLE) {
                        applyAnimationWithFinalHide(mContext, mLoginEmailCheck, R.anim.animation_disappear, 0);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mLoginPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty password is accepted: typing "x" shows the check, and deleting
                // back to an empty field hides it.
                if (mLoginPassword.getText().toString().length() > 0) {
                    if (mLoginPasswordCheck.getVisibility() == View.GONE) {
                        applyAnimationWithFinalShow(mContext, mLoginPasswordCheck, R.anim.animation_bang, 0);
                    }
                } else {
                    if (mLoginPasswordCheck.getVisibility() == View.VISIBLE) {
                        applyAnimationWithFinalHide(mContext, mLoginPasswordCheck, R.anim.animation_disappear, 0);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mSignUpEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The sign-up email uses the same isEmailValid rule and show-once, hide-once logic
                // as the login email.
                if (isEmailValid(mSignUpEmail.getText().toString())) {
                    if (mSignUpEmailCheck.getVisibility() == View.GONE) {
                        applyAnimationWithFinalShow(mContext, mSignUpEmailCheck, R.anim.animation_bang, 0);
                    }
                } else {
                    if (mSignUpEmailCheck.getVisibility() == View.VISIBLE) {
                        applyAnimationWithFinalHide(mContext, mSignUpEmailCheck, R.anim.animation_disappear, 0);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mSignUpPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // As with login, the sign-up password needs only one or more characters.
                if (mSignUpPassword.getText().toString().length() > 0) {
                    if (mSignUpPasswordCheck.getVisibility() == View.GONE) {
                        applyAnimationWithFinalShow(mContext, mSignUpPasswordCheck, R.anim.animation_bang, 0);
                    }
                } else {
                    if (mSignUpPasswordCheck.getVisibility() == View.VISIBLE) {
                        applyAnimationWithFinalHide(mContext, mSignUpPasswordCheck, R.anim.animation_disappear, 0);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mSignUpUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A username is accepted once it has at least one character; the submit handler's
                // message for this field refers to the full name.
                if (mSignUpUsername.getText().toString().length() > 0) {
                    if (mSignUpUsernameCheck.getVisibility() == View.GONE) {
                        applyAnimationWithFinalShow(mContext, mSignUpUsernameCheck, R.anim.animation_bang, 0);
                    }
                } else {
                    if (mSignUpUsernameCheck.getVisibility() == View.VISIBLE) {
                        applyAnimationWithFinalHide(mContext, mSignUpUsernameCheck, R.anim.animation_disappear, 0);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts a Flurry analytics session with the given key each time the activity becomes
        // visible; onStop ends it, so sessions pair with the start and stop of the lifecycle.
        FlurryAgent.onStartSession(mContext, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(mContext);
    }
}
