/*
 * Builds the JavaScript text loaded into the web view as javascript: URLs: a plugin API prefix
 * joined with caller-supplied method code, a second API read from an asset, and a core bridge that
 * sends plugin calls to native code through prompt(). initOrmAPIJS must run before the two API
 * fields are read, since they are null until then.
 */
package com.zaldavan.orm.lib.ci.cic;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * ORM 插件 JS 脚本
 *
 */
public class CIPScript {
    public static final String ORM_JS_START = "javascript:";
    public static String ORM_Plugin_JS_API;
    public static String ORM_Plugin_JS_API_V2;
    /**
     * c_p_j copies an array and turns numbers and booleans into strings, so [1, true, 'a'] becomes
     * ['1', 'true', 'a'].
     */
    private static String ORM_Plugin_JS_API_Start = ORM_JS_START + "function c_p_j(a){var l=a.length;var t=new Array(l);for(var i=0;i<l;i++){var b = a[i];if(typeof(b)=='number' || typeof(b)=='boolean'){t[i]=b.toString();}else{t[i]=b;}}return t;};";

    private static final String ORM_V2_JS_Name = "v2.js";

    public static void initOrmAPIJS(Context ctx, String methodsJS) {
        ORM_Plugin_JS_API = ORM_Plugin_JS_API_Start + methodsJS;

        ORM_Plugin_JS_API_V2 = ORM_JS_START + readFileToStringFromAsset(ctx, ORM_V2_JS_Name);
        // Calls setupV2 after the asset code when that name is truthy.
        ORM_Plugin_JS_API_V2 += "\n if(setupV2){setupV2()}; ";
    }

    /**
     * readLine strips line breaks, so lines are joined with no separator; on failure the stack
     * trace is printed and whatever was read, possibly nothing, is returned.
     */
    public static String readFileToStringFromAsset(Context ctx, String filename) {
        StringBuilder sb = new StringBuilder();
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        String line;
        try {
            is = ctx.getAssets().open(filename);
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null)
                    br.close();
                if (isr != null)
                    isr.close();
                if (is != null)
                    is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    public static final String JS_ORM_ONJSPARSE = "ORM_onJsParse:";
    /**
     * Quoted and followed by + so that it prefixes the JSON expression inside the generated prompt
     * call.
     */
    private static final String JS_ORM_ONJSPARSE_HEADER = "'" + JS_ORM_ONJSPARSE + "'+";
    /**
     * fo replaces each function argument with a queue id taken from the current time and bumped
     * until unused, keeps other arguments in nArgs and records every type. nArgs goes to
     * cipOrmJSBridge under a time-plus-random id, and the rest is sent as prompt text after the
     * ORM_onJsParse: marker; the prompt's answer is returned. Only the last callback id is sent.
     * cipCallback.callback(id, permanent, ...) later runs the stored function and deletes it
     * unless permanent is set.
     */
    public static final String ORM_JS_Core = "javascript:  var cipCallback = {    queue: [],    callback: function() {      var params = Array.prototype.slice.call(arguments, 0);      var id = params.shift();      var permanent = params.shift();      this.queue[id].apply(this, params);      if (!permanent) {        delete this.queue[id];     }    }  };"

            + "function fo(){var args_all = Array.prototype.slice.call(arguments, 0);var cipName = args_all[0];var method = args_all[1];var args = Array.prototype.slice.call(args_all[2], 0);var aTypes = [];var nArgs = [];var cipCallBackId = '';for (var i = 0;i < args.length;i++) {var arg = args[i];var type = typeof arg;if (type == \"function\") {          var callbackID = new Date().getTime();          while (cipCallback.queue[callbackID]) {callbackID++;}          cipCallback.queue[callbackID] = arg;          args[i] = callbackID;           cipCallBackId = callbackID;"
            + "}else{nArgs[nArgs.length] = arg;}aTypes[aTypes.length] = type;}var argsId = new Date().getTime()+''+Math.random();cipOrmJSBridge.addMessage(argsId,JSON.stringify(nArgs));var result = prompt(" + JS_ORM_ONJSPARSE_HEADER + "JSON.stringify({cipName:cipName,method:method,args:argsId,types:aTypes,callback:cipCallBackId}));  return result;};"

            + "window.c_p={};" + "c_p.x=function(){return fo(arguments[0],arguments[1],arguments[2]);};";

}
