/*
 * Runs the sign-in calls against two local provider servers with known clients and users: main has
 * ann and a user without an email, other has bob. start registers both providers with a
 * refresh-capable feature each, plus main's no-refresh feature. The tests get codes by calling the
 * authorize URL directly. The cases cover callback session checks, code and token exchange,
 * provider error codes, per-instance provider choice, and refresh and revocation. The store is
 * shared, so each test stores tokens under its own user ID.
 */
package com.zoho.authentication.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import stubs.provider.OAuthProviderServer;

class SignInTest {

	/**
	 * Every feature here uses this redirect URL; nothing needs to listen on it, because code stops
	 * at the first redirect.
	 */
	static final String CALLBACK = "http://127.0.0.1/callback";
	static OAuthProviderServer main;
	static OAuthProviderServer other;
	static long pid;
	static long otherPid;
	static long fid;
	static OAuthFeature feature;
	static Map<String, Object> featureMap;

	static long addProvider(String name, OAuthProviderServer server, String clientID) throws OAuthException {
		OAuthDBUtil.addProvider(new OAuthSettings.OAuthSettingsBuilder(name, server.url("/authorize"), server.url("/token"), clientID)
				.revokeTokenURL(server.url("/revoke")).isEnabled(true).getRefreshToken(true).build());
		long id = OAuthUtil.getProviderID(name);
		// The feature is named after the provider plus -login, enabled and refresh-capable. Its
		// secret is the client ID plus -secret, matching what start gives each server.
		OAuthUtil.addFeature(name, name + "-login", null, server.url("/userinfo"), clientID + "-secret", "profile", "email", "email", CALLBACK, true, null, null, true);
		return id;
	}

	@BeforeAll
	static void start() throws Exception {
		main = new OAuthProviderServer("main-client", "main-client-secret", Map.of("ann", Map.of("email", "ann@example.com"), "nomail", Map.of("name", "No Mail")));
		other = new OAuthProviderServer("other-client", "other-client-secret", Map.of("bob", Map.of("email", "bob@example.com")));
		pid = addProvider("main", main, "main-client");
		otherPid = addProvider("other", other, "other-client");
		// The nine-argument form, so this feature has no refresh support;
		// storedTokensAreRefreshedAndRevoked expects code 16 from it.
		OAuthUtil.addFeature("main", "no-refresh", null, main.url("/userinfo"), "main-client-secret", "profile", "email", "email", CALLBACK);
		fid = OAuthUtil.getFeature("main-login", pid);
		// The main-login feature is kept both as an object and as a map, because OAuthImpl is
		// called with each form.
		feature = OAuthUtil.getFeatureFromCache(fid);
		featureMap = OAuthUtil.getFeature(fid);
	}

	@AfterAll
	static void stop() {
		main.stop();
		other.stop();
	}

	/** Signs the user in at the provider, as a browser does, and gives the code it sends back. */
	static String code(OAuthProviderServer server, String clientID, String user) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.url("/authorize?response_type=code&client_id=" + clientID
				+ "&redirect_uri=" + CALLBACK + "&state=login&login_hint=" + user)).openConnection();
		// Not following the redirect leaves the provider's Location header readable; that header
		// points at CALLBACK with the code added.
		c.setInstanceFollowRedirects(false);
		String location = c.getHeaderField("Location");
		// Takes everything after code=, so code must be the last query parameter; a Location
		// ending in ?code=abc gives abc.
		return location.substring(location.indexOf("code=") + 5);
	}

	static void assertCode(int code, Executable executable) {
		assertEquals(code, assertThrows(OAuthException.class, executable).getErrorCode());
	}

	/**
	 * Mocks just enough of a callback: an existing session holding providerName, plus the code and
	 * state parameters. Calls that aren't stubbed return null.
	 */
	static HttpServletRequest callback(String providerName, String code, String state) {
		HttpServletRequest request = mock(HttpServletRequest.class);
		HttpSession session = mock(HttpSession.class);
		when(request.getSession(false)).thenReturn(session);
		when(session.getAttribute("providerName")).thenReturn(providerName);
		when(request.getParameter("code")).thenReturn(code);
		when(request.getParameter("state")).thenReturn(state);
		// An empty context path becomes the path value /, as the expected map shows.
		when(request.getContextPath()).thenReturn("");
		return request;
	}

	@Test
	void callbackGivesTheSessionVariables() throws Exception {
		// The state main-login names the feature, so its fid joins the map.
		assertEquals(Map.of("pid", pid, "code", "c1", "state", "main-login", "path", "/", "fid", fid),
				OAuthUtil.getSessionVariables(callback("main", "c1", "main-login")));

		// A bare mock has no session, which gives code 23.
		assertCode(23, () -> OAuthUtil.getSessionVariables(mock(HttpServletRequest.class)));
		assertCode(20, () -> OAuthUtil.getSessionVariables(callback(null, "c1", "main-login")));
		assertCode(13, () -> OAuthUtil.getSessionVariables(callback("nowhere", "c1", "main-login")));
		assertCode(6, () -> OAuthUtil.getSessionVariables(callback("main", null, "main-login")));
		assertCode(2, () -> OAuthUtil.getSessionVariables(callback("main", "c1", null)));
		assertCode(2, () -> OAuthUtil.getSessionVariables(callback("main", "c1", "unknown-state")));
		// other-login exists but belongs to the other provider, which gives 48 rather than 2.
		assertCode(48, () -> OAuthUtil.getSessionVariables(callback("main", "c1", "other-login")));
	}

	@Test
	void codesAreExchangedForTokensAndUserDetails() throws Exception {
		OAuthImpl impl = new OAuthImpl(pid);

		JSONObject token = impl.getToken(code(main, "main-client", "ann"), feature);
		assertEquals("ann@example.com", impl.getUserDetails(token.getString("access_token"), feature).get("email"));
		// A code works only once, as providerErrorsAreReported shows, so each exchange gets a
		// fresh one.
		JSONObject mapToken = impl.getToken(code(main, "main-client", "ann"), featureMap);
		assertEquals("ann@example.com", impl.getDetails(mapToken.getString("access_token"), featureMap).get("email"));
		assertEquals("ann@example.com", impl.getDetailsFromAuthCode(code(main, "main-client", "ann"), featureMap).get("email"));
		OAuthDBUtil.insertToken(mapToken, 201, fid);
		// Called with a token ID, getDetails uses the token stored for user 201.
		assertEquals("ann@example.com", impl.getDetails(OAuthDBUtil.getTokenID(201, fid), featureMap).get("email"));
	}

	@Test
	void providerErrorsAreReported() throws Exception {
		OAuthImpl impl = new OAuthImpl(pid);
		String code = code(main, "main-client", "ann");
		impl.getToken(code, feature);
		// Using the same code a second time gives code 3.
		assertCode(3, () -> impl.getToken(code, feature));
		assertCode(4, () -> impl.getUserDetails("not-issued", feature));
		assertCode(4, () -> impl.getDetails("not-issued", featureMap));
		String noMail = impl.getToken(code(main, "main-client", "nomail"), feature).getString("access_token");
		// A profile without the mapped property, email here, gives 18.
		assertCode(18, () -> impl.getUserDetails(noMail, feature));
		assertCode(18, () -> impl.getDetails(noMail, featureMap));

		// A server that answers 401 with no body gives 47 while it runs; once it is stopped, the
		// same URL is unreachable and gives 46.
		HttpServer bodiless = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		bodiless.createContext("/userinfo", exchange -> {
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
		});
		bodiless.start();
		String resourceURL = "http://127.0.0.1:" + bodiless.getAddress().getPort() + "/userinfo";
		assertCode(47, () -> impl.getUserDetails("not-issued", new OAuthFeature.OAuthFeatureBuilder("main-login", pid, resourceURL, "main-client-secret", "profile", CALLBACK).build()));
		bodiless.stop(0);
		// A copy, so the shared featureMap keeps its own resource URL.
		Map<String, Object> unreachable = new HashMap<>(featureMap);
		unreachable.put("resourceURL", resourceURL);
		assertCode(46, () -> impl.getDetails("not-issued", unreachable));
	}

	@Test
	void eachInstanceUsesItsOwnProvider() throws Exception {
		OAuthImpl first = new OAuthImpl(pid);
		OAuthImpl second = new OAuthImpl(otherPid);
		assertEquals("ann@example.com", first.getDetailsFromAuthCode(code(main, "main-client", "ann"), featureMap).get("email"));
		// Each OAuthImpl uses the provider it was built with, so the second one reaches the other
		// server and bob.
		assertEquals("bob@example.com", second.getDetailsFromAuthCode(code(other, "other-client", "bob"), OAuthUtil.getFeature(OAuthUtil.getFeature("other-login", otherPid))).get("email"));
	}

	@Test
	void storedTokensAreRefreshedAndRevoked() throws Exception {
		OAuthImpl impl = new OAuthImpl(pid);
		OAuthDBUtil.insertToken(impl.getToken(code(main, "main-client", "ann"), featureMap), 301, fid);
		long tokenID = OAuthDBUtil.getTokenID(301, fid);

		JSONObject refreshed = impl.getNewToken(tokenID, featureMap);
		// The refreshed token carries the provider server's fixed lifetime.
		assertEquals(OAuthProviderServer.EXPIRES_IN, refreshed.getInt("expires_in"));
		String access = refreshed.getString("access_token");
		assertEquals("ann@example.com", impl.getDetails(access, featureMap).get("email"));
		assertCode(16, () -> impl.getNewToken(tokenID, OAuthUtil.getFeature(OAuthUtil.getFeature("no-refresh", pid))));
		// Token 302 has only an access token and no refresh token, so refreshing it gives 12.
		OAuthDBUtil.insertToken(new JSONObject().put("access_token", access).put("expires_in", 60), 302, fid);
		assertCode(12, () -> impl.getNewToken(OAuthDBUtil.getTokenID(302, fid), featureMap));

		OAuthSettings settings = OAuthUtil.getSettings("main");
		// Revokes an access token by value; afterwards it no longer fetches details, and a second
		// revocation returns false.
		assertTrue(OAuthUtil.revokeToken(access, "Access", settings));
		assertCode(4, () -> impl.getDetails(access, featureMap));
		assertFalse(OAuthUtil.revokeToken(access, "Access", settings));
		// Revoking by token ID with the feature ends the stored token, so a later refresh gives 3.
		assertTrue(OAuthUtil.revokeToken(tokenID, settings, featureMap));
		assertCode(3, () -> impl.getNewToken(tokenID, featureMap));

		OAuthDBUtil.insertToken(impl.getToken(code(main, "main-client", "ann"), featureMap), 303, fid);
		long deprecatedID = OAuthDBUtil.getTokenID(303, fid);
		// The overload without a feature also revokes, as the refresh failure that follows shows.
		assertTrue(OAuthUtil.revokeToken(deprecatedID, settings));
		assertCode(3, () -> impl.getNewToken(deprecatedID, featureMap));
	}
}
