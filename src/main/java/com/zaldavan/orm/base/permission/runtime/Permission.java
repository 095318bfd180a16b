/*
 * Constant arrays of Android manifest permission names, grouped by the runtime permission group
 * they belong to. Each array can be spread straight into a String... parameter.
 */
package com.zaldavan.orm.base.permission.runtime;

import android.Manifest;

public final class Permission {

    /**
     * Passing an array to AndPermission's permission(String...) makes dispatch report the grant or
     * denial of every entry separately, so a partly granted group reaches the denied action with
     * only the missing names.
     */
    public static final class Group {
        public static final String[] CALENDAR = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
        public static final String[] CAMERA = {Manifest.permission.CAMERA};
        public static final String[] CONTACTS = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.GET_ACCOUNTS};
        /**
         * ACCESS_BACKGROUND_LOCATION is a constant added in API 29, so this class needs that SDK
         * level or newer to compile.
         */
        public static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        public static final String[] MICROPHONE = {Manifest.permission.RECORD_AUDIO};
        public static final String[] PHONE = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.ADD_VOICEMAIL,
                Manifest.permission.USE_SIP, Manifest.permission.PROCESS_OUTGOING_CALLS};
        public static final String[] SENSORS = {Manifest.permission.BODY_SENSORS};
        public static final String[] SMS = {Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_WAP_PUSH, Manifest.permission.RECEIVE_MMS};
        public static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }
}
