/*
 * Builds a JSON description of the device for uploads: id, screen size, OS label, channel, network
 * type, model, brand, SIM operator and the last stored location. Resolution, OS label, channel and
 * device id are captured once in the constructor. toJson recomputes any of these that
 * StringUtils.isNull judges empty, and it reads the remaining fields fresh on every call. One
 * shared instance is created on first use and kept.
 */
package com.zaldavan.orm.lib.cibase.count;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.zaldavan.orm.base.http.NetworkUtil;
import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.utils.DeviceUtils;
import com.zaldavan.orm.base.utils.ResUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;

import org.json.JSONObject;

public class DeviceInfo
{
	private Context context;
	private static DeviceInfo instance;
	/**
	 * 分辨率，格式如："1024x768"
	 */
	private String resolution = null;

	// 操作系统: Android4.4.2Android5.0
	private String system = null;
	// 通道
	private String channel = null;
	// 设备Id
	private String deviceId = null;

	public DeviceInfo(Context context)
	{
		this.context = context;
		// A failure is logged and stops the remaining steps, e.g. if getResolution throws, system,
		// channel and deviceId all stay null until toJson fills them in.
		try
		{
			resolution = getResolution();
			system = "Android" + DeviceUtils.getOSVersion();
			// The channel is cached here, so toJson rereads the stored channel only when this
			// cached value is judged empty.
			channel = CountPerfer.getInstance(context).getChannel();
			deviceId = DeviceUtils.getUUID(context);
		}
		catch (Exception e)
		{
			logger.e(e);
		}
	}

	public static DeviceInfo getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new DeviceInfo(context);
		}
		return instance;
	}

	/**
	 * 获取设备网络纬度 格式如："39.915119"
	 */
	private String getLatitude()
	{

		return PreferCIUtils.getInstance(context).getLastLat();
	}

	/**
	 * 获取设备网络经度 格式如："116.394629"
	 */
	private String getLongitude()
	{
		return PreferCIUtils.getInstance(context).getLastLong();
	}

	/**
	 * 获取sim卡供应商名称 格式如："电信"
	 */
	private String getOperatorName()
	{
		// The no-SIM string is the default answer and stays when the SIM is in any state other
		// than ready or absent.
		String ret = null;
		ResUtils res = ResUtils.getRes(context);
		ret = res.getString("cw_device_no_sim");
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null)
		{
			return res.getString("cw_device_no_sim");
		}

		if (tm.getSimState() == TelephonyManager.SIM_STATE_READY)
		{
			String operator = tm.getNetworkOperator();

			// The listed network operator codes map to resource strings; any other code falls back
			// to the operator name reported by the SIM.
			if (operator.equals("46000") || operator.equals("46002"))
			{
				ret = res.getString("cw_device_cm");
			}
			else if (operator.equals("46001"))
			{
				ret = res.getString("cw_device_cu");
			}
			else if (operator.equals("46003"))
			{
				ret = res.getString("cw_device_ct");
			}
			else
			{
				ret = tm.getSimOperatorName();
			}
		}
		else if (tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT)
		{
			ret = res.getString("cw_device_no_sim");
		}
		return ret;
	}

	/**
	 * 获取设备的屏幕 格式如："960x640"
	 */
	public String getResolution()
	{
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// Width and height as the default display reports them, e.g. a 1080 by 1920 screen gives
		// "1080x1920".
		return display.getWidth() + "x" + display.getHeight();
	}

	// 转换成json字符串，包含：deviceId、resolution、system、channel、
	// networkType、model、brand、operator、longitude、latitude
	public String toJson()
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("deviceId", StringUtils.isNull(deviceId) ? DeviceUtils.getUUID(context) : deviceId);
			json.put("resolution", StringUtils.isNull(resolution) ? getResolution() : resolution);
			json.put("system", StringUtils.isNull(system) ? "Android" + DeviceUtils.getOSVersion() : system);
			json.put("channel", StringUtils.isNull(channel) ? CountPerfer.getInstance(context).getChannel() : channel);
			// Appending "" turns each value into a string, so a null becomes the text "null" and
			// the key is still sent.
			json.put("networkType", NetworkUtil.getNET_TYPE() + "");
			json.put("model", DeviceUtils.getModel() + "");
			json.put("brand", Build.BRAND + "");
			json.put("operator", getOperatorName() + "");
			json.put("longitude", getLongitude() + "");
			json.put("latitude", getLatitude() + "");
			return json.toString();
		}
		catch (Exception e)
		{
			logger.e(e);
		}

		// Callers get an empty string when building the JSON fails.
		return "";
	}

}
