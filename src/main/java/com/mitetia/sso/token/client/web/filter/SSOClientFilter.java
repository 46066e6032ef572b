/*
 * Servlet filter that puts requests behind a single sign-on server. On each request it rebuilds
 * the endpoint URLs in the static Config fields, then branches on the special headers (logout,
 * exists, notice) and on whether the session holds a portal user id or the request carries a
 * ticket. A ticket is checked by SSOTokenVerifyProxy and parsed by SSOHelper, and its subject JSON
 * fills the "ocPortal.sessionId" and "ocPortal.un" session attributes. The session is also
 * registered with SSOHelper so a later logout header can remove it. Anonymous requests are sent to
 * the login endpoint unless a probe of the verify endpoint gets no reply; portalActive then turns
 * false and requests pass through until a noticeRequest header resets it.
 */
package com.mitetia.sso.token.client.web.filter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mitetia.sso.token.client.web.Config;
import com.mitetia.sso.token.client.web.HttpHelper;
import com.mitetia.sso.token.client.web.SSOHelper;
import com.mitetia.sso.token.client.web.server.SSOTokenVerifyProxy;
import com.mitetia.sso.token.common.utils.URLUtils;

import io.jsonwebtoken.Claims;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * <b>SSOClientFilter</b>
 * <li>SSO Client Authentication Filter</li>
 *
 */
public class SSOClientFilter implements Filter {
    /**
     * Name of a class whose no-arg instance supplies the server URL through getUrl(); used only
     * when serverUrl is not configured.
     */
    private String className;
    private String serverUrl;
    /**
     * When set, this replaces SSO_SERVER as the base of the verify endpoint, so the proxy probe
     * and the fromSSOServer address check use this host.
     */
    private String netServerUrl;
    /**
     * Static, so the last init call sets it for every instance; only the exact value "true" adds
     * this host's address to login redirects.
     */
    private static String inOutNet;
    /**
     * Starts true and is overwritten by portalIsActive on each redirect attempt; doFilter reads it
     * to decide whether to skip SSO handling entirely.
     */
    private boolean portalActive = true;

    /**
     * Only stores the raw parameters, any of which may be null; the endpoint URLs are derived
     * later by initSSOUrl on every request.
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        serverUrl = filterConfig.getInitParameter("serverUrl");
        className = filterConfig.getInitParameter("urlClass");
        inOutNet = filterConfig.getInitParameter("inOutNet");
        netServerUrl = filterConfig.getInitParameter("netServerUrl");
    }

    public void initSSOUrl() {
        try {
            if (serverUrl != null) {
                Config.SSO_SERVER = serverUrl;
            } else {
                // Server URL is supplied by a configured class exposing getUrl()
                Class urlClass = Class.forName(className);
                Object obj = urlClass.newInstance();
                Method method = urlClass.getDeclaredMethod("getUrl");
                Config.SSO_SERVER = (String) method.invoke(obj);
            }
            if (Config.SSO_SERVER.endsWith(":80")) {
                Config.SSO_SERVER = Config.SSO_SERVER.replaceAll(":80", "");
            }
            Config.SSO_SERVER_LOGIN = Config.SSO_SERVER + "/sso/ssoLogin";
            if (netServerUrl != null) {
                Config.SSO_SERVER_TOKEN = netServerUrl + "/sso/ssoVerify";
            } else {
                Config.SSO_SERVER_TOKEN = Config.SSO_SERVER + "/sso/ssoVerify";
            }
            Config.SSO_SERVER_LOGOUT = Config.SSO_SERVER + "/sso/ssologout";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Probes the server first; if no reply comes back, the request continues down the chain
     * unauthenticated. Otherwise it sends a redirect to the login endpoint with appId,
     * requestTime, an optional inAddress and redirectUrl, which is the current URL rebuilt with
     * the page's own query parameters.
     */
    public void redirectLogin(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        if (portalIsActive()) {
            HashMap<String, String> params = new HashMap<>();
            String appId = request.getParameter("appId");
            params.put("appId", appId);
            params.put("requestTime", System.currentTimeMillis() + "");
            if ("true".equals(inOutNet)) {
                params.put("inAddress", InetAddress.getLocalHost().getHostAddress());
            }
            String redirectUrl = request.getRequestURL().toString();
            String queryString = request.getQueryString();
            Map<String, String> mapRequest = URLUtils.getParamByUrl(queryString);
            HashMap<String, String> param = new HashMap<>();
            // Drops the SSO control parameters so the return URL carries only the page's own ones.
            // Example: "?id=5&ticket=abc&isSSO=1" keeps only id=5.
            for (String key : mapRequest.keySet()) {
                if (key.equals("appId") || key.equals("inAddress") || key.equals("ticket") || key.equals("isSSO")
                        || key.equals("requestTime")) {
                    continue;
                }
                param.put(key, mapRequest.get(key));
            }
            redirectUrl = URLUtils.appendParams(redirectUrl, param);
            // Encoded as a whole so the return URL's own "?" and "&" stay inside a single
            // redirectUrl value of the login URL.
            params.put("redirectUrl", URLEncoder.encode(redirectUrl, "utf-8"));
            response.sendRedirect(URLUtils.appendParams(Config.SSO_SERVER_LOGIN, params));
        } else {
            chain.doFilter(request, response);
        }
    }

    /**
     * Any non-null reply to an empty POST counts as active, whatever its content. The result is
     * also stored in portalActive, so a false result makes doFilter bypass SSO on later requests.
     */
    public boolean portalIsActive() {
        String tokenResponse = HttpHelper.getHttpsResponse(Config.SSO_SERVER_TOKEN, "POST", "");
        if (tokenResponse != null) {
            portalActive = true;
        } else {
            portalActive = false;
        }
        return portalActive;
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        initSSOUrl();
        System.out.println("SSO ===== In SSOfilter");
        // A base URL of "false", from serverUrl or getUrl, turns SSO off completely for this
        // filter.
        if (null == Config.SSO_SERVER || Config.SSO_SERVER.equals("false")) {
            chain.doFilter(request, response);
            return;
        }
        System.out.println("SSO ===== " + Config.SSO_SERVER);
        // While the portal is marked down, a noticeRequest header turns it back on; that request
        // gets an empty response and is not passed down the chain.
        if (!portalActive) {
            if (request.getHeader("noticeRequest") != null) {
                portalActive = true;
                return;
            }
            chain.doFilter(request, response);
            return;
        }
        System.out.println("SSO ===== portalActive:" + portalActive);
        String ticket = request.getParameter("ticket");
        Object ocPortalSessionId = request.getSession().getAttribute("ocPortal.sessionId");
        String logoutId = request.getHeader("logoutRequest");
        String existsId = request.getHeader("existsRequest");
        String isSSO = request.getParameter("isSSO");
        String inAddress = request.getParameter("inAddress");
        // Swaps the verify host for its resolved IP. This lasts only for the rest of this
        // request's handling, because initSSOUrl rebuilds the URL on the next request.
        if (inAddress != null) {
            URL url = new URL(Config.SSO_SERVER_TOKEN);
            String domain = url.getHost();
            String ip = InetAddress.getByName(domain).getHostAddress();
            Config.SSO_SERVER_TOKEN = Config.SSO_SERVER_TOKEN.replace(domain, ip);
        }
        // The header value is the "uo" id stored by addSession. The session is removed only when
        // the caller's address matches the verify host; either way the response is empty.
        if (logoutId != null) {
            System.out.println("SSO ===== login OUT:");
            if (fromSSOServer(request)) {
                SSOHelper.removeSession(logoutId);
            }
            return;
        }

        // Writes "true" only for a caller at the server's address whose session id is active;
        // otherwise the body stays empty.
        if (existsId != null) {
            if (fromSSOServer(request) && SSOHelper.isActiveSession(existsId)) {
                ServletOutputStream out = response.getOutputStream();
                out.write("true".getBytes());
                out.flush();
            }
            return;
        }
        if (request.getHeader("noticeRequest") != null) {
            portalActive = true;
            return;
        }
        // Once the session holds an id, any ticket is ignored and the request passes through.
        // isSSO=1 forces login only for visitors without a session.
        if (null == ocPortalSessionId && null == ticket) {
            System.out.println("SSO ===== not login:");
            redirectLogin(request, response, chain);
        } else if (null != ticket && null == ocPortalSessionId) {
            System.out.println("SSO ======  give ticket:" + ticket);

            // appId is passed as null; the proxy requires the ticket's issuer to equal SSO_SERVER
            // and its audience to match this request's host and port.
            boolean flag = SSOTokenVerifyProxy.validTokenThroughSSOServer(request, Config.SSO_SERVER, ticket, null);
            if (flag) {
                // Parses the ticket a second time to read its subject, a JSON object whose "uo"
                // and "uname" fields become the session attributes.
                Claims claims = SSOHelper.parseJWT(ticket);
                JSONObject jsonObject = JSON.parseObject(claims.getSubject());
                HttpSession session = request.getSession();
                if (session.getAttribute("ocPortal.sessionId") != null) {
                    SSOHelper.removeSession(session);
                    session.removeAttribute("ocPortal.sessionId");
                    session.removeAttribute("ocPortal.un");
                }
                session.setAttribute("ocPortal.sessionId", jsonObject.getString("uo"));
                session.setAttribute("ocPortal.un", jsonObject.getString("uname"));
                // Registered under the "uo" id, so a later logoutRequest header with that id can
                // find this session and remove it.
                SSOHelper.addSession(jsonObject.getString("uo"), session);
                System.out.println("SSO ==== un:" + SSOHelper.getAccount(request));
                System.out.println("SSO ======  redirect:" + request.getRequestURL());
                System.out.println("SSO ======  QueryString:" + request.getQueryString());
                chain.doFilter(request, response);
            } else {
                // An invalid or expired ticket leads to a fresh login redirect, whose return URL
                // has the ticket stripped.
                redirectLogin(request, response, chain);
            }
        } else if (null == ocPortalSessionId) {
            if (isSSO != null && isSSO.equals("1")) {
                redirectLogin(request, response, chain);
            } else {
                chain.doFilter(request, response);
            }
        } else {
            chain.doFilter(request, response);
        }
    }

    /**
     * Resolves the caller's address and the verify host by DNS on each call; the request counts as
     * from the server when any resolved address equals the caller's. A failed lookup propagates as
     * an IOException.
     */
    private boolean fromSSOServer(HttpServletRequest request) throws IOException {
        InetAddress remote = InetAddress.getByName(request.getRemoteAddr());
        for (InetAddress server : InetAddress.getAllByName(new URL(Config.SSO_SERVER_TOKEN).getHost())) {
            if (server.equals(remote)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void destroy() {
    }
}
