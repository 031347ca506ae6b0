// Stand-in for rm.com.audiowave.OnProgressListener (AudioWave library, not on Maven Central):
// progress of an AudioWaveView in percent; byUser is true only for a touch drag.
package rm.com.audiowave;

public interface OnProgressListener {
    void onStartTracking(float progress);

    void onStopTracking(float progress);

    void onProgressChanged(float progress, boolean byUser);
}
