package com.google.mlkit.vision.face;

import android.graphics.Rect;
import android.util.SparseArray;

/** Stand-in for ML Kit's face: its box and the eye landmarks OpenCV found; no contours. */
public class Face {
    private final Rect boundingBox;
    private final SparseArray<FaceLandmark> landmarks = new SparseArray<>();

    Face(Rect boundingBox) { this.boundingBox = boundingBox; }

    void put(FaceLandmark landmark) { landmarks.put(landmark.type, landmark); }

    public Rect getBoundingBox() { return boundingBox; }

    /** The stand-in traces no outline. */
    public FaceContour getContour(int contourType) { return null; }

    public FaceLandmark getLandmark(int landmarkType) { return landmarks.get(landmarkType); }
}
