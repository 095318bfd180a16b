/*
 * Gives subclasses the host FragmentActivity through the method getRLActivity.
 */
package com.zaldavan.orm.base.ui.page;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

public class BaseDialogFragment extends DialogFragment{
	public FragmentActivity getRLActivity(){
		return getActivity();
	}
}
