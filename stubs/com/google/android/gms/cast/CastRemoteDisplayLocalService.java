// Stand-in for com.google.android.gms.cast.CastRemoteDisplayLocalService of the Google Cast SDK (not
// on Maven Central), with what the app's zzaa and zzy use. The Cast device is not rebuilt:
// its answer to a stop request comes in as the Task given to stopRemoteDisplay.
package com.google.android.gms.cast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;

public class CastRemoteDisplayLocalService extends Service {
    static final String TAG = "CastRemoteDisplayLocalService";
    static final int NOTIFICATION_ID = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The session's callbacks, held weakly; empty when there is no session. */
    WeakReference<Callbacks> zzeuw = new WeakReference<>(null);
    /** The notification settings last applied. */
    NotificationSettings notificationSettings;

    public interface Callbacks {
        void onRemoteDisplaySessionError(Status status);
    }

    public static final class NotificationSettings {
        final Notification notification;

        public NotificationSettings(Notification notification) {
            this.notification = notification;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void zzeb(String message) {
        Log.d(TAG, message);
    }

    /** Stops the remote display; stopTask is the device's answer, handled by zzaa. */
    void stopRemoteDisplay(Task<Void> stopTask) {
        stopTask.addOnCompleteListener(new zzaa(this));
    }

    /** The new settings are applied later, when the handler runs the posted zzy. */
    public void updateNotificationSettings(NotificationSettings settings) {
        handler.post(new zzy(this, settings));
    }

    /** Sets the session's callbacks; null ends the session: notification removed, service stopped. */
    static void access$8800(CastRemoteDisplayLocalService service, Callbacks callbacks) {
        service.zzeuw = new WeakReference<>(callbacks);
        if (callbacks == null) {
            service.notificationManager().cancel(NOTIFICATION_ID);
            service.stopSelf();
        }
    }

    static void access$7900(CastRemoteDisplayLocalService service, NotificationSettings settings) {
        service.notificationSettings = settings;
        service.notificationManager().notify(NOTIFICATION_ID, settings.notification);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }
}
