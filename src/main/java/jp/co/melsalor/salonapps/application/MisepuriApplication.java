/*
 * Holds app-wide state for the salon app: beacon scanning set up once in onCreate, the device
 * ANDROID_ID and app id, and login and network checks. It also holds a few values other components
 * park here. Beacon setup matches the support rules of a BLE-capable device: isBluetoothSupport
 * gates bind, unbind and background mode. Ranging needs a prior bindBeaconManager, whose
 * completion arrives in onBeaconServiceConnect as a flag plus a broadcast. Login state comes from
 * the member number stored in the private "pref_misepuri" preferences, and a missing number means
 * logged out.
 */
package jp.co.melsalor.salonapps.application;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.deploygate.sdk.DeployGate;
import com.google.firebase.messaging.RemoteMessage;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.BaseActivity;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class MisepuriApplication extends MultiDexApplication implements BeaconConsumer {
    private long companyCd = -1;
    private long cardNb = -1;

    private String androidId;
    private String appId;

    private boolean enableMessage;
    private RemoteMessage remoteMessage;

    /**
     * Below API 18 this stays null. On API 18+ it is assigned on both BLE branches, but only the
     * supported branch configures it.
     */
    public BeaconManager mBeaconManager = null;

    public boolean isBluetoothSupport = false;
    public boolean isBeaconSurviceConnected = false;
    private BaseActivity currentActivity;


    @Override
    public void onCreate() {
        super.onCreate();

        isBluetoothSupport = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Log.d("", "Android 4.3 未満である");
        } else {
            if (!getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Log.d("", "Bluetooth機能が端末にない");
                isBluetoothSupport = false;
                // Obtained without a parser or scan periods. The bind, unbind and background calls
                // stay inactive because isBluetoothSupport is false.
                mBeaconManager = BeaconManager.getInstanceForApplication(this);
            } else {
                Log.d("", "Bluetooth機能が端末にある");
                //動作OK
                isBluetoothSupport = true;
                mBeaconManager = BeaconManager.getInstanceForApplication(this);


                //Beaconの設定を行う
                mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

                //バックグランドモード：スキャン用と待機用の定数設定
                mBeaconManager.setBackgroundScanPeriod(1100);
                // Values are milliseconds. In background, each 1100 ms scan is followed by a 60000
                // ms pause; in foreground, 500 ms scans repeat with no pause.
                mBeaconManager.setBackgroundBetweenScanPeriod(60000);
                //フォアグランドモード：スキャン用と待機用の定数設定
                mBeaconManager.setForegroundScanPeriod(500);
                mBeaconManager.setForegroundBetweenScanPeriod(0);
                try {
                    // Pushes the new periods to the scanning service. A RemoteException is only
                    // printed and start-up continues.
                    mBeaconManager.updateScanPeriods();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            }
        }

        // DeployGate インストール
        DeployGate.install(this);

        // Read once at start-up and cached for getAndroidId.
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        appId = getResources().getString(R.string.app_id);

    }


    public void bindBeaconManager() {
        if (isBluetoothSupport) {
            mBeaconManager.bind(this);
        }
    }

    public void unbindBeaconManager() {
        if (isBluetoothSupport) {
            // isBound keeps a consumer that was never bound, or was already unbound, from being
            // unbound again.
            if (mBeaconManager.isBound(this)) {
                mBeaconManager.unbind(this);
            }
        }
    }

    public void beaconSetBackgroundMode(boolean backgroundMode) {
        if (isBluetoothSupport) {
            if (mBeaconManager.isBound(this)) {
                mBeaconManager.setBackgroundMode(backgroundMode);
            }
        }
    }

    /**
     * Not gated on isBluetoothSupport, and mBeaconManager is null below API 18. Ranging starts
     * before the notifier is added, and each call adds one more notifier.
     */
    public void startBeaconAndSetRangeNotifer(RangeNotifier notifer) {

        try {
            // The null identifiers put no restriction on the region, so every beacon the
            // registered parser decodes is ranged.
            mBeaconManager.startRangingBeaconsInRegion(new Region("StampFragment", null, null, null));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        mBeaconManager.addRangeNotifier(notifer);
    }

    public void removeAllRangeNotifier() {
        mBeaconManager.removeAllRangeNotifiers();
    }

    @Override
    public void onBeaconServiceConnect() {
        isBeaconSurviceConnected = true;
        Log.i("", "beacons onBeaconServiceConnect()");
        Intent intent = new Intent();
        intent.setAction("jp.co.melsalor.salonapps.intent.BeaconServiceConnect");
        // Lets other components learn the service is ready without polling
        // isBeaconSurviceConnected.
        this.getBaseContext().sendBroadcast(intent);
    }

    public BeaconManager getmBeaconManager() {
        return mBeaconManager;
    }

    public final String getAndroidId() {
        return androidId;
    }

    public final String getAppId() {
        return appId;
    }

    /**
     * A no-argument overload of the framework method, bound to the private "pref_misepuri" file
     * that getMemberNo reads.
     */
    public final SharedPreferences getSharedPreferences() {
        return getSharedPreferences("pref_misepuri", Context.MODE_PRIVATE);
    }

    public final String getMemberNo() {
        // Returns an empty string when no member number is stored, which isLogin treats as logged
        // out.
        return getSharedPreferences().getString("member_no", "");
    }

    public final boolean isNetworkConnected() {
        final ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when there is no default network, so that case counts
        // as offline.
        return info != null && info.isConnected();
    }

    public final boolean isLogin() {
        return !getMemberNo().isEmpty();
    }

    private static class Config {
        public static final boolean DEVELOPER_MODE = false;
    }

    /**
     * enableMessage, remoteMessage and currentActivity are plain holders kept on the application
     * object so they outlive any single activity. This class only stores and returns them.
     */
    public final void setEnableMessage(boolean enableMessage) {
        this.enableMessage = enableMessage;
    }

    public final boolean isEnableMassage() {
        return enableMessage;
    }

    public final void setRemoteMessage(RemoteMessage remoteMessage) {
        this.remoteMessage = remoteMessage;
    }

    public final RemoteMessage getRemoteMessage() {
        return remoteMessage;
    }

    public final void setCurrentActivity(BaseActivity activity) {
        this.currentActivity = activity;
    }

    public final BaseActivity getCurrentActivity() {
        return currentActivity;
    }

}
