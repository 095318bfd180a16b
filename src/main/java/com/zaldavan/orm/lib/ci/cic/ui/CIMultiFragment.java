/*
 * Builds a grid of up to three rows of up to three child page fragments from the JSON in the
 * extra_page_args argument, keeping each child in a map keyed center_ plus its pageId. The same
 * JSON, merged into one object, becomes the page bundle used for the top bar. While the fragment
 * is resumed, a local broadcast receiver lets the static send helpers reach children by pageId.
 * Through it they can run JavaScript in a child, return a script result, or load a new URL in a
 * child's web view. App show and hide, navigation clicks, tab double clicks, hidden changes and
 * activity results are fanned out to the children in the map.
 */
package com.zaldavan.orm.lib.ci.cic.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zaldavan.orm.base.CIArgs;
import com.zaldavan.orm.base.CIInterface;
import com.zaldavan.orm.base.ui.page.BaseFragment;
import com.zaldavan.orm.base.ui.page.BaseFragmentActivity;
import com.zaldavan.orm.base.utils.CIMUtil;
import com.zaldavan.orm.base.utils.JsonUtils;
import com.zaldavan.orm.base.utils.ResUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.UrlChange;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.ci.cic.CIPluginXmlManager;
import com.zaldavan.orm.lib.ci.cic.CIWebView;
import com.zaldavan.orm.lib.cibase.ui.BaseTabFragActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CIMultiFragment extends BaseFragment {
	private LinearLayout contentLayout = null;
	private String pageArgs;
	/**
	 * Keyed by the fragment tag center_ plus pageId; filled only while the grid is built, and used
	 * by the receiver and every fan-out method to find children.
	 */
	private Map<String, BaseFragment> fragments = new HashMap<String, BaseFragment>();

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered here and removed by applyPageConfig on pause, so broadcasts
		// sent while this page is paused are not handled by it.
		bindTitleBarViews();
	}

	
	@Override
	public void onPause() {
		super.onPause();
		applyPageConfig();		
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getArguments().getString("extra_url");
		getArguments().getString("extra_frag_action");
		pageArgs = getArguments().getString("extra_page_args");
		// content_frame is cast to LinearLayout because grid rows are appended to it as weighted
		// children.
		contentLayout = (LinearLayout) mainView.findViewById(R.id.content_frame);
		applyDefaultTopBarStyle();

	}

	@Override
	public boolean isCIFrag() {
		return true;
	}
	
	@Override
	public boolean supportHideStatusBar() {
		return true;
	}

	@Override
	public int getLayoutId() {
		return R.layout.orm_widget_ba_ci_multipage;
	}

	@Override
	public void setCiNavBackBtnImg(String img) {
		if(img != null) {
			if(img.startsWith("citp://")) {
				setLeftImg(CIMUtil.getDrawableFromPath(getRLActivity(), img));
			} else {
				logger.e("error backbtn img : " + img);
			}
		}
	}

	/**
	 * The three send helpers only broadcast through LocalBroadcastManager; a message is acted on
	 * only if a resumed CIMultiFragment holds a child with the given pageId.
	 */
	public static void sendExecJs(BaseFragmentActivity activity, String taskId, String sPageId, String pageId, String jsString) {
		Intent intent = new Intent("com.zaldavan.orm.lib.action.execJs");
		intent.putExtra("taskId", taskId);
		intent.putExtra("sPageId", sPageId);
		intent.putExtra("pageId", pageId);
		intent.putExtra("jsString", jsString);
		intent.setPackage(activity.getPackageName());
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}
	
	public static void sendChangeUrl(BaseFragmentActivity activity ,String pageId, String url) {
		Intent intent = new Intent("action.multi.change.url");
		intent.putExtra("pageId", pageId);
		intent.putExtra("url", url);
		intent.setPackage(activity.getPackageName());
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}

	public static void sendExecJsCallback(BaseFragmentActivity activity, String pageId, String taskId, String result) {
		Intent intent = new Intent("com.zaldavan.orm.lib.action.execJs.callback");
		intent.putExtra("pageId", pageId);
		intent.putExtra("taskId", taskId);
		intent.putExtra("result", result);
		intent.setPackage(activity.getPackageName());
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}

	private void bindTitleBarViews() {
		try {
			IntentFilter intentFilter = new IntentFilter("com.zaldavan.orm.lib.action.execJs");
			intentFilter.addAction("com.zaldavan.orm.lib.action.execJs.callback");
			intentFilter.addAction("action.multi.change.url");
			LocalBroadcastManager.getInstance(getRLActivity()).registerReceiver(actionReceiver, intentFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void applyPageConfig() {
		try {
			LocalBroadcastManager.getInstance(getRLActivity()).unregisterReceiver(actionReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if("com.zaldavan.orm.lib.action.execJs".equals(intent.getAction())) {
					// The map key is rebuilt by prefixing center_, so senders pass the bare
					// pageId; a missing extra yields center_null, which matches no child.
					String pageId = "center_" + intent.getStringExtra("pageId");
					String sPageId = intent.getStringExtra("sPageId");
					String taskId = intent.getStringExtra("taskId");
					if(StringUtils.notNull(pageId)) {
						Object fragmentObj = fragments.get(pageId);
						if(fragmentObj != null && fragmentObj instanceof CIInterface) {
							String jsString = intent.getStringExtra("jsString");
							String rvJsString = "javascript:var rr = %s; if(typeof(rr) != 'undefined'){ cipWidget.callToMultiPageJs(%s,%s,rr); }";
							// JSONObject.quote turns the ids into JavaScript string literals,
							// after String.valueOf has made a null id the text null. Example:
							// jsString getTitle(), sPageId a and taskId 7 give javascript:var rr =
							// getTitle(); if(typeof(rr) != 'undefined'){
							// cipWidget.callToMultiPageJs("a","7",rr); }.
							rvJsString = String.format(rvJsString, jsString, JSONObject.quote(String.valueOf(sPageId)), JSONObject.quote(String.valueOf(taskId)));
							((CIInterface)fragmentObj).execJsString(rvJsString);
						}
					}
				} else if("com.zaldavan.orm.lib.action.execJs.callback".equals(intent.getAction())) {
					// Unlike the other two actions, this pageId is used as the map key as it is,
					// without center_, so the sender must pass the full tag.
					String pageId = intent.getStringExtra("pageId");
					String taskId = intent.getStringExtra("taskId");
					String result = intent.getStringExtra("result");
					CIArgs args = new CIArgs();
					args.taskId = taskId;
					if(StringUtils.notNull(pageId)) {
						Object fragmentObj = fragments.get(pageId);
						if(fragmentObj != null && fragmentObj instanceof CIInterface) {
							((CIInterface)fragmentObj).execJs(args, result);
						}
					}
				} else if("action.multi.change.url".equals(intent.getAction())) {
					String pageId = "center_" + intent.getStringExtra("pageId");
					String url = intent.getStringExtra("url");
					if(StringUtils.notNull(pageId)) {
						Object fragmentObj = fragments.get(pageId);
						if(fragmentObj != null && fragmentObj instanceof CIInterface) {
							ViewGroup vg = ((CIInterface)fragmentObj).getWebView();
							// The URL is loaded only when the child's web view is a CIWebView,
							// after UrlChange.formatForLoadURL rewrites it.
							if(vg instanceof CIWebView) {
								url = UrlChange.formatForLoadURL(url);
								((CIWebView)vg).doLoadUrl(url);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private void applyDefaultTopBarStyle() {
		try {
			if(StringUtils.notNull(pageArgs)) {
				JSONObject parsedPageArgs = new JSONObject(pageArgs);
				JSONObject ciArgs = parsedPageArgs.optJSONObject("ciArgs");
				if(ciArgs == null)
					ciArgs = new JSONObject();
				
				// Every top-level key except ciArgs and multiArgs is copied into ciArgs, replacing
				// a key of the same name. Example: {"title":"X","ciArgs":{"a":1,"title":"Y"}}
				// yields {"a":1,"title":"X"}.
				Iterator<String> ite = parsedPageArgs.keys();
				while(ite.hasNext()) {
					String key = ite.next();
					if(!key.equals("ciArgs") && !key.equals("multiArgs")) {
						Object obj = parsedPageArgs.opt(key);
						ciArgs.put(key, obj);
					}
				}
				// The merged object becomes the inherited pageBundle before initTopBarConfig runs.
				pageBundle = ciArgs.toString();
				initTopBarConfig();
				JSONArray pageBundles = parsedPageArgs.optJSONArray("multiArgs");
				if(pageBundles != null) {
					FragmentTransaction ft = getChildFragmentManager().beginTransaction();
					// Rows beyond the third and items beyond the third in a row are ignored. A
					// null row or a row without items throws below, and the catch then ends the
					// build with the transaction never committed, so no child fragment is
					// attached.
					int rows = pageBundles.length() > 3 ? 3 : pageBundles.length();
					for(int k = 0; k < rows; k++) {
						LinearLayout line = (LinearLayout)LayoutInflater.from(getRLActivity()).inflate(R.layout.orm_widget_ba_ci_multipage_item, null);
						JSONObject row = pageBundles.optJSONObject(k);
						JSONArray rowItems = row.optJSONArray("items");
						int cols = rowItems.length() > 3 ? 3 : rowItems.length();
						for(int i = 0; i < cols; i++) {
							JSONObject cArgs = rowItems.optJSONObject(i);
							FrameLayout fl = new FrameLayout(getRLActivity());
							// Zero width plus a weight makes columns share a row by their percent
							// values, for example 30 and 70 split it 3:7; rows share the height
							// the same way.
							LinearLayout.LayoutParams clay = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
							// 每行最多 3 列，按行列算出唯一的容器 id
							fl.setId(ResUtils.getRes(getRLActivity()).getResIdID("orm_widget_multifragment_" + (k * 3 + i)));
							clay.weight = JsonUtils.getInt(cArgs, "percent");
							line.addView(fl, clay);

							BaseFragment crBase = createPageFragment(cArgs);
							String idTag = "center_" + JsonUtils.getString(cArgs, "pageId");
							// A child that could not be created leaves its container empty and
							// stays out of the map. Duplicate pageIds share a tag, so the map
							// keeps only the last of them.
							if(crBase != null) {
								ft.replace(fl.getId(), crBase, idTag);
								fragments.put(idTag, crBase);
							}
						}
						int p = JsonUtils.getInt(row, "percent");
						LinearLayout.LayoutParams lay1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
						lay1.weight = p;
						contentLayout.addView(line, lay1);
					}
					ft.commit();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null on any failure, such as an action whose class cannot be loaded, a class that is
	 * not a BaseFragment or lacks a no-argument constructor, or bad JSON.
	 */
	private BaseFragment createPageFragment(JSONObject pageArgs) {
		BaseFragment retFragment = null;
		try {
			String actionId = JsonUtils.getString(pageArgs, "actionId");
			String fragment = CIPluginXmlManager.getInstance(getRLActivity()).getFragClassByAction(actionId);
			String url = JsonUtils.getString(pageArgs, "url");
			Bundle bundle = new Bundle();
			Class<?> fragmentClz = Class.forName(fragment);
			retFragment = (BaseFragment) fragmentClz.newInstance();
			String pageId = "center_" + JsonUtils.getString(pageArgs, "pageId");
			JsonUtils.getInt(pageArgs, "percent");
			JSONObject args = pageArgs.optJSONObject("args");
			if(args == null)
				args = new JSONObject();
			// hiddenTitleBar and statusBarExtend are always set to 1, overriding any values the
			// child's own args carry for these keys.
			args.put("hiddenTitleBar", "1");
			args.put("statusBarExtend", "1");
			bundle.putString("extra_url", url);
			bundle.putString("extra_frag_action", actionId);
			bundle.putString("extra_page_args", args.toString());
			// extra_page_pageID carries the same center_ tag that is used as the map key.
			bundle.putString("extra_page_pageID", pageId);
			retFragment.setArguments(bundle);
		} catch (Exception e) {
			logger.myerror("class not found");
			retFragment = null;
		}
		return retFragment;
	}

	/**
	 * Only children that are CIFragment instances get show, hide and hidden-change calls;
	 * navigation clicks and tab double clicks go to every child in the map.
	 */
	@Override
	public void onAppShow() {
		try {
			for (String key : fragments.keySet()) {
				BaseFragment fragment = fragments.get(key);
				if(fragment != null && fragment instanceof CIFragment) {
					((CIFragment)fragment).onAppShow();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAppHide() {
		try {
			for (String key : fragments.keySet()) {
				BaseFragment fragment = fragments.get(key);
				if(fragment != null && fragment instanceof CIFragment) {
					((CIFragment)fragment).onAppHide();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The empty body means status bar text color requests on the container have no effect.
	 */
	@Override
	public void setStatusBarTxtColorType(String sbTxtColor) {
	}

	@Override
	public void onNavButtonClick(String navArgs) {
		try{
			for (String key : fragments.keySet()) {
				BaseFragment fragment = fragments.get(key);
				if(fragment != null) {
					fragment.onNavButtonClick(navArgs);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		try {
			if (getRLActivity() instanceof BaseTabFragActivity) {// 判断当前是在Tab页还是Group页

				for (String key : fragments.keySet()) {
					BaseFragment fragment = fragments.get(key);
					if (fragment != null && fragment instanceof CIFragment) {
						((CIFragment) fragment).onHiddenChanged(hidden);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onTabButtonDoubleClick(View v) {
		super.onTabButtonDoubleClick(v);
		try{
			for (String key : fragments.keySet()) {
				BaseFragment fragment = fragments.get(key);
				if(fragment != null) {
					fragment.onTabButtonDoubleClick(v);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (String key : fragments.keySet()) {
			BaseFragment baseFragment = fragments.get(key);
			// Results go only to children that are currently added and visible.
			if (baseFragment != null && baseFragment.isAdded() && baseFragment.isVisible()) {
				baseFragment.onActivityResult(requestCode, resultCode, data);
			}
		}
		
		
	}

}
