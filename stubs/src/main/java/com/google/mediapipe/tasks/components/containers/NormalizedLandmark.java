package com.google.mediapipe.tasks.components.containers;

/** Stand-in for MediaPipe: one landmark, x and y in 0..1 of the analysed image. */
public final class NormalizedLandmark {
    private final float x, y;
    private NormalizedLandmark(float x, float y) { this.x = x; this.y = y; }
    public float x() { return x; }
    public float y() { return y; }
}
