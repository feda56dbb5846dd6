package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

/** Stand-in for MediaPipe: wraps a Bitmap; no landmarker here ever reads it. */
public class BitmapImageBuilder {
    public BitmapImageBuilder(Bitmap bitmap) {}
    public MPImage build() { return new MPImage(); }
}
