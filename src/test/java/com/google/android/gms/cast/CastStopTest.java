/*
 * Drives the Cast remote display service under Robolectric: each test builds a freshly created
 * service, calls one of its public methods, then runs the main looper with idle so posted work
 * completes before the checks. The stop test observes failures through a WeakReference to a
 * callbacks lambda that records status codes in errors. The notification test checks that the
 * settings and the posted notification appear only after the looper runs.
 */
package com.google.android.gms.cast;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.google.android.gms.tasks.TaskCompletionSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Cast remote display: zzaa (end of a remote display stop) and zzy (deferred notification settings). */
@RunWith(RobolectricTestRunner.class)
public class CastStopTest {
    private final List<Integer> errors = new ArrayList<>();
    /**
     * Records only the status code of each failure report, so the test can compare a plain list of
     * integers.
     */
    private final CastRemoteDisplayLocalService.Callbacks callbacks = status -> errors.add(status.getStatusCode());

    private static CastRemoteDisplayLocalService service() {
        return Robolectric.buildService(CastRemoteDisplayLocalService.class).create().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stopReportsOnlyAFailureAndClearsTheStateEitherWay() {
        // Both outcomes run in one test with a new service each time; errors is cleared first
        // because the iterations share that field.
        for (boolean fails : new boolean[]{true, false}) {
            errors.clear();
            CastRemoteDisplayLocalService service = service();
            // Puts the callbacks straight into the service's zzeuw field; after the stop the test
            // expects that reference to be empty.
            service.zzeuw = new WeakReference<>(callbacks);
            TaskCompletionSource<Void> stop = new TaskCompletionSource<>();
            service.stopRemoteDisplay(stop.getTask());
            if (fails) {
                stop.setException(new Exception("device refused"));
            } else {
                stop.setResult(null);
            }
            // Runs whatever the task's completion posted on the main looper before the checks.
            idle();
            // A failed stop reports exactly one status, 2202; a successful one reports none.
            assertEquals(fails ? Collections.singletonList(2202) : Collections.<Integer>emptyList(), errors);
            assertNull(service.zzeuw.get());
            // Either way the service ends by stopping itself.
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
    }

    @Test
    public void notificationSettingsApplyOnlyWhenThePostedZzyRuns() {
        CastRemoteDisplayLocalService service = service();
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        Notification notification = new Notification();
        CastRemoteDisplayLocalService.NotificationSettings settings =
                new CastRemoteDisplayLocalService.NotificationSettings(notification);
        service.updateNotificationSettings(settings);
        // Right after the call nothing has changed: no stored settings and no notification.
        assertNull(service.notificationSettings);
        assertEquals(0, shadowOf(manager).size());
        idle();
        assertSame(settings, service.notificationSettings);
        // The notification is posted under the service's NOTIFICATION_ID.
        assertSame(notification, shadowOf(manager).getNotification(CastRemoteDisplayLocalService.NOTIFICATION_ID));
    }
}
