/*
 * Holds one HTTP request together with its response: URL, request type, post arguments, files to
 * upload, headers, cache and timeout settings, plus status code, response text or JSON, server
 * time and response headers. Setters exist for both sides, so one object carries the request in
 * and the outcome back. It is Serializable with custom writeObject and readObject because the Pair
 * lists and the JSONObject are transient. The post arguments, the file list and the JSON are
 * written as extra objects after the default fields and are rebuilt when the object is read.
 */
package com.zaldavan.orm.base.http;

import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpBean implements Serializable {

    /**
     * Cache modes for cacheType; that field defaults to 0, which matches none of these three
     * values.
     */
    public static final int HTTP_CACHE_TYPE_NET = 1;// only network
    public static final int HTTP_CACHE_TYPE_CACHE_NET = 2;// cache first,force no request
    public static final int HTTP_CACHE_TYPE_NET_CACHE = 3;//request first when network unable,get data from cache;
    /**
     * Response data types go into responseDataType, a separate field, so FILE sharing the value 3
     * with HTTP_CACHE_TYPE_NET_CACHE does not clash; the values run from 1 to 6 but are declared
     * out of order.
     */
    public static final int HTTP_RESPONSE_DATA_TYPE_FILE = 3;// down load file
    public static final int HTTP_RESPONSE_DATA_TYPE_JSON = 1;// json object
    public static final int HTTP_RESPONSE_DATA_TYPE_STRING = 2;// string
    public static final int HTTP_RESPONSE_DATA_TYPE_STRING_BASE64 = 6;
    public static final int HTTP_RESPONSE_DATA_TYPE_SW = 4;// is sw response data
    public static final int HTTP_RESPONSE_DATA_TYPE_SW_NEW = 5;// is sw response data
    public static final String REQTYPE_GET = "get";
    public static final String REQTYPE_POST = "post";
    public static final String REQTYPE_RAW = "raw";
    private static final long serialVersionUID = -3621073717516223092L;
    private String baseUrl;
    private int cacheType;
    private String cacheId;
    private String dataCode;
    private String dataMsg;
    /**
     * Transient; it is carried through serialization as its string form by writeObject.
     */
    private transient JSONObject responseJson;
    private String responsetext;
    private long serverTime;
    private int statusCode;
    private int uniqueType;
    /**
     * Transient and rebuilt by readObject; the header, response-header and other-data maps use
     * default serialization, so every value put in them must be serializable too.
     */
    private transient List<Pair<String, Object>> mPostData = new ArrayList<Pair<String, Object>>();
    private Map<String, Object> mHeaderData = new HashMap<String, Object>();
    private Map<String, Object> responseHeader = new HashMap<String, Object>();
    private Map<String, Object> otherData = new HashMap<String, Object>();
    private String reqType = REQTYPE_POST;
    private int responseDataType = HTTP_RESPONSE_DATA_TYPE_JSON;
    private int ignoreSecurity = 0;
    private boolean noCacheRequest = false;// 是否需要清除缓存
    /**
     * -1 means there is no request-specific timeout; HttpTask.getClient ignores any value below
     * its minimum of 5 and uses the stored default instead.
     */
    private int readTimeout = -1;// 超时时间
    private boolean showLoading = true;

    private transient List<Pair<String, File>> fileData = new ArrayList<Pair<String, File>>();

    /**
     * Writes the default fields first, then exactly three extra objects in a fixed order that
     * readObject reads back: flattened post arguments, flattened files, and the JSON text or null.
     * Every post argument value must itself be serializable, or writing fails.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(flatten(mPostData));
        out.writeObject(flatten(fileData));
        out.writeObject(responseJson == null ? null : responseJson.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Transient fields come back null after deserialization, so both lists are recreated
        // first; if the stream ends before the extra objects, the lists stay empty and
        // responseJson stays null.
        mPostData = new ArrayList<Pair<String, Object>>();
        fileData = new ArrayList<Pair<String, File>>();
        List<?> post;
        try {
            post = (List<?>) in.readObject();
        } catch (OptionalDataException e) {
            return; // older stream without these values
        }
        List<?> files = (List<?>) in.readObject();
        String json = (String) in.readObject();
        // Rebuilds pairs from alternating key and value entries; the i + 1 bound drops a trailing
        // unpaired entry, so a list of 5 entries gives 2 pairs.
        for (int i = 0; i + 1 < post.size(); i += 2) {
            mPostData.add(new Pair<String, Object>((String) post.get(i), post.get(i + 1)));
        }
        for (int i = 0; i + 1 < files.size(); i += 2) {
            fileData.add(new Pair<String, File>((String) files.get(i), (File) files.get(i + 1)));
        }
        try {
            responseJson = json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            // The JSONException is wrapped so that the failure surfaces through the IOException
            // that readObject declares.
            throw new IOException(e.toString());
        }
    }

    /**
     * Turns [(k1,v1),(k2,v2)] into [k1,v1,k2,v2]; the result always has an even length, which the
     * readObject loops rely on.
     */
    private static ArrayList<Object> flatten(List<? extends Pair<String, ?>> pairs) {
        ArrayList<Object> flat = new ArrayList<Object>();
        for (Pair<String, ?> p : pairs) {
            flat.add(p.first);
            flat.add(p.second);
        }
        return flat;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller change the request.
     */
    public List<Pair<String, Object>> getArgs() {
        return this.mPostData;
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    public String getCacheId() {
        return cacheId;
    }

    public int getCacheType() {
        return this.cacheType;
    }

    public String getDataCode() {
        return this.dataCode;
    }

    public String getDataMsg() {
        return this.dataMsg;
    }

    public List<Pair<String, File>> getFileData() {
        return this.fileData;
    }

    public int getIgnoreSecurity() {
        return this.ignoreSecurity;
    }

    public Map<String, Object> getOtherData() {
        return otherData;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public String getReqType() {
        return this.reqType;
    }

    public int getResponseDataType() {
        return this.responseDataType;
    }

    public Map<String, Object> getResponseHeader() {
        return responseHeader;
    }

    public JSONObject getResponseJson() {
        return this.responseJson;
    }

    public String getResponsetext() {
        return this.responsetext;
    }

    public long getServerTime() {
        return this.serverTime;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public int getUniqueType() {
        return uniqueType;
    }

    public Map<String, Object> getmHeaderData() {
        return mHeaderData;
    }

    public boolean isNoCacheRequest() {
        return noCacheRequest;
    }

    public boolean isShowLoading() {
        return showLoading;
    }

    /**
     * Appends; an existing pair with the same key is not replaced, so a key can appear several
     * times.
     */
    public void setArgs(String key, Object val) {
        mPostData.add(new Pair<String, Object>(key, val));
    }

    public void setArgs(List<Pair<String, Object>> list) {
        if (list != null) {
            mPostData.addAll(list);
        }
    }

    /**
     * Adds entries in whatever order the given map iterates its keys.
     */
    public void setArgs(Map<String, Object> map) {
        if (map != null) {
            for (String key : map.keySet()) {
                mPostData.add(new Pair<String, Object>(key, map.get(key)));
            }
        }
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setCacheId(String cacheId) {
        this.cacheId = cacheId;
    }

    public void setCacheType(int cacheType) {
        this.cacheType = cacheType;
    }

    public void setDataCode(String dataCode) {
        this.dataCode = dataCode;
    }

    public void setDataMsg(String dataMsg) {
        this.dataMsg = dataMsg;
    }

    public void setIgnoreSecurity(int ignoreSecurity) {
        this.ignoreSecurity = ignoreSecurity;
    }

    public void setNoCacheRequest(boolean noCacheRequest) {
        this.noCacheRequest = noCacheRequest;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setReqType(String reqType) {
        this.reqType = reqType;
    }

    public void setResponseDataType(int back_call_type) {
        this.responseDataType = back_call_type;
    }

    public void setResponseJson(JSONObject responseJson) {
        this.responseJson = responseJson;
    }

    public void setResponsetext(String responsetext) {
        this.responsetext = responsetext;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    public void setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setUniqueType(int uniqueType) {
        this.uniqueType = uniqueType;
    }

}
