/*
 * Exposes a JavaScript-callable plugin for order-based payment, login, and identity certification.
 * login and pay each save the caller's task id and set a running flag that drops overlapping
 * calls. They then pass the order string to PFAlixpay along with one shared Handler; that Handler
 * turns message 1 (pay) or 2 (login) into JSON, calls JS back and clears the flag. certify starts
 * a verification service. On status 9001 it registers this plugin as MyAppSchemeListener.listener
 * and keeps the caller's args, so the status stored by setPendingResult is delivered at the next
 * onResume.
 */
package com.zaldavan.orm.lib.ci.plugin.alipay;

import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.android.verify.sdk.ServiceFactory;
import com.alipay.mobile.android.verify.sdk.interfaces.ICallback;
import com.alipay.sdk.app.EnvUtils;
import com.zaldavan.orm.base.CIArgs;
import com.zaldavan.orm.base.CIInterface;
import com.zaldavan.orm.base.CIPlugin;
import com.zaldavan.orm.base.annotation.ORMPluginInteface;
import com.zaldavan.orm.base.annotation.ORMScheme;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;
import com.google.gson.Gson;

import java.util.Map;

@ORMScheme(clazz = "com.zaldavan.orm.lib.ci.plugin.alipay.MyAppSchemeListener", host = "alipaycertify")
public class CIPAliPay extends CIPlugin {
	/**
	 * While set, a second call of the same kind returns without any reply; the Handler, a thrown
	 * exception or onDestroy clears it.
	 */
	private boolean payRunning;
	/**
	 * Saved at call time so the later callback, built with fresh CIArgs, reaches the right JS
	 * task.
	 */
	private String payTaskId = "";
	private boolean loginRunning;
	private String loginTaskId = "";
	private PFPayWithOrderCallBack callback;
	/**
	 * Non-null only between a 9001 certify response and the next onResume that delivers and clears
	 * it.
	 */
	private CIArgs pendingArgs = null;
	/**
	 * Empty means no result was recorded by setPendingResult since the last delivery.
	 */
	private String resultStatus = "";
	private String resultMemo = "";
	
	public CIPAliPay(CIInterface cipCxt) {
		super(cipCxt);
	}

	@Override
	public boolean onResume() {
		if (pendingArgs != null) {
			// When resumed without a recorded result, status 6001 with an empty memo is reported
			// instead.
			if(StringUtils.isNull(resultStatus)){
				resultStatus = "6001";
				resultMemo = "";
			}
			execJs(pendingArgs, resultStatus,resultMemo);
			pendingArgs = null;
			resultStatus = "";
			resultMemo = "";
			// Detached so later scheme callbacks no longer reach this plugin.
			MyAppSchemeListener.listener = null;
		}
		return false;
	}

	@Override
	public boolean onPause() {
		return false;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public boolean onDestroy() {
		payRunning = false;
		loginRunning = false;
		if (callback != null) {
			callback = null;
		}
		return false;
	}

	@Override
	public String getPluginName() {
		return "cipAliPay";
	}

	@ORMPluginInteface
	public void login(String[] args, CIArgs cipArgs) {
		startLogin(args, cipArgs);
	}

	private void startLogin(String[] args, CIArgs cipArgs) {
		// A login without an order string answers "0" at once, whereas pay returns silently.
		if (args == null || args.length < 1) {
			this.execJs(cipArgs, "0", "");
			return;
		}
		String orderInfo = args[0];
		if (loginRunning) {
			return;
		}
		loginRunning = true;
		// Created lazily and shared by pay and login, which are told apart by message what.
		if (callback == null) {
			callback = new PFPayWithOrderCallBack();
		}
		try {
			loginTaskId = cipArgs.taskId;
			com.zaldavan.orm.lib.ci.plugin.alipay.PFAlixpay.getInstance(cipCxt.getCIActivity()).login(orderInfo,callback);
		} catch (Exception e) {
			// Only the flag is reset here; the caller gets no reply.
			loginRunning = false;
		}
	}

	private void onLoginResult(String msg) {
		// The original CIArgs are not kept, so a new one names cbLogin and carries the saved task
		// id.
		CIArgs args = new CIArgs("cipAliPay.cbLogin");
		args.taskId = loginTaskId;
		logger.e("msg: =====" + msg);
		this.execJs(args, "1", msg);
	}

	@ORMPluginInteface
	public void pay(String[] args, CIArgs cipArgs) {
		// The SDK environment is set to ONLINE before every payment.
		EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE);
		startPay(args, cipArgs);
	}
	
	private void startPay(String[] args, CIArgs cipArgs) {
		if (args == null || args.length < 1) {
			return;
		}
		String orderInfo = args[0];
		if (payRunning) {
			return;
		}
		payRunning = true;
		if (callback == null) {
			callback = new PFPayWithOrderCallBack();
		}
		try {
			payTaskId = cipArgs.taskId;
			com.zaldavan.orm.lib.ci.plugin.alipay.PFAlixpay.getInstance(cipCxt.getCIActivity()).pay(orderInfo, callback);
		} catch (Exception e) {
			payRunning = false;
		}
	}
	
	private void onPayResult(String msg) {
		CIArgs args = new CIArgs("cipAliPay.cbPay");
		args.taskId = payTaskId;
		logger.e("msg: =====" + msg);
		this.execJs(args, msg);
	}
	
	/**
	 * Runs on the thread of the Looper it was created on. Messages other than 1 and 2 only reach
	 * super.handleMessage.
	 */
	private class PFPayWithOrderCallBack extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try {
				String msgString;
				switch (msg.what) {
				case 1: {
					try {
						Gson gson = new Gson();
						// Gson serializes whatever object the pay result message carries.
						msgString = gson.toJson(msg.obj);
						onPayResult(msgString);
					} catch (Exception e) {
						e.printStackTrace();
					}
					payRunning = false;
					break;
				}
				case 2: {
					try {
						// Expects resultStatus, memo and result keys. If it throws, for instance
						// on a null result, nothing is sent but the flag is still cleared below.
						Map<String, String> result = (Map<String, String>) msg.obj;
						JSONObject data = new JSONObject();
						data.put("resultStatus", result.get("resultStatus"));
						data.put("memo", result.get("memo"));
						JSONObject resultObj = new JSONObject();
						String temp = (String) result.get("result");
						// The "result" string is split into JSON, e.g. "a=1&b=2" becomes
						// {"a":"1","b":"2"}. A pair without "=" (or an empty result) is skipped.
						String[] args = temp.split("&");
						for (String arg : args) {
							String[] kv = arg.split("=");
							// Only the first two pieces are kept, so "a=b=c" stores a as "b", and
							// "a=" yields one piece and is skipped.
							if (kv.length > 1) {
								resultObj.put(kv[0], kv[1]);
							}
						}
						data.put("result", resultObj);

						onLoginResult(data.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
					loginRunning = false;
					break;
				}
				}
				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	@ORMPluginInteface
	public void certify(String[] args, final CIArgs cipArgs) {
		// Fewer than three arguments return with no reply, while a blank argument answers "4000".
		if(args==null||args.length<3){
			return;
		}
		String bizCode = args[0];
		String certifyId = args[1];
		String url = args[2];
		if(StringUtils.isNull(bizCode)||StringUtils.isNull(certifyId)||StringUtils.isNull(url)){
			execJs(cipArgs, "4000");
			return;
		}
		try{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("url", url);
			jsonObject.put("certifyId", certifyId);
			jsonObject.put("bizCode", bizCode);
			ServiceFactory.build().startService(this.cipCxt.getCIActivity(), jsonObject, new ICallback() {

				@Override
				public void onResponse(Map<String, String> resultMap) {
					logger.e("=========onResponse=====>:" +
					(resultMap == null ? null : resultMap.get("resultStatus")));
					if(resultMap != null) {
						String status = resultMap.get("resultStatus");
						if("9001".equals(status)) {
							// the result arrives later through the scheme callback and is delivered in onResume
							MyAppSchemeListener.listener = CIPAliPay.this;
							CIPAliPay.this.pendingArgs = cipArgs;
					
						} else{
							// Any status other than 9001 is forwarded unchanged.
							execJs(cipArgs, status);
						}
					}else{
						// A null map and an exception from starting the service both answer
						// "4000".
						execJs(cipArgs, "4000");
					}
				}
			});
		}catch(Exception e){
			execJs(cipArgs, "4000");
		}
	}
	
	@ORMPluginInteface
	public String getCertifyBizCode(String[] args,CIArgs cipArgs){
		// The biz code is both sent to JS and returned to the direct caller.
		String ret = ServiceFactory.build().getBizCode(cipCxt.getCIActivity());
		execJs(cipArgs, ret);
		return ret;
	}
	
	/**
	 * Always records status 9000; it only has an effect if pendingArgs is set when onResume next
	 * runs.
	 */
	public void setPendingResult(String memo){
		this.resultStatus ="9000";
		this.resultMemo = memo;
	}
	
}
