// Stand-in for an OAuth 2.0 provider (a sign-in service), not a real one: an HTTP server on
// 127.0.0.1 that signs in the users it is given, issues one-use codes, access and refresh tokens to
// its one client, answers a user's profile for a valid access token and revokes tokens.
// Errors are answered as JSON {"error": "..."}.
package stubs.provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OAuthProviderServer {

    public static final int EXPIRES_IN = 3600;

    private record Grant(String user, String redirectURI) {
    }

    private final String clientID;
    private final String clientSecret;
    private final Map<String, Map<String, Object>> profiles;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    // Only the server's one dispatcher thread touches these.
    private final Map<String, Grant> codes = new HashMap<>();
    /**
     * Access tokens stay here until revoked or until the server stops, and their age is never
     * checked, although expires_in reports 3600 seconds; under OAuth 2.0 a provider stops
     * accepting a token once that lifetime has passed.
     */
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();

    /** Starts the provider at a free port for the client; profiles are keyed by the users' login names. */
    public OAuthProviderServer(String clientID, String clientSecret, Map<String, Map<String, Object>> profiles) throws IOException {
        this.clientID = clientID;
        this.clientSecret = clientSecret;
        this.profiles = profiles;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/authorize", this::authorize);
        server.createContext("/token", this::token);
        server.createContext("/userinfo", this::userinfo);
        server.createContext("/revoke", this::revoke);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /** Signs in the user named by login_hint and sends the browser back with a fresh code and the state. */
    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        if (!clientID.equals(query.get("client_id"))) {
            send(exchange, 400, error("invalid_client"));
            return;
        }
        String location = query.get("redirect_uri") + "?state=" + URLEncoder.encode(query.getOrDefault("state", ""), StandardCharsets.UTF_8);
        // The user named by login_hint is signed in at once, with no sign-in page or consent step,
        // which a real provider shows in the browser before it sends a code.
        if (profiles.containsKey(query.get("login_hint"))) {
            String code = fresh();
            codes.put(code, new Grant(query.get("login_hint"), query.get("redirect_uri")));
            location += "&code=" + code;
        }
        else {
            location += "&error=access_denied";
        }
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    /** Exchanges a code, or a refresh token, for a new access token. */
    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String[] client = credentials(exchange, form);
        if (!clientID.equals(client[0]) || !clientSecret.equals(client[1])) {
            send(exchange, 401, error("invalid_client"));
            return;
        }
        String grantType = form.getOrDefault("grant_type", "");
        if (grantType.equals("authorization_code")) {
            // Codes here stay usable until exchanged, however late, whereas OAuth 2.0 requires a
            // code to expire shortly after it is issued.
            Grant grant = codes.remove(form.get("code"));
            if (grant == null || !grant.redirectURI().equals(form.get("redirect_uri"))) {
                send(exchange, 400, error("invalid_grant"));
                return;
            }
            String refreshToken = fresh();
            refreshTokens.put(refreshToken, grant.user());
            send(exchange, 200, accessToken(grant.user()).put("refresh_token", refreshToken));
        }
        else if (grantType.equals("refresh_token")) {
            String user = refreshTokens.get(form.get("refresh_token"));
            send(exchange, user == null ? 400 : 200, user == null ? error("invalid_grant") : accessToken(user));
        }
        else {
            send(exchange, 400, error("unsupported_grant_type"));
        }
    }

    /** The profile of the user whose access token is in the Bearer header. */
    private void userinfo(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String user = authorization == null ? null : accessTokens.get(authorization.replaceFirst("^Bearer ", ""));
        send(exchange, user == null ? 401 : 200, user == null ? error("invalid_token") : new JSONObject(profiles.get(user)));
    }

    /** Forgets the access or refresh token in the form. */
    private void revoke(HttpExchange exchange) throws IOException {
        String token = params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("token");
        boolean known = accessTokens.remove(token) != null | refreshTokens.remove(token) != null;
        // An unknown token gets 400 here, whereas OAuth 2.0 token revocation answers 200 even for
        // a token the server does not know.
        send(exchange, known ? 200 : 400, known ? new JSONObject() : error("invalid_token"));
    }

    /** The client's ID and secret from the Basic header, else from the form. */
    private static String[] credentials(HttpExchange exchange, Map<String, String> form) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return new String[] {form.get("client_id"), form.get("client_secret")};
        }
        String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return new String[] {URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8)};
    }

    private JSONObject accessToken(String user) {
        String token = fresh();
        accessTokens.put(token, user);
        return new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", EXPIRES_IN);
    }

    private String fresh() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static JSONObject error(String error) {
        return new JSONObject().put("error", error);
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
