package com.mitetia.sso.token.client.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * <b>HttpHelper</b>
 * <li>HTTP(S) requests to the SSO Server</li>
 */
public final class HttpHelper {

    private HttpHelper() {
    }

    /**
     * <b>getHttpsResponse</b>
     * <li>Sends body with the given method and returns the response text, null when the server can't be reached or answers with an error</li>
     */
    public static String getHttpsResponse(String url, String method, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod(method);
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("utf-8"));
            }
            if (connection.getResponseCode() >= 400) {
                return null;
            }
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int length; (length = in.read(buffer)) != -1; ) {
                    result.write(buffer, 0, length);
                }
            }
            return result.toString("utf-8");
        } catch (IOException e) {
            System.out.println("SSO ===== " + url + " unreachable: " + e);
            return null;
        }
    }
}
