/*
 * This activity only hosts a two-button prompt asking the user to turn notifications on.
 * Confirming opens the notification settings page through UIUtils. However the dialog closes, the
 * activity finishes, so nothing of it stays on screen.
 */
package com.zaldavan.orm.lib.ci.cic.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.zaldavan.orm.base.ui.dialog.ChooseDialog;
import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.cibase.utils.UIUtils;

/**
 * 通知被关闭时提示用户，确认后打开应用的通知设置页
 */
public class NotificationSettingActivity extends Activity {

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, NotificationSettingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No content view is set, so the dialog is the only thing this activity shows.
        ChooseDialog dialog = new ChooseDialog(this, getString(R.string.orm_widget_notification_content),
                getString(R.string.aa_orm_prompt), getString(R.string.orm_widget_notification_open),
                getString(R.string.aa_orm_cancel));
        dialog.setListener(new ChooseDialog.OnChooseDialogListener() {
            @Override
            public boolean onChooseDialog(ChooseDialog dialog, int which) {
                // Only the confirm choice triggers anything here. Cancel adds nothing beyond what
                // ChooseDialog does itself.
                if (which == ChooseDialog.DIALOG_OK) {
                    UIUtils.gotoNotificationsSet(NotificationSettingActivity.this);
                }
                return false;
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Covers both buttons as well as any other way the dialog is dismissed.
                finish();
            }
        });
        dialog.show();
    }
}
