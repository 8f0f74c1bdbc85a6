package com.zenradex.core;

import com.android.volley.Response;
import com.zenradex.core.models.NotificationItem;
import com.zenradex.core.web.NotificationsResult;
import com.zenradex.core.web.WebService;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the loaded notifications (newest first) and the unseen count.
 */
public class NotificationManager {

    public interface Listener {
        void onCountChanged(int count);
    }

    public interface RequestListener {
        /** null on failure, an empty list when there is nothing more. */
        void onResponse(List<NotificationItem> items);
    }

    private final WebService webService;
    private final List<NotificationItem> items = new ArrayList<>();
    private Listener listener;
    private int count;

    public NotificationManager(WebService webService) {
        this.webService = webService;
    }

    public int getCount() {
        return count;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public List<NotificationItem> getItems() {
        return new ArrayList<>(items);
    }

    /** The held items that follow the one with lastId; empty if it is not held. */
    public List<NotificationItem> getAfter(int lastId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == lastId) {
                return new ArrayList<>(items.subList(i + 1, items.size()));
            }
        }
        return new ArrayList<>();
    }

    public void reset() {
        items.clear();
    }

    public void resetCount() {
        count = 0;
        if (listener != null) {
            listener.onCountChanged(count);
        }
    }

    /** Asks the server for the unseen count; the listener hears it. */
    public void updateCount() {
        webService.request(NotificationsResult.class, "Profile/GetNotificationCount", null,
                new Response.Listener<NotificationsResult>() {
                    @Override
                    public void onResponse(NotificationsResult response) {
                        if (response.isSuccessful()) {
                            count = response.getCount();
                            if (listener != null) {
                                listener.onCountChanged(count);
                            }
                        }
                    }
                });
    }

    public void loadMore(RequestListener listener) {
        throw new UnsupportedOperationException("J11: load notifications");
    }

    public void markSeenFrom(int notificationId) {
        throw new UnsupportedOperationException("J11: mark notifications seen");
    }

    public void markClicked(NotificationItem item) {
        throw new UnsupportedOperationException("J11: mark notification clicked");
    }

    public void markAllClicked() {
        throw new UnsupportedOperationException("J11: mark all notifications read");
    }
}
