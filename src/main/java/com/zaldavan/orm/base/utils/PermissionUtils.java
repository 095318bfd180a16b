/*
 * Requests Android runtime permission groups through AndPermission and reports the outcome to a
 * PermissionGrant callback keyed by a REQUESTCODE value. Each request is narrowed to the
 * permissions the app's manifest declares, read into the shared static manifestList and reread
 * while it is empty; undeclared permissions are treated as needing no grant. requestPermission
 * leads to requestAndPermission, which may first show an explanation dialog and then calls
 * requestF. Denials go either straight to the callback or through handleDenied, which adds a
 * toast. REQUESTCODE's index, the message array and the switch statements all share the same 0 to
 * 9 numbering.
 */
package com.zaldavan.orm.base.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Html;

import com.zaldavan.orm.base.R;
import com.zaldavan.orm.base.overlay.FloatWindowManager;
import com.zaldavan.orm.base.permission.Action;
import com.zaldavan.orm.base.permission.AndPermission;
import com.zaldavan.orm.base.permission.checker.PermissionChecker;
import com.zaldavan.orm.base.permission.checker.StandardChecker;
import com.zaldavan.orm.base.permission.runtime.Permission;
import com.zaldavan.orm.base.ui.dialog.ChooseDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionUtils {
    /**
     * Used only by hasPermission, on the list already narrowed to declared permissions.
     */
    private static final PermissionChecker CHECKER = new StandardChecker();
    /**
     * Resource names looked up by REQUESTCODE index in handleDenied; their order must follow the
     * enum, with the last entry serving CODE_MULTI_PERMISSION.
     */
    private static final String[] requestErrorMsg = {"aa_orm_error_calendar", "aa_orm_error_camera",
            "aa_orm_error_contacts", "aa_orm_error_location", "aa_orm_error_microphone",
            "aa_orm_error_phone", "aa_orm_error_sensors", "aa_orm_error_sms", "aa_orm_error_storage",
            "aa_orm_error_muti"};
    /**
     * Permissions requested in the manifest, kept across calls; every reader reloads it when it is
     * empty.
     */
    private static List<String> manifestList = new ArrayList<>();

    private static boolean handleDialogChoice(Activity act, String[] permissions,
                                              PermissionGrant permissionGrant, int requestCode,
                                              ChooseDialog clickedDialog, int clickedBtnIndex) {
        // Button index 1 goes on to the system request; any other button counts as a refusal, with
        // the toast only when the callback asks for default handling.
        if (clickedBtnIndex == 1) {
            requestF(act, permissions, permissionGrant, requestCode);
        } else {
            if (permissionGrant.isDefaultHandleDenied()) {
                handleDenied(permissionGrant, act,
                        getEnum(REQUESTCODE.class, requestCode));
            } else {
                permissionGrant.onPermissionDenied(
                        getEnum(REQUESTCODE.class, requestCode));
            }
        }
        return false;
    }

    public static boolean canDrawOverlays(Context context) {
        return FloatWindowManager.getInstance().canDrawOverlays(context);
    }

    /**
     * Returns the constant at that position in declaration order; for REQUESTCODE the index field
     * equals the position, so getEnum(REQUESTCODE.class, 3) is CODE_LOCATION. An index outside the
     * constants throws ArrayIndexOutOfBoundsException.
     */
    public static <T> T getEnum(Class<T> c, int index) {
        return c.getEnumConstants()[index];
    }

    private static void getManifestPermission(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = packageInfo.requestedPermissions;
            // Arrays.asList gives a fixed-size list, which is enough because the list is only
            // searched with contains.
            List<String> list = Arrays.asList(permissions);
            manifestList = list;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Leaving the list empty makes the next permission check try the lookup again.
            manifestList = new ArrayList<>();
        }
    }

    private static void handleDenied(PermissionGrant permissionGrant, Activity act, REQUESTCODE code) {
        if (permissionGrant.isDefaultHandleDenied()) {
            // A failed resource lookup or toast is only logged, so onPermissionDenied below still
            // runs.
            try {
                RLToast.showRLToast(act,
                        ResUtils.getRes(act).getString(requestErrorMsg[code.getIndex()]));
            } catch (Exception e) {
                logger.e(e);
            }
        }
        permissionGrant.onPermissionDenied(code);
    }

    public static boolean hasPermission(Context context, String... permissions) {
        if (manifestList == null || manifestList.isEmpty()) {
            getManifestPermission(context);
        }
        List<String> list = new ArrayList<>();
        for (String permission : permissions) {
            if (manifestList.contains(permission)) {
                list.add(permission);
            }
        }
        // With no declared permission left, for example CAMERA requested but absent from the
        // manifest, the check reports true without asking the checker.
        if (list.isEmpty()) {
            return true;
        }
        return CHECKER.hasPermission(context, list);
    }

    public static void overlay(final Context context, final PermissionGrant grant) {
        AndPermission.with(context).overlay().onGranted(new Action<Void>() {
            @Override
            public void onAction(Void data) {
                // Overlay results carry a null code, so PermissionGrant implementations must
                // accept null.
                grant.onPermissionGranted(null);
            }
        }).onDenied(new Action<Void>() {
            @Override
            public void onAction(Void data) {
                grant.onPermissionDenied(null);
            }
        }).start();
    }

    private static void requestAndPermission(final Activity act, final PermissionGrant permissionGrant,
                                             REQUESTCODE... codes) {
        if (codes == null) {
            return;
        }
        final int requestCode;
        REQUESTCODE code;

        // One code keeps its own index; several codes are reported under CODE_MULTI_PERMISSION
        // (index 9). An empty array also takes the else branch and, having nothing to request, is
        // denied below as CODE_MULTI_PERMISSION.
        if (codes.length == 1) {
            code = codes[0];
            requestCode = code.index;
        } else {
            code = REQUESTCODE.CODE_MULTI_PERMISSION;
            requestCode = code.index;
        }

        List<String> permissionList = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        // Collects every code's permission group and joins the non-empty notice texts with <br>,
        // because the text is later rendered as HTML in the dialog.
        for (int i = 0; i < codes.length; i++) {
            permissionList.addAll(Arrays.asList(codes[i].getPermission()));
            String notice = codes[i].getNotice(act, codes[i].getIndex());
            if (!StringUtils.isNull(notice)) {
                if (i != 0) {
                    sb.append("<br>");
                }
                sb.append(notice);
            }
        }

        logger.e("========requestAndPermission==========>" + "requestAndPermission");

        if (manifestList == null || manifestList.isEmpty()) {
            getManifestPermission(act);
        }
        List<String> list = new ArrayList<>();
        for (String permission : permissionList) {
            if (manifestList.contains(permission)) {
                list.add(permission);
            }
        }
        int targetSdkVersion = act.getApplicationInfo().targetSdkVersion;
        // ACCESS_BACKGROUND_LOCATION exists from API 29, so apps targeting a lower level drop it
        // from the request.
        if (targetSdkVersion < 29) {
            list.remove(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }

        final String[] permissions = new String[list.size()];
        list.toArray(permissions);
        // Nothing declared to request: the denial goes straight to the callback, without the toast
        // of handleDenied.
        if (list.isEmpty()) {
            permissionGrant.onPermissionDenied(getEnum(REQUESTCODE.class, requestCode));
            return;
        }

        String showPermissionDialog = CIMUtil.getRLMetaDataValue(act, "cip_show_permission_dialog");
        // The explanation dialog appears only when the meta-data flag is "1", some notice text
        // exists and AndPermission.hasPermissions returns false. Otherwise the request goes straight out.
        if (!"1".equals(showPermissionDialog) || AndPermission.hasPermissions(act, permissions) || sb.length() <= 0) {
            requestF(act, permissions, permissionGrant, requestCode);
            return;
        }
        final ChooseDialog cd = new ChooseDialog(act, "",
                act.getString(R.string.orm_request_permission_title),
                act.getString(R.string.orm_request_permission_comfirm),
                act.getString(R.string.orm_request_permission_canel));
        cd.getContentTxt().setText(Html.fromHtml(sb.toString()));
        // Made non-cancelable so the outcome comes from a button choice, which the listener routes
        // to handleDialogChoice.
        cd.setCancelable(false);
        cd.setListener((clickedDialog, clickedBtnIndex) -> handleDialogChoice(act, permissions, permissionGrant,
                requestCode, clickedDialog, clickedBtnIndex));
        cd.show();
    }

    private static void requestF(final Activity act, final String[] permissions,
                                 final PermissionGrant permissionGrant, final int requestCode) {
        AndPermission.with(act).runtime().permission(permissions)
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        if (manifestList == null || manifestList.isEmpty()) {
                            getManifestPermission(act);
                        }

                        // AndPermission's denied list is checked again: an entry counts as really
                        // denied only if the manifest declares it and, for coarse location on API
                        // 23 and later, AppOps does not report it allowed.
                        boolean hasPermission = false;

                        if (manifestList != null) {
                            for (String permission : data) {
                                if (!manifestList.contains(permission)) {
                                    continue;
                                }

                                if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)
                                        && Build.VERSION.SDK_INT >= 23) {
                                    try {
                                        AppOpsManager appOpsManager = (AppOpsManager) act.getSystemService(Context.APP_OPS_SERVICE);
                                        int checkCode = appOpsManager.checkOpNoThrow(
                                                AppOpsManager.permissionToOp(Manifest.permission.ACCESS_COARSE_LOCATION),
                                                android.os.Process.myUid(), act.getPackageName());
                                        // 0 is AppOpsManager.MODE_ALLOWED, so this entry is
                                        // allowed despite the runtime result and is not counted as
                                        // a denial.
                                        if (checkCode == 0) {
                                            continue;
                                        }
                                    } catch (Exception e) {
                                        logger.w(e);
                                    }
                                }
                                hasPermission = true;
                            }
                        }

                        // If every entry was filtered out, the request is reported as granted even
                        // though it arrived through onDenied.
                        if (!hasPermission) {
                            permissionGrant.onPermissionGranted(getEnum(REQUESTCODE.class, requestCode));
                            return;
                        }
                        if (permissionGrant.isDefaultHandleDenied()) {
                            handleDenied(permissionGrant, act,
                                    getEnum(REQUESTCODE.class, requestCode));
                        } else {
                            permissionGrant.onPermissionDenied(
                                    getEnum(REQUESTCODE.class, requestCode));
                        }
                    }
                })
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        permissionGrant
                                .onPermissionGranted(getEnum(REQUESTCODE.class, requestCode));
                    }
                })
                .start();
    }

    public static void requestPermission(final Activity act, final REQUESTCODE[] codes,
                                         final PermissionGrant permissionGrant) {
        requestAndPermission(act, permissionGrant, codes);
    }

    public static void setting(Context context) {
        AndPermission.with(context).runtime().setting().start(0);
    }

    /**
     * Receives request results; the code is null for overlay requests. When isDefaultHandleDenied
     * returns true, a denial shows a toast before onPermissionDenied.
     */
    public interface PermissionGrant {
        boolean isDefaultHandleDenied();

        void onPermissionDenied(REQUESTCODE requestcode);

        void onPermissionGranted(REQUESTCODE requestcode);
    }

    public enum REQUESTCODE {

        /**
         * Each index equals the constant's ordinal; getEnum, requestErrorMsg, getNotice and
         * getPermission depend on that.
         */
        CODE_CALENDAE(0),
        CODE_CAMERA(1),
        CODE_CONTACTS(2),
        CODE_LOCATION(3),
        CODE_MICROPHONE(4),
        CODE_PHONE(5),
        CODE_SENSORS(6),
        CODE_SMS(7),
        CODE_STORAGE(8),
        CODE_MULTI_PERMISSION(9);

        public int index;

        REQUESTCODE(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Looks up the notice by requestIndex rather than this constant's own index, so callers
         * pass getIndex(). For 9 or any other unmatched index the key stays empty.
         */
        public String getNotice(Context context, int requestIndex) {
            String noticeKey = "";
            switch (requestIndex) {
                case 0:
                    noticeKey = "cip_permission_calendar";
                    break;
                case 1:
                    noticeKey = "cip_permission_camera";
                    break;
                case 2:
                    noticeKey = "cip_permission_contacts";
                    break;
                case 3:
                    noticeKey = "cip_permission_location";
                    break;
                case 4:
                    noticeKey = "cip_permission_microphone";
                    break;
                case 5:
                    noticeKey = "cip_permission_phone";
                    break;
                case 6:
                    noticeKey = "cip_permission_sensors";
                    break;
                case 7:
                    noticeKey = "cip_permission_sms";
                    break;
                case 8:
                    noticeKey = "cip_permission_storage";
                    break;
            }
            return ResUtils.getRes(context).getString(noticeKey);
        }

        /**
         * CODE_MULTI_PERMISSION has no group and returns null, so it must not be among the codes
         * given to requestAndPermission, where the result goes straight into Arrays.asList.
         */
        public String[] getPermission() {
            switch (index) {
                case 0:
                    return Permission.Group.CALENDAR;
                case 1:
                    return Permission.Group.CAMERA;
                case 2:
                    return Permission.Group.CONTACTS;
                case 3:
                    return Permission.Group.LOCATION;
                case 4:
                    return Permission.Group.MICROPHONE;
                case 5:
                    return Permission.Group.PHONE;
                case 6:
                    return Permission.Group.SENSORS;
                case 7:
                    return Permission.Group.SMS;
                case 8:
                    return Permission.Group.STORAGE;
                default:
                    return null;
            }
        }
    }

}
