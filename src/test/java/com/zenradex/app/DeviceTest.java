/*
 * Robolectric tests of what the app reports about the device, driven through Journey's sign-in and
 * launch helpers and checked against the stub server's device records. Each test first sets up the
 * shadowed system services (last known locations, granted permissions, Play services). It then
 * polls the main looper with MainLooper.runFor until the server shows the expected record or the
 * time runs out.
 */
package com.zenradex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonObject;
import com.zenradex.core.ProgressManager;
import com.zenradex.core.gcm.RegistrationIntentService;
import com.zenradex.core.web.NetworkStateReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** The location report, push registration, progress synced when the network returns, crash reporting and analytics. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest extends Journey {

    /** Play services present on the run's device (org.robolectric:shadows-playservices is not served at 4.18.1). */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    private LocationManager locations;

    @Before
    public void locationManager() {
        // Fetched for each test, since each test gets a new App and so a new shadowed
        // LocationManager.
        locations = (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
    }

    private static Location at(String provider, double latitude, double longitude, float accuracy) {
        // Accuracy is a radius in metres, so a smaller value means a better fix.
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        return location;
    }

    /** The user answers the permission prompt that the activity shows. */
    private static void answer(ProfileActivity activity, boolean allow) {
        // Robolectric shows no dialog; the test takes the last request the activity made and
        // answers it itself.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Granting in the shadow app first makes later permission checks agree with the answer.
        if (allow)
            shadowOf(App.getInstance()).grantPermissions(request.requestedPermissions);
        // A single result is passed, which matches a request for one permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void locationAllowedAtThePromptIsKeptForTheAccount() throws Exception {
        // A network fix with accuracy 900 and a GPS fix with accuracy 12: the report must pick the
        // GPS one, since 12 < 900.
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(LocationManager.NETWORK_PROVIDER, 52.52, 13.40, 900));
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(LocationManager.GPS_PROVIDER, 52.5163, 13.3777, 12));
        // The start asks for the permission; the prompt stays until answered, here once Ada is signed in.
        ProfileActivity activity = Journey.signIn("ada@example.com", "ada-pass-1");
        // Taken before the answer; the reported date may be up to a second earlier, to allow for
        // clock granularity.
        long asked = System.currentTimeMillis();
        answer(activity, true);
        // Polls for up to 5 s; location(1) holds a report made after sign-in.
        assertTrue(MainLooper.runFor(5000, () -> server.devices.location(1) != null));
        JsonObject kept = server.devices.location(1);
        // The more accurate of the two last known locations.
        assertEquals(52.5163, kept.get("latitude").getAsDouble(), 1e-9);
        assertEquals(13.3777, kept.get("longitude").getAsDouble(), 1e-9);
        assertTrue(kept.get("date").getAsLong() >= asked - 1000);
        // Allowing at the prompt also turns the location setting on.
        assertTrue(App.getInstance().getSettings().isLocationEnabled());
    }

    @Test
    public void locationRefusedTurnsTheSettingOff() throws Exception {
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(LocationManager.GPS_PROVIDER, 52.5163, 13.3777, 12));
        ProfileActivity activity = Journey.signIn("ada@example.com", "ada-pass-1");
        answer(activity, false);
        // Runs the looper for a second with no condition, giving any report time to go out before
        // the test checks that none did.
        MainLooper.runFor(1000, null);
        assertFalse(App.getInstance().getSettings().isLocationEnabled());
        assertNull(server.devices.location(1));
    }

    @Test
    public void locationAllowedBeforeIsReportedOncePerStart() throws Exception {
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(LocationManager.GPS_PROVIDER, 52.5163, 13.3777, 12));
        // Granted before launch, so no prompt appears and the report goes out at start.
        shadowOf(App.getInstance()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Reported as the app starts, before anyone signs in.
        Journey.signIn("ada@example.com", "ada-pass-1");
        // location(0) holds the report sent before sign-in.
        assertEquals(52.5163, server.devices.location(0).get("latitude").getAsDouble(), 1e-9);
        // The activity made again (as on a rotation) sends no second report.
        Robolectric.buildActivity(ProfileActivity.class).setup();
        // Allows two seconds for a second report; location(1) staying null shows that neither the
        // sign-in nor the new activity sent one.
        MainLooper.runFor(2000, null);
        assertNull(server.devices.location(1));
    }

    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void pushTokenIsRegisteredForTheAccount() throws Exception {
        Journey.signIn("ada@example.com", "ada-pass-1");
        // The app asked at its start for the registration service; the system runs it (Robolectric runs none itself).
        Intent started = shadowOf(App.getInstance()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread; the token then reaches the
        // server asynchronously, hence the poll.
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
        // Exactly one token must be registered for the account.
        assertTrue(MainLooper.runFor(5000, () -> server.devices.pushTokens(1).size() == 1));
    }

    @Test
    public void progressWaitingOfflineReachesTheServerWhenTheConnectionReturns() throws Exception {
        ProfileActivity activity = Journey.home("ada@example.com", "ada-pass-1");
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(0).select();
        App app = App.getInstance();
        // Her progress comes in: the first module done, the second open.
        assertTrue(MainLooper.runFor(10000, () -> app.getProgressManager().isLessonCompleted(1012)));
        String url = app.getSettings().getApiUrl();
        // An empty API URL makes WebService.post fail every call with NO_CONNECTION without
        // touching the network, so the answered lesson stays queued locally.
        app.getSettings().setApiUrl("");
        Journey.tap(activity, "Control Flow");
        Journey.tap(activity, "if");
        Journey.tap(activity, "Check");
        Journey.tap(activity, "Continue");
        ProgressManager progress = app.getProgressManager();
        assertTrue("waits", progress.hasChanges());

        // In this one-app build App leaves the receiver off, as the manifest declares it. Enabled as App
        // enables it in other builds (Robolectric delivers to it either way), a returning connection syncs.
        ComponentName receiver = new ComponentName(app, NetworkStateReceiver.class);
        // The default state shows that App has not enabled the receiver in this build.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.getPackageManager().getComponentEnabledSetting(receiver));
        app.toggleBroadcastReceiver(NetworkStateReceiver.class, true);
        // The URL is restored before the broadcast so that the sync the receiver starts can reach
        // the server.
        app.getSettings().setApiUrl(url);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Polls until ProgressManager reports no unsent changes, which follows from the server
        // accepting them.
        assertTrue("the server took it", MainLooper.runFor(10000, () -> !progress.hasChanges()));
    }

    @Test
    public void crashReportingAndAnalyticsAreSetUpAndNoPushWithoutPlayServices() throws Exception {
        Journey.launch();
        // No Play services on this device: nothing registers for push.
        assertNull(shadowOf(App.getInstance()).getNextStartedService());
        // Crittercism is handed the app's placeholder id, which the agent refuses.
        assertTrue(ShadowLog.getLogsForTag("Crittercism").stream().anyMatch(log -> log.msg.contains("YOUR_CRITTERCISM_APP_ID")));
        // The analytics tracker's "&tid" field must hold the tracking id configured for the build,
        // compared here with its fixed value.
        assertEquals("UA-00000000-0", App.getInstance().getTracker().get("&tid"));
    }
}
