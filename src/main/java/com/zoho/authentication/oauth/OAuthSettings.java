/*
 * An immutable provider record, built only through OAuthSettingsBuilder. Its constructor takes the
 * name, the authorization endpoint, the token URL and the client ID; the revoke URL and both flags
 * are optional. OAuthBeanImpl writes each field to an OAuthProviders column, and Login reads the
 * endpoint URL and client ID to build the redirect.
 */
package com.zoho.authentication.oauth;

/**
 * An OAuth provider: where its users sign in, where tokens are had and revoked, and this client's ID.
 */
public class OAuthSettings {

	private final String name;
	private final String endpointURL;
	private final String tokenURL;
	private final String revokeTokenURL;
	private final String clientID;
	private final boolean isEnabled;
	/**
	 * Whether refresh tokens are asked of this provider, stored as GETREFRESHTOKEN.
	 */
	private final boolean getRefreshToken;

	private OAuthSettings(OAuthSettingsBuilder builder) {
		this.name = builder.name;
		this.endpointURL = builder.endpointURL;
		this.tokenURL = builder.tokenURL;
		this.revokeTokenURL = builder.revokeTokenURL;
		this.clientID = builder.clientID;
		this.isEnabled = builder.isEnabled;
		this.getRefreshToken = builder.getRefreshToken;
	}

	public String getName() {
		return name;
	}

	public String getEndpointURL() {
		return endpointURL;
	}

	public String getTokenURL() {
		return tokenURL;
	}

	public String getRevokeTokenURL() {
		return revokeTokenURL;
	}

	public String getClientID() {
		return clientID;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public boolean isGetRefreshToken() {
		return getRefreshToken;
	}

	public static class OAuthSettingsBuilder {

		private final String name;
		private final String endpointURL;
		private final String tokenURL;
		private final String clientID;
		/**
		 * Optional values: revokeTokenURL stays null and both flags stay false unless set. A
		 * provider built without isEnabled(true) is therefore stored disabled.
		 */
		private String revokeTokenURL;
		private boolean isEnabled;
		private boolean getRefreshToken;

		public OAuthSettingsBuilder(String name, String endpointURL, String tokenURL, String clientID) {
			this.name = name;
			this.endpointURL = endpointURL;
			this.tokenURL = tokenURL;
			this.clientID = clientID;
		}

		public OAuthSettingsBuilder revokeTokenURL(String revokeTokenURL) {
			this.revokeTokenURL = revokeTokenURL;
			return this;
		}

		public OAuthSettingsBuilder isEnabled(boolean isEnabled) {
			this.isEnabled = isEnabled;
			return this;
		}

		public OAuthSettingsBuilder getRefreshToken(boolean getRefreshToken) {
			this.getRefreshToken = getRefreshToken;
			return this;
		}

		public OAuthSettings build() {
			return new OAuthSettings(this);
		}
	}
}
