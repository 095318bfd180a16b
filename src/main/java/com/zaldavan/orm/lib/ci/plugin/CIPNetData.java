/*
 * Lets scripts send HTTP requests and keep a per-user local copy of responses. request reads a
 * positional string array into options. sendHttpRequest builds an HttpBean from them and, by cache
 * type, answers from the store, starts an HttpTask, or does both. The shared httpCallback saves
 * status-200 bodies and sends results back through execJs to cipNetData.cbRequest. Cache type 2
 * serves stored data first, type 3 falls back to stored data when the network fails, and type 1
 * responses are not saved. Each HttpBean's otherData map carries taskId, cacheDelivered and
 * servedFromCache between sendHttpRequest and the callbacks.
 */
package com.zaldavan.orm.lib.ci.plugin;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.zaldavan.orm.base.CIArgs;
import com.zaldavan.orm.base.CIInterface;
import com.zaldavan.orm.base.CIPlugin;
import com.zaldavan.orm.base.annotation.ORMPluginInteface;
import com.zaldavan.orm.base.count.OrmCountUtil;
import com.zaldavan.orm.base.http.HttpBean;
import com.zaldavan.orm.base.http.HttpTask;
import com.zaldavan.orm.base.http.IHttp;
import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.base.utils.FileUtils;
import com.zaldavan.orm.base.utils.JsonUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求
 *
 */
public class CIPNetData extends CIPlugin {
    /**
     * Created on first use by getResolver once an activity exists; until then it is null, so every
     * use through getResolver checks for null.
     */
    private NetDataResolver resolver = null;//获取本地数据
    /**
     * Compared in sendHttpRequest against a row's update_time: a row counts as fresh while its
     * timestamp is no older than now minus this value.
     */
    private int cacheExpireMs = 86400000;//数据过期时间：24小时，此处单位毫秒

    public CIPNetData(CIInterface cxt) {
        super(cxt);
    }

    /**
     * All four lifecycle hooks do nothing and return false.
     */
    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public boolean onDestroy() {
        return false;
    }

    @Override
    public boolean onPause() {
        return false;
    }

    @Override
    public boolean onResume() {
        return false;
    }

    /**
     * Appended when ispublicurl is 1; it returns an empty string, so that flag leaves the URL
     * unchanged.
     */
    private String getUrlSuffix() {
        return "";
    }


    /**
     * 读取本地数据
     */
    private String readLocalData(String[] args, CIArgs vo) {
        // Routes the execJs result to the local-read callback; the argument-error path below
        // reports through errorCallback and never calls execJs.
        vo.cbCallback = "cipNetData.cbGetLocalData";
        if (args == null || args.length < 1) {
            errorCallback("getLocalData", "args error");
            return "";
        }
        String tag = args[0];
        logger.e("---------getLocalData-------------");
        Pair<String, Long> localData = null;
        if (getResolver() != null) {
            localData = getResolver().queryData(tag);
        }
        // With nothing stored for the tag, or no resolver, the callback still fires with an empty
        // string, so the script gets an answer either way.
        if (null != localData) {
            execJs(vo, localData.first);
            return localData.first;
        }
        execJs(vo, "");
        return "";
    }

    /**
     * 把JSON字符串展开为键值对列表，嵌套的键写成 key[sub] 形式
     */
    public static void flattenJson(String preKey, String argsJsonStr, List<Pair<String, Object>> flatMapList) {
        // Recursively walks objects and arrays, adding one pair per scalar leaf with its path as
        // the key; e.g. preKey p and {"a":1,"b":{"c":[5,6]}} give p[a]=1, p[b][c][0]=5,
        // p[b][c][1]=6. Malformed JSON leaves through the catch as the original JSONException with
        // no throws clause, and sendHttpRequest catches it.
        try {
            // Input failing StringUtils.notNull, or not wrapped in {} or [], is only logged and
            // adds nothing to the list.
            if (!StringUtils.notNull(argsJsonStr)) {
                logger.e("json strin is null !!!!");
            } else if (argsJsonStr.startsWith("{") && argsJsonStr.endsWith("}")) {
                JSONObject json_test = new JSONObject(argsJsonStr);
                Iterator<?> itor = json_test.keys();
                while (itor.hasNext()) {
                    Object key = itor.next();
                    Object value = json_test.get(key.toString());
                    // Whether the value is a container or a scalar, the key becomes preKey[key],
                    // or just key when preKey is empty; a container passes it down as the next
                    // prefix.
                    String tmpKey = !(value instanceof JSONArray) && !(value instanceof JSONObject)
                            ? (StringUtils.isNull(preKey) ? key.toString() : (preKey + "[" + key.toString() + "]"))
                            : (!StringUtils.isNull(preKey) ? preKey + "[" + key.toString() + "]" : key.toString());
                    if (value instanceof JSONArray || value instanceof JSONObject) {
                        flattenJson(tmpKey, value.toString(), flatMapList);
                    } else {
                        flatMapList.add(new Pair<String, Object>(tmpKey, value));
                    }
                }
            } else if (argsJsonStr.startsWith("[") && argsJsonStr.endsWith("]")) {
                JSONArray jsonArray = new JSONArray(argsJsonStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    Object value = jsonArray.get(i);
                    if (value instanceof JSONArray) {
                        flattenJson(preKey + "[" + i + "]", value.toString(), flatMapList);
                    } else if (value instanceof JSONObject) {
                        flattenJson(preKey + "[" + i + "]", value.toString(), flatMapList);
                    } else {
                        // Scalars in an array with no prefix get bare index keys such as [0] and
                        // [1].
                        flatMapList.add(StringUtils.isNull(preKey) ? new Pair<String, Object>("[" + i + "]", value) : new Pair<String, Object>(preKey
                                + "[" + i + "]", value));
                    }
                }
            } else {
                logger.e("json format error !!!!");
            }
        } catch (JSONException e) {
            // 不声明受检异常，原样抛出
            throw CIPNetData.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * Shared by every HttpTask this plugin starts; it holds no fields of its own, and per-request
     * state lives in each HttpBean's otherData map.
     */
    private IHttp httpCallback = new IHttp() {
        // True only after onHttpPreExecute has already answered the script from the store, which
        // tells the success and failure callbacks not to report again.
        private boolean servedFromCache(HttpBean httpBean) {//现在是否使用缓存数据
            return "1".equals(httpBean.getOtherData().get("servedFromCache"));
        }

        // Only status 200 counts as success; its body is saved under cacheId with the current time
        // unless cacheType is 1.
        @Override
        public boolean doHttpInBackground(HttpBean httpBean, Object tag) {
            if (httpBean.getStatusCode() == 200) {
                if (httpBean.getCacheType() != 1 && getResolver() != null) {
                    getResolver().saveData(httpBean.getCacheId(), httpBean.getResponsetext(), System.currentTimeMillis());
                }
                // Response data types 3 to 6 (request responseType 1 to 4) also need a non-empty
                // body, while type 2 accepts an empty one; the save above runs first either way.
                if (httpBean.getResponseDataType() == 3
                        || httpBean.getResponseDataType() == 4
                        || httpBean.getResponseDataType() == 5
                        || httpBean.getResponseDataType() == 6) {
                    return !StringUtils.isNull(httpBean.getResponsetext());
                }
                return true;
            }
            return false;
        }

        @Override
        public void onHttpPreExecute(HttpBean httpBean, Object tag) {
            // The start is counted before any cache check, so it is recorded even when the cache
            // answers.
            OrmCountUtil.ormAjax(cipCxt.getCIActivity(), httpBean.getBaseUrl(), httpBean.getCacheId(), 1, finder.getString("cipnetdata_start"));

            // Defaults to 0 so the success and failure callbacks report, unless the cache branch
            // below sets it to 1.
            httpBean.getOtherData().put("servedFromCache", "0");
            if (httpBean.getCacheType() == 2) {
                //如果是优先缓存，则先从本地查询，如果没有再进行网络请求
                Pair<String, Long> localData = null;
                if (getResolver() != null) {
                    localData = getResolver().queryData(httpBean.getCacheId());
                }
                // Cache-first requests answer at once from the store with status 304, unless
                // sendHttpRequest already sent the stale copy (cacheDelivered), which would
                // otherwise reach the script twice.
                if (localData != null && !"1".equals(httpBean.getOtherData().get("cacheDelivered"))) {
                    CIArgs vo = new CIArgs("cipNetData.cbRequest");
                    vo.taskId = (String) httpBean.getOtherData().get("taskId");
                    execJs(vo, httpBean.getBaseUrl(), httpBean.getCacheId(), "304", localData.first);
                    httpBean.getOtherData().put("servedFromCache", "1");
                    // Returning here skips showing the loading dialog for a request the cache
                    // already answered.
                    return;
                }
            }
            if (httpBean.isShowLoading()) {
                cipCxt.showCiBufferDialog();
            }
        }

        @Override
        public void onHttpExecuteSuccess(HttpBean httpBean, Object tag) {
            // Skipped when the cache already answered in onHttpPreExecute, so the script gets one
            // result; the dialog is dismissed in both cases.
            if (httpBean.getCacheType() != 2 || !servedFromCache(httpBean)) {
                CIArgs vo = new CIArgs("cipNetData.cbRequest");
                vo.taskId = (String) httpBean.getOtherData().get("taskId");
                execJs(vo, httpBean.getBaseUrl(), httpBean.getCacheId(), "" + httpBean.getStatusCode(), httpBean.getResponsetext());
                OrmCountUtil.ormAjax(cipCxt.getCIActivity(), httpBean.getBaseUrl(), httpBean.getCacheId(), 2, finder.getString("cipnetdata_finish"));
            } else {
                logger.e("---------execJs----cache----over---------");
            }
            if (httpBean.isShowLoading()) {
                cipCxt.dismissCiBufferDialog();
            }
        }

        // Cancellation sends no callback and leaves any loading dialog as it is.
        @Override
        public void onHttpCancelled(HttpBean httpBean, Object tag) {
        }

        @Override
        public void onHttpExecuteFailed(HttpBean httpBean, Object tag) {
            // Any exception while reporting the failure is logged here and not rethrown into the
            // HTTP task.
            try {
                if (httpBean.getCacheType() != 2 || !servedFromCache(httpBean)) {
                    CIArgs vo;
                    vo = new CIArgs("cipNetData.cbRequest");
                    vo.taskId = (String) httpBean.getOtherData().get("taskId");
                    // Type 3 falls back to the stored copy, reported as status 304, when the
                    // network fails; with nothing stored it reports the real status and body like
                    // other types.
                    if (httpBean.getCacheType() == 3) {
                        Pair<String, Long> localData = null;
                        if (getResolver() != null) {
                            localData = getResolver().queryData(httpBean.getCacheId());
                        }
                        if (localData != null) {
                            execJs(vo, httpBean.getBaseUrl(), httpBean.getCacheId(), "304", localData.first);
                            OrmCountUtil.ormAjax(cipCxt.getCIActivity(), httpBean.getBaseUrl(), httpBean.getCacheId(), 3, localData.first);
                        } else {
                            execJs(vo, httpBean.getBaseUrl(), httpBean.getCacheId(), "" + httpBean.getStatusCode(), httpBean.getResponsetext());
                            OrmCountUtil.ormAjax(cipCxt.getCIActivity(), httpBean.getBaseUrl(), httpBean.getCacheId(), 3, httpBean.getResponsetext());
                        }
                    } else {
                        execJs(vo, httpBean.getBaseUrl(), httpBean.getCacheId(), "" + httpBean.getStatusCode(), httpBean.getResponsetext());
                        OrmCountUtil.ormAjax(cipCxt.getCIActivity(), httpBean.getBaseUrl(), httpBean.getCacheId(), 3, httpBean.getResponsetext());
                    }
                } else {
                    logger.e("---------execJs---cache-----over---------");
                    OrmCountUtil.ormAjax(cipCxt.getCIActivity(), httpBean.getBaseUrl(), httpBean.getCacheId(), 3, finder.getString("cipnetdata_fail"));

                }
                if (httpBean.isShowLoading()) {
                    cipCxt.dismissCiBufferDialog();
                }
            } catch (Exception e) {
                logger.e(e);
            }
        }

        @Override
        public void onHttpProgressUpdate(HttpBean httpBean, Integer progress, Object tag) {
        }
    };

    /**
     * Turns a JSON object of field name to path, or to an array of paths, into one (field, File)
     * pair per path; e.g. {"img":["/a.png","/b.png"],"doc":"/c.txt"} gives img→/a.png, img→/b.png,
     * doc→/c.txt.
     */
    private static List<Pair<String, File>> parseFileData(String fileStr) {
        List<Pair<String, File>> list = new ArrayList<Pair<String, File>>();
        try {
            // Empty input, a literal pair of quotes or the text null yields an empty list.
            if (!StringUtils.isNull(fileStr) && !"\"\"".equals(fileStr) && !"null".equals(fileStr)) {
                JSONObject fileObj = new JSONObject(fileStr);
                Iterator<?> itor = fileObj.keys();
                while (itor.hasNext()) {
                    // The inner catch skips one bad entry and keeps reading the remaining keys;
                    // errors are printed and never thrown to the caller.
                    try {
                        String key = itor.next().toString();
                        String value = fileObj.optString(key);
                        if (value.startsWith("[")) {
                            JSONArray array = new JSONArray(value);
                            for (int i = 0; i < array.length(); i++) {
                                String value2 = array.optString(i);
                                list.add(new Pair<String, File>(key, new File(value2)));
                            }
                        } else {
                            list.add(new Pair<String, File>(key, new File(value)));
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        return list;
    }

    /*发送http请求*/
    private void sendHttpRequest(String url, String cacheId, int cacheType, boolean isDialog, String method, String args,
                                 String header,
                                 String filekey,
                                 int ispublicurl, int timeout, int isWrapData, int responseType, String result, int ignoreSecurity, CIArgs vo) {
        // Builds one HttpBean from the parsed options, then picks by cacheType whether to answer
        // from the store, start an HttpTask, or both.
        HttpBean httpBean = new HttpBean();
        // taskId travels in otherData so each later callback can tag its cbRequest reply with the
        // right task.
        httpBean.getOtherData().put("taskId", vo.taskId);
        httpBean.setShowLoading(isDialog);
        httpBean.setReadTimeout(timeout);
        httpBean.setCacheId(cacheId);
        // Requests sharing a cacheId, including the default "0", get the same uniqueType.
        httpBean.setUniqueType(cacheId.hashCode());
        httpBean.setCacheType(cacheType);
        httpBean.setIgnoreSecurity(ignoreSecurity);
        String tUrl = url;
        // Absolute http(s) URLs pass through; anything else is resolved against the stored root
        // with java.net.URL, so a root ending in /app/ plus list gives .../app/list, while /list
        // replaces the whole path.
        if (url.startsWith("http://") || url.startsWith("https://")) {
        } else {
            tUrl = PreferCIUtils.getInstance(cipCxt.getCIActivity()).getRootUrl();
            try {
                logger.e("相对文件地址变换");
                String protocolAndHost = PreferCIUtils.getInstance(cipCxt.getCIActivity()).getRootUrl();
                URL baseUrl = new URL(protocolAndHost);
                URL geturl = new URL(baseUrl, url);
                tUrl = geturl.toString();
            } catch (Exception e) {
                // If the root is not a valid URL, plain joining is used: one trailing slash is
                // trimmed and a slash added when needed, so root x/ with url y or /y both give
                // x/y.
                if (tUrl.endsWith("/")) {
                    tUrl = tUrl.substring(0, tUrl.length() - 1);
                }
                if (!url.startsWith("/")) {
                    tUrl += "/" + url;
                } else {
                    tUrl += url;
                }
            }
        }

        if (ispublicurl == 1) {
            tUrl += getUrlSuffix();
        }
        httpBean.setBaseUrl(tUrl);


        // Maps the caller's responseType 0–4 to HttpBean data types 2–6; unknown values fall back
        // to 2, the same as 0.
        switch (responseType) {
            case 0:
                httpBean.setResponseDataType(2);
                break;
            case 1:
                httpBean.setResponseDataType(3);
                break;
            case 2:
                httpBean.setResponseDataType(4);
                break;
            case 3:
                httpBean.setResponseDataType(5);
                break;
            case 4:
                httpBean.setResponseDataType(6);
                break;
            default:
                httpBean.setResponseDataType(2);

                break;
        }
        // Stored as respKeys in otherData; nothing in this class reads it.
        httpBean.getOtherData().put("respKeys", result);
        // The method is matched case-insensitively; anything other than post or raw becomes get.
        if ("post".equals(method.toLowerCase())) {
            httpBean.setReqType("post");
        } else if (("raw".equals(method.toLowerCase()))) {
            httpBean.setReqType("raw");
        } else {
            httpBean.setReqType("get");
        }
        try {
            // raw sends args unchanged as the body. Otherwise args must be JSON: with isWrapData 1
            // only top-level keys become parameters and nested values stay JSON objects, else
            // flattenJson expands nested keys into key[sub] names.
            if ("raw".equals(httpBean.getReqType())) {
                httpBean.setArgs("raw", args);
            } else if (!StringUtils.isNull(args)) {
                List<Pair<String, Object>> httpParams = new ArrayList<Pair<String, Object>>();
                if (isWrapData == 1) {
                    JSONObject argsJsonObj = null;
                    argsJsonObj = new JSONObject(args);
                    for (Iterator<?> itor = argsJsonObj.keys(); itor.hasNext(); ) {
                        String key = StringUtils.nullToString(itor.next());
                        if (StringUtils.notNull(key)) {
                            httpParams.add(new Pair<String, Object>(key, argsJsonObj.get(key)));
                        }
                    }
                } else {
                    flattenJson("", args, httpParams);
                }
                httpBean.setArgs(httpParams);
            }
        } catch (Exception e1) {
            logger.e(e1);
            // Bad argument JSON ends the request here with an error callback and no HTTP task.
            errorCallback("sendRequest", "http request args error");
            return;
        }
        // Header and file parse failures are only logged, and the request still goes out.
        try {
            if (!StringUtils.isNull(header)) {
                httpBean.getmHeaderData().putAll(JsonUtils.parseJSON2Map(header));
            }
        } catch (Exception e1) {
            logger.e(e1);
        }
        try {
            if (!StringUtils.isNull(filekey)) {
                List<Pair<String, File>> fls = parseFileData(filekey);
                httpBean.getFileData().addAll(fls);
            }
        } catch (Exception e1) {
            logger.e(e1);
        }

        // Cache-first with no stored content, or empty content, goes straight to the network.
        if (httpBean.getCacheType() == 2) {
            Pair<String, Long> localData = null;
            if (getResolver() != null) {
                localData = getResolver().queryData(httpBean.getCacheId());
            }
            if (localData == null || StringUtils.isNull(localData.first)) {
                //当没有本地数据的时候直接启动网络请求
                new HttpTask(httpBean, httpCallback, cipCxt.getCIActivity());
                return;
            }
            // Replies from the cache use cbRequest on the caller's own CIArgs.
            vo.cbCallback = "cipNetData.cbRequest";
            // Example: a row saved 23 hours ago is returned with no network call; one saved 25
            // hours ago is returned and then refreshed.
            if (localData.second >= System.currentTimeMillis() - this.cacheExpireMs) {
                //如果缓存没有过期则直接返回缓存
                try {
                    execJs(vo, httpBean.getBaseUrl(), httpBean.getCacheId(), "" + httpBean.getStatusCode(), localData.first);
                } catch (Exception e) {
                    logger.e(e);
                }

            } else {
                //如果缓存过期则首先返回本地缓存，然后再进行网络请求。
                try {
                    execJs(vo, httpBean.getBaseUrl(), httpBean.getCacheId(), "" + httpBean.getStatusCode(), localData.first);
                } catch (Exception e) {
                    logger.e(e);
                }
                // Marks that the stale copy already went out, so onHttpPreExecute does not send it
                // again; the fresh response then arrives as a second cbRequest from
                // onHttpExecuteSuccess.
                httpBean.getOtherData().put("cacheDelivered", "1");
                new HttpTask(httpBean, httpCallback, cipCxt.getCIActivity());
            }
        } else if (httpBean.getCacheType() == 1 || httpBean.getCacheType() == 3) {
            new HttpTask(httpBean, httpCallback, cipCxt.getCIActivity());
        } else {
            new HttpTask(httpBean, httpCallback, cipCxt.getCIActivity());
        }
    }


    /**
     * 保存至本地数据
     */

    private void writeLocalData(String[] args) {
        // Needs a tag and a value; saving under the tag with the current time also makes it the
        // cached response for a request whose cacheId equals the tag.
        if (args == null || args.length < 2) {
            errorCallback("setLocalData", "args error");
            return;
        }
        String tag = args[0];
        String value = args[1];
        logger.e("---------setLocalData-------------");
        if (getResolver() != null) {
            getResolver().saveData(tag, value, System.currentTimeMillis());
        }
    }

    /**
     * Returns null until an activity exists, and callers check for that.
     */
    private NetDataResolver getResolver() {
        if (resolver == null && cipCxt.getCIActivity() != null) {
            resolver = new NetDataResolver(cipCxt.getCIActivity());
        }
        return resolver;
    }

    @ORMPluginInteface
    public void request(String[] args, CIArgs vo) {
        handleRequest(args, vo);
    }

    /**
     * Positional arguments: 0 url, 1 cacheId, 2 cacheType, 3 dialog ("1" shows it), 4 method, 5
     * body, 6 headers JSON, 7 files JSON, 8 public-url flag, 9 timeout, 10 wrap flag, 11 response
     * type, 12 respKeys, 13 ignoreSecurity. Missing or unparsable entries keep the defaults below.
     */
    private void handleRequest(String[] args, CIArgs vo) {

        if (args == null || args.length < 1) {
            errorCallback("send", "http request url is null");
            return;
        }
        String url = args[0];
        if (StringUtils.isNull(url)) {
            errorCallback("sendRequest", "http request url is null");
            return;
        }
        // Defaults are cache type 1, dialog shown, GET and timeout -1; the dialog is hidden
        // whenever argument 3 is present and is not "1".
        String cacheId = "0";
        int cacheType = 1;
        boolean isDialog = true;
        String method = "get";
        int ispublicurl = 0, timeout = -1, isWrapData = 0, responseType = 0;
        String args_para = null;
        String header_para = null;
        String filekey_para = null;
        String result = "";
        int ignoreSecurity = 0;
        if (args.length > 1) {
            try {
                cacheId = args[1];
            } catch (Exception e) {
                logger.e(e);
            }
        }
        if (args.length > 2) {
            try {
                cacheType = Integer.parseInt(args[2]);
            } catch (Exception e) {
                logger.e(e);
            }
        }
        if (args.length > 3) {
            isDialog = "1".equals(args[3]);
        }
        if (args.length > 4) {
            method = args[4];
        }
        if (args.length > 5) {
            args_para = args[5];
        }
        if (args.length > 6) {
            header_para = args[6];
        }
        if (args.length > 7) {
            filekey_para = args[7];
        }
        if (args.length > 8) {
            try {
                ispublicurl = Integer.parseInt(args[8]);
            } catch (Exception e) {
                logger.e(e);
            }
        }
        if (args.length > 9) {
            try {
                timeout = Integer.parseInt(args[9]);
                // Timeouts under 10 become -1, e.g. 5 becomes -1 while 30 is kept.
                if (timeout < 10) {
                    timeout = -1;
                }
            } catch (Exception e) {
                logger.e(e);
            }
        }
        if (args.length > 10) {
            try {
                isWrapData = Integer.parseInt(args[10]);
                // Any wrap value other than 1 becomes 0.
                if (isWrapData != 1) {
                    isWrapData = 0;
                }
            } catch (Exception e) {
                logger.e(e);
            }
        }
        if (args.length > 11) {
            try {
                responseType = Integer.parseInt(args[11]);
            } catch (Exception e) {
                logger.e(e);
            }
        }
        if (args.length > 12) {
            try {
                result = args[12];
            } catch (Exception e) {
                logger.e(e);
            }
        }

        if (args.length > 13) {
            try {
                ignoreSecurity = Integer.parseInt(args[13]);
            } catch (Exception e) {
                logger.e(e);
            }
        }

        sendHttpRequest(url, cacheId, cacheType, isDialog, method, args_para, header_para, filekey_para, ispublicurl, timeout,
                isWrapData, responseType, result, ignoreSecurity, vo);
    }

    /**
     * Returns the stored value and also sends it to cbGetLocalData.
     */
    @ORMPluginInteface
    public String getLocalData(String[] args, CIArgs vo) {
        return readLocalData(args, vo);
    }

    @ORMPluginInteface
    public void setLocalData(String[] args, CIArgs vo) {
        writeLocalData(args);
    }


    /**
     * 清除本地缓存数据
     */
    @ORMPluginInteface
    public void cleanLocalData(String[] args, CIArgs vo) {
        // Loading shows on the calling thread, the worker thread deletes the table rows and the
        // netdata folder under the big-file directory, and the main looper hides loading
        // afterwards.
        cipCxt.getCIActivity().showLoading(false);
        new Thread() {
            @Override
            public void run() {
                if (getResolver() != null) {
                    getResolver().deleteAll();
                }
                FileUtils.deleteFile(DirUtils.getInstance().getBigFileDir() + "netdata");
                // Dismissal is posted to the main looper because Android UI calls must run on the
                // main thread, not this worker thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        cipCxt.getCIActivity().dismissLoading();
                    }
                });
            }
        }.start();
    }

    @Override
    public String getPluginName() {
        // Matches the cipNetData prefix of the callback names set in this class.
        return "cipNetData";
    }

    @Override
    public void reset() {
        // Unlike getResolver, builds a new resolver on each call; it clears the table rows but
        // leaves the netdata folder in place.
        NetDataResolver resolver = new NetDataResolver(cipCxt.getCIActivity());
        resolver.deleteAll();
    }

    /**
     * Rethrows any Throwable unchecked: the cast to T is erased, so a checked exception passes
     * through as is, and the RuntimeException return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
