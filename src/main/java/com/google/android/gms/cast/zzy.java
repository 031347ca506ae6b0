/*
 * Runnable that stores a service and its NotificationSettings when built and, when run on whatever
 * thread executes it, passes both unchanged to CastRemoteDisplayLocalService.access$7900.
 */
package com.google.android.gms.cast;

final class zzy implements Runnable {
    private CastRemoteDisplayLocalService.NotificationSettings settings;
    private CastRemoteDisplayLocalService service;

    zzy(CastRemoteDisplayLocalService castRemoteDisplayLocalService, CastRemoteDisplayLocalService.NotificationSettings notificationSettings) {
        this.service = castRemoteDisplayLocalService;
        this.settings = notificationSettings;
    }

    public final void run() {
        CastRemoteDisplayLocalService.access$7900(this.service, this.settings);
    }
}
