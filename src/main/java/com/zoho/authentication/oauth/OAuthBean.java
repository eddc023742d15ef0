/*
 * Declares the write side of provider and feature configuration, with each change keyed by the
 * numeric provider or feature ID. The short addFeature leaves refresh-token support off, has no
 * error or logout URL, and is enabled, as OAuthBeanImpl shows. The update methods take a column
 * name and its new value.
 */
package com.zoho.authentication.oauth;

/**
 * Changes to the stored providers and features, looked up under the bean name OAuthBean.
 * Keys and columns are those of the OAuthProviders and OAuthFeatures tables.
 */
public interface OAuthBean {

	void addProvider(OAuthSettings oauthsettings) throws Exception;

	void addFeature(long pid, String name, String description, String getResourceURL, String clientSecret, String scope, String userProperty, String mappedProperty, String featureRedirectURL, boolean getRefreshToken, String errorRedirectURL, String logoutURL, boolean isEnabled) throws Exception;

	void addFeature(long pid, String name, String description, String getResourceURL, String clientSecret, String scope, String userProperty, String mappedProperty, String featureRedirectURL) throws Exception;

	void addFeature(OAuthFeature feature) throws Exception;

	void deleteProvider(long pid) throws Exception;

	void deleteFeature(long fid) throws Exception;

	/**
	 * The key is a column of the OAuthProviders table, such as CLIENTID or ISENABLED.
	 */
	void updateProvider(long pid, String key, Object value) throws Exception;

	void updateFeature(long fid, String key, Object value) throws Exception;

	void enableProvider(long pid) throws Exception;

	void disableProvider(long pid) throws Exception;

	void enableFeature(long fid) throws Exception;

	void disableFeature(long fid) throws Exception;
}
