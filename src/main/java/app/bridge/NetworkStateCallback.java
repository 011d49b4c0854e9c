package app.bridge;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import kotlin.jvm.internal.Intrinsics;

import com.yyt.cewei.yyt.MainActivity;

/**
 * Posts every connectivity change to the UI thread as a ShellTask. A network counts as
 * usable only when it has both INTERNET and VALIDATED.
 */
public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;

    public NetworkStateCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(networkCapabilities, "networkCapabilities");
        boolean validated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        MainActivity activityArg = this.activity;
        activityArg.runOnUiThread(new ShellTask(activityArg, network, validated));
    }

    @Override
    public void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        MainActivity activityArg = this.activity;
        // Loss and unavailability both report false. onUnavailable has no network and passes null,
        // so ShellTask must accept a null network.
        activityArg.runOnUiThread(new ShellTask(activityArg, network, false));
    }

    @Override
    public void onUnavailable() {
        MainActivity activityArg = this.activity;
        activityArg.runOnUiThread(new ShellTask(activityArg, null, false));
    }
}
