// Stand-in for rm.com.audiowave.AudioWaveView (AudioWave library, not on Maven Central): a View that
// draws raw bytes as bars fitted to its width, the played part opaque; a touch drag moves the progress.
package rm.com.audiowave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * progress, kept in percent, is the only state shared by its methods: setProgress and touches
 * write it, and onDraw reads it to make each bar left of that share of the width opaque.
 */
public class AudioWaveView extends View {
    private final Paint paint = new Paint();
    private byte[] data = new byte[0];
    private float progress;
    private OnProgressListener listener;

    public AudioWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    public void setRawData(byte[] raw) {
        data = raw;
        invalidate();
    }

    /** 0-100; reported to the listener with byUser false. */
    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(100f, progress));
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this.progress, false);
        }
    }

    public void setOnProgressListener(OnProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() == 0) {
            return false;
        }
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_CANCEL) {
            progress = Math.max(0f, Math.min(100f, 100f * event.getX() / getWidth()));
            invalidate();
        }
        if (action == MotionEvent.ACTION_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (listener != null) {
            if (action == MotionEvent.ACTION_DOWN) {
                listener.onStartTracking(progress);
            }
            if (action != MotionEvent.ACTION_CANCEL) {
                listener.onProgressChanged(progress, true);
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                listener.onStopTracking(progress);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float step = 3 * getResources().getDisplayMetrics().density;
        int chunks = (int) (getWidth() / step);
        if (chunks == 0 || data.length == 0) {
            return;
        }
        float middle = getHeight() / 2f;
        for (int i = 0; i < chunks; i++) {
            // The loudest byte of this chunk's share of the data sets the bar's height.
            int start = i * data.length / chunks;
            int end = Math.max(start + 1, (i + 1) * data.length / chunks);
            int peak = 0;
            for (int j = start; j < end; j++) {
                peak = Math.max(peak, Math.abs(data[j]));
            }
            float half = Math.max(1f, Math.min(1f, peak / 128f) * middle);
            paint.setAlpha(i < chunks * progress / 100f ? 255 : 90);
            canvas.drawRect(i * step, middle - half, i * step + step * 2 / 3, middle + half, paint);
        }
    }
}
