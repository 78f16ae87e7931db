/*
 * Combines two trigger results with AND or OR, parsed case-insensitively from "and" or "or".
 * neutral is each operator's identity: true for AND and false for OR. A fold that starts from it
 * is therefore unaffected, for example AND over no values gives true.
 */
package com.dorbevex.android.internal.object.campaigns.trigger;

public enum BooleanLogic {

    AND("and", true),
    OR("or", false);

    private final String representation;
    private final boolean neutral;

    BooleanLogic(String representation, boolean neutral) {
        this.representation = representation;
        this.neutral = neutral;
    }

    public String getRepresentation() {
        return representation;
    }

    public boolean getNeutral() {
        return neutral;
    }

    public boolean process(boolean b1, boolean b2) {
        switch (this) {
            case AND:
                return b1 && b2;
            case OR:
            // Any constant that is not AND is treated as OR.
            default:
                return b1 || b2;
        }
    }

    /**
     * Returns null for an unknown or null string, because equalsIgnoreCase(null) is false.
     */
    public static BooleanLogic fromString(String s) {
        for (BooleanLogic i : BooleanLogic.values()) {
            if (i.getRepresentation().equalsIgnoreCase(s)) {
                return i;
            }
        }
        return null;
    }

}
