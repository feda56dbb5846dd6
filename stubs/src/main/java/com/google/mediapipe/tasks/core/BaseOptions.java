package com.google.mediapipe.tasks.core;

/** Stand-in for MediaPipe: model path and delegate; nothing is loaded. */
public final class BaseOptions {
    private BaseOptions() {}
    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private Builder() {}
        public Builder setModelAssetPath(String value) { return this; }
        public Builder setDelegate(Delegate value) { return this; }
        public BaseOptions build() { return new BaseOptions(); }
    }
}
