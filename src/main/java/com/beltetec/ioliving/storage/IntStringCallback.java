/*
 * Callback that delivers a result as an int paired with a string.
 */
package com.beltetec.ioliving.storage;

public interface IntStringCallback {
    void onResult(int intValue, String stringValue);
}
