/*
 * Configures app-wide beacon scanning in onCreate, but only when the OS is at least API 18 and the
 * device has Bluetooth LE. The outcome is recorded in isBluetoothSupport, which gates binding,
 * unbinding and background mode. Ranging requires a bound manager: bindBeaconManager leads to
 * onBeaconServiceConnect, which marks the service connected and broadcasts the connect action.
 */
package jp.co.melsalor.salonapps.application;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteException;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.deploygate.sdk.DeployGate;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class DaliaApplication extends MultiDexApplication implements BeaconConsumer
{

    /**
     * Stays null on older OS versions or without BLE, so any use must first check
     * isBluetoothSupport.
     */
    public BeaconManager mBeaconManager = null;
    public boolean isBluetoothSupport = false;
    /**
     * Only ever set to true, in onBeaconServiceConnect, so it stays true after an unbind.
     */
    public boolean isBeaconSurviceConnected =false;



    @Override
    public void onCreate() {
        super.onCreate();

        isBluetoothSupport =false;
        if(Build.VERSION.SDK_INT <Build.VERSION_CODES.JELLY_BEAN_MR2){
            Log.i("","Android 4.3 未満である");
        }
        else {
            if (!getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Log.i("", "Bluetoothがサポートされていない");
            } else {

                //動作OK
                isBluetoothSupport =true;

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
                    mBeaconManager.updateScanPeriods();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            }
        }

        // DeployGate インストール
        DeployGate.install(this);

    }


    public void bindBeaconManager(){
        if(isBluetoothSupport) {
            mBeaconManager.bind(this);
        }
    }
    public void unbindBeaconManager() {
        if(isBluetoothSupport) {
            if(mBeaconManager.isBound(this)) {
                mBeaconManager.unbind(this);
            }
        }
    }
    public void beaconSetBackgroundMode(boolean backgroundMode){
        if(isBluetoothSupport) {
            if (mBeaconManager.isBound(this)) {
                mBeaconManager.setBackgroundMode(backgroundMode);
            }
        }
    }
    /**
     * Unlike the bind calls this is not gated, so callers must check isBluetoothSupport first.
     * Ranging starts before the notifier is added, and each call adds one more notifier.
     */
    public void startBeaconAndSetRangeNotifer(RangeNotifier notifer){

        try {
            // The null identifiers put no restriction on the region, so every beacon the
            // registered parser decodes is ranged.
            mBeaconManager.startRangingBeaconsInRegion(new Region("StampFragment", null, null, null));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        mBeaconManager.addRangeNotifier(notifer);
    }

    public void removeAllRangeNotifier(){
        mBeaconManager.removeAllRangeNotifiers();
    }

    @Override
    public void onBeaconServiceConnect() {
        isBeaconSurviceConnected = true;
        Log.i("","beacons onBeaconServiceConnect()");
        Intent intent = new Intent();
        intent.setAction("jp.co.melsalor.salonapps.intent.BeaconServiceConnect");
        // Lets other components learn the service is ready without polling
        // isBeaconSurviceConnected.
        this.getBaseContext().sendBroadcast(intent);
    }

    private static class Config {
        public static final boolean DEVELOPER_MODE = false;
    }

}
