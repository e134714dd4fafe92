/*
 * Asks the system ConnectivityManager for the active network and reports whether it is connected;
 * a missing service or no active network both give false.
 */
package co.selrania.android.utils.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityUtils {

    /**
     * True when any network (mobile data or Wi-Fi) is connected.
     */
    public static boolean hasNetworkConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Guards against the system service being unavailable.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // isConnected is false while a network is still connecting, so that case counts as no
        // connection.
        return info != null && info.isConnected();
    }
}
