/*
 * Maps comparison symbols to operators. The non-strict forms are named LESSER_THAN and
 * GREATER_THAN.
 */
package com.dorbevex.android.internal.object.campaigns.trigger;

public enum Operator {

    LESSER_THAN("<="),
    GREATER_THAN(">="),
    STRICT_LESSER_THAN("<"),
    STRICT_GREATER_THAN(">"),
    EQUAL("=");

    private String representation;

    Operator(String representation) {
        this.representation = representation;
    }

    public String getRepresentation() {
        return representation;
    }

    /**
     * Unknown or null symbols fall back to GREATER_THAN, so "!=" yields ">=".
     */
    public static Operator fromString(String s) {
        for (Operator i : Operator.values()) {
            if (i.getRepresentation().equalsIgnoreCase(s)) {
                return i;
            }
        }

        // fallback
        return GREATER_THAN;
    }

}
