/*
 * detect always returns no faces and createFromOptions ignores its options, while MediaPipe loads
 * the model they name and returns landmarks for the faces it finds.
 */
package com.google.mediapipe.tasks.vision.facelandmarker;

import android.content.Context;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import java.util.Collections;

/** Stand-in for MediaPipe (not served by Maven Central): no model and no native library here, so it finds no face in any image. */
public final class FaceLandmarker implements AutoCloseable {
    private FaceLandmarker() {}

    public static FaceLandmarker createFromOptions(Context context, FaceLandmarkerOptions options) {
        return new FaceLandmarker();
    }

    public FaceLandmarkerResult detect(MPImage image) {
        return new FaceLandmarkerResult(Collections.emptyList());
    }

    @Override public void close() {}

    public static final class FaceLandmarkerOptions {
        private FaceLandmarkerOptions() {}
        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            private Builder() {}
            public Builder setBaseOptions(BaseOptions value) { return this; }
            public Builder setRunningMode(RunningMode value) { return this; }
            public Builder setNumFaces(Integer value) { return this; }
            public Builder setMinFaceDetectionConfidence(Float value) { return this; }
            public Builder setMinFacePresenceConfidence(Float value) { return this; }
            public Builder setMinTrackingConfidence(Float value) { return this; }
            public FaceLandmarkerOptions build() { return new FaceLandmarkerOptions(); }
        }
    }
}
