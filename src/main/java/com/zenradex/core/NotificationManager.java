/*
 * Pages through notifications from the server and appends each page to an in-memory list, which
 * getItems and getAfter read as copies. loadMore uses the id of the last held item as its cursor,
 * so pages must be asked for one after another: two calls before an answer would send the same
 * cursor. The unseen count is kept apart from the list and pushed to a single listener whenever
 * updateCount succeeds or resetCount is called. Marking requests are sent without waiting for an
 * answer.
 */
package com.zenradex.core;

import com.android.volley.Response;
import com.zenradex.core.models.NotificationItem;
import com.zenradex.core.web.NotificationsResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceResult;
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

    /**
     * Page size sent as count.
     */
    private static final int LOAD_COUNT = 20;

    private final WebService webService;
    private final List<NotificationItem> items = new ArrayList<>();
    /**
     * Only one listener is held; setListener replaces the previous one.
     */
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
        // A copy, so callers cannot change the held list.
        return new ArrayList<>(items);
    }

    /** The held items that follow the one with lastId; empty if it is not held. */
    public List<NotificationItem> getAfter(int lastId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == lastId) {
                // Example: with held ids 9, 7 and 4, lastId 7 gives [4], and lastId 4 gives an
                // empty list.
                return new ArrayList<>(items.subList(i + 1, items.size()));
            }
        }
        return new ArrayList<>();
    }

    public void reset() {
        // The count is kept; only the items go, so the next loadMore sends no fromId.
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

    /** The next page, older than the last held item; the listener hears it once it is held. */
    public void loadMore(final RequestListener listener) {
        // The last held item's id is the cursor; it is null when nothing is held.
        Integer fromId = items.isEmpty() ? null : items.get(items.size() - 1).getId();
        webService.request(NotificationsResult.class, "Profile/GetNotifications",
                ParamMap.create().add("fromId", fromId).add("count", LOAD_COUNT),
                new Response.Listener<NotificationsResult>() {
                    @Override
                    public void onResponse(NotificationsResult response) {
                        if (!response.isSuccessful()) {
                            // On failure the held list is left unchanged.
                            listener.onResponse(null);
                            return;
                        }
                        // Appended at the end, so the last item of this page becomes the cursor
                        // for the next one.
                        items.addAll(response.getNotifications());
                        listener.onResponse(response.getNotifications());
                    }
                });
    }

    /** The notification with this id and all older ones are seen. */
    public void markSeenFrom(int notificationId) {
        // No listener is given, so the answer is ignored and count does not change.
        webService.request(ServiceResult.class, "Profile/MarkNotificationsSeen",
                ParamMap.create().add("fromId", notificationId), null);
    }

    public void markClicked(NotificationItem item) {
        // Set locally before the request, so the item reads as clicked whatever the server
        // answers.
        item.setClicked(true);
        webService.request(ServiceResult.class, "Profile/MarkNotificationsClicked",
                ParamMap.create().add("id", item.getId()), null);
    }

    public void markAllClicked() {
        for (NotificationItem item : items) {
            item.setClicked(true);
        }
        // No id is sent; only the items held here are flagged locally.
        webService.request(ServiceResult.class, "Profile/MarkNotificationsClicked", null, null);
    }
}
