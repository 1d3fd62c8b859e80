/*
 * Stand-in for Google Play services' CameraSource (play-services-vision). There is no camera
 * device here: start and stop open and close nothing, and frames reach the detector through
 * Detector.receiveFrame.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {
    private final Detector<?> detector;

    CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        return this;
    }

    public void stop() {
    }

    /** Stops the camera and releases the detector. */
    public void release() {
        stop();
        detector.release();
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
