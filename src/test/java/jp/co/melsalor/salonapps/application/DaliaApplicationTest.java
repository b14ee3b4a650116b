/*
 * Runs the shared start-up, binding and ranging checks from MisepuriApplicationTest against
 * DaliaApplication under Robolectric. Each test first calls restart, which clears the library
 * singletons, sets the BLE feature flag and runs onCreate again, and then checks the fields the
 * application exposes.
 */
package jp.co.melsalor.salonapps.application;

import static jp.co.melsalor.salonapps.application.MisepuriApplicationTest.assertBindingAndRanging;
import static jp.co.melsalor.salonapps.application.MisepuriApplicationTest.assertConfigured;
import static jp.co.melsalor.salonapps.application.MisepuriApplicationTest.restart;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = DaliaApplication.class)
public class DaliaApplicationTest {

    /**
     * Robolectric builds this instance from the Config annotation, so the cast to DaliaApplication
     * holds.
     */
    private final DaliaApplication app = (DaliaApplication) RuntimeEnvironment.getApplication();

    @Test
    public void startWithoutBleHasNoManagerAndDoesNotBind() {
        restart(app, false);
        assertFalse(app.isBluetoothSupport);
        // Unlike MisepuriApplication, this application leaves the beacon manager null when BLE is
        // absent.
        assertNull(app.mBeaconManager);
        // With no manager, the bind, unbind and background-mode calls must return without throwing
        // and leave the connection flag false.
        app.bindBeaconManager();
        app.unbindBeaconManager();
        app.beaconSetBackgroundMode(true);
        assertFalse(app.isBeaconSurviceConnected);
    }

    @Test
    public void bindingAndRangingWithBle() {
        restart(app, true);
        assertTrue(app.isBluetoothSupport);
        assertConfigured(app.mBeaconManager);
        assertBindingAndRanging(app, app.mBeaconManager, app::bindBeaconManager, app::unbindBeaconManager,
                app::beaconSetBackgroundMode, app::startBeaconAndSetRangeNotifer, app::removeAllRangeNotifier);
        assertTrue(app.isBeaconSurviceConnected);
    }
}
