/*
 * Drives SSOClientFilter with mocked servlet requests, responses and sessions, against a local
 * HTTP server that answers /sso/ssoVerify with 200, or with 500 while the shared down flag is set.
 * Each test builds a filter from init parameters with filter() and requests with request(). It
 * then calls run(), which installs fresh response, chain and output-stream mocks before doFilter
 * and returns the redirect location or null. Tickets are JWTs signed by ticket(), and redirect
 * targets are read with URLUtils, so their values stay URL-encoded.
 */
package com.mitetia.sso.token.client.web.filter;

import static org.junit.Assert.*;
import static org.mockito.AdditionalMatchers.aryEq;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import com.mitetia.sso.token.client.web.Config;
import com.mitetia.sso.token.client.web.Constant;
import com.mitetia.sso.token.client.web.SSOHelper;
import com.mitetia.sso.token.common.utils.URLUtils;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class SSOClientFilterTest {
    private static final String APP = "http://localhost:8080";
    private static final String RETURN_URL = APP + "/page?a=1";
    private static HttpServer verifyServer;
    private static String server;
    /**
     * Volatile because the HttpServer handler reads it on the server's own thread while the tests
     * set it.
     */
    private static volatile boolean down;
    /**
     * All three are replaced on every run() call, so a verify after a run sees only that run's
     * mocks.
     */
    private HttpServletResponse response;
    private FilterChain chain;
    private ServletOutputStream out;

    /**
     * Loaded by name through the urlClass parameter. The login redirect is expected to use this
     * URL without its ":80", while verification goes to netServerUrl.
     */
    public static class UrlSource {
        public String getUrl() {
            return "http://sso.example:80";
        }
    }

    @BeforeClass
    public static void startVerifyServer() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back after start.
        verifyServer = HttpServer.create(new InetSocketAddress(0), 0);
        verifyServer.createContext("/sso/ssoVerify", exchange -> {
            // The length 2 matches the two bytes of "ok".
            exchange.sendResponseHeaders(down ? 500 : 200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        verifyServer.start();
        server = "http://localhost:" + verifyServer.getAddress().getPort();
    }

    @AfterClass
    public static void stopVerifyServer() {
        verifyServer.stop(0);
    }

    @After
    public void serverUp() {
        // Runs even after a failed test, so a test stopped midway cannot leave the verify endpoint
        // answering 500 for the next one.
        down = false;
    }

    @Test
    public void configuresUrlsAndCanBeTurnedOff() throws Exception {
        // A serverUrl of "false" is expected to switch the filter off: there is no redirect and
        // the request reaches the chain.
        assertNull(run(filter("serverUrl", "false"), request(null, session())));
        verify(chain).doFilter(any(), any());

        String location = run(filter("urlClass", UrlSource.class.getName(), "netServerUrl", server),
                request(null, session()));
        assertTrue(location.startsWith("http://sso.example/sso/ssoLogin?"));
        assertEquals(server + "/sso/ssoVerify", Config.SSO_SERVER_TOKEN);
    }

    @Test
    public void noSessionRedirectsToLoginWithReturnUrl() throws Exception {
        // With inOutNet set, the verify URL is expected to use 127.0.0.1. isSSO, appId and
        // inAddress are expected to be dropped from the return URL, leaving RETURN_URL with only
        // a=1, while appId and inAddress go to the login page.
        String location = run(filter("serverUrl", server, "inOutNet", "true"),
                request("a=1&isSSO=1&appId=demo&inAddress=x", session()));
        assertTrue(location.startsWith(server + "/sso/ssoLogin?"));
        Map<String, String> params = query(location);
        assertEquals("demo", params.get("appId"));
        assertNotNull(params.get("requestTime"));
        assertNotNull(params.get("inAddress"));
        assertEquals(URLEncoder.encode(RETURN_URL, "utf-8"), params.get("redirectUrl"));
        assertEquals(server.replace("localhost", "127.0.0.1") + "/sso/ssoVerify", Config.SSO_SERVER_TOKEN);
        verifyNoInteractions(chain);
    }

    @Test
    public void unreachableServerLetsRequestsPassUntilNotice() throws Exception {
        SSOClientFilter filter = filter("serverUrl", server);
        down = true;
        assertNull(run(filter, request(null, session())));
        verify(chain).doFilter(any(), any());
        down = false;
        assertNull(run(filter, request(null, session())));
        verify(chain).doFilter(any(), any());

        // The notice request itself is expected to be handled without reaching the chain.
        run(filter, request(null, session(), "noticeRequest", "1"));
        verifyNoInteractions(chain);
        assertNotNull(run(filter, request(null, session())));
    }

    @Test
    public void ticketLogsInAndBadTicketGoesBackToLogin() throws Exception {
        SSOClientFilter filter = filter("serverUrl", server);
        HttpSession session = session();
        // A ticket valid for one minute, signed with the shared secret and addressed to APP, is
        // expected to log in. The chain gets the same request, the session gets uo and uname, and
        // SSOHelper registers u1.
        HttpServletRequest request = request("ticket=" + ticket("u1", Constant.JWT_SECRET, 60000, APP), session);
        assertNull(run(filter, request));
        verify(chain).doFilter(request, response);
        assertEquals("u1", session.getAttribute("ocPortal.sessionId"));
        assertEquals("alice", SSOHelper.getAccount(request));
        assertTrue(SSOHelper.isActiveSession("u1"));

        // The same session without a ticket then passes straight through.
        assertNull(run(filter, request(null, session)));
        verify(chain).doFilter(any(), any());

        // The tickets are expired a minute ago, signed with the upper-cased secret, and addressed
        // to another port. Each must send the user back to login with the ticket stripped from the
        // return URL, and must leave u2 unregistered.
        for (String bad : new String[] { ticket("u2", Constant.JWT_SECRET, -60000, APP),
                ticket("u2", Constant.JWT_SECRET.toUpperCase(), 60000, APP),
                ticket("u2", Constant.JWT_SECRET, 60000, "http://localhost:9090") }) {
            String location = run(filter, request("a=1&ticket=" + bad, session()));
            assertEquals(URLEncoder.encode(RETURN_URL, "utf-8"), query(location).get("redirectUrl"));
            assertFalse(SSOHelper.isActiveSession("u2"));
        }
    }

    @Test
    public void backChannelHeadersAnswerAndEndSessions() throws Exception {
        SSOClientFilter filter = filter("serverUrl", server);
        HttpSession session = session();
        run(filter, request("ticket=" + ticket("u3", Constant.JWT_SECRET, 60000, APP), session));

        // A known uo is expected to get "true" written to the body. For an unknown one nothing is
        // written, which verifyNoInteractions can check because run() made a new output mock.
        run(filter, request(null, session(), "existsRequest", "u3"));
        verify(out).write(aryEq("true".getBytes()));
        run(filter, request(null, session(), "existsRequest", "unknown"));
        verifyNoInteractions(out);

        HttpServletRequest foreign = request(null, session(), "logoutRequest", "u3");
        when(foreign.getRemoteAddr()).thenReturn("192.0.2.1");
        run(filter, foreign);
        assertTrue(SSOHelper.isActiveSession("u3"));
        run(filter, request(null, session(), "logoutRequest", "u3"));
        verify(session).invalidate();
        assertFalse(SSOHelper.isActiveSession("u3"));
        // This checks only the chain of the last run.
        verifyNoInteractions(chain);
    }

    private String run(SSOClientFilter filter, HttpServletRequest request) throws Exception {
        response = mock(HttpServletResponse.class);
        chain = mock(FilterChain.class);
        out = mock(ServletOutputStream.class);
        when(response.getOutputStream()).thenReturn(out);
        filter.doFilter(request, response, chain);
        ArgumentCaptor<String> location = ArgumentCaptor.forClass(String.class);
        // atMost(1) fails the test if the filter redirects twice. The captor list is empty when
        // sendRedirect was never called, which yields null.
        verify(response, atMost(1)).sendRedirect(location.capture());
        return location.getAllValues().isEmpty() ? null : location.getValue();
    }

    private static SSOClientFilter filter(String... initParams) throws Exception {
        FilterConfig config = mock(FilterConfig.class);
        // Arguments come as name, value pairs; a name not listed is left unstubbed.
        for (int i = 0; i < initParams.length; i += 2) {
            when(config.getInitParameter(initParams[i])).thenReturn(initParams[i + 1]);
        }
        SSOClientFilter filter = new SSOClientFilter();
        filter.init(config);
        return filter;
    }

    private static HttpServletRequest request(String query, HttpSession session, String... header) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getRequestURL()).thenReturn(new StringBuffer("http://localhost:8080/page"));
        when(request.getQueryString()).thenReturn(query);
        // The parameters come from the same raw parse, so getParameter returns undecoded values. A
        // null query gives an empty map and stubs nothing.
        URLUtils.getParamByUrl(query).forEach((name, parameter) -> when(request.getParameter(name)).thenReturn(parameter));
        when(request.getSession()).thenReturn(session);
        when(request.getRemoteAddr()).thenReturn("127.0.0.1");
        if (header.length > 0) {
            when(request.getHeader(header[0])).thenReturn(header[1]);
        }
        return request;
    }

    private static HttpSession session() {
        Map<String, Object> attributes = new HashMap<>();
        HttpSession session = mock(HttpSession.class);
        // setAttribute and getAttribute are backed by a real map, so values the filter stores can
        // be read back. invalidate is only recorded.
        doAnswer(call -> attributes.put(call.getArgument(0), call.getArgument(1)))
                .when(session).setAttribute(anyString(), any());
        when(session.getAttribute(anyString())).thenAnswer(call -> attributes.get(call.getArgument(0)));
        return session;
    }

    private static String ticket(String uo, String secret, long expiresIn, String audience) {
        // The subject is a JSON string holding uo and uname. The expiry is now plus expiresIn
        // milliseconds, so a negative value gives a ticket that has already expired.
        return Jwts.builder().setSubject("{\"uo\":\"" + uo + "\",\"uname\":\"alice\"}")
                .setIssuer(server).setAudience(audience)
                .setExpiration(new Date(System.currentTimeMillis() + expiresIn))
                .signWith(Keys.hmacShaKeyFor(secret.getBytes())).compact();
    }

    private static Map<String, String> query(String location) {
        // Takes everything after the first '?', and the values stay encoded.
        return URLUtils.getParamByUrl(location.substring(location.indexOf('?') + 1));
    }
}
