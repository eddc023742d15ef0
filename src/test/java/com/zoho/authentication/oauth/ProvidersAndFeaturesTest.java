/*
 * Exercises the configuration round trip through the store and the caches. Providers and features
 * are added through OAuthUtil and OAuthDBUtil, read back from both places, then updated, toggled
 * and deleted. The caches are also cleared and rebuilt with initCache. The tests share one store
 * and the static OAuthUtil caches, so each uses its own provider name. The transformer test resets
 * the system property and the transformer field in finally, so later tests see unchanged entries.
 */
package com.zoho.authentication.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Proxy;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ProvidersAndFeaturesTest {

	/** Routes every feature through a proxy and gives every provider another client ID. */
	public static class ProxyTransformer implements OAuthConfigTransformer {

		@Override
		public OAuthSettings transformProvider(OAuthSettings s) {
			// The revoke URL and flags aren't copied, so a provider cached through this is left
			// with them null or false.
			return new OAuthSettings.OAuthSettingsBuilder(s.getName(), s.getEndpointURL(), s.getTokenURL(), "transformed").build();
		}

		@Override
		public OAuthFeature transformFeature(OAuthFeature f) {
			// Only the six required values and the proxy carry over; the description, mapped
			// property and enabled flag fall back to their defaults.
			return new OAuthFeature.OAuthFeatureBuilder(f.getName(), f.getPid(), f.getResourceURL(), f.getClientSecret(), f.getScope(), f.getFeatureRedirectURL())
					.proxy(Proxy.NO_PROXY).build();
		}
	}

	static long addProvider(String name) throws OAuthException {
		OAuthDBUtil.addProvider(new OAuthSettings.OAuthSettingsBuilder(name, "http://127.0.0.1/auth", "http://127.0.0.1/token", name + "-client")
				.revokeTokenURL("http://127.0.0.1/revoke").isEnabled(true).getRefreshToken(false).build());
		// Finds the new ID by name, so provider names must differ across the tests.
		return OAuthUtil.getProviderID(name);
	}

	@Test
	void providersAreAddedUpdatedEnabledAndDeleted() throws Exception {
		long pid = addProvider("alpha");
		OAuthSettings stored = OAuthUtil.getSettings("alpha");
		assertEquals("alpha-client", stored.getClientID());
		assertEquals("http://127.0.0.1/revoke", stored.getRevokeTokenURL());
		assertTrue(stored.isEnabled());
		assertFalse(stored.isGetRefreshToken());
		assertTrue(OAuthUtil.checkProvider("alpha"));
		assertTrue(OAuthUtil.checkProvider(pid));

		// The change is checked in both the cache and the store, because updateProvider writes the
		// row and then re-caches it.
		OAuthUtil.updateProvider("alpha", "CLIENTID", "new-client");
		assertEquals("new-client", OAuthUtil.getSettingsFromCache(pid).getClientID());
		assertEquals("new-client", OAuthDBUtil.getSettings(pid).getClientID());
		OAuthUtil.disableProvider("alpha");
		assertFalse(OAuthUtil.checkEnabledProvider("alpha"));
		assertFalse(OAuthUtil.getSettings("alpha").isEnabled());
		OAuthUtil.enableProvider("alpha");
		assertTrue(OAuthUtil.checkEnabledProvider((int) pid));

		OAuthUtil.deleteProvider("alpha");
		assertFalse(OAuthUtil.checkProvider("alpha"));
		// Once deleted, the store gives null for the ID.
		assertNull(OAuthDBUtil.getSettings(pid));
	}

	@Test
	void featuresAreFoundByStateAndChangedInPlace() throws Exception {
		long pid = addProvider("beta");
		// The nine-argument form: the assertions below show it is enabled and has no refresh-token
		// support.
		OAuthUtil.addFeature("beta", "sign-in", "plain", "http://127.0.0.1/me", "secret", "profile", "email", "mail", "http://127.0.0.1/cb");
		// The full form: refresh support, error and logout URLs, and disabled.
		OAuthUtil.addFeature("beta", "offline", null, "http://127.0.0.1/me", "secret", "profile", "email", "mail", "http://127.0.0.1/cb", true, "http://127.0.0.1/err", "http://127.0.0.1/out", false);
		// Built directly so that protocol and keyName, which the positional forms can't set, reach
		// the store.
		OAuthDBUtil.addFeature(new OAuthFeature.OAuthFeatureBuilder("full", pid, "http://127.0.0.1/me", "secret", "openid", "http://127.0.0.1/cb")
				.protocol("oauth2").keyName("key").description("all fields").isEnabled(true).build());

		long fid = OAuthUtil.getFeature("sign-in", "beta");
		assertTrue(OAuthUtil.checkState("sign-in"));
		assertEquals(fid, OAuthUtil.getFeature("sign-in", pid));
		Map<String, Object> feature = OAuthUtil.getFeature(fid);
		assertEquals(pid, feature.get("pid"));
		assertEquals("mail", feature.get("mappedProperty"));
		assertEquals(false, feature.get("supportsRefreshToken"));
		assertTrue(OAuthUtil.checkEnabledFeature(fid));
		Map<String, Object> offline = OAuthUtil.getFeature(OAuthUtil.getFeature("offline", pid));
		assertEquals(true, offline.get("supportsRefreshToken"));
		assertEquals("http://127.0.0.1/out", offline.get("logoutURL"));
		assertFalse(OAuthUtil.checkEnabledFeature("offline", "beta"));
		// Reloading only the features shows that keyName came back from the stored row.
		OAuthUtil.clearFeaturesCache();
		OAuthDBUtil.initFeatureRows();
		assertEquals("key", OAuthUtil.getFeatureFromCache(OAuthUtil.getFeature("full", pid)).getKeyName());

		OAuthUtil.updateFeature("sign-in", "beta", "SCOPE", "email");
		assertEquals("email", OAuthUtil.getFeature(fid).get("scope"));
		OAuthUtil.disableFeature("sign-in", "beta");
		assertFalse(OAuthUtil.checkEnabledFeature(fid));
		OAuthUtil.enableFeature("sign-in", "beta");
		assertTrue(OAuthUtil.checkEnabledFeature(fid));
		OAuthUtil.deleteFeature("sign-in", "beta");
		assertFalse(OAuthUtil.checkState("sign-in"));
		// After the delete, a lookup by the old ID throws code 27 rather than returning null.
		assertEquals(27, assertThrows(OAuthException.class, () -> OAuthUtil.getFeature(fid)).getErrorCode());

		long offlineID = OAuthUtil.getFeature("offline", pid);
		// User 7 gets a token under the disabled feature so that the provider delete can be seen
		// removing it.
		OAuthDBUtil.insertToken(new JSONObject().put("access_token", "t").put("expires_in", 60), 7, offlineID);
		OAuthUtil.deleteProvider("beta");
		// The lookup by name gives 0 once the provider's features are gone.
		assertEquals(0, OAuthUtil.getFeature("offline", pid));
		assertFalse(OAuthDBUtil.checkUserToken(7, offlineID));
		OAuthUtil.clearCache();
		OAuthUtil.initCache();
		// Rebuilding the caches from the store shows the features were deleted in the store, not
		// only dropped from the cache.
		assertFalse(OAuthUtil.checkState("full"));
	}

	@Test
	void initCacheLoadsStoredRowsThroughTheConfiguredTransformer() throws Exception {
		long pid = addProvider("gamma");
		OAuthUtil.addFeature("gamma", "cached", null, "http://127.0.0.1/me", "secret", "profile", "email", "mail", "http://127.0.0.1/cb");
		long fid = OAuthUtil.getFeature("cached", "gamma");
		OAuthUtil.clearCache();
		assertFalse(OAuthUtil.checkProvider("gamma"));
		OAuthUtil.initCache();
		assertEquals(pid, OAuthUtil.getProviderID("gamma"));
		assertEquals(fid, OAuthUtil.getFeature("cached", "gamma"));
		// With no transformer property set, the cached feature has no proxy.
		assertNull(OAuthUtil.getFeatureFromCache(fid).getProxy());

		System.setProperty("OAuthConfigTransformer", ProxyTransformer.class.getName());
		try {
			// Clearing the field makes OAuthUtil pick up the property again on the next initCache,
			// as the assertions that follow confirm.
			OAuthUtil.transformer = null;
			OAuthUtil.clearCache();
			OAuthUtil.initCache();
			assertEquals("transformed", OAuthUtil.getSettingsFromCache(pid).getClientID());
			assertSame(Proxy.NO_PROXY, OAuthUtil.getFeatureFromCache(fid).getProxy());
		}
		finally {
			System.clearProperty("OAuthConfigTransformer");
			OAuthUtil.transformer = null;
			OAuthUtil.clearCache();
			OAuthUtil.initCache();
		}
	}

	@Test
	void unknownProvidersAreReported() throws Exception {
		// An unknown ID throws code 20, while checkProvider simply answers false for an unknown
		// name.
		assertEquals(20, assertThrows(OAuthException.class, () -> OAuthUtil.getSettingsFromCache(424242)).getErrorCode());
		assertFalse(OAuthUtil.checkProvider("no-such-provider"));
	}
}
