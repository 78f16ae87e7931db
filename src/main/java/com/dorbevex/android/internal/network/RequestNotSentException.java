/*
 * Declares a checked exception type with no members of its own.
 */
package com.dorbevex.android.internal.network;

public class RequestNotSentException extends Exception {


}
