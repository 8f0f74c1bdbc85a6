/*
 * Lists the app's notifications in a vertical RecyclerView with dividers, and turns a tap on an
 * item or a user into navigation. The adapter is created and filled from the notification manager
 * in onCreate, before any view exists, and onCreateView only attaches it. The list therefore shows
 * the items that were present when the fragment was created. A tap on the root view closes the
 * dialog. Item and user taps dismiss first, and then navigate based on the user or on the item's
 * type code.
 */
package com.zenradex.app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenradex.app.CodeManager;
import com.zenradex.app.R;
import com.zenradex.app.adapters.NotificationAdapter;
import com.zenradex.app.fragments.ProfileLauncher;
import com.zenradex.app.fragments.challenge.ResultFragment;
import com.zenradex.app.fragments.discussion.DiscussionThreadFragment;
import com.zenradex.app.views.DividerItemDecoration;
import com.zenradex.core.models.NotificationItem;
import com.zenradex.core.models.User;

public class NotificationsDialog extends AppDialog implements DialogInterface.OnClickListener, View.OnClickListener, NotificationAdapter.Listener {

    private RecyclerView recyclerView;
    private NotificationAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, so a view recreated through onCreateView reuses this
        // adapter and its items.
        adapter = new NotificationAdapter(getContext());
        adapter.addItems(getApp().getNotificationManager().getItems());
        adapter.setListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_notifications, container, false);
        // A click on the root view dismisses the dialog (see onClick(View)).
        rootView.setOnClickListener(this);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public Dialog onCreateAppDialog(Bundle savedInstanceState) {
        // A plain Dialog with the translucent theme; the content comes from onCreateView.
        return new Dialog(getActivity(), R.style.AppTranslucentDialogTheme);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Closing on detach keeps the dialog from outliving its host activity, which may have
        // saved its state by then (a rotation).
        dismissAllowingStateLoss();
    }

    /**
     * Required by DialogInterface.OnClickListener; dialog button clicks are ignored.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    @Override
    public void onClick(View v) {
        // The state-loss variant lets this close the dialog even when the host has already saved
        // its state.
        dismissAllowingStateLoss();
    }

    @Override
    public void onUserClick(User user) {
        dismiss();
        navigate(ProfileLauncher.forUser(user));
    }

    @Override
    public void onItemClick(NotificationItem item) {
        dismiss();
        // Routes on the numeric type code; any type not listed just leaves the dialog dismissed.
        switch (item.getType()) {
            case 2:
                navigate(ProfileLauncher.forUser());
                break;
            case 6:
                // Code takes precedence over a post. When an item of this type has neither,
                // nothing is opened.
                if (item.getCode() != null) {
                    navigate(CodeManager.createFragment(item.getCode().getId(), item.getCode().getLanguage()));
                } else if (item.getPost() != null) {
                    int id = item.getPost().getParentId();
                    // A parent id of 0 makes the post its own thread: parent 0 with post id 57
                    // opens thread 57, while parent 12 opens thread 12.
                    if (id == 0) id = item.getPost().getId();
                    navigate(DiscussionThreadFragment.create(id));
                }
                break;
            case 201:
                navigate(DiscussionThreadFragment.create(item.getPost(), true));
                break;
            case 202:
                navigate(DiscussionThreadFragment.create(item.getPost().getParentId()));
                break;
            // Both codes open the same contest result screen for the item's contest id.
            case 401:
            case 402:
                navigate(ResultFragment.forNotifications(item.getContest().getId()));
                break;
            default:
                break;
        }
    }
}
