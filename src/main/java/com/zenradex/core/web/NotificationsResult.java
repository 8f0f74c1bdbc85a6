/*
 * A service answer pairing the unseen count with the notification list. The count is its own field
 * and is not computed from the list here.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.NotificationItem;

import java.util.ArrayList;
import java.util.List;

/** The user's notifications, newest first, and how many are unseen. */
public class NotificationsResult extends ServiceResult {
    private int count;
    private List<NotificationItem> notifications = new ArrayList<>();

    public int getCount() {
        return count;
    }

    public List<NotificationItem> getNotifications() {
        return notifications;
    }
}
