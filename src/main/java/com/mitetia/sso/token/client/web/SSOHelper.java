package com.mitetia.sso.token.client.web;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * <b>SSOHelper</b>
 * <li>Ticket parsing and the sessions logged in through the SSO Server</li>
 */
public final class SSOHelper {

    private static final Map<String, HttpSession> SESSIONS = new ConcurrentHashMap<>();

    private SSOHelper() {
    }

    /**
     * <b>parseJWT</b>
     * <li>Checks the ticket's HS256 signature and returns its claims</li>
     */
    public static Claims parseJWT(String token) {
        return Jwts.parserBuilder()
                .setSigningKey(Keys.hmacShaKeyFor(Constant.JWT_SECRET.getBytes(StandardCharsets.UTF_8)))
                .build().parseClaimsJws(token).getBody();
    }

    public static void addSession(String id, HttpSession session) {
        SESSIONS.put(id, session);
    }

    /**
     * <b>removeSession</b>
     * <li>Ends the session of a user logged out at the SSO Server</li>
     */
    public static void removeSession(String id) {
        HttpSession session = SESSIONS.remove(id);
        if (session != null) {
            session.invalidate();
        }
    }

    public static void removeSession(HttpSession session) {
        SESSIONS.values().remove(session);
    }

    public static boolean isActiveSession(String id) {
        return SESSIONS.containsKey(id);
    }

    public static String getAccount(HttpServletRequest request) {
        return (String) request.getSession().getAttribute("ocPortal.un");
    }
}
