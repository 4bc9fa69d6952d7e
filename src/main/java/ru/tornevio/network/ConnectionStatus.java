/*
 * Reports whether the device has a connected active network, either as a boolean or by throwing
 * the unchecked InternetConnectionException so a request can stop before it starts.
 */
package ru.tornevio.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ru.tornevio.exception.InternetConnectionException;

public class ConnectionStatus {

    /**
     * Throws InternetConnectionException when no network is connected.
     */
    public static void internetConnectionNotAvailible(Context context) {
        if (!checkInternetConnection(context)) {
            throw new InternetConnectionException();
        }
    }

    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when there is no default network, so the null test has to come before
        // isConnected.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
