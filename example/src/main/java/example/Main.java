/*
 * Runs one full sign-in against a local provider server. It starts the provider with one known
 * user and serves /login and /callback from an embedded Jetty on a free port. It then stores the
 * provider, the sign-in feature and the matching user, and drives a cookie-keeping HttpClient
 * through the redirects. Login puts the provider name in the session and Callback reads it back
 * through OAuthUtil.getSessionVariables, so both requests must share one session cookie.
 * Afterwards the stored token is refreshed and revoked, and both servers are stopped.
 */
package example;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.authentication.oauth.OAuthDBUtil;
import com.zoho.authentication.oauth.OAuthFeature;
import com.zoho.authentication.oauth.OAuthImpl;
import com.zoho.authentication.oauth.OAuthSettings;
import com.zoho.authentication.oauth.OAuthUtil;
import com.zoho.mickey.bean.BeanHelper;

import java.io.IOException;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;

import stubs.provider.OAuthProviderServer;

/**
 * Does the host's part of one whole sign-in: the provider is the stand-in in stubs/, the servlets
 * run in an embedded Jetty, and the database is the host framework's stand-in.
 */
public class Main {

	/** Puts the provider's name into the session and sends the browser to the provider. */
	static class Login extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// The callback reads this attribute to choose the provider; SignInTest expects
			// getSessionVariables to fail with code 20 when it is null.
			req.getSession().setAttribute("providerName", "example");
			try {
				OAuthSettings settings = OAuthUtil.getSettings("example");
				// getFeature turns the feature name under the provider into its ID, and the cached
				// object supplies the redirect URL and scope for the authorization request.
				OAuthFeature feature = OAuthUtil.getFeatureFromCache(OAuthUtil.getFeature("sign-in", "example"));
				// The state parameter is the feature name, and getSessionVariables later finds the
				// feature by the state the provider echoes back; SignInTest expects code 2 for an
				// unknown state.
				resp.sendRedirect(settings.getEndpointURL() + "?response_type=code&client_id=" + settings.getClientID()
						+ "&redirect_uri=" + URLEncoder.encode(feature.getFeatureRedirectURL(), StandardCharsets.UTF_8)
						+ "&scope=" + URLEncoder.encode(feature.getScope(), StandardCharsets.UTF_8)
						+ "&state=" + feature.getName() + "&login_hint=" + req.getParameter("user"));
			}
			catch (Exception e) {
				resp.sendError(500, e.getMessage());
			}
		}
	}

	/** Takes the provider's code, signs the user in and keeps the token. */
	static class Callback extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			try {
				// The map holds pid, fid, code, state and path, as SignInTest's
				// callbackGivesTheSessionVariables shows, and it throws OAuthException when the
				// session or the parameters don't match a provider and feature.
				Map<String, Object> variables = OAuthUtil.getSessionVariables(req);
				long fid = (Long) variables.get("fid");
				OAuthFeature feature = OAuthUtil.getFeatureFromCache(fid);
				OAuthImpl oauth = new OAuthImpl((Long) variables.get("pid"));
				// The code is exchanged for a token first, and only then does the access token
				// fetch the profile from the feature.
				JSONObject token = oauth.getToken((String) variables.get("code"), feature);
				JSONObject details = oauth.getUserDetails(token.getString("access_token"), feature);
				// The profile property named by mappedProperty, email here, is the key to the
				// local user, and 0 is what this code treats as no such user.
				long uid = OAuthDBUtil.getUserIDbyEmail(details.getString(feature.getMappedProperty()));
				if (uid == 0) {
					resp.sendError(403, "No user has the email " + details.getString(feature.getMappedProperty()));
					return;
				}
				// The token is stored under the user and feature so that main can find it again
				// with getTokenID.
				OAuthDBUtil.insertToken(token, uid, fid);
				resp.getWriter().print("Signed in as " + OAuthDBUtil.getUserDetails(uid).get("userName") + " (" + details.getString("email") + ")");
			}
			catch (Exception e) {
				throw new ServletException(e);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		OAuthProviderServer provider = new OAuthProviderServer("example-client", "example-secret",
				Map.of("ann", Map.of("email", "ann@example.com", "name", "Ann")));
		// Port 0 lets the system pick a free port, and the real port is read from the first
		// connector after start. The callback URL is built from it, so the feature can only be
		// added after the server has started.
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(new ServletHolder(new Login()), "/login");
		context.addServlet(new ServletHolder(new Callback()), "/callback");
		server.setHandler(context);
		server.start();
		String base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();

		// Provider and feature must be in the store and caches before the browser reaches /login,
		// which reads both from the cache.
		OAuthDBUtil.addProvider(new OAuthSettings.OAuthSettingsBuilder("example", provider.url("/authorize"), provider.url("/token"), "example-client")
				.revokeTokenURL(provider.url("/revoke")).isEnabled(true).getRefreshToken(true).build());
		// The trailing true, null, null, true are refresh-token support, error URL, logout URL and
		// enabled, in the order OAuthBean.addFeature takes them.
		OAuthUtil.addFeature("example", "sign-in", "Sign in with the example provider", provider.url("/userinfo"), "example-secret",
				"profile email", "email", "email", base + "/callback", true, null, null, true);
		// User 1 with login ann; the same ID 1 keys the email below and the token lookup after
		// sign-in.
		Row user = new Row("AaaUser");
		user.set("USER_ID", 1L);
		Row login = new Row("AaaLogin");
		login.set("USER_ID", 1L);
		login.set("NAME", "ann");
		login.set("DOMAINNAME", "example");
		WritableDataObject users = new WritableDataObject();
		users.addRow(user);
		users.addRow(login);
		BeanHelper.getPersistenceBean().add(users);
		// Links the email the provider returns to user 1, which is how the callback's
		// getUserIDbyEmail finds her.
		OAuthDBUtil.addUserEmail(1L, "ann@example.com");

		// The CookieManager carries the session cookie from /login to /callback. Following
		// redirects takes the client to the provider and back without any extra code.
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.ALWAYS).build();
		// login_hint=ann picks which of the provider's users signs in; the printed body is the
		// callback's text or an error page.
		System.out.println(browser.send(HttpRequest.newBuilder(URI.create(base + "/login?user=ann")).build(), HttpResponse.BodyHandlers.ofString()).body());

		long pid = OAuthUtil.getProviderID("example");
		long fid = OAuthUtil.getFeature("sign-in", pid);
		// The token that the callback stored for user 1 under this feature.
		long tokenID = OAuthDBUtil.getTokenID(1L, fid);
		// Works because the feature was added with refresh-token support; SignInTest expects code
		// 16 for a feature without it.
		JSONObject refreshed = new OAuthImpl(pid).getNewToken(tokenID, OAuthUtil.getFeature(fid));
		System.out.println("Refreshed token expires in " + refreshed.getInt("expires_in") + " seconds");
		// Prints whether the revocation succeeded; SignInTest shows that revoking the same access
		// token a second time returns false.
		System.out.println("Token revoked: " + OAuthUtil.revokeToken(tokenID, OAuthUtil.getSettings("example"), OAuthUtil.getFeature(fid)));

		server.stop();
		provider.stop();
	}
}
