/*
 * Keeps in-memory caches of OAuth provider settings and features, keyed by numeric ID, and loads
 * them from the database when the class is first initialized. Name-based methods resolve a
 * provider name to an ID by scanning PROVIDERS_MAP in getProviderID, and a feature name (which
 * doubles as the OAuth state value) through FEATURES_MAP in getFeature; most then hand the IDs to
 * OAuthDBUtil. getSessionVariables validates the provider's callback request against the session
 * and both caches. Cached provider settings pass through a lazily created OAuthConfigTransformer.
 * revokeToken posts a token to the provider's revoke URL and treats only HTTP 200 as success.
 */
package com.zoho.authentication.oauth;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class OAuthUtil {

    public static final Logger LOGGER               = Logger.getLogger(OAuthUtil.class.getName());

    /**
     * Provider ID to settings, each already passed through the config transformer; filled only by
     * initProvidersCache and read by every provider-name lookup.
     */
    protected static final HashMap<Long, OAuthSettings> PROVIDERS_MAP = new HashMap<>();
    /**
     * Feature ID to feature; a feature's name is also the state value that checkState and
     * getFeature match against the callback.
     */
    protected static final HashMap<Long, OAuthFeature>  FEATURES_MAP  = new HashMap<>();
    /**
     * Created on first use by getOAuthConfigTransformer and reused for every later provider load.
     */
    protected static OAuthConfigTransformer                             transformer      = null;

    static {
        try {
            // Failures are only logged at INFO, so the class still loads; with empty caches, name
            // lookups then return 0 and cache reads throw code 20.
            initCache();
        }
        catch(Exception e) {
            LOGGER.log(Level.INFO, e.toString());
        }
    }

    protected static HashMap<Long, OAuthSettings> getProvidersMap() {
        return PROVIDERS_MAP;
    }

    protected static HashMap<Long, OAuthFeature> getFeaturesMap() {
        return FEATURES_MAP;
    }
    
    /**
     * Initializes the providers and features caches. <br>
     * Can be called after the provider or feature data <br>
     * is updated, to reload the cache maps. <br>
     */
    public static void initCache() 
    		throws OAuthException 
    {
        // Providers are loaded before features.
        initProvidersCache();
        OAuthDBUtil.initFeatureCache();
    }
    
    /**
     * Clears the Providers cache and <br>
     * Features cache. <br>
     */
    @Deprecated
    public static void clearCache() {
        clearProvidersCache();
        clearFeaturesCache();
    }
    
    /**
     * Clears the Provider cache.
     */
    @Deprecated
    public static void clearProvidersCache() {
        PROVIDERS_MAP.clear();
    }
    
    /**
     * Clears the Features cache.
     */
    @Deprecated
    public static void clearFeaturesCache() {
        FEATURES_MAP.clear();
    }
    
    /**
     * Initializes the Providers cache, <br>
     * The data is fetched from OAuthProviders table <br>
     * and updated into PROVIDERS_MAP .
     * @throws OAuthException
     */
    public static void initProvidersCache() 
    		throws OAuthException 
    {
        try {
            // Loads only when the map is empty, so calling this on a filled map changes nothing;
            // to reload, the map must be cleared first.
            if(PROVIDERS_MAP.isEmpty()) {
                // A null criteria fetches every row of the table; each row supplies only the ID.
                DataObject dataObject = DataAccess.get("OAuthProviders", (Criteria) null);
                Iterator<?> i = dataObject.getRows("OAuthProviders");
                while (i.hasNext()) {
                    Row r = (Row) i.next();
                    long pid = r.getLong("ID");
                    // Settings are re-read by ID through OAuthDBUtil rather than built from this
                    // row, then transformed before caching.
                    OAuthSettings oauthsettings = OAuthDBUtil.getSettings(pid);
                    PROVIDERS_MAP.put(pid, getOAuthConfigTransformer().transformProvider(oauthsettings));
                }
            }
        }
        catch(Exception e) {
            // Any failure, including creating the transformer, is rethrown with no error code;
            // entries put before the failure stay, and because the map is then non-empty a later
            // call will not load the rest.
            throw new OAuthException("Problem while initializing the providers from database into cache. " + e.getMessage());
        }
    }

    /**
     * Collects the OAuth callback values from the request and the session.
     * @param request HttpServletRequest
     * @return sessionVariablesMap
     * @throws OAuthException
     */
    public static Map<String, Object> getSessionVariables(HttpServletRequest request) 
            throws OAuthException 
    {
        // The state is read before the error check but is validated only further down.
        String state = request.getParameter("state");
        // An error parameter sent back by the provider is rejected before the session is touched.
        if(request.getParameter("error") != null){
            throw new OAuthException("Error in authentication. " + request.getParameter("error"));
        }
        Map<String, Object> sessionVariablesMap = new HashMap<>();
        // Passing false never creates a session, so the provider name must already have been
        // stored in an existing session before the redirect.
        HttpSession session = request.getSession(false);
        if(session == null) {
            throw new OAuthException("Session not found. ", 23);
        }
        // Checks run in a fixed order with fixed codes: missing provider name 20, unknown provider
        // 13, missing code 6, missing state 2, state matching no feature 2, state matching no
        // feature of this provider 48.
        if(session.getAttribute("providerName") != null && !((String)session.getAttribute("providerName")).isEmpty()) {
            if(getProviderID((String)session.getAttribute("providerName")) == 0){
                throw new OAuthException("No such provider.", 13);
            }
            // The long is boxed to Long here, which is what lets the later (Long) cast succeed.
            sessionVariablesMap.put("pid", getProviderID((String)session.getAttribute("providerName")));
            if(request.getParameter("code") == null || request.getParameter("code").isEmpty()) {
                throw new OAuthException("Authorization code is null.", 6);
            }
            sessionVariablesMap.put("code", request.getParameter("code"));
            if(state == null || state.isEmpty()) {
                throw new OAuthException("State is null.", 2);
            }
            sessionVariablesMap.put("state", state);
            // The context path is stored as is, except that the root context's empty string
            // becomes "/"; for example an app at /app stores "/app", one at the root stores "/".
            sessionVariablesMap.put("path", request.getContextPath());
            if(request.getContextPath().isEmpty()){
                sessionVariablesMap.put("path", "/");
            }
            // checkState accepts a feature of any provider; getFeature below narrows the match to
            // this provider.
            if(!checkState((String) sessionVariablesMap.get("state"))) {
                throw new OAuthException("Invalid state value.", 2);
            }
            long fid = getFeature(state, (Long) sessionVariablesMap.get("pid"));
            if(fid == 0) {
                throw new OAuthException("No such feature found for the state value with the associated provider.", 48);
            }
            sessionVariablesMap.put("fid", fid);
        }
        else {
            throw new OAuthException("Provider Name is null.", 20);
        }
        // The read-only result holds pid, code, state, path and fid.
        return Collections.unmodifiableMap(sessionVariablesMap);
    }

    /**
     * Get OAuth Handler value from the configuration.
     * @return OAuth Handler
     */
    public static String getOAuthHandler() {
        return PersistenceInitializer.getConfigurationValue("OAuthHandler");
    }

    /**
     * Helper method to parse the JSON response.
     * @param responseBody String value of the response
     * @return Response in JSONObject format
     */
    public static JSONObject parseJSONresponse(String responseBody){
        // Any top-level JSON value other than an object makes this cast throw ClassCastException.
        return (JSONObject) JSONValue.parse(responseBody);
    }

    /**
     * Helper method to validate the state against the one stored in the features Map.
     * @param state String value of the state
     * @return true or false
     */
    public static boolean checkState(String state){
        // A linear scan with exact, case-sensitive equality; features with a null or empty name
        // never match, so an empty state always returns false.
        for(OAuthFeature oAuthFeature : FEATURES_MAP.values()) {
            if(oAuthFeature.getName() != null && !oAuthFeature.getName().isEmpty() && oAuthFeature.getName().equals(state)){
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether provider is available in the cache
     * @param pid long value of the provider ID
     * @return true or false
     */
    public static boolean checkProvider(long pid) 
        	throws OAuthException 
    {
        try{
            // getSettingsFromCache throws code 20 rather than returning null when the ID is
            // absent.
            return getSettingsFromCache(pid) != null;
        }
        catch(OAuthException e){
            // Only the not-cached code 20 becomes false; any other code is rethrown to the caller.
            if(e.getErrorCode() == 20) {
                return false;
            }
            throw e;
        }
    }

    /**
     * Checks whether provider is available in the cache
     * @param providerName String value of the provider Name
     * @return true or false
     */
    public static boolean checkProvider(String providerName) {
        try {
        		// An unknown name resolves to 0, so this returns false unless a provider happens
        		// to be cached under ID 0.
        		return checkProvider(getProviderID(providerName));
        }
        catch(OAuthException e) {
            LOGGER.log(Level.FINE, "Provider not found.", e);
            return false;
        }
    }

    /**
     * Get feature ID from features Map for the particular state value.
     * @param state String value of state
     * @param pid long value of the provider ID
     * @return feature ID
     */
    public static long getFeature(String state, long pid) {
        // Returns the first match in HashMap iteration order, so if two features share a name and
        // provider, which ID comes back is unspecified; 0 means none, and callers treat it as not
        // found.
        for (Map.Entry<Long, OAuthFeature> entry : FEATURES_MAP.entrySet()) {
            OAuthFeature oAuthFeature = entry.getValue();
            if(oAuthFeature.getName() != null && oAuthFeature.getName().equals(state) && pid == oAuthFeature.getPid()){
                return entry.getKey();
            }
        }
        return 0L;
    }

    /**
     * Get feature ID from the features Map for the particular state value.
     * @param state State value
     * @param providerName provider Name
     * @return fid
     */
    public static long getFeature(String state, String providerName) 
    		throws OAuthException 
    {
        // An unknown provider name gives pid 0, so only features stored with provider ID 0 could
        // match.
        return getFeature(state, getProviderID(providerName));
    }

    /**
     * Checks whether feature is enabled or not.
     * @param fid Long value of the feature ID
     * @return result
     */
    public static boolean checkEnabledFeature(long fid)
            throws OAuthException
    {
        // Reads the enabled flag from the cached feature, not from the database.
        return getFeatureFromCache(fid).isEnabled();
    }

    /**
     * Checks whether provider is enabled or not.
     * @param pid integer value of the provider ID
     * @return result
     */
    @Deprecated
    public static boolean checkEnabledProvider(int pid)
            throws OAuthException
    {
        // The int is widened to long for the lookup; an uncached ID throws code 20.
        return getSettingsFromCache(pid).isEnabled();
    }

    /**
     * Checks whether feature is enabled or not.<br>
     * @param featureName name of the feature
     * @param providerName name of the provider
     * @return result
     */
    public static boolean checkEnabledFeature(String featureName, String providerName) 
            throws OAuthException 
    {
        // An unknown feature or provider name yields fid 0, the cache lookup then returns null,
        // and that surfaces as code 48.
        OAuthFeature feature = getFeatureFromCache(getFeature(featureName, providerName));
        if(feature == null) {
            throw new OAuthException("No such feature found with the associated provider.", 48);
        }
        return feature.isEnabled();
    }

    /**
     * Checks whether provider is enabled or not.<br>
     * @param providerName String value of the provider name
     * @return result
     */
    @Deprecated
    public static boolean checkEnabledProvider(String providerName)
            throws OAuthException
    {
        // Resolves through the provider cache, so an unknown name becomes ID 0 and
        // getSettingsFromCache throws code 20.
        return getSettingsFromCache(getProviderID(providerName)).isEnabled();
    }

    /**
     * Used to get the provider ID from the providers map.
     * @param name Name of the provider
     * @return pid
     */
    public static long getProviderID(String name) {
        // Entries with null settings are skipped; on no match a warning is logged and 0 is
        // returned, which most callers pass on to OAuthDBUtil unchanged.
        for (Map.Entry<Long, OAuthSettings> entry : getProvidersMap().entrySet()) {
            OAuthSettings settings = entry.getValue();
            if(settings != null && name.equals(settings.getName())){
                return entry.getKey();
            }
        }
        LOGGER.log(Level.WARNING, "No such provider found.");
        return 0L;
    }

    /**
     * Used to add a provider feature.
     * @param providerName give a providerName ( must be an exact match with the providerName you want to add feature with). 
     * @param featureName give the featureName (Any name of your choice).
     * @param description You can give 'null' or provide a description of your choice.
     * @param getResourceURL the resource URL of this feature.
     * @param clientSecret Client secret for the provider feature.
     * @param scope Scope is the permission that you want to configure for the provider feature.
     * @param userProperty field of the user object (ex:email) which you want to check for.
     * @param mappedProperty field in the provider profile (ex:primary_email) which contains the value of userProperty.
     * @param featureRedirectURL redirect URL needs to be configured.
     * @param getRefreshToken boolean value to determine to pick up refresh token from the provider.
     * @param errorRedirectURL To configure error message.
     * @param logoutURL  To configure the logout URL.
     * @param isEnabled  Set it to true .
     * @throws OAuthException
     */
    @Deprecated
    public static void addFeature(
    				String providerName, 
    				String featureName, 
    				String description, 
    				String getResourceURL,
                    String clientSecret, 
                    String scope, 
                    String userProperty,
                    String mappedProperty,
                    String featureRedirectURL,
                    boolean getRefreshToken,
                    String errorRedirectURL,
                    String logoutURL,
                    boolean isEnabled) 
              throws OAuthException
    {
        // The provider ID comes from the cache, so a provider present in the database but not yet
        // cached resolves to 0.
        OAuthDBUtil.addFeature(
				        	getProviderID(providerName), 
				        	featureName, 
				        	description, 
				        	getResourceURL, 
				        	clientSecret, 
				        	scope, 
				        	userProperty, 
				        	mappedProperty, 
				        	featureRedirectURL, 
				        	getRefreshToken, 
				        	errorRedirectURL, 
				        	logoutURL, 
				        	isEnabled);
    }
    
    /**
     * Method to add feature.
     *
     * @param providerName give a providerName ( must be an exact match with the Name you gave for the derived provider for which you want to add feature with).
     * @param featureName give the featureName (Any name of your choice).
     * @param description You can give 'null' or provide a description of your choice.
     * @param getResourceURL the resource URL of this feature.
     * @param clientSecret Client secret for the provider feature.
     * @param scope Scope is the permission that you want to configure for the provider feature.
     * @param userProperty field of the user object (ex:email) which you want to check for.
     * @param mappedProperty field in the provider profile (ex:primary_email) which contains the value of userProperty.
     * @param featureRedirectURL redirect URL needs to be configured.
     * @throws OAuthException
     */
    public static void addFeature(
    				String providerName, 
    				String featureName, 
    				String description, 
    				String getResourceURL,
    				String clientSecret, 
    				String scope, 
    				String userProperty,
    				String mappedProperty,
    				String featureRedirectURL
    				) 
    			 throws OAuthException 
    {
        // Delegates to the shorter OAuthDBUtil overload, which receives only these nine values.
        OAuthDBUtil.addFeature(
    				getProviderID(providerName), 
    				featureName, 
    				description, 
    				getResourceURL, 
    				clientSecret, 
    				scope, 
    				userProperty, 
    				mappedProperty, 
    				featureRedirectURL
    				);
    }

    /**
     * Method to delete provider.
     * @param providerName name of the provider which you want to delete from the table
     * @throws OAuthException
     */
    public static void deleteProvider(String providerName) 
            throws OAuthException
    {
        // The name is resolved through the provider cache before the database delete.
        OAuthDBUtil.deleteProvider(getProviderID(providerName));
    }

    /**
     * Method to delete a feature under a provider.
     * @param featureName name of the feature which you want to delete from the table
     * @param providerName name of the provider the feature belongs to
     * @throws OAuthException
     */
    public static void deleteFeature(String featureName, String providerName) 
            throws OAuthException
    {
        // The feature is looked up only among features of the named provider, so the same feature
        // name under another provider is unaffected.
        OAuthDBUtil.deleteFeature(getFeature(featureName, getProviderID(providerName)));
    }

    /**
     * Method to update specific parameters of a provider.
     * @param providerName name of the provider related to the feature
     * @param column name of the column
     * @param value new value of the key
     * @throws OAuthException
     */
    public static void updateProvider(String providerName, String column, Object value) 
            throws OAuthException
    {
        // The column name and value are passed through unchecked to OAuthDBUtil.
        OAuthDBUtil.updateProvider(getProviderID(providerName), column, value);
    }

    /**
     * Method to update specific parameters of a feature in the DB table.
     * @param featureName name of the feature related to the provider
     * @param providerName name of the provider
     * @param column name of the column
     * @param value new value of the key
     * @throws OAuthException
     */
    public static void updateFeature(String featureName, String providerName, String column, Object value)
            throws OAuthException
    {
        // Resolves the feature within the named provider, then passes column and value through
        // unchanged.
        OAuthDBUtil.updateFeature(getFeature(featureName, getProviderID(providerName)), column, value);
    }

    /**
     * Method to enable a particular feature.
     * @param featureName name of the feature 
     * @param providerName name of the provider
     * @throws OAuthException
     */
    public static void enableFeature(String featureName, String providerName) 
            throws OAuthException
    {
        // Uses the name-based getFeature, which resolves the provider name itself.
        OAuthDBUtil.enableFeature(getFeature(featureName, providerName));
    }

    /**
     * Method to enable a particular provider.
     * @param providerName name of the provider
     * @throws OAuthException
     */
    @Deprecated
    public static void enableProvider(String providerName) 
            throws OAuthException
    {
        OAuthDBUtil.enableProvider(getProviderID(providerName));
    }

    /**
     * Method to disable a particular feature.
     * @param featureName name of the feature related to the provider
     * @param providerName name of the provide
     * @throws OAuthException
     */
    public static void disableFeature(String featureName, String providerName) 
            throws OAuthException
    {
        // Same resolution as enableFeature; an unknown name reaches OAuthDBUtil as 0.
        OAuthDBUtil.disableFeature(getFeature(featureName, providerName));
    }

    /**
     * Method to disable a particular provider.
     * @param providerName name of the provider
     * @throws OAuthException
     */
    @Deprecated
    public static void disableProvider(String providerName) 
            throws OAuthException
    {
        OAuthDBUtil.disableProvider(getProviderID(providerName));
    }

    /**
     * Get the settings of a particular provider.
     * @param providerName Provider name
     * @return OAuthSettings
     * @throws OAuthException
     */
    public static OAuthSettings getSettings(String providerName) 
            throws OAuthException
    {
        // Reads through OAuthDBUtil rather than the cache, and unlike cached entries the result is
        // not passed through the transformer here.
        return OAuthDBUtil.getSettings(getProviderID(providerName));
    }

    /**
     * Does the call to revoke access/refresh token from the Provider.
     * @param token either access or refresh token
     * @param tokenType type of the token([Access or Refresh])
     * @param oauthsettings OAuthSettings object
     * @return boolean value of token revoked response
     */
    public static boolean revokeToken(String token, String tokenType, OAuthSettings oauthsettings) {
        HttpURLConnection connection = null;
        try {
            String tokenRevocationUrl = oauthsettings.getRevokeTokenURL();
            URL url = new URL(tokenRevocationUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Timeouts are in milliseconds: 10*1000 gives a 10 s connect limit and 5*1000 a 5 s
            // read limit.
            connection.setConnectTimeout(10*1000);
            connection.setReadTimeout(5*1000);
            // The body carries only the token parameter; after URL encoding it is plain ASCII, so
            // the default-charset getBytes below yields the same bytes on any platform.
            String requestBody = "token=" + URLEncoder.encode(token, StandardCharsets.UTF_8);
            // Try-with-resources closes the request stream before the response code is read.
            try (OutputStream os = connection.getOutputStream()) {
                os.write(requestBody.getBytes());
                os.flush();
            }
            // Only exactly 200 counts as revoked; a 204 or any other status logs a warning and
            // returns false.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                LOGGER.log(Level.FINE, "{0} has been revoked.", tokenType);
                return true;
            }
            LOGGER.log(Level.WARNING, "Error in revoking {0} token.", tokenType);
        }
        catch(Exception e){
            // Any failure, such as a malformed or null revoke URL or a timeout, is logged and
            // reported as false rather than thrown.
            LOGGER.log(Level.WARNING, e.toString());
        }
        return false;
    }

    /**
     * Revokes the access/refresh tokens of a particular user.
     *
     * @param tokenID OAuth Token's ID
     * @param oauthsettings OAuthSettings object
     * @return boolean value of token revoked
     */
    public static boolean revokeToken(long tokenID, OAuthSettings oauthsettings, Map<String, Object> feature) {
        try {
            // The flag comes from the map built by getFeature(long); when refresh tokens are
            // supported and one is stored, only that token is revoked and its result returned.
            if((Boolean) feature.get("supportsRefreshToken")) {
                String refreshToken = (String) AuthDBUtil.getObject("OAuthTokens", "REFRESHTOKEN", "TOKEN_ID", tokenID);
                if (refreshToken != null) {
                    return revokeToken(refreshToken, "Refresh", oauthsettings);
                }
            }
            // The access token is read before the validity check; a token OAuthDBUtil reports as
            // no longer valid counts as revoked, returning true with no network call.
            String accessToken = (String) AuthDBUtil.getObject("OAuthTokens", "TOKEN", "TOKEN_ID", tokenID);
            if(!OAuthDBUtil.isTokenValid(tokenID)){
                return true;
            }
            return revokeToken(accessToken, "Access", oauthsettings);
        }
        catch (DataAccessException e){
            // Only DataAccessException is caught here; other runtime failures propagate to the
            // caller.
            LOGGER.log(Level.WARNING, "Error while revoking token : {0}", e);
        }
        return false;
    }

    /**
     * Revokes the access/refresh tokens of a particular user.
     *
     * @param tokenID OAuth Token's ID
     * @param oauthsettings OAuthSettings object
     * @return boolean value of token revoked
     */
    @Deprecated
    public static boolean revokeToken(long tokenID, OAuthSettings oauthsettings) {
        try {
            // Same flow as the map-based overload, except that the refresh-token decision comes
            // from the provider's getRefreshToken flag instead of the feature's.
            if(oauthsettings.isGetRefreshToken()) {
                String refreshToken = (String) AuthDBUtil.getObject("OAuthTokens", "REFRESHTOKEN", "TOKEN_ID", tokenID);
                if (refreshToken != null) {
                    return revokeToken(refreshToken, "Refresh", oauthsettings);
                }
            }
            String accessToken = (String) AuthDBUtil.getObject("OAuthTokens", "TOKEN", "TOKEN_ID", tokenID);
            if(!OAuthDBUtil.isTokenValid(tokenID)){
                return true;
            }
            return revokeToken(accessToken, "Access", oauthsettings);
        }
        catch (DataAccessException e){
            LOGGER.log(Level.WARNING, "Error while revoking token : {0}", e);
        }
        return false;
    }

    /**
     * Gets the OAuthSettings of a provider from the providers cache.
     * @param pid provider ID
     * @return OAuthSettings
     */
    public static OAuthSettings getSettingsFromCache(long pid) 
            throws OAuthException 
    {
        // An absent ID throws code 20, which checkProvider turns into false.
        if(PROVIDERS_MAP.get(pid) == null) {
            throw new OAuthException("OAuthSettings object is null.", 20);
        }
        // The whole provider map is logged at FINE on every successful lookup.
        LOGGER.log(Level.FINE, PROVIDERS_MAP.toString());
        return PROVIDERS_MAP.get(pid);
    }

    /**
     * Gets the feature object for the feature with the given ID from the cache.
     * @param fid Feature ID
     * @return OAuthFeature
     */
    public static OAuthFeature getFeatureFromCache(long fid) {
        // Returns null when the ID is not cached; callers must check for it.
        return FEATURES_MAP.get(fid);
    }

    /**
     * Gets the OAuthSettings object from particular row in the DB table.
     * @param r Row of the particular entry of the DB table
     * @return oauthsettings
     * @throws OAuthException
     */
    public static OAuthSettings getSettings(Row r) 
            throws OAuthException
    {
        String name;
        String endpointURL;
        String tokenURL;
        String revokeTokenURL;
        String clientID;
        boolean isEnabled;
        boolean getRefreshToken;
        try {
            // A null row yields null rather than an exception.
            if(r == null) {
                return null;
            }
            name = r.getString("NAME");
            endpointURL = r.getString("ENDPOINTURL");
            tokenURL = r.getString("TOKENURL");
            revokeTokenURL = r.getString("REVOKETOKENURL");
            clientID = r.getString("CLIENTID");
            isEnabled = r.getBoolean("ISENABLED");
            getRefreshToken = r.getBoolean("GETREFRESHTOKEN");
        }
        catch (Exception e){
            // Any failure reading a column is logged and rethrown with code 42.
            LOGGER.log(Level.WARNING, "Error in getting OAuthSettings object. ", e);
            throw new OAuthException("Error in getting OAuthSettings object. " + e.getMessage(), 42);
        }
        // Name, endpoint URL, token URL and client ID go to the builder constructor; the rest are
        // optional builder settings.
        return new OAuthSettings.OAuthSettingsBuilder(name, endpointURL, tokenURL, clientID)
        		.revokeTokenURL(revokeTokenURL)
        		.isEnabled(isEnabled)
        		.getRefreshToken(getRefreshToken)
        		.build();
    }

    /**
     * Gets the OAuthFeature object from particular row in the DB table.
     * @param r Row of the particular entry of the DB table
     * @return oauthFeature
     * @throws OAuthException
     */
    public static OAuthFeature getFeature(Row r) 
            throws OAuthException
    {
        // A null row yields null rather than an exception.
        if(r == null) {
            return null;
        }
        OAuthFeature oauthFeature;
        try {
            // Name, provider ID, resource URL, client secret, scope and redirect URL are the
            // builder's constructor arguments; every other column is an optional setter.
            oauthFeature = 
            		new OAuthFeature.OAuthFeatureBuilder(
								            r.getString("NAME"),
								            r.getLong("PROVIDER_ID"),
								            r.getString("GETRESOURCEURL"),
								            r.getString("CLIENTSECRET"),
								            r.getString("SCOPE"),
								            r.getString("FEATUREREDIRECTURL")
								     )
                           .errorRedirectURL(r.getString("ERRORREDIRECTURL"))
                           .logoutURL(r.getString("LOGOUTURL"))
                           .description(r.getString("DESCRIPTION"))
                           .isEnabled(r.getBoolean("ISENABLED"))
                           .userProperty(r.getString("USERPROPERTY"))
                           .mappedProperty(r.getString("MAPPEDPROPERTY"))
                           .isRefreshTokenSupported(r.getBoolean("SUPPORTSREFRESHTOKEN"))
                           .protocol(r.getString("PROTOCOL"))
                           .keyName(r.getString("KEYNAME"))
                           .build();
        }
        catch (Exception e){
            LOGGER.log(Level.WARNING, "Error in getting OAuthFeature object", e);
            // Any failure reading a column or building the feature is rethrown with code 44.
            throw new OAuthException("Error in getting OAuthFeature object." + e.getMessage(), 44);
        }
        return oauthFeature;
    }

    /**
     * Get feature details.
     * @param fid Feature ID
     * @return featuresMap
     * @throws OAuthException
     */
    public static Map<String, Object> getFeature(long fid)
            throws OAuthException
    {
        // Flattens the cached feature into a plain map; revokeToken reads its supportsRefreshToken
        // entry.
        Map<String, Object> featureMap = new HashMap<>();
        try {
            // An uncached ID gives null, and the first getter call below then fails, which
            // surfaces as code 27.
            OAuthFeature feature = FEATURES_MAP.get(fid);
            featureMap.put("fid", fid);
            featureMap.put("pid", feature.getPid());
            featureMap.put("name", feature.getName());
            featureMap.put("resourceURL", feature.getResourceURL());
            featureMap.put("clientSecret", feature.getClientSecret());
            featureMap.put("scope", feature.getScope());
            featureMap.put("userProperty", feature.getUserProperty());
            featureMap.put("mappedProperty", feature.getMappedProperty());
            featureMap.put("redirectURL", feature.getFeatureRedirectURL());
            featureMap.put("supportsRefreshToken", feature.isRefreshTokenSupported());
            featureMap.put("errorURL", feature.getErrorRedirectURL());
            featureMap.put("logoutURL", feature.getLogoutURL());
            featureMap.put("isEnabled", feature.isEnabled());
        }
        catch(Exception e){
            LOGGER.log(Level.WARNING, e.toString());
            throw new OAuthException("Error in retrieving feature details from Cache. " + e.getMessage(), 27);
        }
        return featureMap;
    }
    
    /**
     * Check config : OAuthConfigTransformer
     * To Get OAuthConfigTransformer Object
     * @return OAuthConfigTransformer
     * @throws OAuthException
     */
    public static OAuthConfigTransformer getOAuthConfigTransformer() 
    		throws OAuthException
    {
        // Created once on first call; later calls return the same instance.
        if(transformer == null) {
            try {
                // The class named in the configuration is loaded with the thread's context class
                // loader and needs a public no-argument constructor.
                String transformerClassName = PersistenceInitializer.getConfigurationValue("OAuthConfigTransformer");
                if(transformerClassName != null && !transformerClassName.isEmpty()) {
                    ClassLoader loader = Thread.currentThread().getContextClassLoader();
                    transformer = (OAuthConfigTransformer) loader.loadClass(transformerClassName).newInstance();
                }
                else {
                    // With no class configured, an anonymous subtype that overrides nothing is
                    // used, so the type's own default behavior applies.
                    transformer = new OAuthConfigTransformer(){
                        // Fallback transformer used when none is configured
                    };
                }
            }
            catch (Exception e) {
                // On failure the field stays null, so the next call tries to create the
                // transformer again; the exception carries no error code.
                throw new OAuthException("Problem while initializing OAuth config transformer instance. " + e.getMessage());
            }
        }
        return transformer;
    }
}
