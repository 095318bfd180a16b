/*
 * Shows a modal loading dialog from a fixed layout. When the message text is blank, the message
 * line collapses and only the progress indicator shows.
 */
package com.zaldavan.orm.base.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zaldavan.orm.base.R;
import com.zaldavan.orm.base.utils.StringUtils;

/**
 * 加载中对话框，文字为空时只显示进度圈
 */
public class LoadingDialog extends Dialog {
    private TextView textView;

    public LoadingDialog(Context context) {
        super(context, R.style.aa_orm_my_dialog);
        setContentView(R.layout.orm_base_dialog_loading);
        textView = (TextView) findViewById(R.id.loadingText);
    }

    /**
     * Null, empty or whitespace-only text sets GONE rather than INVISIBLE, so the empty line takes
     * no space in the dialog.
     */
    public void setRLText(String text) {
        textView.setText(text);
        textView.setVisibility(StringUtils.isNull(text) ? View.GONE : View.VISIBLE);
    }

    public void setRLText(int resId) {
        setRLText(getContext().getString(resId));
    }
}
