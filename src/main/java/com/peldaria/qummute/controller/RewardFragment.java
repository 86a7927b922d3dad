/*
 * Shows one reward's details as a RecyclerView of sections and drives its redemption. The reward
 * comes from the fragment arguments, and onResume asks it to fetch. The EventBus handlers then
 * rebuild mListItems, the redeem button and the title when Reward.GotRewardMessage arrives, or
 * show an error dialog on failure. updateAdapter hands the list to RewardAdapter, which keeps one
 * holder per section in fragment fields; each holder fills its views from mReward when created,
 * and MapViewHolder works with updateMap to place location markers. Lifecycle callbacks are
 * forwarded to the MapView, and redeeming passes points, expiry and fulfillment checks before
 * opening the next fragment.
 */
package com.peldaria.qummute.controller;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BulletSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.LocateMe;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Reward;
import com.peldaria.qummute.view.BaseClickableSpan;
import com.peldaria.qummute.view.BaseURLSpan;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.HTML;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Relies on inherited helpers such as showActionBar, showFragment, clearBackStack, dismissFragment
 * and matchActivityBackgroundColor; the state below lives across view recreation unless
 * onDestroyView clears it.
 */
public class RewardFragment extends BaseFragment {
    private static final String TAG = "QM_RewardFragment";

    /**
     * Values stored in mListItems to say which sections appear and in what order. They equal the
     * matching RECYCLER_VIEW_TYPE_ values one for one, and onBindViewHolder depends on that when
     * it switches a list value against the view type constants.
     */
    private static final int LIST_ITEM_OFFER_AD = 1;
    private static final int LIST_ITEM_HEADER_DESCRIPTION = 2;
    private static final int LIST_ITEM_DESCRIPTION = 3;
    private static final int LIST_ITEM_HEADER_PROVIDER = 4;
    private static final int LIST_ITEM_PROVIDER = 5;
    private static final int LIST_ITEM_HEADER_LOCATIONS = 6;
    private static final int LIST_ITEM_LOCATIONS = 7;
    private static final int LIST_ITEM_HEADER_TERMS = 8;
    private static final int LIST_ITEM_TERMS = 9;
    private static final int LIST_ITEM_HEADER_RULE = 10;
    private static final int LIST_ITEM_RULE = 11;
    private static final int LIST_ITEM_FOOTER = 12;

    /**
     * View types returned by getItemViewType; onCreateViewHolder maps each to one cached holder,
     * and any unknown type falls to the footer.
     */
    private static final int RECYCLER_VIEW_TYPE_OFFER_AD = 1;
    private static final int RECYCLER_VIEW_TYPE_HEADER_DESCRIPTION = 2;
    private static final int RECYCLER_VIEW_TYPE_DESCRIPTION = 3;
    private static final int RECYCLER_VIEW_TYPE_HEADER_PROVIDER = 4;
    private static final int RECYCLER_VIEW_TYPE_PROVIDER = 5;
    private static final int RECYCLER_VIEW_TYPE_HEADER_LOCATIONS = 6;
    private static final int RECYCLER_VIEW_TYPE_LOCATIONS = 7;
    private static final int RECYCLER_VIEW_TYPE_HEADER_TERMS = 8;
    private static final int RECYCLER_VIEW_TYPE_TERMS = 9;
    private static final int RECYCLER_VIEW_TYPE_HEADER_RULE = 10;
    private static final int RECYCLER_VIEW_TYPE_RULE = 11;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 12;
    
    /**
     * Bundle key under which newInstance stores the Serializable reward and onCreate reads it
     * back.
     */
    private static final String ARGUMENT_REWARD = "reward";

    /**
     * Reward shown by this fragment. It is null when newInstance got null; onResume then neither
     * sets the title nor fetches, and swipe refresh just stops its spinner.
     */
    private Reward mReward;

    /**
     * One holder per section, created lazily by RewardAdapter.onCreateViewHolder and returned
     * again on later calls. This works because onGotRewardMessage adds each section value at most
     * once. onDestroyView drops them all, so a new view gets freshly built holders.
     */
    private OfferAdHolder mOfferAdView;
    private HeaderViewHolder mHeaderDescriptionView;
    private TextViewHolder mDescriptionView;
    private HeaderImageViewHolder mHeaderProviderView;
    private TextViewHolder mProviderView;
    private HeaderViewHolder mHeaderLocationsView;
    private MapViewHolder mLocationsView;
    private HeaderViewHolder mHeaderTermsView;
    private TextViewHolder mTermsView;
    private HeaderViewHolder mHeaderRuleView;
    private TextViewHolder mRuleView;
    private FooterViewHolder mFooterView;

    /**
     * Markers placed by updateMap. Null means not placed yet, and that is the guard that makes
     * updateMap add markers only once per view; onDestroyView resets it to null.
     */
    private List<Marker> mMarkers;
    
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private ProgressBar mRecyclerProgressBar;
    private TextView mEmptyListTextView;

    /**
     * Activity dialog hidden when a reward result or failure arrives and on pause, and dismissed
     * in onDestroyView.
     */
    private SystemActivityDialog mSystemActivityDialog;

    /**
     * Built on first use in checkToRedeemReward and then reused for later taps.
     */
    private AlertDialog mNoValidRedemptionOptionsDialog;
    private AlertDialog mNotEnoughPointsDialog;
    
    /**
     * Created once by updateAdapter and kept across view recreation; it is attached again when a
     * new RecyclerView has no adapter.
     */
    private RewardAdapter mAdapter;
    /**
     * Ordered section list rebuilt by onGotRewardMessage. The same list object is handed to
     * RewardAdapter, so edits here change the adapter's data at once, and only
     * notifyDataSetChanged or setAdapter makes the RecyclerView read it again.
     */
    private List<Integer> mListItems;

    private TextView mRedeemTextView;

    /**
     * Menu captured by the MenuProvider so that updateOptionsMenu can clear it later.
     */
    private Menu mOptionsMenu;

    /**
     * Set by the MapViewHolder constructor. Every lifecycle override forwards to it when it is
     * non-null, because a MapView needs those calls to work.
     */
    private MapView mMapView;

    /**
     * Kept from onCreateView because the adapter builds MapViewHolder later, and that holder
     * passes this bundle to MapView.onCreate.
     */
    private Bundle mSavedInstanceState;

    /**
     * Formats the expiry date for the expire warning dialog as abbreviated month, day and
     * four-digit year, with US month names.
     */
    private final SimpleDateFormat mExpireFormatter = new SimpleDateFormat("MMM d, yyyy", Locale.US);

    /**
     * mFragmentAnimating is true while an enter or exit animation runs. During that time
     * updateAdapter postpones creating the adapter and sets mRefreshAdapter, so onAnimationEnd can
     * do it.
     */
    private boolean mFragmentAnimating;
    private boolean mRefreshAdapter;

    /**
     * Picasso instance owned by this fragment: built in onCreate, shut down in onDestroy, and used
     * by the holders to load images.
     */
    private Picasso mPicasso;

    /**
     * Value returned by getFragmentContainerType.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    /**
     * Builds the fragment with the reward in its arguments. A null reward leaves the key out, and
     * onCreate then leaves mReward null.
     */
    public static RewardFragment newInstance(Reward reward) {
        Bundle args = new Bundle();
        if (reward != null) {
            args.putSerializable(ARGUMENT_REWARD, reward);
        }

        RewardFragment fragment = new RewardFragment();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read here, so mReward is set before onCreateView or any later lifecycle
        // method uses it.
        Bundle args = getArguments();

        if (args != null) {
            if (args.containsKey(ARGUMENT_REWARD)) {
                mReward = (Reward) args.getSerializable(ARGUMENT_REWARD);
            }
        }
        
        mListItems = new ArrayList<>();

        // Picasso is built only when an activity is attached; otherwise mPicasso stays null.
        if (getActivity() != null) {
            mPicasso = new Picasso.Builder(getActivity()).build();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with unregister in onDestroyView, so the MAIN-thread handlers below only run
        // while this fragment's views exist.
        EventBus.getDefault().register(this);

        // The bundle is kept for MapViewHolder, which the adapter creates after this method
        // returns.
        mSavedInstanceState = savedInstanceState;

        View view = inflater.inflate(R.layout.fragment_reward, container, false);
        matchActivityBackgroundColor(view);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.fragment_reward_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mRedeemTextView = view.findViewById(R.id.fragment_reward_redeem_textview);
        // The redeem button stays hidden until onGotRewardMessage decides the user can redeem.
        mRedeemTextView.setVisibility(View.GONE);

        mSwipeRefreshLayout = view.findViewById(R.id.fragment_reward_swipe_refresh_layout);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With no reward, or with a fetch already running, the spinner stops at once
                // instead of starting another fetch. Otherwise the got or failed handler stops it.
                if (mReward == null || mReward.isGettingReward()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                } else {
                    refreshReward();
                }
            }
        });

        mSystemActivityDialog = new SystemActivityDialog(getActivity());
        mEmptyListTextView = view.findViewById(R.id.fragment_reward_empty_textview);
        mRecyclerProgressBar = view.findViewById(R.id.progress_bar);
        // The progress bar shows until updateProgressBar sees that the fetch has finished.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        // The provider is tied to the view lifecycle at CREATED, so it is removed with the view.
        // Creating the menu only records it and clears it, so this screen contributes no menu
        // items, and selections report false as unhandled.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return view;
    }

    /**
     * Clears whatever items the activity menu holds; does nothing without an activity or before
     * the MenuProvider has supplied a menu.
     */
    private void updateOptionsMenu() {
        if (getActivity() != null) {
            if (mOptionsMenu != null) {
                mOptionsMenu.clear();
            }
        }
    }

    @Nullable
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Only real animation resources, where nextAnim is above 0, get the listener; otherwise
        // the default applies and mFragmentAnimating stays false.
        if (nextAnim > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                // Snapshot of mListItems taken when the animation starts, used at the end to see
                // whether the sections changed while it ran.
                List<Integer> listItems;

                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;

                    listItems = new ArrayList<>(mListItems);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;

                    // Acts only when updateAdapter was postponed during the animation.
                    if (mRefreshAdapter) {
                        boolean update = true;

                        // Counts as unchanged when the sizes match and every current item is in
                        // the snapshot, and then the update is skipped. Order is not compared: a
                        // snapshot of [1, 2, 3, 12] against [1, 2, 3, 12] skips, while the same
                        // snapshot against [1, 2, 3, 6, 7, 12] updates.
                        if (listItems != null && listItems.size() == mListItems.size()) {
                            HashSet<Integer> listHash = new HashSet<>(listItems);

                            if (listHash.containsAll(mListItems)) {
                                update = false;
                            }
                        }

                        if (update) {
                            updateAdapter();
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            return animation;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        showActionBar();
        updateOptionsMenu();

        // mMapView exists only after the locations holder has been created, so each forward is
        // guarded.
        if (mMapView != null) {
            mMapView.onResume();
        }

        // Runs on every resume, so the reward is fetched again each time the fragment returns to
        // the foreground.
        if (mReward != null) {
            setTitle();
            fetchReward();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mMapView != null) {
            mMapView.onPause();
        }

        // The activity dialog is hidden while the fragment is not resumed.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mMapView != null) {
            mMapView.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mMapView != null) {
            mMapView.onStop();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Shuts down and drops the Picasso instance built in onCreate.
        if (mPicasso != null) {
            mPicasso.shutdown();
            mPicasso = null;
        }

        if (mMapView != null) {
            // A NullPointerException from MapView.onDestroy is logged and swallowed, so the rest
            // of destruction still completes.
            try {
                mMapView.onDestroy();
            } catch (NullPointerException e) {
                Log.e(TAG, "Error while attempting MapView.onDestroy(), ignoring exception", e);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The holders reference views of the old layout. Clearing them makes onCreateViewHolder
        // build new ones for the next view, and clearing mMarkers lets updateMap place markers
        // again on the new map.
        mOfferAdView = null;
        mHeaderDescriptionView = null;
        mDescriptionView = null;
        mHeaderProviderView = null;
        mProviderView = null;
        mHeaderLocationsView = null;
        mLocationsView = null;
        mHeaderTermsView = null;
        mTermsView = null;
        mHeaderRuleView = null;
        mRuleView = null;
        mFooterView = null;

        mMarkers = null;

        mSystemActivityDialog.dismiss();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Both start the reward's own fetch with the current activity. This class updates its views
     * only in the two message handlers below.
     */
    private void fetchReward() {
        mReward.fetchReward(getActivity());
    }

    private void refreshReward() {
        mReward.fetchReward(getActivity());
    }

    /**
     * Runs on the main thread for each reward result. It rebuilds the section list in display
     * order: ad, description header and description always; then provider, locations, terms and
     * rules when their checks pass; the footer last. Each value is added at most once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotRewardMessage(Reward.GotRewardMessage gotRewardMessage) {
        mListItems.clear();
        mListItems.add(LIST_ITEM_OFFER_AD);
        mListItems.add(LIST_ITEM_HEADER_DESCRIPTION);
        mListItems.add(LIST_ITEM_DESCRIPTION);

        // Provider sections need both checkToShowRewardProvider to pass and a provider object.
        if (checkToShowRewardProvider()) {
            if (mReward.getProvider() != null) {
                mListItems.add(LIST_ITEM_HEADER_PROVIDER);
                mListItems.add(LIST_ITEM_PROVIDER);
            }
        }

        // The map section appears only for two or more locations. A single location is written
        // into the description text with a map link instead.
        if (mReward.getLocations() != null && mReward.getLocations().size() > 1) {
            mListItems.add(LIST_ITEM_HEADER_LOCATIONS);
            mListItems.add(LIST_ITEM_LOCATIONS);
        }

        // Terms get their own section unless the provider id is 1002. In that case TextViewHolder
        // already appends the terms to the description.
        if (mReward.getProvider() == null || mReward.getProvider().getProviderId() != 1002) {
            if (!mReward.getTerms().isEmpty()) {
                mListItems.add(LIST_ITEM_HEADER_TERMS);
                mListItems.add(LIST_ITEM_TERMS);
            }
        }

        // Either a non-empty rules list or a non-empty single rule string produces the rule
        // section. TextViewHolder prefers the single string when both exist.
        if (!mReward.getRules().isEmpty() || (mReward.getRule() != null && !mReward.getRule().isEmpty())) {
            mListItems.add(LIST_ITEM_HEADER_RULE);
            mListItems.add(LIST_ITEM_RULE);
        }

        mListItems.add(LIST_ITEM_FOOTER);

        // The fetch is over, so both spinners stop before the views update.
        mSystemActivityDialog.hide();
        mSwipeRefreshLayout.setRefreshing(false);

        // The redeem button is hidden for auto-entry rewards, for rewards with rules (single or
        // list), and when available points fall short. For example, 300 available against a cost
        // of 500 hides it.
        if (mReward.isAutoEntry() ||
                !mReward.getRules().isEmpty() ||
                (mReward.getRule() != null && !mReward.getRule().isEmpty()) ||
                mReward.getUserPointsAvailable() < mReward.getPoints()) {
            mRedeemTextView.setVisibility(View.GONE);
        } else {
            // Types 1 and 2 put the formatted point cost into their button text; any other type
            // uses the default text without points.
            String points = Format.get().points(mReward.getPoints());

            String redeemButtonText;

            if (mReward.getRewardType() == 1) {
                redeemButtonText = getString(R.string.reward_detail_redeem_points_small_promotion_button_text, points);
            } else if (mReward.getRewardType() == 2) {
                redeemButtonText = getString(R.string.reward_detail_redeem_points_small_volunteer_button_text, points);
            } else {
                redeemButtonText = getString(R.string.reward_detail_redeem_points_default_button_text);
            }

            mRedeemTextView.setVisibility(View.VISIBLE);
            mRedeemTextView.setText(redeemButtonText);
            // The listener is set again on each result, and each tap reads the current mReward
            // when it runs.
            mRedeemTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkToRedeemReward();
                }
            });
        }

        setTitle();
        updateUI();

        // Reported on every successful result, refreshes included, after the title and adapter are
        // updated.
        mReward.displayedOfferDetails(getActivity());
    }

    /**
     * Decides whether the provider sections may show. They never show for type 2, for fulfillment
     * mode 0, or for type 1 without locations. Otherwise they show when the provider or its name
     * is missing or blank, or when the name differs, ignoring case, from the branded app name. A
     * provider named the same as the app therefore hides them.
     */
    private boolean checkToShowRewardProvider() {
        if (mReward.getRewardType() == 2) {
            return false;
        } else if (mReward.getFulfillment().getMode() == 0) {
            return false;
        } else if (mReward.getRewardType() == 1 && (mReward.getLocations() == null || mReward.getLocations().isEmpty())) {
            return false;
        } else {
            if (mReward.getProvider() == null || mReward.getProvider().getName() == null || mReward.getProvider().getName().isEmpty() ||
                    !mReward.getProvider().getName().equalsIgnoreCase(Branding.get(getActivity()).getAppName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * On failure the spinners stop. With an activity attached, an error dialog is shown whose OK
     * button dismisses this fragment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetRewardMessage(Reward.FailedToGetRewardMessage failedToGetRewardMessage) {
        mSystemActivityDialog.hide();
        mSwipeRefreshLayout.setRefreshing(false);

        if (getActivity() != null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setTitle(getString(R.string.dialog_oops_title));
            dialogBuilder.setMessage(getString(R.string.reward_detail_not_found_error));
            dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dismissFragment();
                }
            });

            dialogBuilder.show();
        }
    }

    /**
     * Adds one marker per location with coordinates and frames the camera. It runs once per view,
     * and only when the holder, the MapView, the GoogleMap and an activity all exist. Both
     * MapViewHolder.bind and onMapReady call it, so whichever happens last does the work.
     */
    private void updateMap() {
        if (mMarkers == null && mLocationsView != null && mMapView != null && mLocationsView.getMap() != null && getActivity() != null) {
            mMarkers = new ArrayList<>();

            for (Location location : mReward.getLocations()) {
                // Locations without coordinates are skipped, so there can be fewer markers than
                // locations. Each marker uses the reward company as title and the location's
                // address as snippet.
                if (location.haveLatitudeAndLongitude()) {
                    MarkerOptions options = new MarkerOptions()
                            .draggable(false)
                            .title(mReward.getRewardCompany())
                            .snippet(location.getAddress().getAddress())
                            .position(location.getLatLng())
                            .icon(BitmapDescriptorFactory.fromBitmap(
                            BitmapFactory.decodeResource(
                                    getActivity().getResources(),
                                    R.drawable.marker_pin_small_promo
                            )));

                    // addMarker may return null; only returned markers are kept and counted.
                    Marker marker = mLocationsView.getMap().addMarker(options);

                    if (marker != null) {
                        mMarkers.add(marker);
                        marker.setVisible(true);
                    }
                }
            }

            // One marker centres the camera on it at zoom 16.5; two or more fit their bounds; none
            // leaves the camera untouched.
            if (mMarkers.size() == 1) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(mMarkers.get(0).getPosition(), 16.5F);
                mLocationsView.getMap().moveCamera(cameraUpdate);
            } else if (!mMarkers.isEmpty()) {
                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

                for (Marker marker : mMarkers) {
                    boundsBuilder.include(marker.getPosition());
                }

                LatLngBounds defaultBounds = boundsBuilder.build();

                // Widens the bounds by 5% of their span on each side. Latitudes 40.0 to 40.2 span
                // 0.2, giving a padding of 0.01 and a range of 39.99 to 40.21; longitude is padded
                // the same way.
                double padding = 0.05;
                double latitudePadding = Math.abs(defaultBounds.northeast.latitude - defaultBounds.southwest.latitude) * padding;
                double longitudePadding = Math.abs(defaultBounds.northeast.longitude - defaultBounds.southwest.longitude) * padding;

                LatLng northeast = new LatLng(defaultBounds.northeast.latitude + latitudePadding, defaultBounds.northeast.longitude + longitudePadding);
                LatLng southwest = new LatLng(defaultBounds.southwest.latitude - latitudePadding, defaultBounds.southwest.longitude - longitudePadding);

                boundsBuilder = new LatLngBounds.Builder();
                boundsBuilder.include(northeast);
                boundsBuilder.include(southwest);
                LatLngBounds bounds = boundsBuilder.build();

                // The pixel padding is 0 because the margin was already added in coordinates
                // above.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 0);
                mLocationsView.getMap().moveCamera(cameraUpdate);
            }
        }
    }

    /**
     * Title by reward type: the promotion title for 1, the volunteer title for 2, and empty for
     * any other type.
     */
    private void setTitle() {
        if (getActivity() != null) {
            switch (mReward.getRewardType()) {
                case 1:
                    getActivity().setTitle(getString(R.string.reward_detail_promotion_title));
                    break;
                case 2:
                    getActivity().setTitle(getString(R.string.reward_detail_volunteer_title));
                    break;
                default:
                    getActivity().setTitle("");
            }
        }
    }

    private void updateUI() {
        // Called after each result: first the loading state, then the sections.
        updateProgressBar();
        updateAdapter();
    }

    /**
     * While the reward reports a fetch in progress, the progress bar shows with empty text.
     * Afterwards it is hidden, and the text shows the error message only when the reward recorded
     * an error.
     */
    private void updateProgressBar() {
        if (mReward.isGettingReward()) {
            mEmptyListTextView.setText("");
            mRecyclerProgressBar.setVisibility(View.VISIBLE);
        } else {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);

            if (mReward.getErrorGettingReward() != null) {
                mEmptyListTextView.setText(getString(R.string.error_getting_reward_text));
            } else {
                mEmptyListTextView.setText("");
            }
        }
    }

    /**
     * Needs the fragment attached and a non-empty list. The first call creates the adapter with
     * stable ids, unless an animation is running; then mRefreshAdapter asks onAnimationEnd to try
     * again. Later calls reuse the adapter: a RecyclerView from a recreated view has no adapter
     * yet, so it is attached; otherwise the existing one is told the data changed.
     */
    private void updateAdapter() {
        if (isAdded()) {
            if (mListItems != null && !mListItems.isEmpty()) {
                if (mAdapter == null) {
                    if (!mFragmentAnimating) {
                        mAdapter = new RewardAdapter(mListItems);
                        mAdapter.setHasStableIds(true);
                        mRecyclerView.setAdapter(mAdapter);
                    } else {
                        mRefreshAdapter = true;
                    }
                } else {
                    if (mRecyclerView.getAdapter() == null) {
                        mAdapter.setListItems(mListItems);
                        mRecyclerView.setAdapter(mAdapter);
                    } else {
                        mAdapter.setListItems(mListItems);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Redemption needs print or mobile delivery; otherwise a cached no-options dialog shows. With
     * too few points, a cached dialog offers to record a trip, and type 2 uses its own message.
     * With enough points, a print reward flagged to warn and carrying an expiry date first asks
     * for confirmation; all other cases go straight to continueRedeeming.
     */
    private void checkToRedeemReward() {
        if (mReward.isPrint() || mReward.isMobile()) {
            // Only a cost strictly above the balance counts as short. A cost of 500 with exactly
            // 500 available proceeds.
            if (mReward.getPoints() > mReward.getUserPointsAvailable()) {
                if (mNotEnoughPointsDialog == null && getActivity() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.dialog_oops_title));
                    if (mReward.getRewardType() == 2) {
                        builder.setMessage(getString(R.string.reward_detail_volunteer_not_enough_trips_message));
                    } else {
                        builder.setMessage(getString(R.string.reward_detail_not_enough_points_message));
                    }
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.setPositiveButton(getString(R.string.reward_detail_not_enough_points_button_text), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            showRecordTrip();
                        }
                    });
                    
                    // Built once and reused on later taps; its message was chosen from the reward
                    // type at the first build.
                    mNotEnoughPointsDialog = builder.create();
                }

                mNotEnoughPointsDialog.show();
            } else {
                if (mReward.isWarnAboutExpiration() && mReward.isPrint() && mReward.getExpireDate() != null) {
                    // Built on every tap so that the message carries the reward's current expiry
                    // date, formatted by mExpireFormatter.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.reward_dialog_expire_title));
                    builder.setMessage(getString(R.string.reward_dialog_expire_message, mExpireFormatter.format(mReward.getExpireDate())));
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.setPositiveButton(getString(R.string.reward_dialog_expire_button_text), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            continueRedeeming();
                        }
                    });
                    builder.show();
                } else {
                    continueRedeeming();
                }
            }
        } else {
            if (mNoValidRedemptionOptionsDialog == null && getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.dialog_oops_title));
                builder.setMessage(getString(R.string.reward_detail_no_valid_redemption_options_message));
                builder.setNegativeButton(getString(R.string.ok), null);

                mNoValidRedemptionOptionsDialog = builder.create();
            }

            mNoValidRedemptionOptionsDialog.show();
        }
    }

    /**
     * Survey questions come first, starting the question flow at index 0. Without them,
     * fulfillment mode 0 picks the mail flow and any other mode the email flow. Each is opened
     * with showFragment's second argument true.
     */
    private void continueRedeeming() {
        if (mReward.getSurveyQuestions() != null && !mReward.getSurveyQuestions().isEmpty()) {
            showFragment(RewardQuestionFragment.newInstance(mReward, 0), true);
        } else {
            if (mReward.getFulfillment().getMode() == 0) {
                showFragment(RewardMailFragment.newInstance(mReward), true);
            } else {
                showFragment(RewardEmailFragment.newInstance(mReward), true);
            }
        }
    }

    /**
     * Factories for the spans that convertNRFunctionToClickableSpan attaches. Each span calls the
     * base onClick and then opens one screen through the show methods below.
     */
    private BaseClickableSpan gotoContactInfoClickableSpan() {
        return new BaseClickableSpan() {
            @Override
            public void onClick(View widget) {
                super.onClick(widget);
                showContactInfo();
            }
        };
    }

    private BaseClickableSpan gotoPhotoClickableSpan() {
        return new BaseClickableSpan() {
            @Override
            public void onClick(View widget) {
                super.onClick(widget);
                showPhoto();
            }
        };
    }

    private BaseClickableSpan gotoProfileClickableSpan() {
        return new BaseClickableSpan() {
            @Override
            public void onClick(View widget) {
                super.onClick(widget);
                showProfile();
            }
        };
    }

    private BaseClickableSpan gotoSupervisorClickableSpan() {
        return new BaseClickableSpan() {
            @Override
            public void onClick(View widget) {
                super.onClick(widget);
                showSupervisor();
            }
        };
    }

    private BaseClickableSpan gotoTripCalendarClickableSpan() {
        return new BaseClickableSpan() {
            @Override
            public void onClick(View widget) {
                super.onClick(widget);
                showTripCalendar();
            }
        };
    }

    /**
     * The show methods share one pattern: clear the back stack, build a MeFragment or
     * TripsFragment with fixed arguments, and switch the bottom navigation to it when an activity
     * is attached.
     */
    private void showContactInfo() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();

        clearBackStack();

        // Differs from the other MeFragment calls only in the position of its single true flag.
        MeFragment meFragment = MeFragment.newInstance(null, 0, 0, true, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
        if (activity != null) {
            activity.changeBottomNavFragment(meFragment);
        }
    }

    private void showPhoto() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();

        clearBackStack();

        MeFragment meFragment = MeFragment.newInstance(null, 0, 0, false, false, false, false, false, false, false, false,
                false, true, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
        if (activity != null) {
            activity.changeBottomNavFragment(meFragment);
        }
    }

    private void showProfile() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();

        clearBackStack();

        MeFragment meFragment = MeFragment.newInstance(null, 0, 0, false, false, false, false, false, false, false, false,
                false, false, true, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
        if (activity != null) {
            activity.changeBottomNavFragment(meFragment);
        }
    }

    private void showRecordTrip() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        
        clearBackStack();

        // Passes the current time as a new Date, along with fixed flags, -1 values and nulls.
        TripsFragment tripsFragment = TripsFragment.newInstance(false, false, false, true, false,  false, false, false, false, false, false, false, false, false, -1, -1, null, null, null, new Date(), -1);
        if (activity != null) {
            activity.changeBottomNavFragment(tripsFragment);
        }
    }

    private void showSupervisor() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();

        clearBackStack();

        MeFragment meFragment = MeFragment.newInstance(null, 0, 0, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, true, false, false, false, false,
                false);
        if (activity != null) {
            activity.changeBottomNavFragment(meFragment);
        }
    }

    private void showTripCalendar() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();

        clearBackStack();

        // Same call shape as showRecordTrip, with a different single flag set to true.
        TripsFragment tripsFragment = TripsFragment.newInstance(false, false, false, false, false,  false, false, false, true, false, false, false, false, false, -1, -1, null, null, null, new Date(), -1);
        if (activity != null) {
            activity.changeBottomNavFragment(tripsFragment);
        }
    }

    /**
     * Adapter over the fragment's section list. The item count is the list size, and each view
     * type comes from mapping a list value to its RECYCLER_VIEW_TYPE_ constant.
     */
    private class RewardAdapter extends RecyclerView.Adapter<RewardHolder> {
        private List<Integer> mListItems;

        private RewardAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @Override
        public RewardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // A holder is created once per type and returned again on later calls for that type;
            // the parent is used only to supply layout params at inflation.
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_OFFER_AD:
                    if (mOfferAdView == null) {
                        mOfferAdView = new OfferAdHolder(inflater, parent);
                    }

                    return mOfferAdView;
                case RECYCLER_VIEW_TYPE_HEADER_DESCRIPTION:
                    if (mHeaderDescriptionView == null) {
                        mHeaderDescriptionView = new HeaderViewHolder(inflater, parent, RECYCLER_VIEW_TYPE_HEADER_DESCRIPTION);
                    }

                    return mHeaderDescriptionView;
                case RECYCLER_VIEW_TYPE_DESCRIPTION:
                    if (mDescriptionView == null) {
                        mDescriptionView = new TextViewHolder(inflater, parent, RECYCLER_VIEW_TYPE_DESCRIPTION);
                    }

                    return mDescriptionView;
                case RECYCLER_VIEW_TYPE_HEADER_PROVIDER:
                    if (mHeaderProviderView == null) {
                        mHeaderProviderView = new HeaderImageViewHolder(inflater, parent, RECYCLER_VIEW_TYPE_HEADER_PROVIDER);
                    }

                    return mHeaderProviderView;
                case RECYCLER_VIEW_TYPE_PROVIDER:
                    if (mProviderView == null) {
                        mProviderView = new TextViewHolder(inflater, parent, RECYCLER_VIEW_TYPE_PROVIDER);
                    }

                    return mProviderView;
                case RECYCLER_VIEW_TYPE_HEADER_LOCATIONS:
                    if (mHeaderLocationsView == null) {
                        mHeaderLocationsView = new HeaderViewHolder(inflater, parent, RECYCLER_VIEW_TYPE_HEADER_LOCATIONS);
                    }

                    return mHeaderLocationsView;
                case RECYCLER_VIEW_TYPE_LOCATIONS:
                    if (mLocationsView == null) {
                        mLocationsView = new MapViewHolder(inflater, parent);
                    }

                    return mLocationsView;
                case RECYCLER_VIEW_TYPE_HEADER_TERMS:
                    if (mHeaderTermsView == null) {
                        mHeaderTermsView = new HeaderViewHolder(inflater, parent, RECYCLER_VIEW_TYPE_HEADER_TERMS);
                    }

                    return mHeaderTermsView;
                case RECYCLER_VIEW_TYPE_TERMS:
                    if (mTermsView == null) {
                        mTermsView = new TextViewHolder(inflater, parent, RECYCLER_VIEW_TYPE_TERMS);
                    }

                    return mTermsView;
                case RECYCLER_VIEW_TYPE_HEADER_RULE:
                    if (mHeaderRuleView == null) {
                        mHeaderRuleView = new HeaderViewHolder(inflater, parent, RECYCLER_VIEW_TYPE_HEADER_RULE);
                    }

                    return mHeaderRuleView;
                case RECYCLER_VIEW_TYPE_RULE:
                    if (mRuleView == null) {
                        mRuleView = new TextViewHolder(inflater, parent, RECYCLER_VIEW_TYPE_RULE);
                    }

                    return mRuleView;
                // Any other type, RECYCLER_VIEW_TYPE_FOOTER included, gets the footer holder.
                default:
                    if (mFooterView == null) {
                        mFooterView = new FooterViewHolder(inflater, parent);
                    }

                    return mFooterView;
            }
        }

        @Override
        public void onBindViewHolder(RewardHolder holder, int position) {
            // Switches on the list value itself against the view type constants, which works
            // because both constant sets share the numbers 1 to 12. Binding goes through the
            // fragment's holder field rather than the holder argument; under one holder per type
            // these are the same object.
            int viewType = mListItems.get(position);

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_OFFER_AD:
                    mOfferAdView.bind(viewType);
                    break;
                case RECYCLER_VIEW_TYPE_HEADER_DESCRIPTION:
                    mHeaderDescriptionView.bind(viewType);
                    break;
                case RECYCLER_VIEW_TYPE_DESCRIPTION:
                    mDescriptionView.bind(viewType);
                    break;
                case RECYCLER_VIEW_TYPE_HEADER_PROVIDER:
                    mHeaderProviderView.bind(viewType);
                    break;
                case RECYCLER_VIEW_TYPE_PROVIDER:
                    mProviderView.bind(viewType);
                    break;
                case RECYCLER_VIEW_TYPE_HEADER_LOCATIONS:
                    mHeaderLocationsView.bind(viewType);
                    break;
                case RECYCLER_VIEW_TYPE_LOCATIONS:
                    mLocationsView.bind(viewType);
                    break;
                case RECYCLER_VIEW_TYPE_HEADER_TERMS:
                    mHeaderTermsView.bind(viewType);
                    break;
                case RECYCLER_VIEW_TYPE_TERMS:
                    mTermsView.bind(viewType);
                    break;
                case RECYCLER_VIEW_TYPE_HEADER_RULE:
                    mHeaderRuleView.bind(viewType);
                    break;
                case RECYCLER_VIEW_TYPE_RULE:
                    mRuleView.bind(viewType);
                    break;
                case RECYCLER_VIEW_TYPE_FOOTER:
                    mFooterView.bind(viewType);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        /**
         * Unknown list values map to the footer type.
         */
        @Override
        public int getItemViewType(int position) {
            int item = mListItems.get(position);
            
            switch (item) {
                case LIST_ITEM_OFFER_AD:
                    return RECYCLER_VIEW_TYPE_OFFER_AD;
                case LIST_ITEM_HEADER_DESCRIPTION:
                    return RECYCLER_VIEW_TYPE_HEADER_DESCRIPTION;
                case LIST_ITEM_DESCRIPTION:
                    return RECYCLER_VIEW_TYPE_DESCRIPTION;
                case LIST_ITEM_HEADER_PROVIDER:
                    return RECYCLER_VIEW_TYPE_HEADER_PROVIDER;
                case LIST_ITEM_PROVIDER:
                    return RECYCLER_VIEW_TYPE_PROVIDER;
                case LIST_ITEM_HEADER_LOCATIONS:
                    return RECYCLER_VIEW_TYPE_HEADER_LOCATIONS;
                case LIST_ITEM_LOCATIONS:
                    return RECYCLER_VIEW_TYPE_LOCATIONS;
                case LIST_ITEM_HEADER_TERMS:
                    return RECYCLER_VIEW_TYPE_HEADER_TERMS;
                case LIST_ITEM_TERMS:
                    return RECYCLER_VIEW_TYPE_TERMS;
                case LIST_ITEM_HEADER_RULE:
                    return RECYCLER_VIEW_TYPE_HEADER_RULE;
                case LIST_ITEM_RULE:
                    return RECYCLER_VIEW_TYPE_RULE;
                default:
                    return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        /**
         * Only replaces the list reference; callers still need to notify the adapter or set it on
         * the RecyclerView.
         */
        public void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }
    }

    /**
     * Base holder that inflates the given layout with the parent's params and registers itself as
     * a click listener that does nothing.
     */
    private abstract static class RewardHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {

        private RewardHolder(LayoutInflater inflater, ViewGroup parent, int layoutId) {
            super(inflater.inflate(layoutId, parent, false));
            itemView.setOnClickListener(this);
        }

        /**
         * Tags the item view with its view type. Subclasses declare their own private bind with
         * the same signature, and calls through the typed fields reach those versions, each of
         * which calls this one to keep the tag.
         */
        private void bind(int viewType) {
            itemView.setTag(viewType);
        }

        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Top image holder: for provider id 1002 it shows the reward logo on a padded white
     * background, otherwise the reward ad.
     */
    private class OfferAdHolder extends RewardHolder {
        private final ImageView mImageView;
        private final ProgressBar mProgressBar;

        private OfferAdHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_reward_offer_ad);

            mImageView = itemView.findViewById(R.id.list_item_reward_offer_ad_imageview);
            mProgressBar = itemView.findViewById(R.id.progress_bar);

            // The spinner shows until Picasso reports success or error.
            mProgressBar.setVisibility(View.VISIBLE);

            itemView.setClickable(false);
            mImageView.setClickable(false);
            mProgressBar.setClickable(false);
        }

        private void bind(int viewType) {
            super.bind(viewType);

            // Width is the device width capped at 600, then scaled; height keeps a 1.2 to 1 ratio.
            // A width that scales to 900 gives a height of 750. Provider 1002 replaces the height
            // with a scaled 160.
            float width = Math.min(Device.deviceWidth(), 600);
            width = Device.scaledDimension(width);

            float height = width / 1.2F;

            if (mReward.getProvider() != null && mReward.getProvider().getProviderId() == 1002) {
                height = 160;

                height = Device.scaledDimension(height);

                if (getActivity() != null) {
                    mImageView.setBackgroundColor(getActivity().getColor(R.color.coupon_white));
                }

                float padding = 20;

                padding = Device.scaledDimension(padding);

                mImageView.setPadding((int)padding, (int)padding, (int)padding, (int)padding);
            }

            mImageView.getLayoutParams().width = (int) width;
            mImageView.getLayoutParams().height = (int) height;

            // Devices narrower than 600 drop the image's top margin.
            if (Device.deviceWidth() < 600) {
                ((ViewGroup.MarginLayoutParams)mImageView.getLayoutParams()).topMargin = 0;
            }
            mImageView.requestLayout();

            // The image loads on every bind. On success the reward records that its ad was
            // displayed; on error only the spinner is hidden.
            if (mReward.getProvider() != null && mReward.getProvider().getProviderId() == 1002) {
                mPicasso.load(mReward.getLogo()).into(mImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        mProgressBar.setVisibility(View.INVISIBLE);
                        mReward.displayedOfferAd(getActivity());
                    }

                    @Override
                    public void onError(Exception e) {
                        mProgressBar.setVisibility(View.INVISIBLE);
                    }
                });
            } else {
                mPicasso.load(mReward.getAd()).into(mImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        mProgressBar.setVisibility(View.INVISIBLE);
                        mReward.displayedOfferAd(getActivity());
                    }

                    @Override
                    public void onError(Exception e) {
                        mProgressBar.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }
    }

    /**
     * Map section holder. Its constructor sets the fragment-wide mMapView, which the lifecycle
     * overrides then drive.
     */
    private class MapViewHolder extends RewardHolder implements OnMapReadyCallback {
        private GoogleMap mMap;

        public GoogleMap getMap() {
            return mMap;
        }

        private MapViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_reward_locations);

            itemView.setClickable(false);

            mMapView = itemView.findViewById(R.id.list_item_reward_locations_mapview);
            mMapView.setVisibility(View.INVISIBLE);
            // MapView.onCreate runs with the bundle saved in onCreateView before getMapAsync. The
            // view stays invisible until onMapReady.
            mMapView.onCreate(mSavedInstanceState);
            mMapView.getMapAsync(this);
        }

        private void bind(int viewType) {
            super.bind(viewType);
            // Places markers here when the map was already ready before this bind.
            updateMap();
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            mMap = googleMap;

            // Turns off the toolbar, indoor picker, my-location button, compass, tilt and rotate;
            // the click listener below does nothing.
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setIndoorLevelPickerEnabled(false);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setCompassEnabled(false);
            mMap.getUiSettings().setTiltGesturesEnabled(false);
            mMap.getUiSettings().setRotateGesturesEnabled(false);

            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                }
            });

            // The my-location layer is enabled only when LocateMe reports location services on.
            if (LocateMe.get(getActivity()).locationServicesOn(getActivity())) {
                mMap.setMyLocationEnabled(true);
            }

            // Places markers when bind ran before the map was ready; the mMarkers guard stops a
            // second run.
            updateMap();

            mMapView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Text section holder. Its content is chosen by view type and set once in the constructor,
     * while bind only tags the view. LinkMovementMethod lets the URL and clickable spans respond
     * to taps.
     */
    private class TextViewHolder extends RewardHolder {
        @SuppressLint("NewApi")
        private TextViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
            super(inflater, parent, R.layout.list_item_reward);
            
            TextView description = itemView.findViewById(R.id.list_item_reward_description_textview);
            description.setMovementMethod(LinkMovementMethod.getInstance());
            itemView.setClickable(false);

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_DESCRIPTION:
                    StringBuilder builder = new StringBuilder();

                    // For provider id 1002, name, details and terms are merged into one paragraph.
                    // The name is left out when the lowercased, trimmed details already contain
                    // the lowercased, trimmed name.
                    if (mReward.getProvider() != null && mReward.getProvider().getProviderId() == 1002) {
                        if (mReward.getName() != null && !mReward.getName().isEmpty() &&
                                mReward.getDetails() != null && !mReward.getDetails().isEmpty()) {
                            String normalizedName = mReward.getName().toLowerCase().trim();
                            String normalizedDescription = mReward.getDetails().toLowerCase().trim();

                            if (!normalizedDescription.contains(normalizedName)) {
                                builder.append(mReward.getNameSpanned());
                                builder.append(". ");
                            }
                        }

                        if (mReward.getDetails() != null && !mReward.getDetails().isEmpty()) {
                            builder.append(mReward.getDetailsSpanned());
                            // Ends the details with a period when the last character is not one,
                            // so 'Free coffee' becomes 'Free coffee.' followed by the space added
                            // below.
                            if (!builder.substring(builder.length() - 1).contains(".")) {
                                builder.append(".");
                            }

                            builder.append(" ");
                        }

                        if (mReward.getTerms() != null && !mReward.getTerms().isEmpty()) {
                            builder.append(mReward.getTermsSpanned());
                            builder.append(" ");
                        }
                    } else {
                        if (mReward.getDetails() != null && !mReward.getDetails().isEmpty()) {
                            builder.append(mReward.getDetailsSpanned());
                            builder.append(" ");
                        }
                    }

                    String urlString = null;
                    String addressString = null;

                    // The website text is appended as returned by
                    // HTML.removeURLProtocolFromString, and later linked to the website string as
                    // stored on the reward.
                    if (mReward.getWebsite() != null && !mReward.getWebsite().isEmpty()) {
                        urlString = HTML.get(getActivity()).removeURLProtocolFromString(mReward.getWebsite());
                        builder.append(urlString);
                    }

                    // Exactly one location adds an availability line built from its formatted
                    // description; more locations get the map section instead.
                    if (mReward.getLocations() != null && mReward.getLocations().size() == 1) {
                        addressString = mReward.getLocations().get(0).formattedDescription();

                        builder.append("\n\n");
                        builder.append(getString(R.string.reward_offer_detail_offer_available_at_1_location, addressString));
                        builder.append(". ");
                    }

                    // Spans are placed on the first occurrence of each string in the finished
                    // text. A string that also appears earlier in the details gets the link at
                    // that earlier spot.
                    if (urlString != null || addressString != null) {
                        String string = builder.toString();

                        SpannableString spannableString = new SpannableString(string);
                        if (urlString != null && !urlString.isEmpty()) {
                            int urlStringIndex = string.indexOf(urlString);
                            int urlStartLocation = (urlStringIndex);
                            int urlEndLocation = (urlStartLocation + urlString.length());
                            spannableString.setSpan(new BaseURLSpan(mReward.getWebsite()), urlStartLocation, urlEndLocation, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        if (addressString != null && !addressString.isEmpty() && mReward.getLocations() != null && !mReward.getLocations().isEmpty()) {
                            // The address links to a map search URL built from the URI-encoded
                            // formatted description of the first location.
                            int addressStringIndex = string.indexOf(addressString);
                            int addressStartLocation = (addressStringIndex);
                            int addressEndLocation = (addressStartLocation + addressString.length());

                            String mapURL = "https://www.google.com/maps/search/?api=1&query=" + Uri.encode(mReward.getLocations().get(0).formattedDescription());
                            spannableString.setSpan(new BaseURLSpan(mapURL), addressStartLocation, addressEndLocation, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        description.setText(spannableString);
                    } else {
                        description.setText(builder.toString());
                    }

                    break;
                case RECYCLER_VIEW_TYPE_PROVIDER:
                    // Provider description, or empty text when it is missing or blank.
                    if (mReward.getProvider() != null && mReward.getProvider().getProviderDescription() != null && !mReward.getProvider().getProviderDescription().isEmpty()) {
                        description.setText(mReward.getProvider().getProviderDescription());
                    } else {
                        description.setText("");
                    }

                    break;
                case RECYCLER_VIEW_TYPE_TERMS:
                    description.setText(mReward.getTermsSpanned());

                    break;
                case RECYCLER_VIEW_TYPE_RULE:
                    // A single rule string wins over the rules list, and each goes through
                    // convertNRFunctionToClickableSpan. The list gets a sub-header chosen by
                    // reward type, a blank line, and one bulleted line per rule with a 25-pixel
                    // bullet gap.
                    if (mReward.getRule() != null && !mReward.getRule().isEmpty()) {
                        description.setText(convertNRFunctionToClickableSpan(new SpannableString(mReward.getRule())));
                    } else if (!mReward.getRules().isEmpty()) {
                        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder("");

                        if (mReward.getRewardType() == 2) {
                            spannableStringBuilder.append(getString(R.string.reward_detail_volunteer_description_section_sub_header_text));
                        } else {
                            spannableStringBuilder.append(getString(R.string.reward_detail_description_section_sub_header_text));
                        }

                        spannableStringBuilder.append("\n\n");

                        for (String rule : mReward.getRules()) {
                            SpannableString spannableString = convertNRFunctionToClickableSpan(new SpannableString(rule));

                            BulletSpan bulletSpan = new BulletSpan(25);
                            spannableString.setSpan(bulletSpan, 0, spannableString.toString().length(), 0);
                            spannableStringBuilder.append(spannableString);
                            spannableStringBuilder.append(new SpannableString("\n"));
                        }

                        description.setText(spannableStringBuilder);
                    }

                    // Rule text is drawn in the coupon black colour whenever an activity is
                    // attached.
                    if (getActivity() != null) {
                        description.setTextColor(getActivity().getColor(R.color.coupon_black));
                    }

                    break;
            }
        }

        // Strips the HTML of an NR_ link and makes its text open the matching in-app screen.
        private SpannableString convertNRFunctionToClickableSpan(SpannableString spannableString) {
            // The nr_ search is case-insensitive through the lowercased copy, but the screen is
            // chosen by case-sensitive NR_goto names in a fixed order. Only the first nr_
            // occurrence is handled. Example: a rule with an anchor whose href is NR_gotoPhoto and
            // whose text is 'add a photo' gives contents 'add a photo', which gets the photo span
            // after the HTML is stripped.
            String spannableStringLowerCase = spannableString.toString().toLowerCase();
            int start = spannableStringLowerCase.indexOf("nr_");
            // Each marker must follow the previous one: a '>' after nr_, then a '<' after it with
            // at least one character between. Otherwise the string comes back unchanged.
            if (start != -1) {
                int contentStart = spannableStringLowerCase.indexOf(">", start) + 1;
                if (contentStart > start) {
                    int end = spannableStringLowerCase.indexOf("<", contentStart);
                    if (end > contentStart) {
                        String contents = spannableString.toString().substring(contentStart, end);

                        BaseClickableSpan clickableSpan = null;
                        if (spannableString.toString().contains("NR_gotoContactInfo")) {
                            clickableSpan = gotoContactInfoClickableSpan();
                        } else if (spannableString.toString().contains("NR_gotoPhoto")) {
                            clickableSpan = gotoPhotoClickableSpan();
                        } else if (spannableString.toString().contains("NR_gotoProfile")) {
                            clickableSpan = gotoProfileClickableSpan();
                        } else if (spannableString.toString().contains("NR_gotoSupervisor")) {
                            clickableSpan = gotoSupervisorClickableSpan();
                        } else if (spannableString.toString().contains("NR_gotoTripCalendar")) {
                            clickableSpan = gotoTripCalendarClickableSpan();
                        }

                        // Without a known NR_goto name, the string is returned with its HTML
                        // intact. With one, the HTML-stripped text is searched for the link text
                        // and left without a span if it is not found.
                        if (clickableSpan != null) {
                            spannableString = SpannableString.valueOf(HTML.removeHTMLFromString(spannableString.toString()));
                            int spanStart = spannableString.toString().indexOf(contents);

                            if (spanStart != -1) {
                                spannableString.setSpan(clickableSpan, spanStart, spanStart + contents.length(), 0);
                            }
                        }
                    }
                }
            }

            return spannableString;
        }

        private void bind(int viewType) {
            super.bind(viewType);
        }
    }

    /**
     * Header holder whose text is set once in the constructor according to the view type.
     */
    private class HeaderViewHolder extends RewardHolder {
        @SuppressLint("NewApi")
        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
            super(inflater, parent,  R.layout.list_item_reward_header);

            TextView header = itemView.findViewById(R.id.list_item_reward_header_textview);

            itemView.setClickable(false);
            header.setClickable(false);

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_HEADER_DESCRIPTION:
                    // Provider id 1002 with a company name shows the company. Otherwise it shows
                    // the reward name, with a leading company name and the three characters after
                    // it cut off.
                    if (mReward.getProvider() != null && mReward.getProvider().getProviderId() == 1002 && mReward.getRewardCompany() != null && !mReward.getRewardCompany().isEmpty()) {
                        header.setText(mReward.getRewardCompany());
                    } else {
                        if (mReward.getName() != null && mReward.getRewardCompany() != null) {
                            // The trim writes back into mReward through setName, so every later
                            // use of the name sees it. With name 'Cafe - Free coffee' and company
                            // 'Cafe': index 0, lengths 18 and 4, 18 is at least 7, so the name
                            // becomes 'Free coffee'. Names shorter than the company length plus 3
                            // stay unchanged.
                            int indexOfRewardCompanyInName = mReward.getName().indexOf(mReward.getRewardCompany());
                            if (indexOfRewardCompanyInName == 0) {
                                int rewardNameLength = mReward.getName().length();
                                int rewardCompanyNameLength = mReward.getRewardCompany().length();
                                String trimmedName = "";

                                if (rewardNameLength >= rewardCompanyNameLength + 3) {
                                    trimmedName = mReward.getName().substring(rewardCompanyNameLength + 3);
                                    mReward.setName(trimmedName);
                                }
                            }
                        }

                        header.setText(mReward.getNameSpanned());
                    }

                    break;
                case RECYCLER_VIEW_TYPE_HEADER_LOCATIONS:
                    CharSequence locationsSummary = "";

                    // One location quotes its address, more locations state the count formatted by
                    // Format, and none leaves the header empty.
                    if (mReward.getLocations() != null) {
                        if (mReward.getLocations().size() == 1) {
                            locationsSummary = getString(R.string.reward_offer_detail_offer_available_at_1_location, mReward.getLocations().get(0).getAddress().getAddress());
                        } else if (mReward.getLocations().size() > 1) {
                            locationsSummary = getString(R.string.reward_offer_detail_offer_available_at_multiple_locations, Format.get().integer(mReward.getLocations().size()));
                        }
                    }

                    header.setText(locationsSummary);
                    break;
                case RECYCLER_VIEW_TYPE_HEADER_TERMS:
                    header.setText(getString(R.string.reward_detail_terms_section_header_text));
                    break;
                case RECYCLER_VIEW_TYPE_HEADER_RULE:
                    header.setText(getString(R.string.reward_detail_description_section_header_text));
                    break;
            }
        }

        private void bind(int viewType) {
            super.bind(viewType);
        }
    }

    /**
     * Provider header that loads the provider's coupon logo once in the constructor. Load results
     * are ignored, and nothing loads when the logo is missing or empty.
     */
    private class HeaderImageViewHolder extends RewardHolder {
        private HeaderImageViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
            super(inflater, parent,  R.layout.list_item_reward_header_image);

            ImageView header = itemView.findViewById(R.id.list_item_reward_header_imageview);

            itemView.setClickable(false);
            header.setClickable(false);

            if (viewType == RECYCLER_VIEW_TYPE_HEADER_PROVIDER &&
                    mReward.getProvider() != null &&
                    mReward.getProvider().getLogoCoupon() != null &&
                    !mReward.getProvider().getLogoCoupon().isEmpty()) {

                mPicasso.load(mReward.getProvider().getLogoCoupon()).into(header, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {
                    }
                });
            }
        }

        private void bind(int viewType) {
            super.bind(viewType);
        }
    }

    /**
     * Footer holder with no content of its own beyond its layout.
     */
    private class FooterViewHolder extends RewardHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_reward_footer);

            itemView.setClickable(false);
        }

        private void bind(int viewType) {
            super.bind(viewType);
        }
    }

    /**
     * Gives the class's log tag.
     */
    @Override
    public String getTAG() {
        return TAG;
    }
    
    /**
     * Gives the container type constant declared above.
     */
    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }
}
