/*
 * Finds installed apps that share this app's signing certificate and expose a receiver for the
 * query action, and collects the account each is signed in to. queryAccounts asks the siblings one
 * at a time with ordered broadcasts and merges each reply into accounts by id. While a query runs,
 * found is non-null, and endQuery swaps it into accounts and notifies the listeners.
 * requestSession uses the same broadcast pattern to ask one sibling for a session for a user it
 * reported. All results come back through broadcast result receivers or handler posts on the main
 * thread.
 */
package com.zenradex.app.xapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zenradex.app.App;
import com.zenradex.core.UserManager;
import com.zenradex.core.web.WebService;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the accounts signed in to sibling apps, i.e. installed apps with the same signature whose
 * XAppReceiver answers ACTION_QUERY (an ordered broadcast to each, guarded by PERMISSION).
 */
public class XAppManager {

    static final String ACTION_QUERY = "com.zenradex.xapp.QUERY_ACCOUNT";
    static final String ACTION_SESSION = "com.zenradex.xapp.REQUEST_SESSION";
    static final String PERMISSION = "com.zenradex.permission.XAPP";
    static final String EXTRA_ID = "id";
    static final String EXTRA_NAME = "name";
    static final String EXTRA_EMAIL = "email";
    static final String EXTRA_SESSION = "session";

    /**
     * One account as reported by a sibling app, with the package that reported it.
     */
    public static class User {
        /**
         * Not final, because onAccount refreshes an existing User in place.
         */
        private int id;
        private String name;
        private String email;
        private String packageName;

        User(int id, String name, String email, String packageName) {
            this.id = id;
            this.name = name;
            this.email = email;
            this.packageName = packageName;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getEmail() {
            return email;
        }
    }

    public interface SessionListener {
        /** null when no session could be had. */
        void onSessionResponse(String sessionId);
    }

    public interface Listener {
        void onAccountFound(User user);

        void onAccountUpdated(User user);

        void onQueryEnded(List<User> users);
    }

    private final App app;
    /**
     * Posts the end of an empty query on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * Replaced as a whole by endQuery, so accounts that no sibling reports any more are dropped.
     */
    private List<User> accounts = new ArrayList<>();
    /** Accounts of the running query; null when none runs. */
    private List<User> found;

    public XAppManager(App app, WebService webService) {
        this.app = app;
        // Run here only to store the availability flag; the list is discarded.
        findSiblings();
    }

    /** Also records in storage whether any sibling is installed (UserManager.isXAppAvailable). */
    private List<String> findSiblings() {
        PackageManager pm = app.getPackageManager();
        String own = app.getPackageName();
        List<String> packages = new ArrayList<>();
        // Lists every installed receiver for the query action, possibly several per package.
        for (ResolveInfo info : pm.queryBroadcastReceivers(new Intent(ACTION_QUERY), 0)) {
            String pkg = info.activityInfo.packageName;
            // Skips this app and packages already added, and keeps only those signed with the same
            // certificate.
            if (!pkg.equals(own) && !packages.contains(pkg)
                    && pm.checkSignatures(own, pkg) == PackageManager.SIGNATURE_MATCH) {
                packages.add(pkg);
            }
        }
        // Rewritten on every scan, so the flag follows installs and removals.
        app.getStorage().setBoolean(UserManager.XAPP_AVAILABLE_KEY, !packages.isEmpty());
        return packages;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** The accounts the last query found. */
    public List<User> getAccounts() {
        // A copy, so callers cannot change the list.
        return new ArrayList<>(accounts);
    }

    /** Asks each sibling for its account; results go to every listener on the main thread. */
    public void queryAccounts() {
        // A query is already running; its listener calls serve this caller too.
        if (found != null) return;
        found = new ArrayList<>();
        queryNext(findSiblings());
    }

    /** One sibling after another, so that no receiver holds two queries at once. */
    private void queryNext(final List<String> packages) {
        // When no package is left, endQuery runs through the handler instead of inside this call.
        // With no siblings at all, the end is still reported after queryAccounts returns.
        if (packages.isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    endQuery();
                }
            });
            return;
        }
        // Consumes the list, which is the one findSiblings created for this query.
        final String pkg = packages.remove(0);
        // The package is set so only that sibling receives the broadcast, and stopped packages are
        // included so siblings that were never launched still answer.
        Intent intent = new Intent(ACTION_QUERY).setPackage(pkg).addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // The result receiver runs after the sibling's receiver. The initial code is
        // RESULT_CANCELED, so a sibling that sets no result yields no account, and receivers must
        // hold PERMISSION.
        app.sendOrderedBroadcast(intent, PERMISSION, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = getResultExtras(false);
                // An account is taken only when the sibling set RESULT_OK and supplied extras.
                if (getResultCode() == Activity.RESULT_OK && extras != null) {
                    onAccount(new User(extras.getInt(EXTRA_ID), extras.getString(EXTRA_NAME),
                            extras.getString(EXTRA_EMAIL), pkg));
                }
                // Moves on whether or not an account came back, so one silent sibling does not
                // stall the query.
                queryNext(packages);
            }
        }, null, Activity.RESULT_CANCELED, null, null);
    }

    /** One account signed in to several siblings is reported once, then updated. */
    private void onAccount(User user) {
        for (User known : accounts) {
            // Accounts are matched by id alone.
            if (known.id == user.id) {
                known.name = user.name;
                known.email = user.email;
                known.packageName = user.packageName;
                // The contains check avoids duplicates when several siblings report the same id in
                // one query.
                if (!found.contains(known)) found.add(known);
                // Listeners are copied so that one can remove itself during the callback.
                for (Listener l : new ArrayList<>(listeners)) l.onAccountUpdated(known);
                return;
            }
        }
        // A new id is added to both lists, so it shows in getAccounts before the query ends.
        accounts.add(user);
        found.add(user);
        for (Listener l : new ArrayList<>(listeners)) l.onAccountFound(user);
    }

    private void endQuery() {
        // found now holds exactly the accounts reported in this query.
        accounts = found;
        found = null;
        // Each listener gets its own copy.
        for (Listener l : new ArrayList<>(listeners)) l.onQueryEnded(new ArrayList<>(accounts));
    }

    /** Asks the sibling app that holds the user for its session (an ordered broadcast, as the query). */
    public void requestSession(User user, final SessionListener listener) {
        // Goes to the package that last reported this user.
        Intent intent = new Intent(ACTION_SESSION).setPackage(user.packageName).putExtra(EXTRA_ID, user.id)
                .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        app.sendOrderedBroadcast(intent, PERMISSION, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = getResultExtras(false);
                // null when the sibling set no OK result or gave no extras; getString also gives
                // null when the session extra is absent.
                listener.onSessionResponse(getResultCode() == Activity.RESULT_OK && extras != null
                        ? extras.getString(EXTRA_SESSION) : null);
            }
        }, null, Activity.RESULT_CANCELED, null, null);
    }
}
