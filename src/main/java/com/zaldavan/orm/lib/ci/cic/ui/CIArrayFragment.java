/*
 * CI fragment whose page URL can be swapped by a local broadcast. sendChangeUrl broadcasts the new
 * address, and each instance listens only between onResume and onPause. Only resumed fragments
 * reload, passing the URL through UrlChange.formatForLoadURL into loadCIUrl.
 */
package com.zaldavan.orm.lib.ci.cic.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zaldavan.orm.base.ui.page.BaseFragmentActivity;
import com.zaldavan.orm.base.utils.UrlChange;

/**
 * ArrayCI页面: 由cipWidget.changeArrayCI切换加载的地址
 */
public class CIArrayFragment extends CIFragment {

	/**
	 * 只有前台(已resume)的ArrayCI页面接收
	 */
	public static void sendChangeUrl(BaseFragmentActivity activity, String url) {
		Intent intent = new Intent("action.array.change.url");
		intent.putExtra("url", url);
		intent.setPackage(activity.getPackageName());
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause keeps a paused fragment from reloading in
		// the background.
		LocalBroadcastManager.getInstance(getRLActivity()).registerReceiver(changeUrlReceiver, new IntentFilter("action.array.change.url"));
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getRLActivity()).unregisterReceiver(changeUrlReceiver);
	}

	/**
	 * Field initializers run at construction, so the receiver exists before onResume registers it.
	 */
	private BroadcastReceiver changeUrlReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadCIUrl(UrlChange.formatForLoadURL(intent.getStringExtra("url")));
		}
	};
}
