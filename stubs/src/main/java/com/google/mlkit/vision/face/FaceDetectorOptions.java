package com.google.mlkit.vision.face;

/** Stand-in for ML Kit (not served by Maven Central): detector settings; only the smallest face size matters to the OpenCV stand-in. */
public class FaceDetectorOptions {
    public static final int PERFORMANCE_MODE_ACCURATE = 2;
    public static final int LANDMARK_MODE_ALL = 2;
    public static final int CONTOUR_MODE_ALL = 2;

    final float minFaceSize;

    private FaceDetectorOptions(float minFaceSize) { this.minFaceSize = minFaceSize; }

    public static class Builder {
        private float minFaceSize = 0.1f;
        public Builder() {}
        public Builder setPerformanceMode(int mode) { return this; }
        public Builder setLandmarkMode(int mode) { return this; }
        public Builder setContourMode(int mode) { return this; }
        public Builder setMinFaceSize(float size) { minFaceSize = size; return this; }
        public FaceDetectorOptions build() { return new FaceDetectorOptions(minFaceSize); }
    }
}
