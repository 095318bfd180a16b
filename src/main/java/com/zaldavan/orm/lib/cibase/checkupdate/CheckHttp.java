/*
 * Sends a version check request as soon as it is constructed and turns the JSON reply into an
 * UpdateModel for an OnHttpListener. requestVersion fills a HttpBean with the platform, last
 * installed H5 version, client version, test type, channel, package name and an optional dev user,
 * tags it with unique type 2 and hands it to HttpTask with the anonymous CIMHttp handler. In the
 * background step the handler reads the status from model.data, falling back to model, and only
 * status "1000" counts as success. The parsed model reaches the success callback through the
 * bean's other-data map. On success the H5 signature is saved as "wwwmd5" for
 * CheckH5.installTemplate to check.
 */
package com.zaldavan.orm.lib.cibase.checkupdate;

import android.content.Context;

import com.zaldavan.orm.base.http.HttpBean;
import com.zaldavan.orm.base.http.HttpTask;
import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.prefer.PreferPJUtils;
import com.zaldavan.orm.base.utils.CIMUtil;
import com.zaldavan.orm.base.utils.DeviceUtils;
import com.zaldavan.orm.base.utils.JsonUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.UserAgent;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.ci.http.CIMHttp;
import com.zaldavan.orm.lib.cibase.utils.ORM;
import com.zaldavan.orm.lib.cibase.utils.UmengUtil;

import org.json.JSONObject;

import java.util.Iterator;

public class CheckHttp {

    private Context context = null;
    private OnHttpListener listener = null;
    private String pageName;

    /**
     * Field initializers run before the constructor body, so this handler already exists when the
     * constructor calls requestVersion.
     */
    private CIMHttp httpHandler = new CIMHttp() {

        // Kept on the handler so onHttpExecuteFailed can report what the background parse found.
        // Both stay null when the reply has no model.data object.
        String status = null;
        String message = null;

        @Override
        public boolean doHttpInBackground(HttpBean httpBean, Object object) {
            boolean result = super.doHttpInBackground(httpBean, object);
            // Only beans tagged with unique type 2 are parsed; any other bean returns the
            // superclass result unchanged.
            if (httpBean.getUniqueType() == 2) {
                logRequest(httpBean);
                if (result) {
                    // A transport success counts only if the body parses through to status "1000",
                    // so the result starts again from false.
                    result = false;
                    JSONObject mainJson = httpBean.getResponseJson();
                    if (mainJson != null) {
                        JSONObject modelJson = mainJson.optJSONObject("model");//获取model
                        if (modelJson != null) {
                            JSONObject dataJson = modelJson.optJSONObject("data");//获取data
                            if (dataJson != null) {
                                status = JsonUtils.getString(dataJson, "status");
                                message = JsonUtils.getString(dataJson, "message");
                                // When data has no status, both status and message are read from
                                // the model object instead, and the message is passed through
                                // getDecodeText.
                                if (StringUtils.isNull(status)) {//还取不到状态
                                    status = JsonUtils.getString(modelJson, "status");
                                    message = StringUtils.getDecodeText(JsonUtils.getString(modelJson, "message"));
                                }
                                // Any other status leaves result false, which leads to
                                // onHttpExecuteFailed with the status and message found here.
                                if ("1000".equals(status)) {//解析参数，需要更新模板和APP的参数
                                    UpdateModel model = new UpdateModel();
                                    JSONObject cJson;
                                    cJson = dataJson.optJSONObject("h5Version");
                                    if (cJson != null) {
                                        model.h5DownUrl = JsonUtils.getString(cJson, "downUrl");
                                        JsonUtils.getString(cJson, "verCode");
                                        model.h5Desc = JsonUtils.getString(cJson, "desc");
                                        JsonUtils.getString(cJson, "md5");
                                        model.h5Sign = JsonUtils.getString(cJson, "sign");
                                    }
                                    cJson = dataJson.optJSONObject("appVersion");
                                    if (cJson != null) {
                                        model.appDownUrl = JsonUtils.getString(cJson, "downUrl");
                                        model.appVerCode = JsonUtils.getString(cJson, "verCode");
                                        model.appDesc = JsonUtils.getString(cJson, "desc");
                                        // forceType and installType are read as ints, unlike the
                                        // string fields around them.
                                        model.appForceType = JsonUtils.getInt(cJson, "forceType");
                                        model.appInstallType = JsonUtils.getInt(cJson, "installType");
                                    }
                                    // The success callback receives the same bean, so the model
                                    // travels through its other-data map under the key "model".
                                    httpBean.getOtherData().put("model", model);
                                    result = true;
                                }
                            }
                        }
                    }else{
                        // A null response JSON after a transport success is recorded as a version
                        // check timeout.
                        recordUmengEvent("版本检查超时","0","");
                    }
                }
            }
            return result;
        }

        @Override
        public void onHttpExecuteFailed(HttpBean httpBean, Object object) {
            if (httpBean.getUniqueType() == 2) {
                if(listener!=null){
                    listener.onFailed(status,message);
                }
            }
        }

        @Override
        public void onHttpExecuteSuccess(HttpBean httpBean, Object object) {
            if (httpBean.getUniqueType() == 2) {
                UpdateModel updateModel = (UpdateModel) httpBean.getOtherData().get("model");
                // Saves the H5 signature that CheckH5.installTemplate later verifies the
                // downloaded zip against.
                PreferPJUtils.getInstance(ORM.getInstance().getApplication()).storeDefaultValueByKey("wwwmd5", updateModel.h5Sign);
                if (updateModel != null) {
                    if (listener != null) {
                        listener.onSuccess(updateModel);
                        recordUmengEvent("版本检测HTTP请求成功","1","");
                        return;
                    }
                }
                // Reached when the listener is null, and recorded as a failed check.
                recordUmengEvent("版本检测HTTP请求失败","0","model或者listner为空");
            }
        }

        // Builds one text block with the URL, request headers, status code, response headers and
        // body, and records it through CIMUtil; any error while building it is only logged.
        private void logRequest(HttpBean httpBean) {
            try {
                StringBuffer strobj = new StringBuffer();
                strobj.append("[url]==");
                strobj.append(httpBean.getBaseUrl());
                strobj.append("\n");
                strobj.append("[header]==");
                if (httpBean.getmHeaderData() != null) {
                    Iterator<String> iterator = httpBean.getmHeaderData().keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        strobj.append(key);
                        strobj.append("=");
                        strobj.append(httpBean.getmHeaderData().get(key));
                        strobj.append("&");
                    }
                }
                strobj.append("\n");
                // A status code of 0 is written as a timeout or no-network note instead of a
                // number.
                if (httpBean.getStatusCode() == 0) {
                    strobj.append("[responseError]==请求超时或者网络不通");
                } else {
                    strobj.append("[responseCode]==");
                    strobj.append(httpBean.getStatusCode());
                }
                strobj.append("\n");
                strobj.append("[responseHeader]==");
                if (httpBean.getResponseHeader() != null) {
                    Iterator<String> iterator = httpBean.getResponseHeader().keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        strobj.append(key);
                        strobj.append("=");
                        strobj.append(httpBean.getResponseHeader().get(key));
                        strobj.append("&");
                    }
                }
                strobj.append("\n");
                strobj.append("[responseData]==");
                strobj.append(httpBean.getResponsetext());
                CIMUtil.recordEvent(ORM.getInstance().getApplication(), "", "加载页", "检查更新日志", strobj.toString());
            } catch (Exception e) {
                logger.e(e);
            }
        }
    };

    private void recordUmengEvent(String eventName,String state,String desc){
        UmengUtil.recordEvent(context,pageName,eventName,state,desc);
    }

    public CheckHttp(Context context,String pageName, OnHttpListener listener) {
        this.context = context;
        this.pageName = pageName;
        this.listener = listener;
        // The request starts from the constructor, so listener and pageName must already be set;
        // callers only need to construct the object.
        requestVersion();
    }

    private void requestVersion() {
        recordUmengEvent("发送版本检测HTTP请求","1","");
        HttpBean httpBean = new HttpBean();
        // Gives this check a read timeout of 5, in the units HttpBean uses.
        httpBean.setReadTimeout(5);
        httpBean.setArgs("platform", "android");
        // The last installed H5 version, which CheckH5 stores after a successful install.
        httpBean.setArgs("h5Code", PreferCIUtils.getInstance(context).getH5LastVersion());
        httpBean.setArgs("appCode", DeviceUtils.getUpdateClientVersion(context));
        httpBean.setArgs("type", UserAgent.getInstance(context).getTestType());
        httpBean.setArgs("encryptType",""+2);
        httpBean.setArgs("channel",PreferCIUtils.getInstance(context).getChannel());
        httpBean.setArgs("bundleId", ORM.getInstance().getApplication().getPackageName());
        String devUser = PreferCIUtils.getInstance(context).getDevUser();
        // devUser is sent only when it is non-empty.
        if (StringUtils.notNull(devUser)) {
            httpBean.setArgs("devUser", devUser);
        }
        httpBean.setUniqueType(2);
        httpBean.setNoCacheRequest(true);
        httpBean.setBaseUrl(PreferCIUtils.getInstance(context).getCheckUpdateUrl());
        // The result comes back through httpHandler, whose background step parses it and whose
        // callbacks notify the listener.
        new HttpTask(httpBean, httpHandler, context);
    }

    public interface OnHttpListener {
        //version检测信息处理
        public void onSuccess(UpdateModel updateModel);
        //请求失败
        public void onFailed(String status,String msg);
    }
}
