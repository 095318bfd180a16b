/*
 * Invisible relay activity that carries out a permission or overlay request on behalf of a caller
 * that cannot receive the result itself. start registers the caller's Callback in a static
 * SparseArray under an increasing integer id and puts only that id in the intent. The activity
 * issues the request in onCreate; when the result arrives it looks up the callback, removes it,
 * finishes and then invokes it.
 */
package com.zaldavan.orm.base.permission.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;

/**
 * 无界面的中转页：替调用方发起权限申请或打开悬浮窗设置，结果回来后回调并关闭
 */
public class BridgeActivity extends Activity {
    private static final String EXTRA_TYPE = "type";
    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final String EXTRA_ID = "callback_id";
    private static final int TYPE_PERMISSION = 1;
    private static final int TYPE_OVERLAY = 2;

    private static final SparseArray<Callback> callbacks = new SparseArray<>();
    /**
     * Counter for callback ids, incremented on every start call.
     */
    private static int nextId;

    public interface Callback {
        void onResult();
    }

    public static void requestPermission(Context context, String[] permissions, Callback cb) {
        Intent intent = new Intent(context, BridgeActivity.class);
        intent.putExtra(EXTRA_TYPE, TYPE_PERMISSION);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        start(context, intent, cb);
    }

    public static void requestOverlay(Context context, Callback cb) {
        Intent intent = new Intent(context, BridgeActivity.class);
        intent.putExtra(EXTRA_TYPE, TYPE_OVERLAY);
        start(context, intent, cb);
    }

    private static void start(Context context, Intent intent, Callback cb) {
        int id = nextId++;
        callbacks.put(id, cb);
        intent.putExtra(EXTRA_ID, id);
        // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance skips the request, since the earlier instance already issued it and
        // a second prompt would appear.
        if (savedInstanceState != null) {
            return;
        }
        // Any type other than TYPE_OVERLAY, including a missing extra that reads as 0, is handled
        // as a runtime permission request.
        if (getIntent().getIntExtra(EXTRA_TYPE, 0) == TYPE_OVERLAY) {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())), TYPE_OVERLAY);
        } else {
            ActivityCompat.requestPermissions(this, getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), TYPE_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        done();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        done();
    }

    private void done() {
        // The callback is removed before it is invoked, so an id fires at most once; a missing id
        // (-1) or one already removed gives null and no callback.
        int id = getIntent().getIntExtra(EXTRA_ID, -1);
        Callback cb = callbacks.get(id);
        callbacks.remove(id);
        // finish() is called before the callback, so the bridge is already closing even if the
        // callback throws.
        finish();
        if (cb != null) {
            cb.onResult();
        }
    }
}
