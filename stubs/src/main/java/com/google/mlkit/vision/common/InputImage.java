package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

/** Stand-in for ML Kit's input image (ML Kit is not served by Maven Central): a bitmap, upright. */
public class InputImage {
    public final Bitmap bitmap;
    private InputImage(Bitmap bitmap) { this.bitmap = bitmap; }
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) { return new InputImage(bitmap); }
}
