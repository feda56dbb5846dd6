/*
 * detect always returns no hands and createFromOptions ignores its options, while MediaPipe loads
 * the model they name and returns landmarks for the hands it finds.
 */
package com.google.mediapipe.tasks.vision.handlandmarker;

import android.content.Context;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import java.util.Collections;

/** Stand-in for MediaPipe (not served by Maven Central): no model and no native library here, so it finds no hand in any image. */
public final class HandLandmarker implements AutoCloseable {
    private HandLandmarker() {}

    public static HandLandmarker createFromOptions(Context context, HandLandmarkerOptions options) {
        return new HandLandmarker();
    }

    public HandLandmarkerResult detect(MPImage image) {
        return new HandLandmarkerResult(Collections.emptyList());
    }

    @Override public void close() {}

    public static final class HandLandmarkerOptions {
        private HandLandmarkerOptions() {}
        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            private Builder() {}
            public Builder setBaseOptions(BaseOptions value) { return this; }
            public Builder setRunningMode(RunningMode value) { return this; }
            public Builder setNumHands(Integer value) { return this; }
            public Builder setMinHandDetectionConfidence(Float value) { return this; }
            public Builder setMinHandPresenceConfidence(Float value) { return this; }
            public Builder setMinTrackingConfidence(Float value) { return this; }
            public HandLandmarkerOptions build() { return new HandLandmarkerOptions(); }
        }
    }
}
