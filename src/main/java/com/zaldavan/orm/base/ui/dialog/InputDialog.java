/*
 * Shows a dialog with an HTML message, a text input field, an optional title bar and confirm and
 * cancel buttons. The shorter constructors fill a missing title with "" and missing labels with
 * the localized confirm and cancel strings. On either button the listener gets DIALOG_OK or
 * DIALOG_CANCEL and can read the typed text through getInputTxt while the dialog is still open.
 * The dialog dismisses itself unless the listener returns true.
 */
package com.zaldavan.orm.base.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldavan.orm.base.R;
import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;

public class InputDialog extends Dialog implements View.OnClickListener {
    /**
     * Codes passed as res to OnChooseDialogListener to say which button was tapped.
     */
    public static final int DIALOG_CANCEL = 0;
    public static final int DIALOG_OK = 1;
    OnChooseDialogListener listener;
    private TextView dOk, dCancel, dTitle, dContent;
    private EditText dEditText;

    public InputDialog(Context context, String dialogContent) {
        // The empty title hides the title bar.
        this(context, dialogContent, "", context.getString(R.string.aa_orm_confirm),
                context.getString(R.string.aa_orm_cancel));
    }

    public InputDialog(Context context, String dialogContent, String dialogTitle) {
        this(context, dialogContent, dialogTitle, context.getString(R.string.aa_orm_confirm),
                context.getString(R.string.aa_orm_cancel));
    }

    public InputDialog(Context context, String dialogContent, String dialogTitle, String dialogOk) {
        this(context, dialogContent, dialogTitle, dialogOk, context.getString(R.string.aa_orm_cancel));
    }

    public InputDialog(Context context, String dialogContent, String dialogTitle, String dialogOk,
                       String dialogCancel) {
        super(context, R.style.aa_orm_my_dialog);

        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.orm_base_input_dialog);
        dContent = (TextView) findViewById(R.id.dContent);
        dContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        dTitle = (TextView) findViewById(R.id.dTitle);
        dOk = (TextView) findViewById(R.id.dOk);
        dCancel = (TextView) findViewById(R.id.dCancel);
        dEditText = (EditText) findViewById(R.id.dInput);

        // Shown only when dialogTitle is non-empty.
        View titleView = findViewById(R.id.dTitleLayout);
        titleView.setVisibility(StringUtils.notNull(dialogTitle) ? View.VISIBLE : View.GONE);
        try {
            // setBackgroundColor replaces the background with a plain color. A missing or invalid
            // preference is logged, and the layout's background stays.
            titleView.setBackgroundColor(Color.parseColor(
                    PreferCIUtils.getInstance(context).getDefaultTitleBarBg()));
        } catch (Exception e) {
            logger.e(e);
        }

        dOk.setOnClickListener(this);
        dCancel.setOnClickListener(this);

        // The content is always parsed as HTML; this dialog has no plain-text option.
        dContent.setText(Html.fromHtml(dialogContent));
        dTitle.setText(dialogTitle);
        dOk.setText(dialogOk);
        dCancel.setText(dialogCancel);
    }

    public TextView getCancelTxt() {
        return dCancel;
    }

    public TextView getContentTxt() {
        return dContent;
    }

    public EditText getInputTxt() {
        return dEditText;
    }

    public TextView getOKTxt() {
        return dOk;
    }

    public TextView getTitleTxt() {
        return dTitle;
    }

    @Override
    public void onClick(View v) {
        // Unlike ChooseDialog there is no try/catch, so an exception from the listener propagates
        // to the click dispatch.
        if (dOk.getId() == v.getId()) {
            boolean res = false;
            if (null != listener) {
                res = listener.onChooseDialog(this, InputDialog.DIALOG_OK);
            }
            // Returning true keeps the dialog open, for example to reject invalid input. False, or
            // no listener, closes it.
            if (!res) {
                dismiss();
            }
        } else if (dCancel.getId() == v.getId()) {
            boolean res = false;
            if (null != listener) {
                res = listener.onChooseDialog(this, InputDialog.DIALOG_CANCEL);
            }
            if (!res) {
                dismiss();
            }
        }
    }

    public void setListener(OnChooseDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Separate from ChooseDialog's interface, so a listener for one dialog type cannot be set on
     * the other.
     */
    public interface OnChooseDialogListener {
        /**
         * 方法可以监听dialog点击的事件
         * 其中方法提供一个 InputDialog 我么可以在在实现方法内关闭
         * dialog.dismiss();
         * @param dialog
         * @param res
         * @return 返回 true dialog 会不会自动关闭 ，返回 false 自动关闭 dialog
         */
        boolean onChooseDialog(InputDialog dialog, int res);

    }

}
