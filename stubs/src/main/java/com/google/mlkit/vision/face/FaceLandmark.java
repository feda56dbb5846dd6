package com.google.mlkit.vision.face;

import android.graphics.PointF;

/** Stand-in for ML Kit (not served by Maven Central): one point of a face part (LEFT_EYE is the subject's left eye, on the image's right). */
public class FaceLandmark {
    public static final int LEFT_EYE = 4;
    public static final int RIGHT_EYE = 10;

    final int type;
    private final PointF position;

    FaceLandmark(int type, PointF position) { this.type = type; this.position = position; }

    public PointF getPosition() { return position; }
}
