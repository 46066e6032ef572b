// Stand-in for the SSO server, so the filter can be tried by hand; it is not part of the library.
// Run after `mvn -B compile`: java -cp target/classes stubs/SSOServer.java  (listens on localhost:8081)
import com.mitetia.sso.token.client.web.Constant;
import com.mitetia.sso.token.common.utils.URLUtils;
import com.mitetia.sso.token.common.utils.UUIDUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SSOServer {
    static final String SERVER_URL = "http://localhost:8081";

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8081), 0);
        server.createContext("/sso/ssoVerify", exchange -> send(exchange, 200, "ok"));
        server.createContext("/sso/ssoLogin", SSOServer::login);
        server.start();
        System.out.println("SSO stand-in on " + SERVER_URL);
    }

    static void login(HttpExchange exchange) throws IOException {
        Map<String, String> params = URLUtils.getParamByUrl(exchange.getRequestURI().getRawQuery());
        String redirectUrl = decode(params.get("redirectUrl"));
        String name = decode(params.get("uname"));
        if (name.isEmpty()) {
            send(exchange, 200, "<form>User name: <input name=\"uname\"><input type=\"hidden\" name=\"redirectUrl\" value=\""
                    + redirectUrl.replace("&", "&amp;").replace("\"", "&quot;") + "\"><button>Sign in</button></form>");
            return;
        }
        String uo = UUIDUtil.getUuid();
        URL back = new URL(redirectUrl);
        String subject = "{\"uo\":\"" + uo + "\",\"uname\":\"" + json(name) + "\"}";
        String jwt = base64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64(("{\"sub\":\"" + json(subject) + "\",\"iss\":\"" + SERVER_URL + "\",\"aud\":\""
                        + json("http://" + back.getHost() + ":" + (back.getPort() == -1 ? 80 : back.getPort())) + "\",\"exp\":"
                        + (System.currentTimeMillis() / 1000 + 600) + "}").getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Constant.JWT_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            jwt += "." + base64(mac.doFinal(jwt.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        System.out.println("Issued uo " + uo + " to " + name);
        exchange.getResponseHeaders().set("Location", URLUtils.appendParams(redirectUrl, Collections.singletonMap("ticket", jwt)));
        send(exchange, 302, "");
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static String decode(String value) throws IOException {
        return value == null ? "" : URLDecoder.decode(value, "utf-8");
    }

    static String json(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
