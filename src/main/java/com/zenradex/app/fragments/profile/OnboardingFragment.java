/*
 * Shows the entry screen: an auto-advancing carousel of five feature pages with a dot indicator,
 * plus login and register buttons. For a signed-in user it instead shows the name and avatar,
 * initialises user components and then moves on to FollowFragment. The pager adapter adds a copy
 * page at each end, so positions run 0 to 6 with the real pages at 1 to 5. Selecting a copy jumps
 * to the matching real page without animation, which lets the loop wrap around. switchRunnable is
 * the shared timer: each time a real page is selected, the timer is cancelled and reposted for 5
 * s.
 */
package com.zenradex.app.fragments.profile;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.fragments.profile.follow.FollowFragment;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.ImageManager;

import java.util.ArrayList;
import java.util.List;

public class OnboardingFragment extends AppFragment implements View.OnClickListener {

    private ViewPager viewPager;
    private LinearLayout dotContainer;
    private View userContainer;
    private View registerButton;
    private View loginButton;
    private TextView userName;
    private ImageView userAvatar;
    private LoadingView loadingView;
    /**
     * Advances the pager by one page modulo getCount (7). From position 5 it goes to 6, a copy
     * page, which onPageSelected then turns into position 1.
     */
    private Runnable switchRunnable;

    @Override
    public boolean isEntryPoint() {
        return true;
    }

    @Override
    public boolean isToolbarEnabled() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_onboarding, container, false);

        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        dotContainer = (LinearLayout) rootView.findViewById(R.id.dot_container);
        final Adapter adapter = new Adapter();
        viewPager.setAdapter(adapter);
        // The pager starts at 1, the first real page, because position 0 holds a copy of the last
        // page.
        viewPager.setCurrentItem(1);

        loginButton = rootView.findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);

        registerButton = rootView.findViewById(R.id.register_button);
        registerButton.setOnClickListener(this);

        userContainer = rootView.findViewById(R.id.user_container);
        userAvatar = (ImageView) rootView.findViewById(R.id.user_avatar);
        userName = (TextView) rootView.findViewById(R.id.user_name);

        loadingView = (LoadingView) rootView.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.internet_connection_failed);
        // A retry reruns the whole user set-up, including the name, the avatar and the
        // initialisation request.
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                initializeUserData();
            }
        });
        loadingView.setDarkModeEnabled(true);

        switchRunnable = new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % adapter.getCount());
            }
        };

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                // Real positions 1 to 5 map to dots 0 to 4; position 3, for example, highlights
                // dot 2. Reposting the timer here restarts the 5 s count after any swipe or
                // automatic advance.
                if (position != adapter.getCount() - 1 && position != 0) {
                    highlightDot(position - 1);
                    viewPager.removeCallbacks(switchRunnable);
                    viewPager.postDelayed(switchRunnable, 5000);
                    return;
                }

                // Edge pages wrap around to the matching real page
                if (position == 0) {
                    viewPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            viewPager.setCurrentItem(adapter.getItemCount(), false);
                        }
                    }, 300);
                    highlightDot(adapter.getItemCount() - 1);
                } else {
                    viewPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            viewPager.setCurrentItem(1, false);
                        }
                    }, 300);
                    highlightDot(0);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            // Exactly one dot is selected at a time; every other dot is cleared.
            private void highlightDot(int position) {
                for (int i = 0; i < dotContainer.getChildCount(); i++) {
                    dotContainer.getChildAt(i).setSelected(position == i);
                }
            }
        });

        // The first automatic advance waits 2 s; after that, each selected real page waits 5 s.
        viewPager.postDelayed(switchRunnable, 2000);

        // One dot per real page (5), not per pager page (7). The first dot is selected to match
        // starting position 1.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            dotContainer.addView(inflater.inflate(R.layout.view_onboarding_dot, dotContainer, false));
        }
        dotContainer.getChildAt(0).setSelected(true);
        // The user container stays hidden until onResume finds an authenticated user.
        userContainer.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This check runs on every resume, so a signed-in user sees the carousel and buttons
        // replaced by the user container and initialisation started again.
        if (getApp().getUserManager().isAuthenticated()) {
            registerButton.setVisibility(View.GONE);
            loginButton.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
            dotContainer.setVisibility(View.GONE);
            userContainer.setVisibility(View.VISIBLE);
            initializeUserData();
        }
    }

    /**
     * The placeholder avatar is set first and is replaced only when the cache lookup returns a
     * non-null bitmap.
     */
    private void initializeUserData() {
        userName.setText(getApp().getUserManager().getName());
        userAvatar.setImageResource(R.drawable.no_avatar);
        if (getApp().getUserManager().hasAvatar()) {
            getApp().getImageManager().getAvatarFromCache(getApp().getUserManager().getId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap result) {
                    if (result != null)
                        userAvatar.setImageBitmap(result);
                }
            });
        }

        // The loading view stays in mode 1 during initialisation. An error switches it to mode 2,
        // from which retry calls this method again.
        loadingView.setMode(1);

        // Navigation is held until at least 3 s after this point when init is fast. From 2000 ms
        // on, navigation is immediate, so runs between 2 s and 3 s are not padded.
        final long initStart = System.currentTimeMillis();
        getApp().initializeUserComponents(new App.InitializationListener() {
            @Override
            public void onSuccess() {
                long passed = System.currentTimeMillis() - initStart;
                // For example, 500 ms passed gives a 2500 ms delay, so navigation happens 3000 ms
                // after the start; 2500 ms passed navigates at once.
                if (passed < 2000) {
                    loadingView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            navigate(new FollowFragment());
                        }
                    }, 3000 - passed);
                } else {
                    navigate(new FollowFragment());
                }
            }

            @Override
            public void onError() {
                loadingView.setMode(2);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each button opens its own fragment, chosen by the clicked view's id; any other id is
        // ignored.
        switch (v.getId()) {
            case R.id.login_button:
                navigate(new LoginFragment());
                break;
            case R.id.register_button:
                navigate(new RegisterFragment());
                break;
        }
    }

    /**
     * Holds five real items but reports seven pages to the pager. getItemCount gives the real
     * count, which the fragment uses for the dots and the wrap-around targets.
     */
    private static class Adapter extends PagerAdapter {

        private List<Item> items;

        public Adapter() {
            items = new ArrayList<>();
            items.add(new Item(R.drawable.tab_learn, R.string.onboarding_title_learn, R.string.onboarding_message_learn));
            items.add(new Item(R.drawable.tab_play, R.string.onboarding_title_play, R.string.onboarding_message_play));
            items.add(new Item(R.drawable.tab_practice, R.string.onboarding_title_code, R.string.onboarding_message_code));
            items.add(new Item(R.drawable.tab_discuss, R.string.onboarding_title_discuss, R.string.onboarding_message_discuss));
            items.add(new Item(R.drawable.tab_profile, R.string.onboarding_title_profile, R.string.onboarding_message_profile));
        }

        // Two extra pages, one at each end, for seamless wrap-around
        @Override
        public int getCount() {
            return items.size() + 2;
        }

        public int getItemCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The key returned by instantiateItem is the page view itself, so identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewGroup rootView = (ViewGroup) LayoutInflater.from(container.getContext())
                    .inflate(R.layout.view_onboarding_item, container, false);
            // Maps pager positions to real items: 0 gives (5+0-1)%5 = 4, the last item; 1 gives 0;
            // 6 gives (5+6-1)%5 = 0. Adding items.size() keeps the value non-negative when
            // position is 0.
            position = (items.size() + position - 1) % items.size();
            Item item = items.get(position);

            ((ImageView) rootView.findViewById(R.id.onboarding_icon)).setImageResource(item.iconRes);
            ((TextView) rootView.findViewById(R.id.onboarding_title)).setText(item.titleRes);
            ((TextView) rootView.findViewById(R.id.onboarding_message)).setText(item.messageRes);

            container.addView(rootView);
            return rootView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added and returned as the page key.
            container.removeView((View) object);
        }

        /**
         * Holds the three resource ids one page binds: icon, title and message.
         */
        private static class Item {
            private int iconRes;
            private int titleRes;
            private int messageRes;

            public Item(int iconRes, int titleRes, int messageRes) {
                this.iconRes = iconRes;
                this.titleRes = titleRes;
                this.messageRes = messageRes;
            }

        }

    }
}
