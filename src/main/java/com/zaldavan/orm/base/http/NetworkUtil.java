/*
 * Keeps a process-wide connected flag and network type code, refreshed from ConnectivityManager by
 * getNetworkInfo and read through synchronized getters. HttpTask reads the flag before each
 * request and refreshes it when the flag is false.
 */
package com.zaldavan.orm.base.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 网络请求的工具类.
 */
public class NetworkUtil {

    //提供网络的状态，net和wifi4g和无网络
    public static final String NET_TYPE_2G = "2";
    public static final String NET_TYPE_3G = "3";
    public static final String NET_TYPE_4G = "4";
    public static final String NET_TYPE_NULL = "0";
    public static final String NET_TYPE_WIFI = "1";
    private static boolean IS_CONNECTED = false;
    private static String NET_TYPE = NET_TYPE_NULL;

    public static synchronized boolean getIS_CONNECTED() {
        return IS_CONNECTED;
    }

    public static synchronized String getNET_TYPE() {
        return NET_TYPE;
    }

    /**
     * Result codes: not connected gives 0, Wi-Fi gives 1, GPRS, EDGE or CDMA give 2, LTE gives 4,
     * and any other mobile subtype gives 3. A connected network that is neither Wi-Fi nor mobile
     * keeps the 2 set below.
     */
    public static void getNetworkInfo(Context context) {
        //读取链接性mangaer
        ConnectivityManager cwjManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        //获取当前活动的网络信息
        NetworkInfo info = cwjManager.getActiveNetworkInfo();

        // 非WIFI、非移动网络时按2g处理
        String netType = NET_TYPE_2G;
        // info is null when there is no active network, which counts as disconnected.
        if (info != null && info.isConnected()) {
            setIS_CONNECTED(true);
            //获取网络类型，如果为WIFI
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                netType = NET_TYPE_WIFI;
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                //获取当前网络的子类型
                int subtype = info.getSubtype();
                // An unlisted subtype such as HSPA falls to the default and gives 3.
                switch (subtype) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        netType = NET_TYPE_2G;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        netType = NET_TYPE_4G;
                        break;
                    default:
                        netType = NET_TYPE_3G;
                        break;
                }
            }
        } else {
            setIS_CONNECTED(false);
            netType = NET_TYPE_NULL;
        }
        setNET_TYPE(netType);
    }

    public static synchronized void setIS_CONNECTED(boolean isConnected) {
        IS_CONNECTED = isConnected;
    }

    public static synchronized void setNET_TYPE(String netType) {
        NET_TYPE = netType;
    }

}
