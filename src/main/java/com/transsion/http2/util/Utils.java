/*
 * Holds the library's Android logger, tagged "download", and classifies the active network into
 * NetworkType. getNetworkType asks the ConnectivityManager for the active network. No manager, no
 * network or a disconnected one gives NONE, and any non-mobile type gives WIFI. Mobile subtypes
 * map to 2G, 3G or 4G through a fixed table.
 */
package com.transsion.http2.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

public class Utils {

    public static final Logger LOG = new Logger("download");

    /**
     * In this order: DownloadJob takes its thread count from the ordinal.
     */
    public enum NetworkType {
        /**
         * The test expects 1 thread for NONE and MOBILE_2G, 2 for MOBILE_3G, 3 for MOBILE_4G and 4
         * for WIFI.
         */
        NONE, WIFI, MOBILE_2G, MOBILE_3G, MOBILE_4G
    }

    public static NetworkType getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager is treated the same as having no active network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetworkType.NONE;
        }
        // Every connected type other than TYPE_MOBILE, such as ethernet, counts as WIFI.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NetworkType.WIFI;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NetworkType.MOBILE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NetworkType.MOBILE_3G;
            // Any subtype not listed above, LTE and unknown included, falls through to MOBILE_4G.
            default:
                return NetworkType.MOBILE_4G;
        }
    }

    /**
     * Wraps android.util.Log with a fixed tag; under Robolectric these lines land in ShadowLog,
     * which the test reads by the tag "download".
     */
    public static final class Logger {
        private final String tag;

        /**
         * Package-private, so other code uses the shared LOG instance.
         */
        Logger(String tag) {
            this.tag = tag;
        }

        public void d(String msg) {
            Log.d(tag, msg);
        }

        public void i(String msg) {
            Log.i(tag, msg);
        }

        public void w(String msg) {
            Log.w(tag, msg);
        }

        public void e(String msg) {
            Log.e(tag, msg);
        }
    }
}
