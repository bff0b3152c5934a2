/*
 * Callbacks that separate a missing audio permission from any other error.
 */
package com.gardevik.cloudtplus.camera;

public interface ErrorLisenter {
    void AudioPermissionError();

    void onError();
}
