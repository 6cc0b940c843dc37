/*
 * Holds the credentials and metadata for one paired base station. It converts them to and from
 * JSON for storage, and to a dictionary for the JS layer. The JSON constructor and toJson use the
 * same JSON_* keys, so an object that is saved and read back restores every field; renaming a key
 * makes previously saved data load as empty values. Base station id, phone id, phone password and
 * phone secret are fixed at construction. Name, admin flag, user id, user name, product type,
 * delete mark and user password can change afterwards.
 */
package com.cyrifen.client.comms.storage;

import com.cyrifen.client.comms.core.CommsUtils;
import com.cyrifen.client.comms.core.JsonBuilder;

import org.appcelerator.kroll.KrollDict;
import org.json.JSONException;
import org.json.JSONObject;

public class BasestationCredentials {
	//keys inside json
	private static final String JSON_BSID = "bsid";
	private static final String JSON_PHONE_ID = "phoneId";
	private static final String JSON_PHONE_SECRET = "phoneSecret";
	private static final String JSON_PHONE_PASSWORD = "phonePassword";
	private static final String JSON_USER_PASSWORD = "userPassword";
	private static final String JSON_NAME = "name";
	private static final String JSON_IS_ADMIN = "isAdmin";
	private static final String JSON_USER_ID = "userId";
	private static final String JSON_USER_NAME = "userName";
	private static final String JSON_TO_DELETE = "toDelete";
	private static final String JSON_PRODUCT_TYPE = "productType";

	// keys inside JS dictionary
	private static final String KEY_BSID = "bsid";
	private static final String KEY_PHONE_ID = "phoneId";
	private static final String KEY_USER_NAME = "userName";
	private static final String KEY_USER_ID = "userId";
	private static final String KEY_REMEMBER_ME = "rememberMe";
	private static final String KEY_NAME = "name";
	private static final String KEY_ADMIN = "admin";
	private static final String KEY_PRODUCT_TYPE = "productType";

	private final String basestationId;
	private final String phoneId;
	private final String phonePassword;
	private String userPassword;
	private String name;
	private final String phoneSecret;
	private boolean admin;
	private String userId;
	private String userName;
	private boolean toDelete;
	private int productType;

	public BasestationCredentials(String jsonStr) throws JSONException {
		this(new JSONObject(jsonStr));
	}

	/**
	 * Leaves the user password, user id and user name null, toDelete false and productType 0.
	 */
	public BasestationCredentials(String basestationId, String phoneId, String phonePassword,
								  final String phoneSecret, String name, boolean isAdmin) {
		this(basestationId, phoneId, phonePassword, phoneSecret, name, isAdmin, null);
	}

	public BasestationCredentials(String basestationId, String phoneId, String phonePassword,
								  final String phoneSecret, String name, boolean isAdmin,
								  String userPassword) {
		super();

		this.basestationId = basestationId;
		this.phoneId = phoneId;
		this.phonePassword = phonePassword;
		this.userPassword = userPassword;
		this.phoneSecret = phoneSecret;
		this.name = name;
		this.admin = isAdmin;
		this.toDelete = false;
		this.productType = 0;
	}

	/**
	 * optString returns an empty string for a missing key rather than null. Missing booleans
	 * default to false, and a missing product type to 0.
	 */
	public BasestationCredentials(JSONObject json) {
		super();
		this.basestationId = json.optString(JSON_BSID);
		this.phoneId = json.optString(JSON_PHONE_ID);
		this.phoneSecret = json.optString(JSON_PHONE_SECRET);
		this.phonePassword = json.optString(JSON_PHONE_PASSWORD);
		this.userPassword = json.optString(JSON_USER_PASSWORD);
		this.name = json.optString(JSON_NAME);
		this.admin = json.optBoolean(JSON_IS_ADMIN, false);
		this.userId = json.optString(JSON_USER_ID);
		this.userName = json.optString(JSON_USER_NAME);
		this.toDelete = json.optBoolean(JSON_TO_DELETE, false);
		this.productType = json.optInt(JSON_PRODUCT_TYPE, 0);
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * @param productType new product type
	 */
	public void setProductType(int productType) {
		this.productType = productType;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setAdmin(boolean isAdmin) {
		this.admin = isAdmin;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/* Clears the stored user password. */
	public void clearUserPassword() {
		// After this, hasUserPassword is false and toKrollDict reports rememberMe as false.
		this.userPassword = null;
	}

	public void setName(String newName) {
		this.name = newName;
	}

	public int getProductType() {
		return productType;
	}

	/**
	 * save plain user password
	 */
	public void setUserPassword(String nonEncryptedPassword) {
		// Stored exactly as given; toJson writes it under userPassword, and getUserPassword
		// returns it.
		this.userPassword = nonEncryptedPassword;
	}

	public String getBasestationId() {
		return basestationId;
	}

	public String getName() {
		return name;
	}

	public String getPhoneId() {
		return phoneId;
	}

	public String getPhonePassword() {
		return phonePassword;
	}

	/**
	 * @return true if a non-empty user password is stored
	 */
	public boolean hasUserPassword() {
		return CommsUtils.isNonEmpty(userPassword);
	}

	/**
	 * PLAIN TEXT user password
	 */
	public String getUserPassword() throws CredentialsException {
		// Both a cleared password and the empty string the JSON constructor produces for a missing
		// key end in this exception, so callers check hasUserPassword first or handle
		// CredentialsException.
		if(!hasUserPassword()) {
			throw new CredentialsException("User password not available");
		}
		return userPassword;
	}

    public String getPhoneSecret() {
        return phoneSecret;
    }

	public boolean isAdmin() {
		return admin;
	}

	/**
	 * Only sets the flag, which toJson persists; nothing in this class acts on it.
	 */
	public void markToDelete() {
		toDelete = true;
	}

	public boolean isToDelete() {
		return toDelete;
	}

	/**
	 * Returns the JsonBuilder itself, which is a JSONObject. Every field, including the plain user
	 * password, the phone password and the phone secret, is written under the keys the JSON
	 * constructor reads.
	 */
	public JSONObject toJson() {
		JsonBuilder b = new JsonBuilder();
		b.putOptional(JSON_BSID, basestationId);
		b.putOptional(JSON_PHONE_ID, phoneId);
		b.putOptional(JSON_PHONE_SECRET, phoneSecret);
		b.putOptional(JSON_PHONE_PASSWORD, phonePassword);
		b.putOptional(JSON_USER_PASSWORD, userPassword);
		b.putOptional(JSON_NAME, name);
		b.putOptional(JSON_IS_ADMIN, admin);
		b.putOptional(JSON_USER_ID, userId);
		b.putOptional(JSON_USER_NAME, userName);
		b.putOptional(JSON_TO_DELETE, toDelete);
		b.putOptional(JSON_PRODUCT_TYPE, productType);
		return b;
	}

	/**
	 * @return Dict with the keys the JS layer expects
	 */
	public KrollDict toKrollDict() {
		// Passwords and the secret are left out. rememberMe is true when a non-empty user password
		// is stored, and the admin flag goes under admin rather than the JSON key isAdmin.
		KrollDict dict = new KrollDict();
		dict.put(KEY_BSID, basestationId);
		dict.put(KEY_NAME, name);
		dict.put(KEY_USER_NAME, userName);
		dict.put(KEY_USER_ID, userId);
		dict.put(KEY_PHONE_ID, phoneId);
		dict.put(KEY_REMEMBER_ME, hasUserPassword());
		dict.put(KEY_ADMIN, isAdmin());
		dict.put(KEY_PRODUCT_TYPE, productType);
		return dict;
	}

	@Override
	public String toString() {
		// Contains only the base station id and phone id, for example "B1:P7", so printing
		// credentials never includes a password or the secret.
		return basestationId + ":" + phoneId;
	}

	
}
