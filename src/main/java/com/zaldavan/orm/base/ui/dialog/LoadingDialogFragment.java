/*
 * Hosts a LoadingDialog inside a dialog fragment. Each onCreateDialog call builds a fresh dialog
 * on the hosting activity, and this code sets no message on it.
 */
package com.zaldavan.orm.base.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.zaldavan.orm.base.ui.page.BaseDialogFragment;

public class LoadingDialogFragment extends BaseDialogFragment {

    public static LoadingDialogFragment newInstance() {
        return new LoadingDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new LoadingDialog(getActivity());
    }
}
