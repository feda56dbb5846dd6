package com.google.mediapipe.framework.image;

/** Stand-in for MediaPipe's image container (MediaPipe is not served by Maven Central). */
public class MPImage {
    MPImage() {}
}
