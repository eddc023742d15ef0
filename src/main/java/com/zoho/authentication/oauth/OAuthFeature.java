/*
 * An immutable value, built only through OAuthFeatureBuilder. Six values are required by the
 * builder's constructor, and the rest are optional setters that default to null or false.
 * OAuthBeanImpl maps every field to an OAuthFeatures column except the proxy, which only a
 * transformer or caller sets. The sign-in code reads the scope, redirect URL and mapped property
 * from it.
 */
package com.zoho.authentication.oauth;

import java.net.Proxy;

/**
 * A feature of an OAuth provider: what is asked of it with this client's secret, where the
 * provider sends the user back, and which profile property identifies the user.
 */
public class OAuthFeature {

	private final String name;
	/**
	 * ID of the owning provider, stored in the PROVIDER_ID column.
	 */
	private final long pid;
	/**
	 * The URL where user details are fetched with an access token, stored as GETRESOURCEURL;
	 * SignInTest points it at a provider's /userinfo.
	 */
	private final String resourceURL;
	private final String clientSecret;
	private final String scope;
	/**
	 * Where the provider sends the browser back with the code; Login sends it URL-encoded as
	 * redirect_uri.
	 */
	private final String featureRedirectURL;
	private final String errorRedirectURL;
	private final String logoutURL;
	private final String description;
	private final boolean isEnabled;
	private final String userProperty;
	/**
	 * Names the profile property that identifies the local user; Callback reads that property from
	 * the details to find the user by email.
	 */
	private final String mappedProperty;
	/**
	 * Stored as SUPPORTSREFRESHTOKEN; SignInTest expects getNewToken to fail with code 16 when
	 * this is false.
	 */
	private final boolean isRefreshTokenSupported;
	private final String protocol;
	private final String keyName;
	/**
	 * Has no column, so it is null unless a transformer or caller sets it.
	 */
	private final Proxy proxy;

	/**
	 * Copies each builder field once, so later builder calls don't change a feature that is
	 * already built.
	 */
	private OAuthFeature(OAuthFeatureBuilder builder) {
		this.name = builder.name;
		this.pid = builder.pid;
		this.resourceURL = builder.resourceURL;
		this.clientSecret = builder.clientSecret;
		this.scope = builder.scope;
		this.featureRedirectURL = builder.featureRedirectURL;
		this.errorRedirectURL = builder.errorRedirectURL;
		this.logoutURL = builder.logoutURL;
		this.description = builder.description;
		this.isEnabled = builder.isEnabled;
		this.userProperty = builder.userProperty;
		this.mappedProperty = builder.mappedProperty;
		this.isRefreshTokenSupported = builder.isRefreshTokenSupported;
		this.protocol = builder.protocol;
		this.keyName = builder.keyName;
		this.proxy = builder.proxy;
	}

	public String getName() {
		return name;
	}

	public long getPid() {
		return pid;
	}

	public String getResourceURL() {
		return resourceURL;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public String getScope() {
		return scope;
	}

	public String getFeatureRedirectURL() {
		return featureRedirectURL;
	}

	public String getErrorRedirectURL() {
		return errorRedirectURL;
	}

	public String getLogoutURL() {
		return logoutURL;
	}

	public String getDescription() {
		return description;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public String getUserProperty() {
		return userProperty;
	}

	public String getMappedProperty() {
		return mappedProperty;
	}

	public boolean isRefreshTokenSupported() {
		return isRefreshTokenSupported;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getKeyName() {
		return keyName;
	}

	/**
	 * The proxy that the calls to the provider go through; null for the JVM's default routing.
	 */
	public Proxy getProxy() {
		return proxy;
	}

	/**
	 * Required values go in the constructor and are final. Setters return the builder so calls can
	 * chain, and each build gives a separate feature.
	 */
	public static class OAuthFeatureBuilder {

		private final String name;
		private final long pid;
		private final String resourceURL;
		private final String clientSecret;
		private final String scope;
		private final String featureRedirectURL;
		private String errorRedirectURL;
		private String logoutURL;
		private String description;
		/**
		 * Defaults to false, so a feature built without isEnabled(true) is disabled.
		 */
		private boolean isEnabled;
		private String userProperty;
		private String mappedProperty;
		/**
		 * Defaults to false, like isEnabled.
		 */
		private boolean isRefreshTokenSupported;
		private String protocol;
		private String keyName;
		private Proxy proxy;

		public OAuthFeatureBuilder(String name, long pid, String resourceURL, String clientSecret, String scope, String featureRedirectURL) {
			this.name = name;
			this.pid = pid;
			this.resourceURL = resourceURL;
			this.clientSecret = clientSecret;
			this.scope = scope;
			this.featureRedirectURL = featureRedirectURL;
		}

		public OAuthFeatureBuilder errorRedirectURL(String errorRedirectURL) {
			this.errorRedirectURL = errorRedirectURL;
			return this;
		}

		public OAuthFeatureBuilder logoutURL(String logoutURL) {
			this.logoutURL = logoutURL;
			return this;
		}

		public OAuthFeatureBuilder description(String description) {
			this.description = description;
			return this;
		}

		public OAuthFeatureBuilder isEnabled(boolean isEnabled) {
			this.isEnabled = isEnabled;
			return this;
		}

		public OAuthFeatureBuilder userProperty(String userProperty) {
			this.userProperty = userProperty;
			return this;
		}

		public OAuthFeatureBuilder mappedProperty(String mappedProperty) {
			this.mappedProperty = mappedProperty;
			return this;
		}

		public OAuthFeatureBuilder isRefreshTokenSupported(boolean isRefreshTokenSupported) {
			this.isRefreshTokenSupported = isRefreshTokenSupported;
			return this;
		}

		public OAuthFeatureBuilder protocol(String protocol) {
			this.protocol = protocol;
			return this;
		}

		public OAuthFeatureBuilder keyName(String keyName) {
			this.keyName = keyName;
			return this;
		}

		public OAuthFeatureBuilder proxy(Proxy proxy) {
			this.proxy = proxy;
			return this;
		}

		public OAuthFeature build() {
			return new OAuthFeature(this);
		}
	}
}
