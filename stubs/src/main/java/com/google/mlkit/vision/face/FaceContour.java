package com.google.mlkit.vision.face;

import android.graphics.PointF;
import java.util.List;

/** Stand-in for ML Kit (not served by Maven Central): an outline of a face part; the OpenCV stand-in never makes one. */
public class FaceContour {
    public static final int LEFT_EYE = 6;
    public static final int RIGHT_EYE = 7;

    private FaceContour() {}

    public List<PointF> getPoints() { return null; }
}
