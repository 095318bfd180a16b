/*
 * Shows a confirm/cancel dialog with a scrollable message and an optional title bar, colored from
 * stored title-bar preferences. The shorter constructors fill gaps before reaching the
 * six-argument one. A missing title becomes "", missing labels become the localized confirm and
 * cancel strings, and showHtml becomes "1". On either button the listener gets DIALOG_OK or
 * DIALOG_CANCEL. The dialog then dismisses itself unless the listener returns true. Getters expose
 * the views for further styling after construction.
 */
package com.zaldavan.orm.base.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.zaldavan.orm.base.R;
import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.utils.ResUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;

public class ChooseDialog extends Dialog implements View.OnClickListener {
    /**
     * Codes passed as res to OnChooseDialogListener to say which button was tapped.
     */
    public static final int DIALOG_CANCEL = 0;
    public static final int DIALOG_OK = 1;
    OnChooseDialogListener listener;
    private TextView dOk, dCancel, dTitle, dContent;
    private View dLine;

    /**
     * dialogTitle            标题
     * dialogContent        内容
     * dialogOk                确定
     * dialogCancel        取消
     *
     */
    public ChooseDialog(Context context, String dialogContent) {
        // The empty title hides the title bar.
        this(context, dialogContent, "", context.getString(R.string.aa_orm_confirm),
                context.getString(R.string.aa_orm_cancel));
    }


    public ChooseDialog(Context context, String dialogContent, String dialogTitle) {
        this(context, dialogContent, dialogTitle, context.getString(R.string.aa_orm_confirm),
                context.getString(R.string.aa_orm_cancel));
    }

    public ChooseDialog(Context context, String dialogContent, String dialogTitle, String dialogOk) {
        this(context, dialogContent, dialogTitle, dialogOk, context.getString(R.string.aa_orm_cancel));
    }

    public ChooseDialog(Context context, String dialogContent, String dialogTitle, String dialogOk,
                        String dialogCancel) {
        // "1" makes the content render as HTML.
        this(context, dialogContent, dialogTitle, dialogOk, dialogCancel, "1");
    }

    public ChooseDialog(Context context, String dialogContent, String dialogTitle, String dialogOk,
                        String dialogCancel, String showHtml) {
        super(context, R.style.aa_orm_my_dialog);

        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.orm_base_choose_dialog);
        dContent = (TextView) findViewById(R.id.dContent);
        // Lets long content scroll inside the TextView.
        dContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        dTitle = (TextView) findViewById(R.id.dTitle);
        dOk = (TextView) findViewById(R.id.dOk);
        dCancel = (TextView) findViewById(R.id.dCancel);
        dLine = (View) findViewById(R.id.dLine);

        try {
            // An empty or unparsable preference leaves the layout's default title color; parse
            // errors are only printed.
            String colorStr = PreferCIUtils.getInstance(context).getDefaultTitleBarTitleColor();
            if (StringUtils.notNull(colorStr)) {
                int color = Color.parseColor(colorStr);
                dTitle.setTextColor(color);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The title layout is looked up by name through ResUtils. It is shown only when
        // dialogTitle is non-empty.
        View titleView = findViewById(ResUtils.getRes(context).getResIdID("dTitleLayout"));
        titleView.setVisibility(StringUtils.notNull(dialogTitle) ? View.VISIBLE : View.GONE);
        try {
            // The cast assumes the background is a GradientDrawable. setColor changes its fill and
            // keeps its shape. A different drawable or a bad color is logged, and the layout's
            // background stays.
            GradientDrawable gradientDrawable = (GradientDrawable) titleView.getBackground();
            gradientDrawable.setColor(Color.parseColor(
                    PreferCIUtils.getInstance(context).getDefaultTitleBarBg()));
        } catch (Exception e) {
            logger.e(e);
        }

        dOk.setOnClickListener(this);
        dCancel.setOnClickListener(this);

        // Only exactly "1" renders HTML; any other value, including null, shows the text as given.
        if ("1".equals(showHtml)) {
            dContent.setText(Html.fromHtml(dialogContent));
        } else {
            dContent.setText(dialogContent);
        }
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

    public View getLineView() {
        return dLine;
    }

    public TextView getOKTxt() {
        return dOk;
    }

    public TextView getTitleTxt() {
        return dTitle;
    }

    @Override
    public void onClick(View v) {
        try {
            // The IDs are compared, so only the two button views trigger the listener.
            if (dOk.getId() == v.getId()) {
                boolean res = false;
                if (null != listener) {
                    res = listener.onChooseDialog(this, DIALOG_OK);
                }
                // Returning true keeps the dialog open, for example to validate first. False, or
                // no listener, closes it.
                if (!res) {
                    dismiss();
                }
            } else if (dCancel.getId() == v.getId()) {
                boolean res = false;
                if (null != listener) {
                    res = listener.onChooseDialog(this, DIALOG_CANCEL);
                }
                if (!res) {
                    dismiss();
                }
            }
        } catch (Exception e) {
            logger.e(e);
        }

    }

    public void setListener(OnChooseDialogListener listener) {
        this.listener = listener;
    }

    public interface OnChooseDialogListener {
        /**
         * 方法可以监听dialog点击的事件
         * 其中方法提供一个 ChooseDialog 我么可以在在实现方法内关闭
         * dialog.dismiss();
         *
         * @param dialog
         * @param res
         * @return 返回 true dialog 会不会自动关闭 ，返回 false 自动关闭 dialog
         */
        boolean onChooseDialog(ChooseDialog dialog, int res);
    }

}
