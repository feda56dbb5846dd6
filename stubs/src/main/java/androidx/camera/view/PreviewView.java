package androidx.camera.view;

import android.content.Context;
import android.widget.FrameLayout;
import androidx.camera.core.Preview;

/** Stand-in for CameraX (a device, not served by Maven Central): an empty frame; no frames ever arrive. */
public class PreviewView extends FrameLayout {
    public enum ScaleType { FILL_START, FILL_CENTER, FILL_END, FIT_START, FIT_CENTER, FIT_END }

    private ScaleType scaleType = ScaleType.FILL_CENTER;
    private final Preview.SurfaceProvider surfaceProvider = request -> { };

    public PreviewView(Context context) { super(context); }
    public ScaleType getScaleType() { return scaleType; }
    public void setScaleType(ScaleType scaleType) { this.scaleType = scaleType; }
    public Preview.SurfaceProvider getSurfaceProvider() { return surfaceProvider; }
}
