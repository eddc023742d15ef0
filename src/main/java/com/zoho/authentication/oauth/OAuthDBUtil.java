/*
 * Static helper for OAuth provider and feature settings and per-user tokens. Provider and feature
 * changes are handed to an "OAuthBean" looked up on each call, and any failure comes back as an
 * OAuthException. Token rows in OAuthTokens are written, found, checked for expiry and deleted
 * here: writes and deletes go through a Persistence bean fetched once at class load, and reads go
 * through AuthDBUtil or RelationalAPI. User checks query the Aaa tables, and initFeatureCache
 * fills the feature map shared through OAuthUtil. Most database failures become OAuthException
 * with a numeric code.
 */
package com.zoho.authentication.oauth;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.mickey.bean.BeanHelper;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.json.JSONObject;

/**
 * Holds no instance state; each method is static and gets its data from the shared Persistence
 * bean, RelationalAPI, AuthDBUtil or the looked-up OAuthBean.
 */
public class OAuthDBUtil {

	private static final Logger LOGGER = Logger.getLogger(OAuthDBUtil.class.getName());
	
	/**
	 * Set once in the static block below and shared by insertToken, deleteToken, both feature
	 * loaders, getSettings and addUserEmail.
	 */
	private static Persistence per;
	static {
		per = BeanHelper.getPersistenceBean();
	}
	
	/**
	 * The bean is looked up on every call, and any exception, including a failed lookup or cast,
	 * is wrapped in OAuthException, so callers handle only that one type.
	 */
	public static void addProvider(OAuthSettings oauthsettings) throws OAuthException {
		
		try {
			OAuthBean oAuthBean = (OAuthBean) BeanUtil.lookup("OAuthBean");
			oAuthBean.addProvider(oauthsettings);
		} catch(Exception e) {
			throw new OAuthException(e);
		}
	}
	
	/**
	 * Thirteen-argument form that passes each field to the bean unchanged and in the same order.
	 */
	@Deprecated
	public static void addFeature(long pid, String name, String description, String getResourceURL, String clientSecret, String scope, String userProperty, String mappedProperty, String featureRedirectURL, boolean getRefreshToken, String errorRedirectURL, String logoutURL, boolean isEnabled) throws OAuthException {
		
		try {
			OAuthBean oAuthBean = (OAuthBean) BeanUtil.lookup("OAuthBean");
			oAuthBean.addFeature(pid, name, description, getResourceURL, clientSecret, scope, userProperty, mappedProperty, featureRedirectURL, getRefreshToken, errorRedirectURL, logoutURL, isEnabled);
		} catch(Exception e) {
			throw new OAuthException(e);
		}
	}
	
	/**
	 * Nine-argument form without the refresh-token flag, error redirect URL, logout URL and
	 * enabled flag; whatever those get is up to the bean's matching overload.
	 */
	@Deprecated
	public static void addFeature(long pid, String name, String description, String getResourceURL, String clientSecret, String scope, String userProperty, String mappedProperty, String featureRedirectURL) throws OAuthException {
		
		try {
			OAuthBean oAuthBean = (OAuthBean) BeanUtil.lookup("OAuthBean");
			oAuthBean.addFeature(pid, name, description, getResourceURL, clientSecret, scope, userProperty, mappedProperty, featureRedirectURL);
		} catch(Exception e) {
			throw new OAuthException(e);
		}
	}
	
	/**
	 * Preferred form that hands a whole OAuthFeature to the bean.
	 */
	public static void addFeature(OAuthFeature f) throws OAuthException {		
		try {
			OAuthBean oAuthBean = (OAuthBean) BeanUtil.lookup("OAuthBean");
			oAuthBean.addFeature(f);
		} catch(Exception e) {
			throw new OAuthException(e);
		}	
	}
	
	public static void deleteProvider(long pid) throws OAuthException {
		
		try {
			OAuthBean oAuthBean = (OAuthBean) BeanUtil.lookup("OAuthBean");
			oAuthBean.deleteProvider(pid);
		} catch(Exception e) {
			throw new OAuthException(e);
		}
	}
	
	public static void deleteFeature(long fid) throws OAuthException {
		
		try {
			OAuthBean oAuthBean = (OAuthBean) BeanUtil.lookup("OAuthBean");
			oAuthBean.deleteFeature(fid);
		} catch(Exception e) {
			throw new OAuthException(e);
		}
	}
	
	/**
	 * The key and value pair reaches the bean unchanged; this method does not check the key.
	 */
	public static void updateProvider(long pid, String key, Object value) throws OAuthException {
		
		try {
			OAuthBean oAuthBean = (OAuthBean) BeanUtil.lookup("OAuthBean");
			oAuthBean.updateProvider(pid, key, value);
		} catch(Exception e) {
			throw new OAuthException(e);
		}
	}
	
	public static void updateFeature(long fid, String key, Object value) throws OAuthException {
		
		try {
			OAuthBean oAuthBean = (OAuthBean) BeanUtil.lookup("OAuthBean");
			oAuthBean.updateFeature(fid, key, value);
		} catch(Exception e) {
			throw new OAuthException(e);
		}
	}
	
	/**
	 * Writes one OAuthTokens row from a token response. A null token and a token with no
	 * access_token key are both rejected with code 7 before anything is written.
	 */
	public static void insertToken(JSONObject token, long uid, long fid) throws OAuthException {
		if(token == null) {
			throw new OAuthException("Token is null", 7);
		} else if(!token.keySet().contains("access_token")) {
			throw new OAuthException("No access token found", 7);
		}
		
		// Taken at insert time, this is the start of the expiry window that isTokenValid measures
		// from, not a time given by the provider.
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		
		Row r = null;
		WritableDataObject doj = new WritableDataObject();
		r = new Row("OAuthTokens");
		r.set("USER_ID", uid);
		r.set("FEATURE_ID", fid);
		r.set("TOKEN", token.get("access_token"));
		// The token must also hold expires_in, because JSONObject.get throws an unchecked
		// JSONException for a missing key, and that exception is not caught here.
		r.set("EXPIRESIN", token.get("expires_in"));
		r.set("TIMESTAMP", ts);
		// A refresh token is optional, and REFRESHTOKEN is left unset when it is absent.
		if(token.has("refresh_token") && token.keySet().contains("refresh_token")) {
			r.set("REFRESHTOKEN", token.get("refresh_token"));
		}
		try {
			doj.addRow(r);
			// Adds a new row on each call; nothing here removes an earlier row for the same user
			// and feature.
			per.add(doj);
		} catch (DataAccessException e) {
			LOGGER.log(Level.WARNING, "Error in inserting. ", e);
			throw new OAuthException("Error in inserting user token. Reason: " + e.getMessage(), 38);
		}
	}
	
	public static boolean isTokenValid(long uid, long fid) {
		// getTokenID returns 0 when the user has no token for the feature, and that 0 is passed on
		// as the id, for which the lookup finds no row and the token counts as invalid.
		return isTokenValid(getTokenID(uid, fid));
	}
	
	/**
	 * Reads TIMESTAMP and EXPIRESIN with two separate lookups by TOKEN_ID and compares their sum
	 * with the current time.
	 */
	public static boolean isTokenValid(long id) {
		Timestamp then, expiryTS, now;
		Integer expiresIn;
		
		try {
			then = (Timestamp) AuthDBUtil.getObject("OAuthTokens", "TIMESTAMP", "TOKEN_ID", id);
			expiresIn = (Integer) AuthDBUtil.getObject("OAuthTokens", "EXPIRESIN", "TOKEN_ID", id);
			// An id with no row, such as the 0 that getTokenID returns, gives nulls here and so
			// counts as invalid.
			if(then == null || expiresIn == null) {
				return false;
			}
			// Example: TIMESTAMP 10:00:00 and expiresIn 3600 give 10:00:00 plus 3,600,000 ms,
			// which is 11:00:00. The 1000L makes the multiply happen in long, so a large expiresIn
			// cannot overflow int.
			expiryTS = new Timestamp(then.getTime() + (expiresIn * 1000L));
			now = new Timestamp(System.currentTimeMillis());
			// The comparison is strict, so at the exact expiry instant the token is already
			// invalid.
			return now.before(expiryTS);
		} catch (DataAccessException e) {
			LOGGER.log(Level.WARNING, "Error in checking token validity. ", e);
			return false;
		}
	}

	/**
	 * True only when the email belongs to a contact row that is linked through AaaUserContactInfo
	 * to a user who also has an AaaLogin row. A null or empty email is rejected with code 8.
	 */
	public static boolean isExistingUser(String emailID) throws OAuthException {
		boolean idExists = false;
		
		if(emailID == null || emailID.isEmpty()) {
			throw new OAuthException("Email should not be null. ", 8);
		}
		
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
		query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
		query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
		query.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
		Criteria c = new Criteria(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"), Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), 0);
		Criteria c2 = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), Column.getColumn("AaaLogin", "USER_ID"), 0);
		Join J = new Join("AaaUserContactInfo", "AaaContactInfo", c, 2);
		Join J2 = new Join("AaaUserContactInfo", "AaaLogin", c2, 2);
		// The join conditions are also ANDed into the WHERE criteria together with the email
		// equality, so a row must meet all three.
		Criteria c3 = c.and(c2);
		Criteria c4 = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailID, 0);
		Criteria c5 = c4.and(c3);
		query.setCriteria(c5);
		query.addJoin(J);
		query.addJoin(J2);
		
		try(Connection conn = RelationalAPI.getInstance().getConnection();) {
			DataSet ds = RelationalAPI.getInstance().executeQuery(query, conn);
			// Only the first row is checked, so one match is enough and duplicates do not matter.
			if(ds.next()) {
				idExists = true;
			}
		} catch (SQLException | QueryConstructionException e) {
			throw new OAuthException("Error in checking if user exists in database. " + e.getMessage(), 39);
		}
		
		return idExists;
	}
	
	/**
	 * Returns 0 when the email matches no user. Otherwise it maps email to contact id and then
	 * contact id to user id with two single-column lookups.
	 */
	public static long getUserIDbyEmail(String emailID) throws OAuthException {
		/**
		 * Is there a way to do this query by joining the 3 tables?
		 */
		if(!isExistingUser(emailID)) {
			return 0L;
		}
		
		long cid, uid;
		try {
			// The casts unbox the looked-up values as long. The existence check above limits these
			// lookups to emails that have a linked contact row.
			cid = (long) AuthDBUtil.getObject("AaaContactInfo", "CONTACTINFO_ID", "EMAILID", emailID);			
			uid = (long) AuthDBUtil.getObject("AaaUserContactInfo", "USER_ID", "CONTACTINFO_ID", cid);
			return uid;
		} catch (DataAccessException e) {
			LOGGER.log(Level.WARNING, "Error while retrieving userID from email. ", e);
			throw new OAuthException("Error in getting user ID. " + e.getMessage(), 40);
		}
	}
	
	/**
	 * Deletes by primary key through a row that carries only TOKEN_ID. Failures use code 34.
	 */
	public static void deleteToken(long tokenID) throws OAuthException {

		Row r = new Row("OAuthTokens");
		r.set("TOKEN_ID", tokenID);
		try {
			per.delete(r);
		} catch (DataAccessException e) {
			throw new OAuthException("Error in deleting token from database. " + e.getMessage(), 34);
		}
	}
	
	/**
	 * Checks AaaUser only, unlike the email variant, which also requires an AaaLogin row. Failures
	 * share code 39 with it.
	 */
	public static boolean isExistingUser(long uid) throws OAuthException {
		boolean idExists = false;
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		query.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), uid, 0));
		
		try (Connection conn = RelationalAPI.getInstance().getConnection();) {
			DataSet ds = RelationalAPI.getInstance().executeQuery(query, conn);
			if(ds.next()) {
				idExists = true;
			}
		} catch (SQLException | QueryConstructionException e) {
			throw new OAuthException("Error when checking if user is present in database. " + e.getMessage(), 39);
		}

		return idExists;
	}
	
	/**
	 * Gives an empty map both for an unknown user and for a failed lookup, so callers cannot tell
	 * the two apart. Otherwise the map holds the keys userName and domainName.
	 */
	public static Map<String, String> getUserDetails(long uid) throws OAuthException {
		String userName, domainName;
		Map<String, String> userMap = new HashMap<String, String>();
		if(!isExistingUser(uid)) {
			return userMap;
		}
		try {
			// Either value may be null if the user has no AaaLogin row, and it is then stored as
			// null in the map.
			userName = (String) AuthDBUtil.getObject("AaaLogin", "NAME", "USER_ID", uid);
			domainName = (String) AuthDBUtil.getObject("AaaLogin", "DOMAINNAME", "USER_ID", uid);
		} catch (DataAccessException e) {
			LOGGER.log(Level.WARNING, e.toString());
			return userMap;
		}
		userMap.put("userName", userName);
		userMap.put("domainName", domainName);
		return userMap;
	}

	/**
	 * True when any token row exists for the user and feature, whatever its expiry; use
	 * isTokenValid for freshness. Failures use code 41.
	 */
	public static boolean checkUserToken(long uid, long fid) throws OAuthException {
		
		boolean userPresent = false;
		SelectQuery query = new SelectQueryImpl(Table.getTable("OAuthTokens"));
		query.addSelectColumn(Column.getColumn("OAuthTokens", "TOKEN_ID"));
		query.addSelectColumn(Column.getColumn("OAuthTokens", "USER_ID"));
		query.addSelectColumn(Column.getColumn("OAuthTokens", "FEATURE_ID"));
		
		Criteria c = new Criteria(new Column("OAuthTokens", "USER_ID"), uid, 0);
		Criteria c2 = new Criteria(new Column("OAuthTokens", "FEATURE_ID"), fid, 0);
		c = c.and(c2);
		query.setCriteria(c);
		
		try (Connection conn = RelationalAPI.getInstance().getConnection();) {
			DataSet ds = RelationalAPI.getInstance().executeQuery(query, conn);
			if(ds.next()) {
				/**
				 * may need to add random string check here
				 */
				userPresent = true;
			}
		} catch (SQLException | QueryConstructionException e) {
			throw new OAuthException("Error in checking if user present in token. " + e.getMessage(), 41);
		}
		
		return userPresent;
	}

	/**
	 * enables the given feature id
	 * @param fid
	 * @throws OAuthException
	 */
	@Deprecated
	public static void enableFeature(long fid) throws OAuthException {

		try {
			OAuthBean oAuthBean = (OAuthBean) BeanUtil.lookup("OAuthBean");
			oAuthBean.enableFeature(fid);
		} catch(Exception e) {
			throw new OAuthException(e);
		}		
	}

	/**
	 * Unlike enableFeature and disableProvider, this one is not deprecated.
	 */
	public static void enableProvider(long pid) throws OAuthException {

		try {
			OAuthBean oAuthBean = (OAuthBean) BeanUtil.lookup("OAuthBean");
			oAuthBean.enableProvider(pid);
		} catch(Exception e) {
			throw new OAuthException(e);
		}		
	}

	/**
	 * disables the given feature id
	 * @param fid
	 * @throws OAuthException
	 */
	public static void disableFeature(long fid) throws OAuthException {

		try {
			OAuthBean oAuthBean = (OAuthBean) BeanUtil.lookup("OAuthBean");
			oAuthBean.disableFeature(fid);
		} catch(Exception e) {
			throw new OAuthException(e);
		}
	}

	/**
	 * Deprecated; the bean call and the exception wrapping match the other provider methods.
	 */
	@Deprecated
	public static void disableProvider(long pid) throws OAuthException {

		try {
			OAuthBean oAuthBean = (OAuthBean) BeanUtil.lookup("OAuthBean");
			oAuthBean.disableProvider(pid);
		} catch(Exception e) {
			throw new OAuthException(e);
		}
	}
	
	/**
	 * Loads every OAuthFeatures row into the shared features map keyed by ID on each call,
	 * replacing entries with the same ID. Unlike initFeatureCache it does not check for an empty
	 * map or a null feature.
	 */
	@Deprecated
	public static void initFeatureRows() throws OAuthException {
		
		try {
			DataObject doj = per.get("OAuthFeatures", (Criteria) null);
			Iterator<Row> rIter = doj.getRows("OAuthFeatures");
			while(rIter.hasNext()) {
				Row r = rIter.next();
				OAuthFeature f = OAuthUtil.getFeature(r);
				OAuthUtil.getFeaturesMap().put(r.getLong("ID"), OAuthUtil.getOAuthConfigTransformer().transformFeature(f));
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Error in getting feature details. ", e);
			// No numeric code is set here. Entries put into the map before the failure stay there.
			throw new OAuthException("Error in getting the feature details from database. " + e.getMessage());
		}
	}
	
	/**
	 * Fills the shared features map from OAuthFeatures only while the map is empty, so once it
	 * holds any entry later calls read nothing and rows added afterwards are not loaded here.
	 */
	public static void initFeatureCache() throws OAuthException {
		
		try {
			if(OAuthUtil.getFeaturesMap().isEmpty()) {
				DataObject doj = per.get("OAuthFeatures", (Criteria) null);
				Iterator<Row> rIter = doj.getRows("OAuthFeatures");
				while(rIter.hasNext()) {
					Row r = rIter.next();
					OAuthFeature f = OAuthUtil.getFeature(r);
					// A null feature stops the load and leaves the remaining rows unloaded. This
					// OAuthException is caught by the block below and thrown again with its
					// message appended.
					if(f == null) {
						throw new OAuthException("Error in getting feature object");
					}
					OAuthUtil.getFeaturesMap().put(r.getLong("ID"), OAuthUtil.getOAuthConfigTransformer().transformFeature(f));
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Error in getting feature details. ", e);
			throw new OAuthException("Error in getting the feature details from database. " + e.getMessage());
		}
	}

	/**
	 * Returns null when no provider has this ID. Database failures are logged and use code 42.
	 */
	public static OAuthSettings getSettings(long pid) throws OAuthException {
		SelectQueryImpl squery = null;
		DataObject doj = null;
		Row r = null;
		
		squery = new SelectQueryImpl(Table.getTable("OAuthProviders"));
		// The "*" column selects every OAuthProviders column, so OAuthUtil.getSettings sees the
		// full row.
		squery.addSelectColumn(new Column("OAuthProviders", "*"));
		squery.setCriteria(new Criteria(new Column("OAuthProviders", "ID"), pid, 0));
		
		try {
			doj = per.get(squery);
			r = doj.getRow("OAuthProviders");
			if(r == null) {
				return null;
			}
			return OAuthUtil.getSettings(r);
		} catch (DataAccessException e) {
			LOGGER.log(Level.WARNING, "Error in getting OAuthSettings object. ", e);
			throw new OAuthException("Error in getting OAuthSettings object. " + e.getMessage(), 42);
		}
		
	}

	/**
	 * Returns 0 both when no token row matches and when the query fails; the SQLException is
	 * logged, not thrown. Callers such as isTokenValid treat 0 as no token.
	 */
	public static long getTokenID(long uid, long fid)  {
		long token_id = 0;
		SelectQueryImpl squery = new SelectQueryImpl(Table.getTable("OAuthTokens"));
		squery.addSelectColumn(new Column("OAuthTokens", "TOKEN_ID"));
		squery.addSelectColumn(new Column("OAuthTokens", "USER_ID"));
		squery.addSelectColumn(new Column("OAuthTokens", "FEATURE_ID"));
		
		Criteria c = new Criteria(new Column("OAuthTokens", "USER_ID"), uid, 0);
		Criteria c2 = new Criteria(new Column("OAuthTokens", "FEATURE_ID"), fid, 0);
		c2 = c2.and(c);
		squery.setCriteria(c2);
		
		try (Connection conn = RelationalAPI.getInstance().getConnection()) {			
			// Matching rows are read into memory and only the first is kept. The query has no
			// sort, so if several rows match, which id comes back is not set by this code.
			Optional<Record> first = Records.query(squery).connection(conn).type(Record.Type.IN_MEMORY).forAllMap(Stream::findFirst);
			Record r = first.orElse(null);
			if(r == null) {
				return token_id;
			}
			token_id = (long) r.getObject("TOKEN_ID");
		} catch (SQLException e) {
			LOGGER.log(Level.WARNING, "Error in getting token ID from database. ", e);
		}
		return token_id;
	}
	
	/**
	 * True only if some contact row linked to the user has a non-null EMAILID. Any error is logged
	 * and reported as false.
	 */
	public static boolean isEmailAvailableForUser(long uid) {
		boolean idPresent = false;
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
		query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
		query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
		query.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
		Criteria c = new Criteria(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"), Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), 0);
		Criteria c2 = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), uid, 0);
		Join J = new Join("AaaUserContactInfo", "AaaContactInfo", c, 2);
		c = c.and(c2);
		query.setCriteria(c);
		query.addJoin(J);

		// try-with-resources closes the record stream, and anyMatch stops at the first row with an
		// email.
		try (Stream<Record> s =  Records.query(query).stream();) {
			idPresent = s.anyMatch(r -> (r.getObject("EMAILID") != null));
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Error in getting email mapped to user. ", e);
		}
		
		return idPresent;
	}
	
	/**
	 * Creates a contact row and its link to the user in one write. A user who already has an email
	 * is refused with code 25, and write failures use code 43.
	 */
	public static void addUserEmail(long uid, String email) throws OAuthException {
		
		if(isEmailAvailableForUser(uid)) {
			throw new OAuthException("Email for user already mapped. ", 25);
		}
		
		Row r, r2;
		WritableDataObject obj = new WritableDataObject();
		
		r = new Row("AaaContactInfo");
		r.set("EMAILID", email);
		
		try {
			obj.addRow(r);
			r2 = new Row("AaaUserContactInfo");
			// The link value is read from r only after r has been added to obj, and both rows are
			// then written together by the single per.add below.
			r2.set("CONTACTINFO_ID", r.get("CONTACTINFO_ID"));
			r2.set("USER_ID", uid);
			obj.addRow(r2);
			per.add(obj);
		} catch (DataAccessException e) {
			throw new OAuthException("Error in adding user email. " + e.getMessage(), 43);
		}
	}
}
