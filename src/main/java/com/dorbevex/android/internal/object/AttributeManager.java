package com.dorbevex.android.internal.object;

import android.content.Context;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.DateUtils;
import com.dorbevex.android.internal.utils.Ln;

import java.util.Date;
import java.util.Set;

/**
 *
 * Class used to add attributes to a user's profile.
 * An {@link Attribute} is a key with a value and a special {@link com.dorbevex.android.internal.object.Attribute.Action} enum.
 *
 * <p>Attributes are stored in the database and sent to the server with
 * {@link #validateAttributes(android.content.Context)}.
 */
public class AttributeManager {

    // tag for ln
    private final static String TAG = "FollowApp";

    // contains a reference to the database operation class
    private Database database;

    // Registered by the client in setUserId(java.lang.String). By default will be the device id.
    private String customerId;

    // customerIdType can be DEVICE_ID or USER_ID
    private String customerIdType = CUSTOMER_ID_TYPE_USER;

    // sor for "source of record", which lead to the addition of that attribute in SDK
    private String sor;


    // CUSTOMER ID TYPE
    /** represents the type for the customer id of a user */
    private final static String CUSTOMER_ID_TYPE_USER = "user_id";

    /** represents the type for the device id of a user */
    private final static String CUSTOMER_ID_TYPE_DEVICE = "device_id";

    // RESERVED KEY
    private static final String USER_LAST_NAME = "last_name";
    private static final String USER_FIRST_NAME = "first_name";
    private static final String USER_EMAIL = "email";
    private static final String USER_CITY = "city";
    private static final String USER_DATE_OF_BIRTH = "date_of_birth";
    private static final String USER_PROFILE_PICTURE_URL = "profile_picture_url";
    private static final String USER_GENDER = "gender";
    private static final String USER_COUNTRY = "country";
    private static final String USER_REGION = "region";

    // SOR
    private static final String SOR_SDK_ANDROID = "SOR-SDK_android_";

    /**
     * Your enum, where each value has a specific corresponding String.
     * @see #setGender(com.dorbevex.android.internal.object.AttributeManager.Gender)
     */
    public enum Gender{
        MALE("male"),
        FEMALE("female"),
        OTHER("other")
        ;

        private String gender;

        Gender(String gender) {
            this.gender = gender;
        }
    }

    /**
     * Internal use only !
     * @param context
     */
    public AttributeManager(Context context) {
        // Every attribute row is stored through this database instance.
        this.database = new Database(context);
        // The source of record ends with the host app's package name, so each app using the SDK
        // gets its own value.
        this.sor = SOR_SDK_ANDROID + context.getPackageName();

        // getting the customer id from configuration
        this.customerId = Configuration.getUserId();

        // customer id can't be null, getting by default the device id
        // and set customer id type
        if(this.customerId == null) {
            // Without a saved user id, attributes are filed under the device id, and the type is
            // switched so the two ids stay distinguishable.
            this.customerIdType = CUSTOMER_ID_TYPE_DEVICE;
            this.customerId = Configuration.getDeviceId();
        }
    }

    private static AttributeManager attributeManager;

    /**
     * Creates the attribute manager on first call.
     * Calling init again will return the current instance of the attribute manager
     * @param context
     * @return the current instance of the manager
     */
    public static synchronized AttributeManager init(Context context) {
        // Only the first call's context is used; later calls return the existing instance and
        // ignore their argument.
        if (attributeManager == null) {
            // The application context is kept so the long-lived singleton does not hold on to a
            // shorter-lived context.
            attributeManager = new AttributeManager(context.getApplicationContext());
        }

        return attributeManager;
    }

    /**
     * @return the source of record value for the calling application
     */
    public String getSor() {
        return sor;
    }

    /**
     * Update the user customer id with a new one specific to this application, and enable attributes
     * to be set.
     * @param userId
     */
    public void setUserId(String userId) {
        // Only attributes put after this call carry the new id, because putAttribute reads
        // customerId when each row is built. Unlike the constructor, a null id is not replaced by
        // the device id.
        this.customerId = userId;
        this.customerIdType = CUSTOMER_ID_TYPE_USER;
        Configuration.saveUserId(customerId);
    }

    /**
     * Set the last name of a user
     * @param lastname
     */
    public void setLastname(String lastname) {
        setString(USER_LAST_NAME, lastname);
    }


    /**
     * Set the first name of a user
     * @param firstname
     */
    public void setFirstname(String firstname) {
        setString(USER_FIRST_NAME, firstname);
    }


    /**
     * Set the email of a user
     * @param email
     */
    public void setEmail(String email) {
        setString(USER_EMAIL, email);
    }

    /**
     * Set the city of a user
     * @param city
     */
    public void setCity(String city) {
        setString(USER_CITY, city);
    }

    /**
     * Set the birthday of a user
     * @param date
     */
    public void setBirthDate(Date date) {
        setDate(USER_DATE_OF_BIRTH, date);
    }

    /**
     * Set the profile picture url of a user
     * <br>This <code>url</code> represent the <b>external url</b> of the user profile picture.
     * <br>It should not be confused with a file locally stored on the phone !<br>
     * @param url the <code>url</code> should be converted to a suitable http url with a scheme of <code>http://</code>
     *            or <code>https://</code>.
     *            base64 DATA is <b>not encoded</b> by the SDK
     *            and should be avoided for performance reasons.
     */
    public void setProfilePictureUrl(String url) {
        setString(USER_PROFILE_PICTURE_URL, url);
    }

    /**
     * Set the gender of a user
     * @param gender
     */
    public void setGender(Gender gender) {
        // A null gender throws a NullPointerException here, before any check runs.
        setString(USER_GENDER, gender.gender);
    }


    /**
     * Set the country of a user
     * @param country
     */
    public void setCountry(String country) {
        setString(USER_COUNTRY, country);
    }


    /**
     * Set the region of a user
     * @param region
     */
    public void setRegion(String region) {
        setString(USER_REGION, region);
    }

    /**
     * Remove the attribute for a given value from the key's set. This is useful if your user is removing
     * things, like a hobby from their profile. Can be used for deleting a tag.
     * @param key
     * @param value
     */
    public void remove(String key, String value) {
        // The value checks only log; an empty or null value is still queued.
        checkConsistentValue(value);
        removeObject(key, value);
    }

    /**
     * Remove the attributes for the given values from the key's set. Can be used for deleting tags.
     * @param key
     * @param values
     */
    public void remove(String key, Set<String> values) {

        // A null or empty set queues nothing; otherwise each value becomes its own SET_REMOVE row.
        if (values == null || values.size() == 0) {
            Ln.d(TAG, "Cannot remove empty set");
            return;
        }

        for(String value : values)
            remove(key, value);

    }

    /**
     * Add the attribute for a given value to the key's set. This is useful if your user want to add
     * new information to himself.
     * @param key
     * @param value
     */
    public void add(String key, String value) {
        checkConsistentValue(value);
        addObject(key, value);
    }


    /**
     * Add the attributes for the given values to the key's set. Can be used for adding tags.
     * @param key
     * @param values
     */
    public void add(String key, Set<String> values) {

        // A null or empty set queues nothing; otherwise each value becomes its own SET_ADD row.
        if (values == null || values.size() == 0) {
            Ln.d(TAG, "Empty set  cannot be added");
            return;
        }

        for(String value : values)
            add(key, value);
    }

    /**
     * Save the attribute for the given key and value
     * @param key
     * @param value
     */
    public void setInt(String key, int value) {
        setObject(key, value);
    }


    /**
     * Save the attribute for the given key and value
     * @param key
     * @param value
     */
    public void setDouble(String key, double value) {
        setObject(key, value);
    }

    /**
     * Save the attribute for the given key and value
     * @param key
     * @param value
     */
    public void setBoolean(String key, boolean value) {
        setObject(key, value);
    }

    /**
     * Save the attribute for the given key and value
     * @param key
     * @param value
     */
    public void setString(String key, String value) {
        checkConsistentValue(value);
        setObject(key, value);
    }

    /**
     * Save the attribute for the given key and value
     * @param key
     * @param value
     */
    public void setDate(String key, Date value) {
        // Dates are stored as the strings DateUtils produces, so the stored value is text, not a
        // Date.
        setObject(key, DateUtils.convertDateToString(value));
    }

    /**
     * Save the attribute for the given key and value
     * @param key
     * @param value
     */
    public void setDateTime(String key, Date value) {
        setObject(key, DateUtils.convertDateTimeToString(value));
    }

    /**
     * Delete the attribute with the given key
     * @param key
     */
    public void delete(String key) {
        checkConsistentKey(key);
        // Deletion is recorded as a row whose value is the DELETE action string and whose action
        // type is NONE. Unlike setObject, earlier rows for the key are not removed first.
        putAttribute(key, Attribute.Action.DELETE.getAction(), Attribute.Action.NONE);
    }

    /**
     * Create an empty attribute for the given key.
     * <br>This would sets the current value of the attribute to [], instead of just deleting it.
     * @param key
     */
    public void empty(String key) {
        checkConsistentKey(key);
        // The row carries a null value; SET_EMPTY alone tells it apart from a delete.
        putAttribute(key, null, Attribute.Action.SET_EMPTY);
    }

    /**
     * Starts the upload of the stored attributes to the server.
     * @param context
     */
    public void validateAttributes(Context context) {
        // Nothing is sent before this call; setters only write rows to the database.
        RequestService.executeUploadAttributesRequest(context);
    }

    // ***************************************************************************************
    // private stuff
    // ***************************************************************************************

    private void setObject(String key, Object value) {
        // Checks log but never stop the write.
        checkConsistent(key, value);
        // Pending rows for the key are dropped before the new row is saved, so a set replaces any
        // queued add, remove or set. Reversing these two steps would delete the row just saved.
        database.deleteAttribute(key);
        this.putAttribute(key, value, Attribute.Action.NONE);
    }


    private void addObject(String key, Object object) {
        checkConsistent(key, object);
        // Adds and removes append without clearing, so several rows can queue for one key.
        this.putAttribute(key, object, Attribute.Action.SET_ADD);
    }

    private void removeObject(String key, Object value) {
        checkConsistent(key, value);
        this.putAttribute(key, value, Attribute.Action.SET_REMOVE);
    }

    private void checkConsistent(String key, Object o) {
        // A key that is only whitespace counts as empty.
        boolean result = (key == null || key.trim().length() == 0 || o == null);
        if (result) {
            Ln.d(TAG, "Key or value cannot be empty or null");
        }
    }

    private void checkConsistentValue(String value) {
        boolean result = (value == null || value.trim().length() == 0);
        if (result) {
            Ln.d(TAG, "Key cannot be empty or null");
        }
    }

    private void checkConsistentKey(String key) {
        boolean result = (key == null || key.trim().length() == 0);
        if (result) {
            Ln.d(TAG, "Key cannot be empty or null");
        }
    }


    private void putAttribute(String key, Object value, Attribute.Action action) {
        // Each row is tagged with the customer id and id type current at the moment of the call.
        Attribute attribute = new Attribute(customerId, customerIdType);
        attribute.setAttributeKey(key);
        attribute.setAttributeValue(value);
        attribute.setActionType(action.getAction());
        database.save(attribute);
    }

}
