/*
 * Declares the provider calls that take the feature as a string-keyed map. This is the form
 * OAuthUtil.getFeature(fid) returns, with keys such as pid, scope, resourceURL and mappedProperty.
 * SignInTest exercises these calls on OAuthImpl.
 */
package com.zoho.authentication.oauth;

import java.util.Map;

import org.json.JSONObject;

/**
 * The calls to an OAuth provider for one of its features, given as a map.
 */
public interface OAuthInterface {

	JSONObject getToken(String code, Map<String, Object> feature) throws OAuthException;

	/**
	 * Works from the token stored under a token ID, as SignInTest does with getTokenID.
	 */
	JSONObject getDetails(long tokenID, Map<String, Object> feature) throws OAuthException;

	JSONObject getNewToken(long tokenID, Map<String, Object> feature) throws OAuthException;

	JSONObject getDetailsFromAuthCode(String code, Map<String, Object> feature) throws OAuthException;
}
