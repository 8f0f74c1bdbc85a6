/*
 * Builds and holds one process-wide instance that creates the app's services at startup and wires
 * them together: storage, settings, web service, user, course, progress, achievement, sound and
 * experience managers. Feature flags come from boolean resources. Progress events schedule popups
 * on the main-thread handler, login changes reset or sync progress and toggle a manifest receiver,
 * and web-service authentication failures are routed to dialogs. Callers then load courses with
 * initialize() or initializeFromCache(), which run a one-time component setup. Several helpers are
 * created lazily by their getters, and the current activity must be registered through
 * setActivity() for dialogs, location and keyboard helpers.
 */
package com.zenradex.app;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.Response;
import com.crittercism.app.Crittercism;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zenradex.app.dialogs.ActivateAccountDialog;
import com.zenradex.app.dialogs.AppDialog;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.fragments.LoginFragment;
import com.zenradex.app.views.ImageViewManager;
import com.zenradex.app.xapp.XAppManager;
import com.zenradex.app.xapp.XAppReceiver;
import com.zenradex.core.CourseManager;
import com.zenradex.core.ImageManager;
import com.zenradex.core.NotificationManager;
import com.zenradex.core.ProgressManager;
import com.zenradex.core.SettingsManager;
import com.zenradex.core.SoundService;
import com.zenradex.core.StorageService;
import com.zenradex.core.UserManager;
import com.zenradex.core.gcm.RegistrationIntentService;
import com.zenradex.core.models.Module;
import com.zenradex.core.models.UserCourse;
import com.zenradex.core.web.AuthenticationResolver;
import com.zenradex.core.web.AuthenticationResult;
import com.zenradex.core.web.NetworkStateReceiver;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ProfileResult;
import com.zenradex.core.web.PushResult;
import com.zenradex.core.web.ServiceError;
import com.zenradex.core.web.ServiceResult;
import com.zenradex.core.web.WebService;

import java.util.Date;
import java.util.Locale;

public class App extends Application {

    /**
     * Callback for initialize() and initializeUserComponents(); initializeUserComponents() guards
     * its listeners so at most one of these methods fires per call.
     */
    public interface InitializationListener {
        void onSuccess();
        void onError();
    }

    /**
     * Assigned in onCreate(), so getInstance() returns null until the application object has been
     * created.
     */
    private static App app;

    /**
     * These flags are read once from boolean resources in onCreate(), so they change per resource
     * set, not at runtime.
     */
    private boolean isOneApp;
    private boolean isPlayEnabled;
    private boolean isPlaygroundEnabled;
    private boolean isLocalizationEnabled;
    private boolean isDiscussionEnabled;
    private boolean isStartupLoginEnabled;
    private boolean isLoginMandatory;
    /**
     * Not a resource flag: promptLocation() sets it once it gets past its activity check, and
     * setActivity() prompts again only while it is false.
     */
    private boolean isLocationPrompt;

    private StorageService storage;
    private WebService webService;
    private CourseManager courseManager;
    private UserManager userManager;
    private ProgressManager progressManager;
    private AchievementManager achievementManager;
    private ImageManager imageManager;
    private SettingsManager settingsManager;
    private SoundService soundService;
    private ExperienceManager experienceManager;
    private Tracker analyticsTracker;
    private Handler handler;
    /**
     * Set once courses are loaded by initialize() or initializeFromCache(); resetCourse() and
     * uninitialize() clear it so the next call loads again.
     */
    private boolean isInitialized;
    private AppActivity activity;
    private XAppManager xAppManager;
    private ImageViewManager imageViewManager;
    private NotificationManager notificationManager;
    /**
     * Guards the one-time cache load in getProgressManager().
     */
    private boolean isProgressInitialized;
    /**
     * Guards initializeComponents(); nothing clears it, so that setup runs at most once per
     * process.
     */
    private boolean isComponentsInitialized;

    public static App getInstance() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Resources resources = getResources();
        isOneApp = resources.getBoolean(R.bool.is_one_app);
        isPlayEnabled = resources.getBoolean(R.bool.is_play_enabled);
        isPlaygroundEnabled = resources.getBoolean(R.bool.is_playground_enabled);
        isLocalizationEnabled = resources.getBoolean(R.bool.is_localization_enabled);
        isDiscussionEnabled = resources.getBoolean(R.bool.is_discussion_enabled);
        isStartupLoginEnabled = resources.getBoolean(R.bool.is_startup_login_enabled);
        isLoginMandatory = resources.getBoolean(R.bool.is_login_mandatory);

        // The no-argument Handler binds to the looper of the thread running onCreate(), the main
        // thread, so the popups posted below run on the UI thread.
        handler = new Handler();

        // Assigned before any manager is built, so getInstance() already returns this object for
        // the rest of startup.
        app = this;
        storage = new StorageService(this);
        // Construction follows the constructor dependencies: storage, then settings, then the web
        // service that needs both, then the managers that need the web service.
        settingsManager = new SettingsManager(this, storage, isLocalizationEnabled());

        webService = new WebService(
                this,
                storage,
                settingsManager,
                getString(R.string.client_id),
                getString(R.string.client_secret));

        userManager = new UserManager(webService, storage);
        courseManager = new CourseManager(storage, webService);

        soundService = new SoundService(this, settingsManager);
        // getImageManager() creates the lazily built image manager here, so it exists from
        // startup.
        achievementManager = new AchievementManager(getImageManager(), storage, soundService);

        progressManager = new ProgressManager(webService, storage, courseManager, userManager, achievementManager);
        experienceManager = new ExperienceManager(this);

        // The course reset happens before any listener is attached, so it triggers none of the
        // callbacks below.
        if (settingsManager.shouldResetCourse()) {
            courseManager.reset();
        }

        progressManager.setProgressListener(new ProgressManager.ProgressListener() {
            // Three states: null means the receiver has not been set since start, so the first
            // push result always sets it; after that it is toggled only when the wanted state
            // changes.
            Boolean isBroadcastEnabled;

            @Override
            public void onSignificantProgress() {
                // The check runs when the delayed task fires, not when it is posted. Example: a
                // dialog opened 10 s before the event is 13 s old when this runs, so the popup is
                // skipped.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the popup only if no dialog was opened in the last 30 s, so it does
                        // not stack on a recent dialog.
                        if (experienceManager.canShowDialog() && System.currentTimeMillis() - AppDialog.getLastOpenedMillis() >= 30 * 1000) {
                            experienceManager.showProgressPopup();
                        }
                    }
                }, 3 * 1000);
            }

            @Override
            public void onLevelUp(final int fromLevel, int levelXp, final int fromXp, final int toXp) {
                // Level-up popups are shown only to authenticated users in one-app builds.
                if (!userManager.isAuthenticated() || !isOneApp())
                    return;

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (experienceManager.canShowDialog()) {
                            experienceManager.showLevelUpPopup(fromLevel, fromXp, toXp);
                        }
                    }
                }, 3 * 1000);
            }

            @Override
            public void onPushCompleted(PushResult result) {
                // One-app builds never toggle the network receiver here.
                if (isOneApp())
                    return;

                // The network receiver is enabled only when unpushed changes remain and the push
                // failed for lack of connection; success, any other error, or nothing pending
                // disables it.
                if (progressManager.hasChanges() && !result.isSuccessful() && result.getError() == ServiceError.NO_CONNECTION) {
                    if (isBroadcastEnabled == null || !isBroadcastEnabled) {
                        toggleBroadcastReceiver(NetworkStateReceiver.class, true);
                        isBroadcastEnabled = true;
                    }
                } else {
                    if (isBroadcastEnabled == null || isBroadcastEnabled) {
                        toggleBroadcastReceiver(NetworkStateReceiver.class, false);
                        isBroadcastEnabled = false;
                    }
                }
            }

            @Override
            public void onModuleCompleted(final Module module) {
                // Module completion waits 1.5 s, shorter than the 3 s used for the other popups,
                // and canShowDialog() is checked when the task runs.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (experienceManager.canShowDialog()) {
                            experienceManager.showModuleCompletedDialog(module);
                        }
                    }
                }, 1500);
            }
        });

        // Non-one-app builds react to login state; one-app builds instead copy progress changes
        // into the loaded profile.
        if (!isOneApp()) {
            userManager.addListener(new UserManager.Listener() {
                @Override
                public void onStateChanged(UserManager user, int state) {
                    switch (state) {
                        case UserManager.STATE_LOGGED_OUT:
                            progressManager.reset();
                            achievementManager.resetIgnored();
                            toggleBroadcastReceiver(XAppReceiver.class, false);
                            break;
                        case UserManager.STATE_LOGGED_IN:
                            progressManager.sync();
                            toggleBroadcastReceiver(XAppReceiver.class, true);
                            break;
                        case UserManager.STATE_RESET:
                            achievementManager.resetIgnored();
                            break;
                    }

                    // After any state change, an authenticated user's id and name are set as the
                    // crash-report username in the form "id - name".
                    if (userManager.isAuthenticated()) {
                        Crittercism.setUsername(userManager.getId() + " - " +userManager.getName());
                    }
                }
            });
        } else {
            progressManager.addListener(new ProgressManager.Listener() {
                @Override
                public void onProgressChange(Integer skillId, int value) {
                    // Without a skill id or a loaded profile there is nothing to update.
                    if (skillId == null) return;
                    if (getUserManager().getProfile() == null) return;
                    UserCourse userCourse = getUserManager().getProfile().getSkill(skillId);
                    // The value is divided by 100 as a float, so 75 is stored as 0.75.
                    if (userCourse != null)
                        userCourse.setProgress((float)value/100);
                }

                @Override
                public void onModuleChange(int moduleId) {

                }

                @Override
                public void onLessonChange(int lessonId) {

                }

                @Override
                public void onGlobalChange() {

                }
            });
        }

        // Every authentication failure the web service reports is passed to
        // handleAuthenticationError(), which decides when the resolver's listener is answered.
        webService.setAuthenticationResolver(new AuthenticationResolver() {
            @Override
            public void resolve(AuthenticationResult result, Listener listener) {
                handleAuthenticationError(result, listener);
            }
        });

        Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");

        if (Build.VERSION.SDK_INT >= 21) {
            getPackageManager().getUserBadgedLabel("", android.os.Process.myUserHandle());
        }

        // Applies the stored language before any activity is created.
        setApplicationLanguage();
    }

    public AppActivity getActivity() {
        return activity;
    }

    /**
     * Each activity registers itself here; the location prompt is retried on each registration
     * until promptLocation() has passed its activity check.
     */
    public void setActivity(AppActivity appActivity) {
        activity = appActivity;
        if (!isLocationPrompt) {
            promptLocation();
        }
    }

    public StorageService getStorage() {
        return storage;
    }

    public WebService getWebService() {
        return webService;
    }

    public CourseManager getCourseManager() {
        return courseManager;
    }

    /**
     * Created on first call; onCreate() makes that call when building the achievement manager.
     */
    public ImageManager getImageManager() {
        if (imageManager == null) {
            imageManager = new ImageManager(this, storage);
        }
        return imageManager;
    }

    public UserManager getUserManager() { return userManager; }

    /**
     * The first call loads cached progress; listeners attached in onCreate() are already in place
     * when that load runs.
     */
    public ProgressManager getProgressManager() {
        if (!isProgressInitialized) {
            progressManager.initializeFromCache();
            isProgressInitialized = true;
        }
        return progressManager;
    }

    public AchievementManager getAchievementManager() {
        return achievementManager;
    }

    public SettingsManager getSettings() {
        return settingsManager;
    }

    public SoundService getSoundService() {
        return soundService;
    }

    public ExperienceManager getExperience() {
        return experienceManager;
    }


    /**
     * Succeeds at once if courses are already loaded; otherwise loads them, marks the app
     * initialized and runs initializeComponents() before notifying. On failure the flag stays
     * false, so a later call tries again.
     */
    public void initialize(final InitializationListener listener) {
        if (isInitialized) {
            listener.onSuccess();
            return;
        }

        courseManager.initialize(new CourseManager.RequestListener() {
            @Override
            public void onSuccess() {
                isInitialized = true;
                initializeComponents();
                listener.onSuccess();
            }

            @Override
            public void onFailure() {
                listener.onError();
            }
        });
    }

    /**
     * Loads cached progress, syncs it for authenticated non-one-app users, initializes the
     * Facebook SDK, starts push registration and prompts for location.
     */
    public void initializeComponents() {
        if (!isComponentsInitialized) {
            getProgressManager();
            if (userManager.isAuthenticated()) {
                if (!isOneApp)
                    progressManager.sync();
            }
            FacebookSdk.sdkInitialize(getApplicationContext());
            updateGcm();
            promptLocation();
            isComponentsInitialized = true;
        }
    }

    /**
     * Does nothing unless location is enabled in settings. With permission granted the location is
     * sent at once. Otherwise location is turned off instead of asking when the package is the one
     * named below or a location choice was already stored; else the user is asked and the answer
     * is stored. Exceptions are logged as handled.
     */
    private void promptLocation() {
        if (settingsManager.isLocationEnabled()) {
            try {
                if (getActivity() == null) return;
                if (getActivity().hasLocationPermissions()) {
                    updateLocation();
                } else {
                    if (getPackageName().equals("com.zenradex.cplusplus") || settingsManager.isLocationSet()) {
                        settingsManager.setIsLocationEnabled(false);
                    } else
                    getActivity().promptLocationPermissions(new AppActivity.PermissionRequestCallback() {
                        @Override
                        public void onResponse(boolean permission, boolean showRationale) {
                            settingsManager.setIsLocationEnabled(permission);
                            if (permission) {
                                updateLocation();
                            }
                        }
                    });

                }
            } catch (Exception e) {
                Crittercism.logHandledException(e);
            }
        }
        // The return above skips this line, so a missing activity leaves the flag false and the
        // next setActivity() call runs the prompt again.
        isLocationPrompt = true;
    }

    /**
     * Prefers the GPS fix when no network fix exists or the GPS accuracy radius is smaller.
     * Example: network 50 m and GPS 10 m picks GPS. The chosen fix is sent with the current date,
     * and the null listener means the response is ignored.
     */
    private void updateLocation() {
        Location loc = null;
        LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // Below API 23 location permissions are granted at install time, so no runtime check is
        // made.
        if (Build.VERSION.SDK_INT < 23
                || checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Location gpsLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (gpsLoc != null) {
                    if (loc == null) loc = gpsLoc;
                    else if (gpsLoc.getAccuracy() < loc.getAccuracy()) loc = gpsLoc;
                }
            }
            if (loc != null) {
                webService.request(ServiceResult.class, "SetDeviceLocation",
                        ParamMap.create().add("latitude", loc.getLatitude())
                                .add("longitude", loc.getLongitude())
                                .add("date", new Date()), null);
            }
        }
    }

    private void updateGcm() {
        if (checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }

    /**
     * Returns true only when Play services report SUCCESS; user-resolvable errors show the Play
     * services error dialog over the current activity, and any exception yields false.
     */
    private boolean checkPlayServices() {
        boolean result = false;
        try {
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
            if (resultCode != ConnectionResult.SUCCESS) {
                if (apiAvailability.isUserResolvableError(resultCode)) {
                    apiAvailability.getErrorDialog(getActivity(), resultCode, 9000).show();
                }
            } else {
                result = true;
            }
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * The keyboard is requested only if the view actually takes focus.
     */
    public void showSoftKeyboard(View view) {
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Returns true only when a focused view existed; otherwise it hides the keyboard through the
     * decor view's window token and returns false. Requires a registered activity.
     */
    public boolean hideSoftKeyboard() {
        boolean isKeyboardHidden = false;
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (activity.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            isKeyboardHidden = true;
        } else {
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getApplicationWindowToken(), 0);
        }
        return isKeyboardHidden;
    }

    /**
     * Synchronized so concurrent first calls create only one tracker.
     */
    public synchronized Tracker getTracker() {
        if (analyticsTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analyticsTracker = analytics.newTracker(R.xml.analytics);
        }
        return analyticsTracker;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Synchronous counterpart of initialize() that uses cached data. One-app builds set up
     * components before loading courses, whatever the cache holds. Other builds load the full
     * cache first, then on success start a course update with no listener and set up components.
     * Returns whether the app is now initialized.
     */
    public boolean initializeFromCache() {
        if (isInitialized) {
            return true;
        }

        if (isOneApp) {
            initializeComponents();
            isInitialized = courseManager.initializeCoursesFromCache();
        }
        else {
            isInitialized = courseManager.initializeFromCache();
            if (isInitialized) {
                courseManager.update(null);
                initializeComponents();
            }
        }

        return isInitialized;
    }

    /**
     * Always true in non-one-app builds; in one-app builds it needs a loaded profile whose id
     * matches the user id and a loaded course list.
     */
    public boolean isUserComponentInitialized() {
        return !isOneApp() || (getUserManager().getProfile() != null && getUserManager().getId() == getUserManager().getProfile().getId()
                && getCourseManager().getCourses() != null);
    }

    /**
     * Requests a profile update only when the profile is missing or belongs to another id, but
     * always requests a course update. Whichever response first makes the check pass or reports
     * failure answers the listener.
     */
    public void initializeUserComponents(final InitializationListener listener) {
        if (isUserComponentInitialized()) {
            listener.onSuccess();
            return;
        }

        // A one-element array lets both anonymous listeners share a mutable flag, since captured
        // locals must be effectively final.
        final boolean[] resp = new boolean[1];
        resp[0] = false;
        if (getUserManager().getProfile() == null
                || getUserManager().getId() != getUserManager().getProfile().getId()) {
            getUserManager().updateProfile(new Response.Listener<ProfileResult>() {
                @Override
                public void onResponse(ProfileResult response) {
                    if (resp[0]) return;
                    if (isUserComponentInitialized()) {
                        listener.onSuccess();
                        resp[0] = true;
                    } else if (!response.isSuccessful()) {
                        listener.onError();
                        resp[0] = true;
                    }
                }
            });
        }

        getCourseManager().updateCourses(new CourseManager.RequestListener() {
            @Override
            public void onSuccess() {
                if (resp[0]) return;
                if (isUserComponentInitialized()) {
                    listener.onSuccess();
                    resp[0] = true;
                }
            }

            @Override
            public void onFailure() {
                if (resp[0]) return;
                listener.onError();
                resp[0] = true;
            }
        });

    }

    /**
     * Clearing the flag makes the next initialize() reload courses after the reset, and the web
     * service is made to authenticate again.
     */
    public void resetCourse() {
        isInitialized = false;
        courseManager.reset();
        webService.forceAuthentication();
    }

    /**
     * Created on first call and reused afterwards, as with the two getters below.
     */
    public XAppManager getXAppManager() {
        if (xAppManager == null) {
            xAppManager = new XAppManager(this, webService);
        }
        return xAppManager;
    }

    public ImageViewManager getImageViewManager() {
        if (imageViewManager == null) {
            imageViewManager = new ImageViewManager(this);
        }
        return imageViewManager;
    }

    public NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = new NotificationManager(webService);
        }
        return notificationManager;
    }

    /**
     * For fault 1 a login dialog is shown, and its positive button opens the login screen;
     * onResult(0) is still called at once. For fault 2 the activation dialog takes over the
     * listener and the method returns without answering it. Any other case answers onResult(0).
     */
    private void handleAuthenticationError(AuthenticationResult result, AuthenticationResolver.Listener listener) {
        ServiceError error = result.getError();
        if (error != null) {
            if (error.hasFault(1)) {
                MessageDialog.create(getActivity(), R.string.external_logout_title, R.string.external_logout_message
                        , R.string.action_login, R.string.action_cancel
                        , new MessageDialog.Listener() {
                    @Override
                    public void onResult(int result) {
                        if (result == DialogInterface.BUTTON_POSITIVE) {
                            getActivity().navigate(LoginFragment.createBackStackAware());
                        }
                    }

                }).show(getActivity().getSupportFragmentManager());
            }
            if (error.hasFault(2)) {
                ActivateAccountDialog activateAccountDialog = new ActivateAccountDialog();
                activateAccountDialog.setListener(listener);
                activateAccountDialog.show(getActivity().getSupportFragmentManager());
                return;
            }
        }

        listener.onResult(0);
    }

    /**
     * Builds a Locale from the stored language, makes it the JVM default and updates the base
     * context's resources, so strings loaded afterwards use it.
     */
    public void setApplicationLanguage() {
        Locale locale = new Locale(getSettings().getLanguage());
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    public boolean isOneApp() {
        return isOneApp;
    }

    public boolean isPlayEnabled() {
        return isPlayEnabled;
    }

    public boolean isPlaygroundEnabled() {
        return isPlaygroundEnabled;
    }

    public boolean isLocalizationEnabled() {
        return isLocalizationEnabled;
    }

    public boolean isDiscussionEnabled() {
        return isDiscussionEnabled;
    }

    /**
     * Mandatory login implies startup login even when the startup flag is false.
     */
    public boolean isStartupLoginEnabled() {
        return isStartupLoginEnabled || isLoginMandatory;
    }

    public boolean isLoginMandatory() {
        return isLoginMandatory;
    }

    /**
     * Only the loaded flag is cleared; component setup is not repeated, because its own flag stays
     * set.
     */
    public void uninitialize() {
        isInitialized = false;
    }

    /**
     * Persistently enables or disables a manifest receiver, so it stays in that state across
     * restarts; DONT_KILL_APP keeps the process running through the change.
     */
    public void toggleBroadcastReceiver(Class receiverClass, boolean enable) {
        int status = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        ComponentName receiver = new ComponentName(getApplicationContext(), receiverClass);
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(receiver, status, PackageManager.DONT_KILL_APP);
    }

    /**
     * Looks up a string resource by name at runtime; getIdentifier() returns 0 when no such
     * resource exists, so defaultString is returned in that case.
     */
    public String getStringById(String id, String defaultString) {
        int stringId = getResources().getIdentifier(id, "string", getPackageName());
        if (stringId != 0)
            return getString(stringId);
        return defaultString;
    }
}
