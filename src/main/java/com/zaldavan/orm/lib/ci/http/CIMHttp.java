/*
 * Holds the success check for every request using this handler. The empty callbacks leave
 * everything untouched unless a subclass overrides them.
 */
package com.zaldavan.orm.lib.ci.http;

import com.zaldavan.orm.base.http.HttpBean;
import com.zaldavan.orm.base.http.IHttp;
import com.zaldavan.orm.base.utils.JsonUtils;

import org.json.JSONObject;

/**
 * IHttp的默认实现：返回200且应答是JSON时算成功，并把model里的status、message放进bean。
 * 其余回调为空，按需重写。
 */
public class CIMHttp implements IHttp {

    @Override
    public boolean doHttpInBackground(HttpBean bean, Object cxt) {
        JSONObject json = bean.getResponseJson();
        // Any status other than 200 fails, including other 2xx codes. A missing parsed JSON body
        // also fails.
        if (bean.getStatusCode() != 200 || json == null) {
            return false;
        }
        JSONObject model = json.optJSONObject("model");
        // A JSON body without a model object still counts as success, and the bean's data code and
        // message are left as they were.
        if (model != null) {
            bean.setDataCode(JsonUtils.getString(model, "status"));
            bean.setDataMsg(JsonUtils.getString(model, "message"));
        }
        return true;
    }

    @Override
    public void onHttpProgressUpdate(HttpBean bean, Integer val, Object cxt) {
    }

    @Override
    public void onHttpCancelled(HttpBean bean, Object cxt) {
    }

    @Override
    public void onHttpExecuteFailed(HttpBean bean, Object cxt) {
    }

    @Override
    public void onHttpExecuteSuccess(HttpBean bean, Object cxt) {
    }

    @Override
    public void onHttpPreExecute(HttpBean bean, Object cxt) {
    }
}
