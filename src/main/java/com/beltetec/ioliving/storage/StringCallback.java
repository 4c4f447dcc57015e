/*
 * Callback that delivers a single string result to the caller.
 */
package com.beltetec.ioliving.storage;

public interface StringCallback {
    void onResult(String value);
}
