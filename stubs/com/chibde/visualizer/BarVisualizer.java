// Stand-in for com.chibde.visualizer.BarVisualizer (audio visualizer library, not on Maven Central):
// a View that draws bars from the FFT an android.media.audiofx.Visualizer captures of an audio session.
package com.chibde.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws an audio session's spectrum as bars. setPlayer attaches an android Visualizer whose FFT
 * captures replace the held array and schedule a redraw. onDraw then samples one frequency bin per
 * bar, with magnitude 128 reaching full height.
 */
public class BarVisualizer extends View {
    private final Paint paint = new Paint();
    private int bars = 50;
    private Visualizer visualizer;
    private byte[] fft;

    public BarVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /** The number of bars. */
    public void setDensity(float density) {
        bars = Math.max(1, (int) density);
        invalidate();
    }

    public void setPlayer(int audioSessionId) {
        release();
        visualizer = new Visualizer(audioSessionId);
        visualizer.setCaptureSize(256);
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
            }

            @Override
            public void onFftDataCapture(Visualizer v, byte[] data, int samplingRate) {
                fft = data;
                postInvalidate();
            }
        }, Visualizer.getMaxCaptureRate() / 2, false, true);
        visualizer.setEnabled(true);
    }

    public void release() {
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
        fft = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        byte[] data = fft;
        if (data == null || data.length < 4) {
            return;
        }
        // data holds (real, imaginary) pairs; pair 0 is the DC and Nyquist terms.
        int bins = data.length / 2;
        float width = getWidth() / (float) bars;
        for (int i = 0; i < bars; i++) {
            int k = 1 + i * (bins - 1) / bars;
            double magnitude = Math.hypot(data[2 * k], data[2 * k + 1]);
            float height = (float) Math.min(1.0, magnitude / 128) * getHeight();
            canvas.drawRect(i * width, getHeight() - height, (i + 0.8f) * width, getHeight(), paint);
        }
    }
}
