package com.google.mediapipe.tasks.vision.facelandmarker;

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import java.util.List;

/** Stand-in for MediaPipe (not served by Maven Central): landmarks of each face found (478 per face with iris points). */
public final class FaceLandmarkerResult {
    private final List<List<NormalizedLandmark>> faceLandmarks;
    public FaceLandmarkerResult(List<List<NormalizedLandmark>> faceLandmarks) { this.faceLandmarks = faceLandmarks; }
    public List<List<NormalizedLandmark>> faceLandmarks() { return faceLandmarks; }
}
