/*
 * Checks the OAuth library's database helpers, OAuthDBUtil and OAuthUtil, by calling them directly
 * on the host's tables and asserting on what they return. One test registers a provider and a
 * feature, then stores, checks and deletes per-user tokens under that feature. Another adds a host
 * user through addUser and links an email to it. The last reads the handler class name. All tests
 * write to the same database, so rows that one test adds stay there for the others.
 */
package com.zoho.authentication.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.mickey.bean.BeanHelper;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TokensAndUsersTest {

	/** Adds a user to the host's tables, as the host does when its users are created. */
	static void addUser(long uid, String name) throws Exception {
		Row user = new Row("AaaUser");
		user.set("USER_ID", uid);
		Row login = new Row("AaaLogin");
		login.set("USER_ID", uid);
		login.set("NAME", name);
		login.set("DOMAINNAME", "local");
		// Persistence.add inserts the rows in the order they were added, so the AaaUser row goes
		// in before the AaaLogin row with the same USER_ID.
		WritableDataObject doj = new WritableDataObject();
		doj.addRow(user);
		doj.addRow(login);
		BeanHelper.getPersistenceBean().add(doj);
	}

	@Test
	void tokensAreStoredCheckedAndDeleted() throws Exception {
		OAuthDBUtil.addProvider(new OAuthSettings.OAuthSettingsBuilder("tokens", "http://127.0.0.1/a", "http://127.0.0.1/t", "client").build());
		long pid = OAuthUtil.getProviderID("tokens");
		OAuthDBUtil.addFeature(pid, "tokens-feature", null, "http://127.0.0.1/r", "secret", "scope", "email", "email", "http://127.0.0.1/cb");
		long fid = OAuthUtil.getFeature("tokens-feature", pid);

		// User 1 gets a token that lasts an hour. User 2 gets one with expires_in 0, which is
		// stored but already lapsed, so checkUserToken finds it while isTokenValid rejects it.
		OAuthDBUtil.insertToken(new JSONObject().put("access_token", "fresh").put("expires_in", 3600), 1, fid);
		OAuthDBUtil.insertToken(new JSONObject().put("access_token", "expired").put("expires_in", 0), 2, fid);
		long id = OAuthDBUtil.getTokenID(1, fid);
		assertTrue(id != 0);
		assertTrue(OAuthDBUtil.checkUserToken(1, fid));
		assertTrue(OAuthDBUtil.isTokenValid(1, fid));
		assertFalse(OAuthDBUtil.isTokenValid(OAuthDBUtil.getTokenID(2, fid)));
		assertTrue(OAuthDBUtil.checkUserToken(2, fid));

		OAuthDBUtil.deleteToken(id);
		// After deletion getTokenID answers 0 rather than throwing.
		assertEquals(0, OAuthDBUtil.getTokenID(1, fid));
		assertFalse(OAuthDBUtil.checkUserToken(1, fid));
		assertFalse(OAuthDBUtil.isTokenValid(id));
		// A token answer without access_token is refused with error code 7.
		assertEquals(7, assertThrows(OAuthException.class, () -> OAuthDBUtil.insertToken(new JSONObject().put("expires_in", 1), 1, fid)).getErrorCode());
	}

	@Test
	void usersAreFoundByEmailAndIdAndGetOneEmail() throws Exception {
		addUser(101, "ann");
		assertTrue(OAuthDBUtil.isExistingUser(101));
		assertFalse(OAuthDBUtil.isExistingUser(102));
		assertFalse(OAuthDBUtil.isEmailAvailableForUser(101));
		assertEquals(0, OAuthDBUtil.getUserIDbyEmail("ann@example.com"));

		OAuthDBUtil.addUserEmail(101, "ann@example.com");
		assertTrue(OAuthDBUtil.isEmailAvailableForUser(101));
		assertTrue(OAuthDBUtil.isExistingUser("ann@example.com"));
		assertEquals(101, OAuthDBUtil.getUserIDbyEmail("ann@example.com"));
		assertEquals(Map.of("userName", "ann", "domainName", "local"), OAuthDBUtil.getUserDetails(101));
		assertEquals(Map.of(), OAuthDBUtil.getUserDetails(102));
		// A user holds one email only, and adding a second gives code 25.
		assertEquals(25, assertThrows(OAuthException.class, () -> OAuthDBUtil.addUserEmail(101, "ann2@example.com")).getErrorCode());
		assertEquals(8, assertThrows(OAuthException.class, () -> OAuthDBUtil.isExistingUser("")).getErrorCode());
	}

	@Test
	void handlerComesFromTheConfiguration() {
		System.setProperty("OAuthHandler", "com.example.Handler");
		assertEquals("com.example.Handler", OAuthUtil.getOAuthHandler());
	}
}
