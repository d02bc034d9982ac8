/*
 * Two-outcome callback: success without data, or failure with a message.
 */
package com.renmera.network;

public interface RequestCallback {

    public void onSuccess();
    public void onFailure(String message);
}
