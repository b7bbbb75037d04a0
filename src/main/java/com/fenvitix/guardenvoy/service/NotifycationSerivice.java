/*
 * Registers with the system notification listener framework so the app gets a callback when a
 * status bar notification is posted or removed; API 18 is the level at which this listener service
 * exists.
 */
package com.fenvitix.guardenvoy.service;

import android.annotation.TargetApi;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Listener to notifications posted on the statusbar
 */
@TargetApi(18)
public class NotifycationSerivice extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

    }
}
