package com.mitetia.sso.token.client.web;

import java.io.Serializable;

/**
 * <b>Constant</b>
 */

public final class Constant implements Serializable {

    private static final long serialVersionUID = -7596299637211098085L;

    /**
     * <b>COOKIE_NAME</b>
     * <li>Key name of Cookie </li>
     */
    public static final String COOKIE_NAME = "client.portal.id";

    /**
     * <b>JWT_SECRET</b>
     * <li>HS256 key shared with the SSO Server to sign tickets</li>
     */
    public static final String JWT_SECRET = "mitetia-sso-token-shared-jwt-secret-key";

}
