package com.google.mediapipe.tasks.vision.handlandmarker;

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import java.util.List;

/** Stand-in for MediaPipe (not served by Maven Central): landmarks of each hand found (21 per hand). */
public final class HandLandmarkerResult {
    private final List<List<NormalizedLandmark>> landmarks;
    public HandLandmarkerResult(List<List<NormalizedLandmark>> landmarks) { this.landmarks = landmarks; }
    public List<List<NormalizedLandmark>> landmarks() { return landmarks; }
}
