/*
 * Base fragment for signing in with an account found by XAppManager: it lists the accounts, shows
 * a card for the chosen one, asks XAppManager for a session and then authenticates that session
 * with the web service. Subclasses start the lookup with queryXApp, may sign in directly with
 * loginXApp, and react through the onUserSelected, onXAppCompleted and onXAppCancelled hooks,
 * which do nothing here. The adapter is created in onCreate and outlives view rebuilds, while the
 * manager listener is added in onViewCreated and removed in onDestroyView. An authentication
 * result that arrives without a view is kept in pendingResponse and handled in onResume.
 */
package com.zenradex.app.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.adapters.XAppAdapter;
import com.zenradex.app.views.LoadingView;
import com.zenradex.app.xapp.XAppManager;
import com.zenradex.core.ImageManager;
import com.zenradex.core.web.AuthenticationResult;

import java.util.List;

public abstract class XAppFragment extends SocialInputFragment
        implements XAppManager.SessionListener, XAppManager.Listener, XAppAdapter.Listener {

    private XAppAdapter userAdapter;
    /**
     * Authentication result that arrived while the fragment had no view; handled and cleared in
     * onResume.
     */
    private AuthenticationResult pendingResponse;

    private View userRoot;
    private ImageView userAvatar;
    private TextView userName;
    private TextView userEmail;
    private LoadingView loadingView;
    private View listRoot;
    private RecyclerView userList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created with the fragment rather than the view, so found accounts stay listed when the
        // view is rebuilt.
        userAdapter = new XAppAdapter(getContext());
        userAdapter.setListener(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        userRoot = view.findViewById(R.id.xapp_user_root);
        userAvatar = (ImageView) view.findViewById(R.id.xapp_avatar);
        userName = (TextView) view.findViewById(R.id.xapp_name);
        userEmail = (TextView) view.findViewById(R.id.xapp_email);
        loadingView = (LoadingView) view.findViewById(R.id.xapp_loading_view);

        listRoot = view.findViewById(R.id.xapp_list_root);
        userList = (RecyclerView) view.findViewById(R.id.xapp_list);
        userList.setLayoutManager(new LinearLayoutManager(getContext()));
        userList.setAdapter(userAdapter);
        // Registers for account and query events; paired with removeListener in onDestroyView.
        getApp().getXAppManager().addListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (pendingResponse != null) {
            processSessionResponse(pendingResponse);
            pendingResponse = null;
        }
    }

    @StringRes
    protected int getXAppFailAction() {
        return R.string.xapp_login_failed_button;
    }

    /**
     * Shared by direct and tapped sign-in: sets the loading view texts, fills the card with the
     * account's name, email and a placeholder avatar, then asks XAppManager for a session, which
     * arrives in onSessionResponse.
     */
    private void loginWithUser(XAppManager.User user) {
        loadingView.setLoadingRes(R.string.xapp_logging_in);
        loadingView.setErrorRes(R.string.xapp_login_failed);
        loadingView.setButtonRes(getXAppFailAction());
        // The loading view's retry action gives up on XApp sign-in through onXAppCancelled instead
        // of retrying it.
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                onXAppCancelled();
            }
        });
        loadingView.setMode(1);
        userName.setText(user.getName());
        userEmail.setText(user.getEmail());
        userAvatar.setImageResource(R.drawable.no_avatar);
        getApp().getImageManager()
                .getAvatar(user.getId(), new ImageManager.Listener() {
                    @Override
                    public void onResult(Bitmap result) {
                        // A null bitmap leaves the placeholder avatar in place.
                        if (result != null)
                            userAvatar.setImageBitmap(result);
                    }
                });
        getApp().getXAppManager().requestSession(user, this);
    }

    protected void loginXApp(XAppManager.User user) {
        loginWithUser(user);

        // Direct sign-in has no tapped row, so the list is hidden and the card slides up from 200
        // px below while fading in over 300 ms.
        listRoot.setVisibility(View.GONE);
        userRoot.setTranslationY(200);
        userRoot.setAlpha(0);
        ViewCompat.animate(userRoot)
                .alpha(1)
                .translationY(0)
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(300)
                .start();

        userRoot.setVisibility(View.VISIBLE);

        onUserSelected(user);
    }

    @Override
    public void onSessionResponse(String sessionId) {
        // A null session id only changes the loading view's mode; no hook is called.
        if (sessionId != null) {
            getApp().getWebService().forceAuthentication(sessionId, new Response.Listener<AuthenticationResult>() {
                @Override
                public void onResponse(AuthenticationResult response) {
                    // Defer handling until the view is available again.
                    if (!isAlive() || getView() == null) {
                        pendingResponse = response;
                        return;
                    }

                    processSessionResponse(response);
                }
            });
        } else {
            loadingView.setMode(2);
        }
    }

    private void processSessionResponse(AuthenticationResult response) {
        // Success waits 1000 ms and completes only if the fragment is still visible; failure
        // cancels at once.
        if (response.isSuccessful()) {
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isVisible())
                        onXAppCompleted();
                }
            }, 1000);
        } else {
            onXAppCancelled();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getApp().getXAppManager().removeListener(this);
    }

    @Override
    public void onClick(final XAppManager.User user, final int position) {
        loginWithUser(user);
        userRoot.setVisibility(View.VISIBLE);
        // Avatar and name stay hidden until the card has been laid out, so their final positions
        // can be read in the posted runnable.
        userAvatar.setVisibility(View.INVISIBLE);
        userName.setVisibility(View.INVISIBLE);
        // The tapped row (position is its adapter position), used to start the animation from where
        // that row's avatar and name are drawn. Taken now: the card's layout can scroll it away.
        final View itemView = userList.getLayoutManager().findViewByPosition(position);
        userRoot.post(new Runnable() {
            @Override
            public void run() {
                userAvatar.setVisibility(View.VISIBLE);
                userName.setVisibility(View.VISIBLE);
                View itemAvatar = itemView.findViewById(R.id.xapp_avatar);
                View itemName = itemView.findViewById(R.id.xapp_name);
                animateViewBack(userAvatar, itemAvatar);
                animateViewBack(userName, itemName);
                listRoot.setVisibility(View.GONE);
            }
        });

        onUserSelected(user);
    }

    protected void onUserSelected(XAppManager.User user) {
    }

    protected void onXAppCompleted() {
    }

    protected void onXAppCancelled() {
    }

    /**
     * Starts view over back's position and size, then animates it to its own.
     */
    private void animateViewBack(View view, View back) {
        // Example: row avatar at (40, 300) sized 48×48 and card avatar at (120, 100) sized 96×96
        // give a translation of (−80, 200) and a scale of 0.5, then both animate back to 0 and 1
        // over 300 ms.
        int[] viewCoordinates = new int[2];
        view.getLocationInWindow(viewCoordinates);
        int[] backCoordinates = new int[2];
        back.getLocationInWindow(backCoordinates);
        view.setTranslationX(backCoordinates[0] - viewCoordinates[0]);
        view.setTranslationY(backCoordinates[1] - viewCoordinates[1]);
        view.setScaleX(back.getWidth() * 1f / view.getWidth());
        view.setScaleY(back.getHeight() * 1f / view.getHeight());
        ViewCompat.animate(view)
                .translationX(0)
                .translationY(0)
                .scaleX(1)
                .scaleY(1)
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(300)
                .start();
    }

    protected void queryXApp() {
        List<XAppManager.User> users = getApp().getXAppManager().getAccounts();
        userAdapter.setUsers(users);

        // With no known accounts the searching text replaces the empty list until onAccountFound
        // shows it.
        if (users.size() == 0) {
            loadingView.setLoadingRes(R.string.xapp_searching_accounts);
            loadingView.setMode(1);
            listRoot.setVisibility(View.GONE);
        }
        // Results arrive through onAccountFound, onAccountUpdated and onQueryEnded.
        getApp().getXAppManager().queryAccounts();
    }

    @Override
    public void onAccountFound(XAppManager.User user) {
        userAdapter.add(user);
        // Once an account is picked, its card and sign-in progress stay in place of the list.
        if (userRoot.getVisibility() == View.VISIBLE)
            return;
        loadingView.setMode(0);
        listRoot.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAccountUpdated(XAppManager.User user) {
        // Accounts not in the adapter (index -1) are ignored.
        int position = userAdapter.indexOf(user);
        if (position != -1)
            userAdapter.notifyItemChanged(position);
    }

    @Override
    public void onQueryEnded(List<XAppManager.User> users) {
        // Leaves the sign-in progress alone while an account card is shown.
        if (userRoot.getVisibility() != View.VISIBLE)
            loadingView.setMode(0);
        // Finding no accounts at all is reported to the subclass as a cancellation.
        if (users.size() == 0) {
            onXAppCancelled();
        }
    }

    protected XAppAdapter getXAppAdapter() {
        return userAdapter;
    }
}
