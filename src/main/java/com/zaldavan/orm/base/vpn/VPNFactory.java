/*
 * Holds one process-wide VPN client, created only when the manifest meta-data cip_vpn_server names
 * a server. With no server, each method returns 0, does nothing, or (hashVPN) reports false.
 * Asking for system VPN consent (requestVPNPermission) and connecting (startVPN) are separate
 * steps, and startVPN does not ask for consent. The listener turns the client's status codes into
 * three callbacks.
 */
package com.zaldavan.orm.base.vpn;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.zaldavan.orm.base.utils.CIMUtil;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;

import vpnclient.VpnClient;

/**
 * VPN工厂：manifest中配置了VPN服务器（meta-data cip_vpn_server）时经VPN客户端连接，
 * 未配置时没有VPN策略，启动不需要连接VPN
 */
public class VPNFactory {

    public static final String cip_vpn_server = "cip_vpn_server";

    private static VPNFactory instance = null;
    private VpnClient client = null;

    /**
     * Only the application context reaches the client, so the singleton does not keep the first
     * caller's Activity alive.
     */
    private VPNFactory(Context context) {
        String server = CIMUtil.getRLMetaDataValue(context, cip_vpn_server);
        if (StringUtils.notNull(server)) {
            client = new VpnClient(context.getApplicationContext(), server);
        }
    }

    /**
     * The method is synchronized, so concurrent first calls create only one instance. The server
     * is looked up once, using the context of that first call.
     */
    public static synchronized VPNFactory getInstance(Context context) {
        if (instance == null) {
            instance = new VPNFactory(context);
        }
        return instance;
    }

    /**
     * 是否存在VPN策略
     */
    public boolean hashVPN() {
        return client != null;
    }

    /**
     * 0 未连接，1 连接中，2 已连接
     */
    public int getVPNStatus() {
        // With no client this always returns 0, the not-connected value.
        return client == null ? 0 : client.getStatus();
    }

    /**
     * 申请系统VPN授权，结果经 onActivityResult(requestCode) 返回；已授权时直接返回 RESULT_OK
     */
    public void requestVPNPermission(Activity activity, int requestCode) {
        // prepare returns null when this app already holds VPN consent. Otherwise it returns the
        // Intent for the system dialog, whose outcome arrives in onActivityResult with
        // requestCode.
        Intent intent = VpnService.prepare(activity);
        if (intent != null) {
            activity.startActivityForResult(intent, requestCode);
            return;
        }
        try {
            // When consent already exists, a one-shot pending result delivers RESULT_OK to the
            // same onActivityResult. Callers therefore handle both cases in one place.
            activity.createPendingResult(requestCode, new Intent(), PendingIntent.FLAG_ONE_SHOT)
                    .send(activity, Activity.RESULT_OK, null);
        } catch (Exception e) {
            logger.e(e);
        }
    }

    public void setVPNListener(Activity activity, final VPNListner listener) {
        if (client == null) {
            return;
        }
        // A null listener clears the client's listener.
        if (listener == null) {
            client.setListener(null);
            return;
        }
        client.setListener(new VpnClient.Listener() {
            @Override
            public void onStatusChanged(int status) {
                // Any status value other than CONNECTED or CONNECTING is reported as disconnected.
                if (status == VpnClient.CONNECTED) {
                    listener.onVPNConnected();
                } else if (status == VpnClient.CONNECTING) {
                    listener.onVPNConnecting();
                } else {
                    listener.onVPNDisConnected();
                }
            }
        });
    }

    public void startVPN(Activity activity) {
        if (client != null) {
            client.connect();
        }
    }
}
