/*
 * Serializable holder for one certificate entry: its file path, type and password, the client
 * certificate's file, type and password, and the host and port it applies to, all as strings.
 */
package com.zaldavan.orm.base.utils;

import java.io.Serializable;

/**
 * * file 证书路径
 * * type binary or P12  二进制还是P12
 * * pwd	 密码
 * * clientFile	 双向证书
 * * clientType	 双向证书
 * * clientPwd	 双向证书
 * * host	 校验域名
 * * port  校验端口
 */
public class Cert implements Serializable {
    public String file;
    public String type;
    public String pwd;
    public String clientFile;
    public String clientType;
    public String clientPwd;
    public String host;
    public String port;

    @Override
    public String toString() {
        return "Cert{" +
                "file='" + file + '\'' +
                ", type='" + type + '\'' +
                ", pwd='" + pwd + '\'' +
                ", clientFile='" + clientFile + '\'' +
                ", clientType='" + clientType + '\'' +
                ", clientPwd='" + clientPwd + '\'' +
                ", host='" + host + '\'' +
                ", port='" + port + '\'' +
                '}';
    }

    /**
     * Stores every argument as given, without checks, so any field may be null; CertUtils fills
     * them from the matching JSON keys of each config entry.
     */
    public Cert(String file, String type, String pwd, String clientFile, String clientType, String clientPwd, String host, String port) {
        this.file = file;
        this.type = type;
        this.pwd = pwd;
        this.clientFile = clientFile;
        this.clientType = clientType;
        this.clientPwd = clientPwd;
        this.host = host;
        this.port = port;
    }
}
