package androidx.camera.core;

/** Stand-in for CameraX's preview use case. Nothing is ever drawn. */
public final class Preview extends UseCase {
    public interface SurfaceProvider { void onSurfaceRequested(SurfaceRequest request); }

    private Preview() {}
    public void setSurfaceProvider(SurfaceProvider provider) {}

    public static final class Builder {
        public Builder() {}
        public Preview build() { return new Preview(); }
    }
}
