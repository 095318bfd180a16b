package com.zaldavan.orm.lib.cibase.count;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * 一条统计记录，对应orm_count表的一行
 */
public class Event
{
	public String id;
	public String userId;
	public String type;
	public String content;
	public int logType;
	public int level;
	public int count;
	public long time;
	public long duration;
	public Map<String, String> params;

	/**
	 * 新记录取params转成的json，从库中读出的记录取content
	 */
	public String getContentString()
	{
		if (params == null)
			return content;
		return new JSONObject(params).toString();
	}

	public JSONObject toJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("userId", userId);
		json.put("type", type);
		json.put("logType", logType);
		json.put("level", level);
		json.put("time", time);
		json.put("duration", duration);
		json.put("content", getContentString());
		return json;
	}

}
