/*
 * OAuthBeanImpl applies the transformer on every add and update. ProvidersAndFeaturesTest's
 * ProxyTransformer overrides both methods to set a new client ID and a proxy.
 */
package com.zoho.authentication.oauth;

/**
 * Changes providers and features as they enter the caches. The configuration value
 * OAuthConfigTransformer names the class; each method returns its argument unless overridden.
 */
public interface OAuthConfigTransformer {

	default OAuthSettings transformProvider(OAuthSettings settings) {
		return settings;
	}

	default OAuthFeature transformFeature(OAuthFeature feature) {
		return feature;
	}
}
