package com.dorbevex.android;

/**
 * Thrown when the SDK is used in a way it does not allow, such as before its initialisation.
 */
public class DorbeVexException extends RuntimeException {

    public DorbeVexException(String message) {
        super(message);
    }

    public static DorbeVexException newNotInitializedInstance() {
        return new DorbeVexException("DorbeVex has not been initialized, call DorbeVex.init(context) first");
    }
}
