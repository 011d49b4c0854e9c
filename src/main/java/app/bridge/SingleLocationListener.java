/*
 * Handles only the first location fix it receives. It unregisters itself, clears
 * activity.locationListener, and sends locationToJson's result under callbackId through
 * sendSuccess.
 */
package app.bridge;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import kotlin.jvm.internal.Intrinsics;

import com.yyt.cewei.yyt.MainActivity;

/**
 * 单次定位监听器：
 * 一旦收到位置更新，就立即移除监听、清除 activity 上保存的监听器，
 * 并把位置结果交给 activity 回传。
 *
 * 字段：
 * - locationManager：用于移除监听；
 * - activity：接收定位结果；
 * - callbackId：随结果一并回传。
 */
public final class SingleLocationListener implements LocationListener {
    public final LocationManager locationManager;
    public final MainActivity activity;
    public final String callbackId;

    public SingleLocationListener(LocationManager locationManager, MainActivity activity, String callbackId) {
        this.locationManager = locationManager;
        this.activity = activity;
        this.callbackId = callbackId;
    }

    @Override
    public void onLocationChanged(Location location) {
        Intrinsics.checkNotNullParameter(location, "location");
        // Updates are removed before sendSuccess, so later fixes reach no further callback through
        // this listener. The activity field is cleared, so it no longer refers to this listener.
        locationManager.removeUpdates(this);
        activity.locationListener = null;
        activity.sendSuccess(MainActivity.locationToJson(location), callbackId);
    }
}
