/*
 * Builds a download progress dialog from a fixed layout, sets its title and looks up the progress
 * bar, progress text, confirm and cancel buttons and an action view. After construction the dialog
 * does nothing on its own. The caller updates progress and attaches click handlers through the
 * getters.
 */
package com.zaldavan.orm.lib.ci.cic.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldavan.orm.lib.ci.R;

/**
 * 下载进度弹框: 标题、进度条、进度文字、取消/确认按钮
 */
public class MyDownloadDialog extends Dialog {

    /**
     * View found by the id downloadAction. The dialog never changes it, so its visibility and
     * content are up to the caller.
     */
    private View actionView;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView confirmButton;
    private TextView cancelButton;

    public MyDownloadDialog(Context context, String title) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout must be set before the findViewById calls below, or they would find nothing.
        setContentView(R.layout.orm_widget_my_download_dialog);
        // 只能由按钮关闭，否则下载无人收尾
        setCancelable(false);
        ((TextView) findViewById(R.id.downloadTitle)).setText(title);
        actionView = findViewById(R.id.downloadAction);
        progressBar = (ProgressBar) findViewById(R.id.downloadProgressBar);
        progressText = (TextView) findViewById(R.id.downloadProgressText);
        confirmButton = (TextView) findViewById(R.id.downloadConfirm);
        cancelButton = (TextView) findViewById(R.id.downloadCancel);
    }

    public View getActionView() {
        return actionView;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public TextView getProgressText() {
        return progressText;
    }

    public TextView getConfirmButton() {
        return confirmButton;
    }

    public TextView getCancelButton() {
        return cancelButton;
    }
}
