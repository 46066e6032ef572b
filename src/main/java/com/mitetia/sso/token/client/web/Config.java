package com.mitetia.sso.token.client.web;

import java.io.Serializable;

/**
 * <b>config</b>
 * <li>SSO Client Config</li>
 */
public class Config implements Serializable {

    private static final long serialVersionUID = 8142569319095640715L;

    /**
     * <b>SSO_SERVER</b>
     * <li>SSO Server URL</li>
     */
    public static String SSO_SERVER = "";

    /**
     * <b>SSO_SERVER_OUT</b>
     * <li>SSO Server URL OUT</li>
     */
    public static String SSO_SERVER_OUT = "";

    /**
     * <b>SSO_SERVER_LOGIN</b>
     * Login Api for SSO Server;
     */
    public static String SSO_SERVER_LOGIN = "/ssoLogin";

    /**
     * <b>SSO_SERVER_TOKEN</b>
     * Validate Api for SSO Server;
     */
    public static String SSO_SERVER_TOKEN = "/ssoVerify";

    /**
     * <b>SSO_SERVER_LOGOUT</b>
     * Logout Api for SSO Server;
     */
    public static String SSO_SERVER_LOGOUT = "/ssologout";

}
