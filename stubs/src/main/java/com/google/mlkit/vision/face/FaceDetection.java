/*
 * Faces come from OpenCV Haar cascades run on a histogram-equalised gray copy, not from ML Kit's
 * model, and process returns a task already completed on the calling thread, where ML Kit
 * completes it asynchronously. A missing cascade folder gives a failed task.
 */
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.util.ArrayList;
import java.util.List;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

/**
 * Stand-in for ML Kit face detection (not served by Maven Central): hands the work on to OpenCV's
 * Haar cascades (Debian's opencv-data). Faces give the bounding box; the eyes found in the upper half
 * of each face give the LEFT_EYE / RIGHT_EYE landmarks.
 */
public final class FaceDetection {
    /** Debian's opencv-data; another folder can be given with -Dopencv.haarcascades=… */
    private static final String CASCADES = System.getProperty("opencv.haarcascades", "/usr/share/opencv4/haarcascades");
    private static CascadeClassifier faces, eyes;

    private FaceDetection() {}

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector() {
            @Override public Task<List<Face>> process(InputImage image) {
                try {
                    return Tasks.forResult(detect(image.bitmap, options.minFaceSize));
                } catch (RuntimeException | LinkageError e) {
                    return Tasks.forException(new Exception("OpenCV face detection failed", e));
                }
            }
            @Override public void close() {}
        };
    }

    private static synchronized List<Face> detect(Bitmap bmp, float minFaceSize) {
        if (faces == null) {
            nu.pattern.OpenCV.loadLocally();
            faces = new CascadeClassifier(CASCADES + "/haarcascade_frontalface_default.xml");
            eyes = new CascadeClassifier(CASCADES + "/haarcascade_eye.xml");
            if (faces.empty() || eyes.empty()) throw new IllegalStateException("no Haar cascades in " + CASCADES);
        }
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] argb = new int[w * h];
        bmp.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] luma = new byte[w * h];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            luma[i] = (byte) ((((c >> 16) & 255) * 77 + ((c >> 8) & 255) * 150 + (c & 255) * 29) >> 8);
        }
        Mat gray = new Mat(h, w, CvType.CV_8UC1);
        gray.put(0, 0, luma);
        Imgproc.equalizeHist(gray, gray);

        int min = Math.max(24, Math.round(minFaceSize * w));
        MatOfRect found = new MatOfRect();
        faces.detectMultiScale(gray, found, 1.1, 5, 0, new Size(min, min), new Size());
        List<Face> out = new ArrayList<>();
        for (org.opencv.core.Rect r : found.toArray()) {
            Face face = new Face(new Rect(r.x, r.y, r.x + r.width, r.y + r.height));
            findEyes(gray, r, face);
            out.add(face);
        }
        return out;
    }

    /** The largest eye in each half of the face's upper part; the image's left one is the subject's right eye. */
    private static void findEyes(Mat gray, org.opencv.core.Rect f, Face face) {
        Mat top = gray.submat(new org.opencv.core.Rect(f.x, f.y, f.width, f.height / 2 + f.height / 8));
        MatOfRect found = new MatOfRect();
        int min = Math.max(8, f.width / 10);
        eyes.detectMultiScale(top, found, 1.1, 3, 0, new Size(min, min), new Size(f.width / 2.0, f.width / 2.0));
        org.opencv.core.Rect left = null, right = null;
        for (org.opencv.core.Rect e : found.toArray()) {
            if (e.y + e.height / 2 < f.height / 5) continue;   // eyebrows and forehead
            boolean imageLeft = e.x + e.width / 2 < f.width / 2;
            if (imageLeft && (left == null || e.area() > left.area())) left = e;
            if (!imageLeft && (right == null || e.area() > right.area())) right = e;
        }
        // Only the two eye landmarks are ever set, each only when an eye is found in that half.
        if (left != null) face.put(new FaceLandmark(FaceLandmark.RIGHT_EYE, centre(f, left)));
        if (right != null) face.put(new FaceLandmark(FaceLandmark.LEFT_EYE, centre(f, right)));
    }

    private static PointF centre(org.opencv.core.Rect f, org.opencv.core.Rect e) {
        return new PointF(f.x + e.x + e.width / 2f, f.y + e.y + e.height / 2f);
    }
}
