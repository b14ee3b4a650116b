/*
 * Robolectric tests of MisepuriApplication that cover beacon start-up, binding and ranging, the
 * login state, network checks and which activity is current. The static helpers restart,
 * assertConfigured and assertBindingAndRanging are also called from DaliaApplicationTest; method
 * references let them drive either application. Tests that bind must call restart first so that
 * onCreate runs on fresh singletons with the wanted BLE feature.
 */
package jp.co.melsalor.salonapps.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.deploygate.sdk.DeployGate;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.BaseActivity;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MisepuriApplicationTest {

    private final MisepuriApplication app = (MisepuriApplication) RuntimeEnvironment.getApplication();

    /** Starts the application again with fresh library singletons, with or without BLE. */
    static void restart(android.app.Application app, boolean ble) {
        // Clearing the static "sInstance" fields means the next onCreate cannot reuse a
        // BeaconManager or DeployGate instance left over from an earlier test.
        ReflectionHelpers.setStaticField(BeaconManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DeployGate.class, "sInstance", null);
        // The feature flag is set before onCreate because start-up decides isBluetoothSupport from
        // it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
        app.onCreate();
        assertTrue(DeployGate.isInitialized());
    }

    static void assertConfigured(BeaconManager manager) {
        // A match on this exact layout string from any one of the registered parsers is enough.
        assertTrue(manager.getBeaconParsers().stream()
                .anyMatch(p -> "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24".equals(p.getLayout())));
        // Scan periods are in milliseconds: 500 ms foreground scans with no gap between them, and
        // 1100 ms background scans every 60000 ms.
        assertEquals(500, manager.getForegroundScanPeriod());
        assertEquals(0, manager.getForegroundBetweenScanPeriod());
        assertEquals(1100, manager.getBackgroundScanPeriod());
        assertEquals(60000, manager.getBackgroundBetweenScanPeriod());
    }

    /** Binding, background mode and ranging of a started application with BLE. */
    static void assertBindingAndRanging(android.app.Application app, BeaconManager manager, Runnable bind,
            Runnable unbind, java.util.function.Consumer<Boolean> backgroundMode,
            java.util.function.Consumer<RangeNotifier> range, Runnable removeAll) {
        boolean before = manager.getBackgroundMode();
        // The mode is flipped from its current value, so the check works whichever mode the
        // manager starts in.
        backgroundMode.accept(!before);
        // Before binding, the call must leave the mode unchanged.
        assertEquals("ignored while not bound", before, manager.getBackgroundMode());

        bind.run();
        // Binding must register the application itself as the BeaconConsumer and broadcast the
        // service-connect intent.
        assertTrue(manager.isBound((BeaconConsumer) app));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(
                i -> "jp.co.melsalor.salonapps.intent.BeaconServiceConnect".equals(i.getAction())));
        backgroundMode.accept(!before);
        assertEquals(!before, manager.getBackgroundMode());

        // An empty notifier is enough, because only its registration is checked.
        RangeNotifier notifier = (beacons, region) -> { };
        range.accept(notifier);
        assertTrue(manager.getRangingNotifiers().contains(notifier));
        Region region = manager.getRangedRegions().stream()
                .filter(r -> "StampFragment".equals(r.getUniqueId())).findFirst().orElse(null);
        assertNotNull(region);
        // A region whose identifiers are all null matches every beacon.
        assertTrue("every beacon", region.getIdentifiers().stream().allMatch(id -> id == null));
        removeAll.run();
        // The list must be empty afterwards, so removeAll clears every notifier and not just the
        // one added here.
        assertTrue(manager.getRangingNotifiers().isEmpty());

        unbind.run();
        assertFalse(manager.isBound((BeaconConsumer) app));
        // A second unbind on a manager that is no longer bound must still return without throwing.
        unbind.run();
    }

    @Test
    public void startWithoutBleKeepsManagerButDoesNotBind() {
        // Without BLE, this application still creates the manager but must not bind it.
        restart(app, false);
        assertFalse(app.isBluetoothSupport);
        assertNotNull(app.getmBeaconManager());
        app.bindBeaconManager();
        assertFalse(app.isBeaconSurviceConnected);
        assertFalse(app.getmBeaconManager().isBound(app));
        app.unbindBeaconManager();
    }

    @Test
    public void startReadsAndroidIdAndAppId() {
        // The ID is written before onCreate so that start-up reads this value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        app.onCreate();
        assertEquals("a1b2c3", app.getAndroidId());
        assertEquals(app.getString(R.string.app_id), app.getAppId());
    }

    @Test
    public void bindingAndRangingWithBle() {
        restart(app, true);
        assertTrue(app.isBluetoothSupport);
        assertConfigured(app.getmBeaconManager());
        assertBindingAndRanging(app, app.mBeaconManager, app::bindBeaconManager, app::unbindBeaconManager,
                app::beaconSetBackgroundMode, app::startBeaconAndSetRangeNotifer, app::removeAllRangeNotifier);
        assertTrue(app.isBeaconSurviceConnected);
    }

    @Test
    public void loginNeedsMemberNo() {
        // With no stored member number the result is an empty string and the user is not logged
        // in. Writing "1024" under member_no in pref_misepuri changes both results.
        assertEquals("", app.getMemberNo());
        assertFalse(app.isLogin());
        app.getSharedPreferences("pref_misepuri", Context.MODE_PRIVATE).edit().putString("member_no", "1024").commit();
        assertEquals("1024", app.getMemberNo());
        assertTrue(app.isLogin());
    }

    @Test
    public void networkConnectedOnlyWithActiveNetwork() {
        // Robolectric provides an active network by default. Setting it to null must make the
        // check fail.
        assertTrue(app.isNetworkConnected());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(app.isNetworkConnected());
    }

    @Test
    public void resumedBaseActivityIsCurrent() {
        // setup runs the activity through onResume, so each newly resumed BaseActivity replaces
        // the previous one as current.
        BaseActivity first = Robolectric.buildActivity(BaseActivity.class).setup().get();
        assertSame(first, app.getCurrentActivity());
        BaseActivity second = Robolectric.buildActivity(BaseActivity.class).setup().get();
        assertSame(second, app.getCurrentActivity());
    }
}
