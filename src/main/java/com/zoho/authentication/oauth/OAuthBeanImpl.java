/*
 * Every change runs in two steps: the persistence write comes first and the cache write second, so
 * a failed write leaves the caches untouched. Adds and updates re-read the stored row by ID
 * instead of caching the argument, so the cache mirrors what the store holds. Deletes remove cache
 * entries directly, without the transformer.
 */
package com.zoho.authentication.oauth;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.mickey.bean.BeanHelper;

/**
 * Writes the OAuthProviders and OAuthFeatures rows, then puts, replaces or removes the matching
 * entry of the providers and features caches, passed through the configured transformer as
 * initCache does. Deleting a provider deletes its features, and deleting a feature its tokens.
 */
public class OAuthBeanImpl implements OAuthBean {

	/**
	 * The persistence bean is fetched once, when the instance is created.
	 */
	private final Persistence per = BeanHelper.getPersistenceBean();

	@Override
	public void addProvider(OAuthSettings oauthsettings) throws DataAccessException, OAuthException {
		Row r = new Row("OAuthProviders");
		r.set("NAME", oauthsettings.getName());
		r.set("ENDPOINTURL", oauthsettings.getEndpointURL());
		r.set("TOKENURL", oauthsettings.getTokenURL());
		r.set("REVOKETOKENURL", oauthsettings.getRevokeTokenURL());
		r.set("CLIENTID", oauthsettings.getClientID());
		r.set("ISENABLED", oauthsettings.isEnabled());
		r.set("GETREFRESHTOKEN", oauthsettings.isGetRefreshToken());
		// The ID is read from the row only after the add, and cacheProvider then loads the stored
		// provider by that ID rather than caching the argument.
		add(r);
		cacheProvider(r.getLong("ID"));
	}

	@Override
	public void addFeature(long pid, String name, String description, String getResourceURL, String clientSecret, String scope, String userProperty, String mappedProperty, String featureRedirectURL, boolean getRefreshToken, String errorRedirectURL, String logoutURL, boolean isEnabled) throws DataAccessException, OAuthException {
		// Folds the positional arguments into a builder; protocol, keyName and proxy are left
		// null.
		addFeature(new OAuthFeature.OAuthFeatureBuilder(name, pid, getResourceURL, clientSecret, scope, featureRedirectURL)
				.description(description)
				.userProperty(userProperty)
				.mappedProperty(mappedProperty)
				.isRefreshTokenSupported(getRefreshToken)
				.errorRedirectURL(errorRedirectURL)
				.logoutURL(logoutURL)
				.isEnabled(isEnabled)
				.build());
	}

	@Override
	public void addFeature(long pid, String name, String description, String getResourceURL, String clientSecret, String scope, String userProperty, String mappedProperty, String featureRedirectURL) throws DataAccessException, OAuthException {
		// Defaults: no refresh token, no error or logout URL, and enabled.
		addFeature(pid, name, description, getResourceURL, clientSecret, scope, userProperty, mappedProperty, featureRedirectURL, false, null, null, true);
	}

	@Override
	public void addFeature(OAuthFeature f) throws DataAccessException, OAuthException {
		Row r = new Row("OAuthFeatures");
		r.set("PROVIDER_ID", f.getPid());
		r.set("NAME", f.getName());
		r.set("DESCRIPTION", f.getDescription());
		r.set("GETRESOURCEURL", f.getResourceURL());
		r.set("CLIENTSECRET", f.getClientSecret());
		r.set("SCOPE", f.getScope());
		r.set("USERPROPERTY", f.getUserProperty());
		r.set("MAPPEDPROPERTY", f.getMappedProperty());
		r.set("FEATUREREDIRECTURL", f.getFeatureRedirectURL());
		r.set("SUPPORTSREFRESHTOKEN", f.isRefreshTokenSupported());
		r.set("ERRORREDIRECTURL", f.getErrorRedirectURL());
		r.set("LOGOUTURL", f.getLogoutURL());
		r.set("ISENABLED", f.isEnabled());
		// The proxy has no column, so only a transformer can add one as the feature enters the
		// cache, as ProvidersAndFeaturesTest checks.
		r.set("PROTOCOL", f.getProtocol());
		r.set("KEYNAME", f.getKeyName());
		add(r);
		// Same pattern as addProvider: the cache entry comes from reading the row back by its ID.
		cacheFeature(r.getLong("ID"));
	}

	@Override
	public void deleteProvider(long pid) throws DataAccessException {
		Row r = new Row("OAuthProviders");
		r.set("ID", pid);
		// The row carries only the ID, so the delete goes by that ID alone.
		per.delete(r);
		OAuthUtil.getProvidersMap().remove(pid);
		// Cached features are dropped by their pid, and removeIf on the values view removes the
		// whole map entries.
		OAuthUtil.getFeaturesMap().values().removeIf(f -> f.getPid() == pid);
	}

	@Override
	public void deleteFeature(long fid) throws DataAccessException {
		Row r = new Row("OAuthFeatures");
		r.set("ID", fid);
		per.delete(r);
		// The cache entry is removed only after the delete, so a failed delete leaves it cached.
		OAuthUtil.getFeaturesMap().remove(fid);
	}

	@Override
	public void updateProvider(long pid, String key, Object value) throws DataAccessException, OAuthException {
		update("OAuthProviders", pid, key, value);
		// Re-reading after the update means the cache reflects the whole stored row, including the
		// columns not named here.
		cacheProvider(pid);
	}

	@Override
	public void updateFeature(long fid, String key, Object value) throws DataAccessException, OAuthException {
		update("OAuthFeatures", fid, key, value);
		cacheFeature(fid);
	}

	@Override
	public void enableProvider(long pid) throws DataAccessException, OAuthException {
		// Enable and disable are plain ISENABLED updates, so they refresh the cache too.
		updateProvider(pid, "ISENABLED", true);
	}

	@Override
	public void disableProvider(long pid) throws DataAccessException, OAuthException {
		updateProvider(pid, "ISENABLED", false);
	}

	@Override
	public void enableFeature(long fid) throws DataAccessException, OAuthException {
		updateFeature(fid, "ISENABLED", true);
	}

	@Override
	public void disableFeature(long fid) throws DataAccessException, OAuthException {
		updateFeature(fid, "ISENABLED", false);
	}

	private void add(Row r) throws DataAccessException {
		WritableDataObject doj = new WritableDataObject();
		doj.addRow(r);
		per.add(doj);
	}

	/**
	 * The row holds only the ID and the one column, so this writes that single column of the row
	 * with that ID.
	 */
	private void update(String table, long id, String key, Object value) throws DataAccessException {
		Row r = new Row(table);
		r.set("ID", id);
		r.set(key, value);
		WritableDataObject doj = new WritableDataObject();
		doj.addRow(r);
		per.update(doj);
	}

	private void cacheProvider(long pid) throws OAuthException {
		// The settings pass through the configured transformer, so the cached settings may differ
		// from the stored ones; ProvidersAndFeaturesTest's ProxyTransformer replaces the client
		// ID.
		OAuthUtil.getProvidersMap().put(pid, OAuthUtil.getOAuthConfigTransformer().transformProvider(OAuthDBUtil.getSettings(pid)));
	}

	private void cacheFeature(long fid) throws DataAccessException, OAuthException {
		// Reads the one feature row by ID and converts it with OAuthUtil.getFeature(Row) before
		// the transformer sees it.
		Row r = per.get("OAuthFeatures", new Criteria(new Column("OAuthFeatures", "ID"), fid, 0)).getRow("OAuthFeatures");
		OAuthUtil.getFeaturesMap().put(fid, OAuthUtil.getOAuthConfigTransformer().transformFeature(OAuthUtil.getFeature(r)));
	}
}
