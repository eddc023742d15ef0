package com.zoho.authentication.oauth;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.RefreshTokenGrant;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.ClientSecretPost;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.RefreshToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthImpl implements OAuthInterface {

	private static final Logger LOGGER = Logger.getLogger(OAuthImpl.class.getName());
	
	/**
	 * This instance's own provider settings; client ID and token URL come from the provider it was
	 * built for.
	 */
	public OAuthSettings oauthsettings;

	long pid;

	public OAuthImpl(long pid) throws OAuthException {
		this.pid = pid;
		// The settings are loaded once at construction; later cache changes are not seen until a
		// new instance is built.
		oauthsettings = OAuthUtil.getSettingsFromCache(pid);
	}
	/**
	 * Get Token from the OAuth Provider
	 * @param code Authorization code
	 * @param feature Details about provider whose token should be received
	 * @return the token response received from the provider
	 * @throws OAuthException 
	 * 
	 * @deprecated use {@link #getToken(String, OAuthFeature)} instead
	 */
	@Deprecated	
	@Override
	public JSONObject getToken(String code, Map<String, Object> feature) throws OAuthException {
		if(code == null || code.isEmpty()) {
			throw new OAuthException("Authorization code is null. ", 6);
		}
		if(feature == null){
			throw new OAuthException("Map with feature details should not be null. ", 19);
		}

		ClientID clientId = new ClientID(oauthsettings.getClientID());
		Secret secret = new Secret((String)feature.get("clientSecret"));	
		// URI.create throws an unchecked IllegalArgumentException on a malformed value, which
		// escapes the OAuthException wrapping below.
		URI redirectURL = URI.create((String) feature.get("redirectURL"));

			AuthorizationCode authCode = new AuthorizationCode(code);

			try {
				TokenRequest tokenRequest =  new TokenRequest (
						new URI(oauthsettings.getTokenURL()), 
						new ClientSecretPost(clientId, secret),
						new AuthorizationCodeGrant (authCode, redirectURL));
				
				// Make the token request
				HTTPResponse httpResponse = tokenRequest.toHTTPRequest().send();
				String responseBody = httpResponse.getContent();

				net.minidev.json.JSONObject tokenJson = OAuthUtil.parseJSONresponse(responseBody);

				// The parsed result is either an access token response or an error response; only
				// the error case carries the "error" field read below.
				TokenResponse response = TokenResponse.parse(tokenJson);
				if (response instanceof AccessTokenResponse)
				{
					// The raw body is parsed again into org.json so callers get every field the
					// provider sent, not just those the SDK models.
					return new JSONObject(responseBody);
				}
				else {
					throw new OAuthException("Error in receiving token :" + tokenJson.getAsString("error"), 3 );
				}
			}
			catch (URISyntaxException e) {
				throw new OAuthException("Invalid URI syntax for token URL: " + e.getMessage(), 45);
			}
			catch (IOException e) {
				throw new OAuthException("I/O error occurred while sending token request: " + e.getMessage(), 46);
			}
			catch (ParseException e) {
				throw new OAuthException("Failed to parse token response: " + e.getMessage(), 47);
			} 
			
    }
	
	public JSONObject getToken(String code, OAuthFeature feature) throws OAuthException {
		if (code == null || code.isEmpty()) {
			throw new OAuthException("Authorization code is null. ",
					6);
		}
		if (feature == null) {
			throw new OAuthException("Map with feature details should not be null. ", 19);
		}
		ClientID clientId = new ClientID(oauthsettings.getClientID());
		Secret secret = new Secret(feature.getClientSecret());
		// A malformed redirect URL fails here with an unchecked exception, before any request is
		// sent.
		URI redirectURL = URI.create(feature.getFeatureRedirectURL());
		AuthorizationCode authCode = new AuthorizationCode(code);

		try {
			TokenRequest tokenRequest = new TokenRequest(new URI(oauthsettings.getTokenURL()),
					new ClientSecretPost(clientId, secret), new AuthorizationCodeGrant(authCode, redirectURL));
			HTTPRequest httpRequest = tokenRequest.toHTTPRequest();
			httpRequest.setReadTimeout(5000); // 5 seconds
			httpRequest.setConnectTimeout(10000); // 10 seconds
			// Without a proxy the request uses the JVM's default routing.
			if (feature.getProxy() != null) {
				httpRequest.setProxy(feature.getProxy());
			}
			HTTPResponse httpResponse = httpRequest.send();
			String responseBody = httpResponse.getContent();
			// The SDK's minidev JSON type is needed by TokenResponse.parse, while the return value
			// uses org.json, so the body is parsed twice.
			net.minidev.json.JSONObject tokenJson = OAuthUtil.parseJSONresponse(responseBody);
			TokenResponse response = TokenResponse.parse(tokenJson);
			if (response instanceof AccessTokenResponse) {
				return new JSONObject(responseBody);
			} else {
				throw new OAuthException("Error in receiving token :" + tokenJson.getAsString("error"),
						3);
			}
		} catch (URISyntaxException e) {
			throw new OAuthException("Invalid URI syntax for token URL: " + e.getMessage(), 45);
		} catch (IOException e) {
			throw new OAuthException("I/O error occurred while sending token request: " + e.getMessage(),
					46);
		} catch (ParseException e) {
			throw new OAuthException("Failed to parse token response: " + e.getMessage(),
					47);
		} catch (JSONException e) {
			throw new OAuthException("Error in parsing JSON response: " + e.getMessage(),
					47);
		}
	}

	/**
	 * Gets the user details from provider
	 * 
	 * @param token
	 *            Access token received from provider
	 * @param feature
	 *            Details about provider from which user details should be queried
	 * @return the users details
	 * @throws OAuthException 
	 * 
	 * @deprecated use {@link #getUserDetails(String, OAuthFeature)} insted
	 */
	@Deprecated
	public JSONObject getDetails(String token, Map<String, Object> feature) throws OAuthException {
		
		if(feature == null){
			throw new OAuthException("Map with feature details should not be null. ", 19);
		}
		if (token == null || token.isEmpty()) {
			throw new OAuthException("Token received is null.", 7);
		}
		URL url;
		try {
			url = new URL((String) feature.get("resourceURL"));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Authorization", "Bearer " + token);
			connection.setRequestProperty("Content-Type", "application/json");
			// Reading the response code sends the request; the headers must be set before this
			// call.
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(Objects.requireNonNullElse(connection.getErrorStream(), InputStream.nullInputStream())))) {
					String response = in.lines().collect(Collectors.joining());
					JSONObject errorJson = new JSONObject(response);
					// This OAuthException is not an IOException, so it passes the catch below and
					// reaches the caller.
					throw new OAuthException("Error in getting user details. " + errorJson.getString("error"), 4);
				}
			} else {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
					String response = in.lines().collect(Collectors.joining());
					JSONObject details = new JSONObject(response);
					if (details.has((String) feature.get("userProperty"))) {
						 return details;
					}
					else {
						throw new OAuthException("Expected value about user not received. ", 18);

					}
				}
			}
		} catch (IOException e) {
			throw new OAuthException("I/O error occurred while getting user details : " + e.getMessage(), 46);
		}
	}

	public JSONObject getUserDetails(String token, OAuthFeature feature) throws OAuthException {
		if (feature == null) {
			throw new OAuthException("Map with feature details should not be null. ", 19);
		}

		if (token == null || token.isEmpty()) {
			throw new OAuthException("Token received is null.", 7);
		}

		try {
			URL url = new URL(feature.getResourceURL());
			HttpURLConnection connection = null;
			if (feature.getProxy() != null) {
				connection = (HttpURLConnection) url.openConnection(feature.getProxy());
			} else {
				connection = (HttpURLConnection) url.openConnection();
			}

			connection.setRequestMethod("GET");
			connection.setRequestProperty("Authorization", "Bearer " + token);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setReadTimeout(5000); // 5 seconds
			connection.setConnectTimeout(10000); // 10 seconds

			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				// Non-200 bodies are read from the error stream because the input stream throws
				// for error status codes; an empty body gives no error stream and fails as JSON.
				try (BufferedReader in = new BufferedReader(new InputStreamReader(Objects.requireNonNullElse(connection.getErrorStream(), InputStream.nullInputStream())))) {
					String response = in.lines().collect(Collectors.joining());
					JSONObject errorJson = new JSONObject(response);
					throw new OAuthException("Error in getting user details. " + errorJson.getString("error"),
							4);
				}
			} else {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
					String response = in.lines().collect(Collectors.joining());
					JSONObject details = new JSONObject(response);

					// A property that is present but set to JSON null is rejected the same as a
					// missing one.
					if (details.has(feature.getUserProperty())
							&& details.get(feature.getUserProperty()) != JSONObject.NULL) {
						return details;
					} else {
						throw new OAuthException("Required user property '" + feature.getUserProperty()
								+ "' not received from provider.", 18);
					}
				}
			}
		} catch (IOException e) {
			throw new OAuthException("I/O error occurred while getting user details : " + e.getMessage(),
					46);
		} catch (JSONException e) {
			throw new OAuthException("Error in parsing JSON response : " + e.getMessage(),
					47);
		}
	}

	/**
	 * Gets the user details from provider
	 * 
	 * @param tokenID Token ID in the table OAuthTokens
	 * @param feature Details about provider from which user details should be queried
	 * @return the users details
	 * @throws OAuthException 
	 * @deprecated use {@link #getDetails(String, Map)} instead
	 */
	
	@Deprecated
	@Override
	public JSONObject getDetails(long tokenID, Map<String, Object> feature) throws OAuthException {
		String token = null;
		try {
			token = (String) AuthDBUtil.getObject("OAuthTokens", "TOKEN", "TOKEN_ID", tokenID);
		} catch (DataAccessException e) {
			// A failed lookup is only logged; it then shows up as the null-token error with code 7.
			LOGGER.log(Level.WARNING, e.toString());
		}
		return getDetails(token, feature);
	}

	/**
	 * Requests for a new access token
	 * 
	 * @param tokenID
	 *            Token ID in the table OAuthTokens
	 * @param feature
	 *            Details about the provider whose new token should be received
	 * @return the token response received from the provider
	 * @throws OAuthException 
	 */
	@Deprecated
	@Override
	public JSONObject getNewToken(long tokenID, Map<String, Object> feature) throws OAuthException {
		if(feature == null){
			throw new OAuthException("Map with feature details should not be null. ", 19);
		}
		// The flag must be present as a Boolean; a missing key fails on unboxing with a
		// NullPointerException, not an OAuthException.
		if(!((boolean)feature.get("supportsRefreshToken"))) {
			throw new OAuthException("The provider does not support refresh tokens. ", 16);
		}
		
		String refreshToken = null;
		try {
			refreshToken = (String) AuthDBUtil.getObject("OAuthTokens", "REFRESHTOKEN", "TOKEN_ID", tokenID);
		} catch (DataAccessException e) {
			// A database failure is only logged; it then shows up as the null-token error with
			// code 12 below.
			LOGGER.log(Level.WARNING, e.toString());
		}
		if(refreshToken == null || refreshToken.isEmpty()) {
			throw new OAuthException("Refresh Token is null. ", 12);
		}
		
		// The credentials go in the Authorization header here, whereas the code exchange in
		// getToken sends them as form parameters.
		ClientAuthentication clientAuth = new ClientSecretBasic(new ClientID(oauthsettings.getClientID()),
				new Secret((String) feature.get("clientSecret")));

			try {
				TokenRequest tokenRequest = new TokenRequest (
						new URI(oauthsettings.getTokenURL()),
						clientAuth,
						new RefreshTokenGrant (new RefreshToken(refreshToken)));
				
				// Make the token request
				HTTPRequest httpRequest = tokenRequest.toHTTPRequest();
				// Unlike the OAuthFeature-based getToken, this request never sets a proxy and
				// always uses default routing.
				httpRequest.setReadTimeout(5000); // 5 seconds
				httpRequest.setConnectTimeout(10000); // 10 seconds
				HTTPResponse httpResponse = httpRequest.send();
				String responseBody = httpResponse.getContent();

				net.minidev.json.JSONObject tokenJson = OAuthUtil.parseJSONresponse(responseBody);

				TokenResponse response = TokenResponse.parse(tokenJson);
				if (response instanceof AccessTokenResponse) {
					return new JSONObject(responseBody);
				}
				else {
					throw new OAuthException("Error in receiving token. " + tokenJson.getAsString("error"), 3 );
				}
			} catch (URISyntaxException e) {
				throw new OAuthException("Invalid URI syntax for token URL: " + e.getMessage(), 45);
			}
			catch (IOException e) {
				throw new OAuthException("I/O error occurred while sending token request: " + e.getMessage(), 46);
			}
			catch (ParseException e) {
				throw new OAuthException("Failed to parse token response: " + e.getMessage(), 47);
			} catch (JSONException e) {
				throw new OAuthException("Error in parsing JSON response: " + e.getMessage(),
						47);
			}
    }

	/**
	 * Get User details from authorization code
	 * @param code Authorization code received from the provider
	 * @param feature Details about the provider which is going to be used
	 * @return User's details
	 * @throws OAuthException
	 */
	@Override
	public JSONObject getDetailsFromAuthCode(String code, Map<String, Object> feature) throws OAuthException {
		try {
			// Both calls use the map-based variants.
			JSONObject access = getToken(code, feature);
			// A token response without "access_token" raises JSONException, which is reported as
			// code 47.
			return getDetails(access.getString("access_token"), feature);
		} catch (JSONException e) {
			throw new OAuthException("Error in parsing JSON response: " + e.getMessage(),
					47);
		}
	}
}
