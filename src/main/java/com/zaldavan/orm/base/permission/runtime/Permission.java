package com.zaldavan.orm.base.permission.runtime;

import android.Manifest;

public final class Permission {

    /**
     * a 日历，b 相机，c 联系人，d 位置，e 麦克风，f 电话，g 传感器，h 短信，i 存储
     */
    public static final class Group {
        public static final String[] a = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
        public static final String[] b = {Manifest.permission.CAMERA};
        public static final String[] c = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.GET_ACCOUNTS};
        public static final String[] d = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        public static final String[] e = {Manifest.permission.RECORD_AUDIO};
        public static final String[] f = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.ADD_VOICEMAIL,
                Manifest.permission.USE_SIP, Manifest.permission.PROCESS_OUTGOING_CALLS};
        public static final String[] g = {Manifest.permission.BODY_SENSORS};
        public static final String[] h = {Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_WAP_PUSH, Manifest.permission.RECEIVE_MMS};
        public static final String[] i = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }
}
