/*
 * takePicture here always reports onError on the executor and writes no file, where CameraX with a
 * bound camera saves the file and calls onImageSaved.
 */
package androidx.camera.core;

import java.io.File;
import java.util.concurrent.Executor;

/** Stand-in for CameraX's still capture. With no camera a capture always fails. */
public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MAXIMIZE_QUALITY = 0;
    private static final int ERROR_CAMERA_CLOSED = 3;

    private ImageCapture() {}

    /** No camera: the callback's onError runs on the executor, and no file is written. */
    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        executor.execute(() -> callback.onError(
            new ImageCaptureException(ERROR_CAMERA_CLOSED, "No camera in this build (CameraX stand-in)", null)));
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);
        void onError(ImageCaptureException exception);
    }

    public static final class OutputFileResults {
        private OutputFileResults() {}
    }

    public static final class OutputFileOptions {
        private OutputFileOptions() {}
        public static final class Builder {
            public Builder(File file) {}
            public OutputFileOptions build() { return new OutputFileOptions(); }
        }
    }

    public static final class Builder {
        public Builder() {}
        public Builder setCaptureMode(int captureMode) { return this; }
        public ImageCapture build() { return new ImageCapture(); }
    }
}
