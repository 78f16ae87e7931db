package com.dorbevex.android.internal.object;

/**
 * One queued change of a user's profile: a key, its value and what to do with it, for the user
 * or device the customer id names.
 */
public class Attribute {

    /**
     * NONE sets the value; the others work on the key's set. DELETE's string is also the value of
     * a delete row.
     */
    public enum Action {
        NONE(null),
        DELETE("delete"),
        SET_EMPTY("set_empty"),
        SET_ADD("set_add"),
        SET_REMOVE("set_remove");

        private final String action;

        Action(String action) {
            this.action = action;
        }

        public String getAction() {
            return action;
        }
    }

    private final String customerId;
    private final String customerIdType;
    private String attributeKey;
    private Object attributeValue;
    private String actionType;

    public Attribute(String customerId, String customerIdType) {
        this.customerId = customerId;
        this.customerIdType = customerIdType;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getCustomerIdType() {
        return customerIdType;
    }

    public String getAttributeKey() {
        return attributeKey;
    }

    public void setAttributeKey(String attributeKey) {
        this.attributeKey = attributeKey;
    }

    public Object getAttributeValue() {
        return attributeValue;
    }

    public void setAttributeValue(Object attributeValue) {
        this.attributeValue = attributeValue;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public boolean hasActionType() {
        return actionType != null;
    }
}
