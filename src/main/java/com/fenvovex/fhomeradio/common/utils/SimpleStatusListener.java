/*
 * Callback reporting only whether an operation succeeded or failed, with no details.
 */
package com.fenvovex.fhomeradio.common.utils;

public interface SimpleStatusListener {
    void onSuccess();

    void onError();
}
