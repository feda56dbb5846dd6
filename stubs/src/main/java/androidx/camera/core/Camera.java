package androidx.camera.core;

/** Stand-in for CameraX (a device, not served by Maven Central): what bindToLifecycle returns on a device that has a camera. */
public interface Camera {}
