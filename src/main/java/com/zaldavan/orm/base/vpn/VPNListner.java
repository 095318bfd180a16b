/*
 * Callbacks that VPNFactory fires as the VPN client's status changes, one call per change.
 */
package com.zaldavan.orm.base.vpn;

/**
 * VPN连接状态回调
 */
public interface VPNListner {

    void onVPNConnected();

    void onVPNConnecting();

    void onVPNDisConnected();
}
