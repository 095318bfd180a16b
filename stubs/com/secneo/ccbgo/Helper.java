/*
 * Stand-in for Helper of the SecNeo app-hardening library (not served by any registry here):
 * install does nothing.
 */
package com.secneo.ccbgo;

import android.app.Application;

public class Helper {

    public static void install(Application application) {
    }
}
