/*
 * Fluent entry point for permission requests. with() yields Options, which lead either to an
 * overlay request or to runtime options, and the runtime options lead to a permission request or
 * the app settings screen. A request first checks the current state; if something is missing, it
 * hands off to BridgeActivity, whose callback checks the state again and then runs the granted or
 * denied action. Every runtime check goes through one shared StandardChecker.
 */
package com.zaldavan.orm.base.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.zaldavan.orm.base.overlay.FloatWindowManager;
import com.zaldavan.orm.base.permission.bridge.BridgeActivity;
import com.zaldavan.orm.base.permission.checker.PermissionChecker;
import com.zaldavan.orm.base.permission.checker.StandardChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 权限申请入口：with() 取选项，选项 overlay() 为悬浮窗、runtime() 为运行时权限；
 * 运行时权限 permission(String...) 为申请、setting() 为应用设置页。
 */
public class AndPermission {
    /**
     * Shared stateless checker; below API 23 it reports every permission as granted.
     */
    private static final PermissionChecker CHECKER = new StandardChecker();

    public static Options with(Activity activity) {
        return new Options(activity);
    }

    public static Options with(Context context) {
        return new Options(context);
    }

    /**
     * 是否已全部授予
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // True only if every listed permission is granted; an empty array yields true because the
        // checker's loop finds nothing missing.
        return CHECKER.hasPermission(context, Arrays.asList(permissions));
    }

    public static class Options {
        private final Context context;

        Options(Context context) {
            this.context = context;
        }

        public OverlayRequest overlay() {
            return new OverlayRequest(context);
        }

        public RuntimeOption runtime() {
            return new RuntimeOption(context);
        }
    }

    public static class RuntimeOption {
        private final Context context;

        RuntimeOption(Context context) {
            this.context = context;
        }

        public PermissionRequest permission(String... permissions) {
            return new PermissionRequest(context, permissions);
        }

        public SettingRequest setting() {
            return new SettingRequest(context);
        }
    }

    public static class PermissionRequest {
        private final Context context;
        private final String[] permissions;
        private Action<List<String>> denied;
        private Action<List<String>> granted;

        PermissionRequest(Context context, String[] permissions) {
            this.context = context;
            this.permissions = permissions;
        }

        public PermissionRequest onDenied(Action<List<String>> denied) {
            this.denied = denied;
            return this;
        }

        public PermissionRequest onGranted(Action<List<String>> granted) {
            this.granted = granted;
            return this;
        }

        /**
         * When every permission is already held, the result is dispatched synchronously without
         * launching any activity; otherwise dispatch waits for the bridge callback.
         */
        public void start() {
            if (AndPermission.hasPermissions(context, permissions)) {
                dispatch();
                return;
            }
            BridgeActivity.requestPermission(context, permissions, new BridgeActivity.Callback() {
                @Override
                public void onResult() {
                    dispatch();
                }
            });
        }

        /**
         * Checks each permission separately after the prompt. Example: for {CAMERA, RECORD_AUDIO}
         * where the user grants only CAMERA, deniedList is [RECORD_AUDIO] and only denied runs.
         * granted receives the full original list, and an action that was never set means no
         * callback.
         */
        private void dispatch() {
            List<String> deniedList = new ArrayList<>();
            for (String permission : permissions) {
                if (!CHECKER.hasPermission(context, Arrays.asList(permission))) {
                    deniedList.add(permission);
                }
            }
            if (deniedList.isEmpty()) {
                if (granted != null) {
                    granted.onAction(Arrays.asList(permissions));
                }
            } else if (denied != null) {
                denied.onAction(deniedList);
            }
        }
    }

    public static class OverlayRequest {
        private final Context context;
        private Action<Void> denied;
        private Action<Void> granted;

        OverlayRequest(Context context) {
            this.context = context;
        }

        public OverlayRequest onDenied(Action<Void> denied) {
            this.denied = denied;
            return this;
        }

        public OverlayRequest onGranted(Action<Void> granted) {
            this.granted = granted;
            return this;
        }

        /**
         * Same check-then-bridge flow as PermissionRequest; the overlay settings screen returns no
         * grant result, so dispatch reads the permission state again.
         */
        public void start() {
            if (FloatWindowManager.getInstance().canDrawOverlays(context)) {
                dispatch();
                return;
            }
            BridgeActivity.requestOverlay(context, new BridgeActivity.Callback() {
                @Override
                public void onResult() {
                    dispatch();
                }
            });
        }

        private void dispatch() {
            // Either action is called with null, as its type is Void.
            Action<Void> action = FloatWindowManager.getInstance().canDrawOverlays(context) ? granted : denied;
            if (action != null) {
                action.onAction(null);
            }
        }
    }

    public static class SettingRequest {
        private final Context context;

        SettingRequest(Context context) {
            this.context = context;
        }

        /**
         * 打开本应用的设置页，从 Activity 打开时结果按 requestCode 返回
         */
        public void start(int requestCode) {
            // The package: uri opens this app's own details page.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + context.getPackageName()));
            // Only an Activity can receive a result; any other context needs
            // FLAG_ACTIVITY_NEW_TASK to start an activity, and no result comes back to it.
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }
}
