/*
 * Wraps ChooseDialog in a dialog fragment and keeps the content, title, labels and HTML flag in
 * its arguments, so it is built through newInstance. getCssDialog builds the dialog once and fills
 * an empty title or label with a localized string. onCreateDialog then applies the fragment's
 * cancelable flag, which defaults to false. Set the listener before the dialog is created, because
 * it is copied into the dialog only then.
 */
package com.zaldavan.orm.base.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.zaldavan.orm.base.ui.page.BaseDialogFragment;
import com.zaldavan.orm.base.utils.ResUtils;
import com.zaldavan.orm.base.utils.StringUtils;

public class ChooseDialogFragment extends BaseDialogFragment {

    private ChooseDialog dialog = null;
    /**
     * Defaults to false, so the dialog cannot be dismissed by back press or outside touch unless
     * setCancelable(true) is called first.
     */
    private boolean cancelable = false;
    ChooseDialog.OnChooseDialogListener listener;

    public static ChooseDialogFragment newInstance(String content) {
        return newInstance(content, "", "", "");
    }


    public static ChooseDialogFragment newInstance(String content, String title) {
        return newInstance(content, title, "", "");
    }

    public static ChooseDialogFragment newInstance(String content, String title, String ok) {
        return newInstance(content, title, ok, "");
    }

    public static ChooseDialogFragment newInstance(String content, String title, String ok, String cancel) {
        // "1" renders the content as HTML, matching ChooseDialog's default.
        return newInstance(content, title, ok, cancel, "1");
    }

    public static ChooseDialogFragment newInstance(String content, String title, String ok, String cancel,
                                                   String showHtml) {
        ChooseDialogFragment frag = new ChooseDialogFragment();
        Bundle args = new Bundle();
        args.putString("content", content);
        args.putString("title", title);
        args.putString("ok", ok);
        args.putString("cancel", cancel);
        args.putString("showHtml", showHtml);
        frag.setArguments(args);
        return frag;
    }


    public ChooseDialog getCssDialog(Activity activity) {
        // Cached after the first build; later calls return the same dialog and ignore the activity
        // argument.
        if (dialog == null) {
            String content = getArguments().getString("content");
            String title = getArguments().getString("title");
            String ok = getArguments().getString("ok");
            String cancel = getArguments().getString("cancel");
            String showHtml = getArguments().getString("showHtml");

            // An empty title is replaced with the "aa_orm_prompt" string, not left empty, which
            // differs from ChooseDialog's own defaults.
            title = StringUtils.isNull(title) ? ResUtils.getRes(activity).getString("aa_orm_prompt") : title;
            ok = StringUtils.isNull(ok) ? ResUtils.getRes(activity).getString("aa_orm_confirm") : ok;
            cancel = StringUtils.isNull(cancel) ? ResUtils.getRes(activity).getString("aa_orm_cancel") : cancel;

            dialog = new ChooseDialog(activity, content, title, ok, cancel, showHtml);
            // Overridden right after by onCreateDialog with the fragment's own flag.
            dialog.setCancelable(false);
            // Copies the listener only at creation; a setListener call after this does not reach
            // the dialog.
            dialog.setListener(listener);
        }
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ChooseDialog dialog = getCssDialog(getRLActivity());
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        return dialog;
    }


    /**
     * Records the flag and also passes it to the fragment's own setCancelable; set it before the
     * dialog is created.
     */
    @Override
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        super.setCancelable(cancelable);
    }

    public void setListener(ChooseDialog.OnChooseDialogListener listener) {
        this.listener = listener;
    }
}
