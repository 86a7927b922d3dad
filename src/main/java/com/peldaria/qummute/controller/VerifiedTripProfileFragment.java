/*
 * Presents a scrollable form to create, view or edit one verified trip profile. The form covers
 * the mode of transport, optional transit agencies, origin and destination with a map and computed
 * route, rideshare members, commuting and round-trip answers, and a name. When a resume is not
 * flagged by mDontRefresh and the account is set up, an EventBus chain runs: minimum distances,
 * then record-trip info, then transit feeds. It ends by copying the stored profile into the
 * selection fields and deriving the visible rows from them. Each edit updates a selection field
 * and calls updateSectionsAndAnimate. Saving walks checkToSave, checkMinTripDistance,
 * warnIfLongTrip, fetchSolvaRenUserToken and saveVerifiedTripProfile, and any step can stop with a
 * callout or alert.
 */
package com.peldaria.qummute.controller;

import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.icu.text.ListFormatter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.GTFSFeed;
import com.peldaria.qummute.model.GTFSFeeds;
import com.peldaria.qummute.model.LocateMe;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Member;
import com.peldaria.qummute.model.Route;
import com.peldaria.qummute.model.RoutePolyline;
import com.peldaria.qummute.model.TrackMe;
import com.peldaria.qummute.model.TripMode;
import com.peldaria.qummute.model.TripModes;
import com.peldaria.qummute.model.TripValidations;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.model.VerifiedTripProfile;
import com.peldaria.qummute.model.VerifiedTripProfiles;
import com.peldaria.qummute.view.BaseClickableSpan;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import com.peldaria.qummute.view.BaseTextViewButton;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.Format;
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
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Holds all form state in its own fields. The nested view holders are inner classes that read and
 * write those fields directly, so the row widgets act on the same selections the save code reads.
 * The public changed* methods take new members, locations and agencies from outside and fold them
 * into that state.
 */
public class VerifiedTripProfileFragment extends BaseFragment {
    private static final String TAG = "QM_VerTripProfFragment";

    /**
     * Value returned by getFragmentContainerType; public so code outside the class can read it
     * without an instance.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    /**
     * Bundle keys written by newInstance and read by onCreate; the profile key is left out when a
     * new profile is being created.
     */
    private static final String ARGUMENT_VERIFIED_TRIP_PROFILE = "verified_trip_profile";
    private static final String ARGUMENT_CAN_EDIT = "can_edit";

    /**
     * Adapter view types, one per LIST_ITEM_ constant. getItemViewType maps a list item to its
     * view type by a switch, and each value equals the list item plus 100, e.g. LIST_ITEM_MAP 8
     * becomes RECYCLER_VIEW_TYPE_MAP 108. onCreateViewHolder switches on these values to pick
     * which cached holder to return.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER_MODE = 102;
    private static final int RECYCLER_VIEW_TYPE_MODE = 103;
    private static final int RECYCLER_VIEW_TYPE_TRANSIT_AGENCY = 104;
    private static final int RECYCLER_VIEW_TYPE_HEADER_ROUTE = 105;
    private static final int RECYCLER_VIEW_TYPE_ORIGIN = 106;
    private static final int RECYCLER_VIEW_TYPE_DESTINATION = 107;
    private static final int RECYCLER_VIEW_TYPE_MAP = 108;
    private static final int RECYCLER_VIEW_TYPE_MAP_FOOTER = 109;
    private static final int RECYCLER_VIEW_TYPE_HEADER_MEMBERS = 110;
    private static final int RECYCLER_VIEW_TYPE_HEADER_MEMBERS_INSTRUCTIONS = 111;
    private static final int RECYCLER_VIEW_TYPE_MEMBERS = 112;
    private static final int RECYCLER_VIEW_TYPE_HEADER_DETAILS = 113;
    private static final int RECYCLER_VIEW_TYPE_COMMUTING = 114;
    private static final int RECYCLER_VIEW_TYPE_ROUND_TRIP = 115;
    private static final int RECYCLER_VIEW_TYPE_NAME = 116;
    private static final int RECYCLER_VIEW_TYPE_FOOTER_DETAILS = 117;
    private static final int RECYCLER_VIEW_TYPE_BUTTON_SAVE = 118;
    private static final int RECYCLER_VIEW_TYPE_BUTTON_EDIT = 119;
    private static final int RECYCLER_VIEW_TYPE_BUTTON_DELETE = 120;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 121;

    /**
     * Row identifiers stored in mListItems in display order. updateSectionsAndAnimate builds the
     * list from them, the position diff compares them, showError looks rows up by them, and bind
     * stores them as the item view tag.
     */
    private static final int LIST_ITEM_HEADER_MODE = 2;
    private static final int LIST_ITEM_MODE = 3;
    private static final int LIST_ITEM_TRANSIT_AGENCY = 4;
    private static final int LIST_ITEM_HEADER_ROUTE = 5;
    private static final int LIST_ITEM_ORIGIN = 6;
    private static final int LIST_ITEM_DESTINATION = 7;
    private static final int LIST_ITEM_MAP = 8;
    private static final int LIST_ITEM_MAP_FOOTER = 9;
    private static final int LIST_ITEM_HEADER_MEMBERS = 10;
    private static final int LIST_ITEM_HEADER_MEMBERS_INSTRUCTIONS = 11;
    private static final int LIST_ITEM_MEMBERS = 12;
    private static final int LIST_ITEM_HEADER_DETAILS = 13;
    private static final int LIST_ITEM_COMMUTING = 14;
    private static final int LIST_ITEM_ROUND_TRIP = 15;
    private static final int LIST_ITEM_NAME = 16;
    private static final int LIST_ITEM_FOOTER_DETAILS = 17;
    private static final int LIST_ITEM_BUTTON_SAVE = 18;
    private static final int LIST_ITEM_BUTTON_EDIT = 19;
    private static final int LIST_ITEM_BUTTON_DELETE = 20;
    private static final int LIST_ITEM_FOOTER = 21;

    /**
     * Three-state answers for the commuting and round-trip radio groups. RADIO_UNSELECTED hides
     * the rows that follow and blocks checkToSave; only RADIO_SELECTED_YES becomes true in the
     * saved profile.
     */
    private static final int RADIO_UNSELECTED = 0;
    private static final int RADIO_SELECTED_NO = 1;
    private static final int RADIO_SELECTED_YES = 2;

    /**
     * Tags stored on the shared callout. Each show method uses them to skip redisplaying its own
     * error while that error is already visible, yet still replaces a callout that shows a
     * different error.
     */
    private static final int ERROR_ORIGIN = 11;
    private static final int ERROR_DESTINATION = 12;
    private static final int ERROR_COMMUTING = 13;
    private static final int ERROR_ROUND_TRIP = 14;
    private static final int ERROR_NAME = 15;
    private static final int ERROR_MEMBERS = 16;

    /**
     * Null when creating a new profile; otherwise the profile being viewed or edited, whose id,
     * tracking flag and mode feed the save and the transit checks.
     */
    private VerifiedTripProfile mProfile;
    /**
     * False renders the read-only layout: status texts instead of inputs, and edit and delete
     * buttons instead of save. The edit button sets it to true and rebuilds the rows.
     */
    private boolean mCanEdit;

    /**
     * The row list the adapter reads. updateAdapter and updateSectionsAndAnimate hand this same
     * list object to the adapter, so clearing and refilling it changes the adapter's data in place
     * and must be followed by a notify call.
     */
    private List<Integer> mListItems;
    private RecyclerView mRecyclerView;
    private VerifiedTripProfileAdapter mAdapter;
    private TextView mEmptyListTextView;

    /**
     * One cached holder per row type, created on first request in onCreateViewHolder and returned
     * for every later request of that type. Code outside the adapter checks each for null because
     * a row may not have been created yet; all are reset in onDestroyView.
     */
    private HeaderViewHolder mHeaderModeViewHolder;
    private TitleSpinnerImageViewHolder mModeViewHolder;
    private TitleTextImageViewHolder mTransitAgencyViewHolder;
    private HeaderViewHolder mHeaderRouteViewHolder;
    private TitleTextImageViewHolder mOriginViewHolder;
    private TitleTextImageViewHolder mDestinationViewHolder;
    private MapViewHolder mMapViewHolder;
    private MapFooterViewHolder mMapFooterViewHolder;
    private HeaderViewHolder mMembersHeaderViewHolder;
    private HeaderTextViewHolder mMembersHeaderInstructionsViewHolder;
    private RideshareMembersViewHolder mMembersViewHolder;
    private HeaderViewHolder mHeaderDetailsViewHolder;
    private TitleRadioGroupViewHolder mCommutingViewHolder;
    private TitleRadioGroupViewHolder mRoundTripViewHolder;
    private TitleEditTextViewHolder mNameViewHolder;
    private FooterViewHolder mFooterDetailsViewHolder;
    private ButtonViewHolder mButtonSaveViewHolder;
    private ButtonViewHolder mButtonEditViewHolder;
    private ButtonViewHolder mButtonDeleteViewHolder;
    private FooterViewHolder mFooterViewHolder;

    /**
     * Assigned by the MapViewHolder constructor, so it stays null until the map row is first
     * created; every lifecycle forward below checks it first.
     */
    private MapView mMapView;
    /**
     * Kept from onCreateView because MapView.onCreate runs later, when the map row is first built.
     */
    private Bundle mSavedInstanceState;
    /**
     * Map lines drawn for the current route, two per route polyline (stroke and fill); updateRoute
     * removes them all before requesting a new route.
     */
    private List<Polyline> mPolylines;

    /**
     * Created the first time a location with coordinates meets an existing map row; nulled in
     * onDestroyView so they are added again to the next map instance.
     */
    private Marker mOriginMarker;
    private Marker mDestinationMarker;

    private Menu mOptionsMenu;
    private SystemActivityDialog mSystemActivityDialog;

    /**
     * Set just before pushing a picker or detail fragment. The next onResume sees it, clears it
     * and returns before the fetch chain, so updateVerifiedTripProfile does not overwrite
     * selections made in this form with the stored profile values.
     */
    private boolean mDontRefresh = false;
    /**
     * While a fragment transition animation runs, updateAdapter defers creating the adapter and
     * sets mRefreshAdapter; the end of the animation then calls updateAdapter again.
     */
    private boolean mFragmentAnimating;
    private boolean mRefreshAdapter;

    /**
     * Fixed order: rideshare, transit, bike, walk. Spinner positions index this list directly once
     * a mode is chosen, and with an offset of one for the hint entry before that.
     */
    private List<TripMode> mModes;
    private TripMode mSelectedMode;

    /**
     * Set only while editing an existing profile, once a new origin or destination is accepted;
     * checkToSave uses it to require a fresh transit agency choice for a transit profile.
     */
    private boolean mChangedOriginOrDestination;

    /**
     * The origin or destination row that opened the location picker; changedLocation compares it
     * by identity with mOriginViewHolder and mDestinationViewHolder to decide which endpoint
     * receives the result.
     */
    private TitleTextImageViewHolder mSelectedAddressViewHolder;
    private Location mSelectedOrigin;
    private Location mSelectedDestination;

    /**
     * Replaced wholesale by changedTransitAgencies; its feed ids go into the saved profile only
     * when it is non-empty.
     */
    private List<GTFSFeed> mSelectedTransitAgencies;

    private int mSelectedCommuting;
    private int mSelectedRoundTrip;

    /**
     * Updated on every keystroke by the name row's text watcher; checkToSave trims it and requires
     * between 1 and 32 characters.
     */
    private String mName;

    /**
     * Members in slot order, matching the member buttons. mSelectedMemberIndex is the slot tapped
     * before picking a member, and changedMembers replaces, removes or appends at that slot.
     * mSelectedMember is the member whose options or details are shown.
     */
    private List<Member> mSelectedMembers;
    private int mSelectedMemberIndex;
    private Member mSelectedMember;

    /**
     * Built once by showMemberOptionsDialog and reused; only the title text changes between shows.
     */
    private BottomSheetDialog mMemberOptionsDialog;
    private TextView mMemberOptionsTitleTextView;

    /**
     * The last route successfully returned by the directions request. It supplies the distance for
     * both distance checks and decides whether the route disclaimer is visible.
     */
    private Route mRoute;
    /**
     * A single callout shared by all field errors; its tag records which error it currently shows.
     */
    private CalloutView mCalloutError;

    /**
     * A null profile leaves the key out of the bundle, so onCreate leaves mProfile null and the
     * form starts empty for a new profile.
     */
    public static VerifiedTripProfileFragment newInstance(VerifiedTripProfile profile, boolean canEdit) {

        Bundle args = new Bundle();

        if (profile != null) {
            args.putSerializable(VerifiedTripProfileFragment.ARGUMENT_VERIFIED_TRIP_PROFILE, profile);
        }

        args.putBoolean(VerifiedTripProfileFragment.ARGUMENT_CAN_EDIT, canEdit);

        VerifiedTripProfileFragment fragment = new VerifiedTripProfileFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores the arguments and sets up the state that views and EventBus messages rely on:
        // the empty row list, the mode choices and the unanswered radio states.
        super.onCreate(savedInstanceState);

        Bundle args = this.getArguments();

        if (args != null) {
            if (args.containsKey(ARGUMENT_VERIFIED_TRIP_PROFILE)) {
                mProfile = (VerifiedTripProfile) args.getSerializable(ARGUMENT_VERIFIED_TRIP_PROFILE);
            }

            mCanEdit = args.getBoolean(ARGUMENT_CAN_EDIT);
        }

        // Starts empty. updateAdapter returns early on an empty list, so no adapter exists until
        // the fetch chain has built the first rows.
        mListItems = new ArrayList<>();

        mModes = new ArrayList<>();
        // The order added here defines the spinner positions; see mModes.
        mModes.add(TripModes.get().getRideshare(getActivity()));
        mModes.add(TripModes.get().getTransit(getActivity()));
        mModes.add(TripModes.get().getBike(getActivity()));
        mModes.add(TripModes.get().getWalk(getActivity()));

        mSelectedTransitAgencies = new ArrayList<>();
        mSelectedCommuting = RADIO_UNSELECTED;
        mSelectedRoundTrip = RADIO_UNSELECTED;

        mSelectedMembers = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Paired with unregistering in onDestroyView, so the fetch-chain subscribers below only
        // receive messages while a view exists; they are delivered on the main thread.
        EventBus.getDefault().register(this);

        mSavedInstanceState = savedInstanceState;

        View view = inflater.inflate(R.layout.fragment_base_list, container, false);
        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.base_list_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Without an item animator, the notifyItem calls in updateSectionsAndAnimate apply at
        // once, without the default change, insert and remove animations.
        mRecyclerView.setItemAnimator(null);

        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.base_list_swipe_refresh_layout);
        // The shared list layout is reused as a form, so pull-to-refresh, the empty text and the
        // progress spinner are switched off. The empty text view stays as an invisible focus
        // target for clearFormFocus.
        swipeRefreshLayout.setEnabled(false);

        mEmptyListTextView = view.findViewById(R.id.base_list_empty_text_view);
        mEmptyListTextView.setText("");
        mEmptyListTextView.setVisibility(View.INVISIBLE);

        ProgressBar progressBar = view.findViewById(R.id.base_list_progress_bar);
        progressBar.setVisibility(View.GONE);

        // One dialog is reused for the loading, saving and deleting states; onPause and
        // onDestroyView dismiss it.
        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        mCalloutError = new CalloutView(getActivity(), 1);

        // The provider clears the menu when it is created and handles no items, so this screen
        // shows no menu entries. It is tied to the view lifecycle and goes away with the view.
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
        }, this.getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return view;
    }

    /**
     * Empties the menu whenever it exists, leaving the screen without menu items; does nothing
     * before the menu is created or while the fragment is detached.
     */
    private void updateOptionsMenu() {
        if (getActivity() == null) {
            return;
        }

        if (mOptionsMenu != null) {
            mOptionsMenu.clear();
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // For a real animation resource (nextAnim > 0), the animation is wrapped with a listener.
        // The listener keeps mFragmentAnimating true during the transition and, at the end,
        // performs any adapter update deferred meanwhile. With no resource the default behavior
        // applies.
        if (nextAnim > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;

                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            return animation;
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onResume() {
        // Refreshes the action bar, menu, map and title, then redraws the rows. A return from a
        // child fragment stops at mDontRefresh. Otherwise the user is either blocked on account
        // setup or the fetch chain restarts and reloads the profile into the form.
        super.onResume();

        showActionBar();
        updateOptionsMenu();

        if (mMapView != null) {
            mMapView.onResume();
        }

        setTitle();

        updateUI();

        if (mDontRefresh) {
            mDontRefresh = false;
            return;
        }

        // Without a set-up account, a non-cancelable dialog offers only the setup button, which
        // switches to the profile screen; the fetch chain is not started in that case.
        if (!User.get(getActivity()).isAccountSetup() && getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.setup_required));
            builder.setMessage(getString(R.string.account_setup_required_manage_verified_trip_profiles));
            builder.setPositiveButton(getString(R.string.setup), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showProfile();
                }
            });
            builder.setCancelable(false);
            builder.show();

            return;
        }

        fetchMinTripDistances();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mMapView != null) {
            mMapView.onPause();
        }

        // Hiding and dismissing the activity dialog and hiding the callout ensure neither stays on
        // screen once the fragment pauses.
        mSystemActivityDialog.hide();
        mSystemActivityDialog.dismiss();

        mCalloutError.hide();
    }

    /**
     * This and the neighboring lifecycle overrides forward each MapView lifecycle call only after
     * the map row has created the MapView.
     */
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

        // A NullPointerException from MapView.onDestroy is logged and swallowed so that destroying
        // the fragment still completes.
        if (mMapView != null) {
            try {
                mMapView.onDestroy();
            } catch (NullPointerException e) {
                Log.e(TAG, "Error while attempting MapView.onDestroy(), ignoring exception", e);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The holders refer to views of the destroyed hierarchy, so they are dropped. mAdapter
        // itself is kept: on a new view, updateAdapter reattaches it and onCreateViewHolder builds
        // fresh holders.
        super.onDestroyView();

        mHeaderModeViewHolder = null;
        mModeViewHolder = null;
        mTransitAgencyViewHolder = null;
        mHeaderRouteViewHolder = null;
        mOriginViewHolder = null;
        mDestinationViewHolder = null;
        mMapViewHolder = null;
        mMapFooterViewHolder = null;

        mHeaderDetailsViewHolder = null;
        mCommutingViewHolder = null;
        mRoundTripViewHolder = null;
        mNameViewHolder = null;
        mFooterDetailsViewHolder = null;
        mMembersViewHolder = null;
        mMembersHeaderInstructionsViewHolder = null;
        mMembersHeaderViewHolder = null;
        mButtonSaveViewHolder = null;
        mButtonEditViewHolder = null;
        mButtonDeleteViewHolder = null;
        mFooterViewHolder = null;

        mOriginMarker = null;
        mDestinationMarker = null;

        mSystemActivityDialog.dismiss();

        // Pairs with the register call in onCreateView.
        EventBus.getDefault().unregister(this);
    }

    /**
     * First step of the load chain. The loading dialog stays up until the feeds step answers or
     * the minimum-distance request fails, and the answer arrives as one of the two messages below.
     */
    private void fetchMinTripDistances() {
        if (getActivity() != null) {
            mSystemActivityDialog.showLoading(true);

            VerifiedTripProfiles.get().fetchMinimumTripDistances(getActivity(), null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotVerifiedTripMinDistanceMessage(@Nullable VerifiedTripProfiles.GotVerifiedTripMinDistanceMessage message) {
        fetchUserRecordTripInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetVerifiedTripMinDistanceMessage(@Nullable VerifiedTripProfiles.FailedToGetVerifiedTripMinDistanceMessage message) {
        mSystemActivityDialog.hide();

        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.error_tag));
            builder.setMessage(getString(R.string.error_fetching_verified_trip_distances_restricted));
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dismissFragment());
            builder.show();
        }
    }

    private void fetchUserRecordTripInfo() {
        if (getActivity() != null) {
            User.get(getActivity()).fetchRecordTripInfo(getActivity());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotUserRecordTripInfoMessage(@Nullable User.GotUserRecordTripInfoMessage message) {
        if (getActivity() != null) {
            GTFSFeeds.get().fetchFeeds(getActivity());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetUserRecordTripInfoMessage(@Nullable User.FailedToGetUserRecordTripInfoMessage message) {
        onGotUserRecordTripInfoMessage(null);
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onGotFeedsMessage(@Nullable GTFSFeeds.GotFeedsMessage message) {
        mSystemActivityDialog.hide();

        updateVerifiedTripProfile();
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onFailedToGetFeedsMessage(@Nullable GTFSFeeds.FailedToGetFeedsMessage message) {
        onGotFeedsMessage(null);
    }

    /**
     * Copies the stored profile into the selection fields, replacing any edits in progress, then
     * rebuilds the rows without animation. For a new profile only the commute-only branding
     * default applies. mSelectedMembers becomes the list getTravelers returns, so member edits act
     * on that list.
     */
    private void updateVerifiedTripProfile() {
        if (mProfile != null) {
            mSelectedMode = TripModes.get().tripModeForMode(getActivity(), mProfile.getMode());
            mSelectedOrigin = mProfile.getOrigin();
            mSelectedDestination = mProfile.getDestination();
            mSelectedCommuting = mProfile.isCommute() ? RADIO_SELECTED_YES : RADIO_SELECTED_NO;
            mSelectedRoundTrip = mProfile.isRoundTrip() ? RADIO_SELECTED_YES : RADIO_SELECTED_NO;
            mName = mProfile.getName();
            mSelectedMembers = mProfile.getTravelers();
        }

        // Under commute-only branding the answer is forced to yes, and updateSectionsAndAnimate
        // leaves out the commuting row, so the question is not shown.
        if (Branding.get(getActivity()).isCommuteOnly()) {
            mSelectedCommuting = RADIO_SELECTED_YES;
        }

        updateSectionsAndAnimate(false);
    }

    /**
     * Derives the rows from the current selections and applies them. Example, a new editable walk
     * profile with both endpoints set and commuting unanswered, outside commute-only branding:
     * header mode, mode, header route, origin, destination, map, map footer, header details,
     * commuting, footer. A new editable transit profile with no agencies instead gives header
     * mode, mode, transit agency, footer. With animate set, changes go to the adapter position by
     * position; otherwise the whole list is refreshed.
     */
    private void updateSectionsAndAnimate(boolean animate) {
        List<Integer> listItems = new ArrayList<>();

        listItems.add(LIST_ITEM_HEADER_MODE);
        listItems.add(LIST_ITEM_MODE);

        if (mSelectedMode != null) {
            // Mode 5 takes the rideshare path and 13 the transit path; every other mode follows
            // the path for neither.
            boolean isRideshare = mSelectedMode.getMode() == 5;
            boolean isTransit = mSelectedMode.getMode() == 13;

            // The agency row appears only while creating a new transit profile, above the route
            // section.
            if (isTransit && mCanEdit && mProfile == null) {
                listItems.add(LIST_ITEM_TRANSIT_AGENCY);
            }

            // Route rows are held back in one case only: a new, editable transit profile with no
            // agencies chosen yet.
            if (!isTransit || !mCanEdit || mProfile != null || !mSelectedTransitAgencies.isEmpty()) {
                listItems.add(LIST_ITEM_HEADER_ROUTE);
                listItems.add(LIST_ITEM_ORIGIN);
                listItems.add(LIST_ITEM_DESTINATION);
                listItems.add(LIST_ITEM_MAP);
                listItems.add(LIST_ITEM_MAP_FOOTER);

                // Members and details wait until both endpoints have coordinates.
                if (mSelectedOrigin != null && mSelectedDestination != null &&
                        mSelectedOrigin.haveLatitudeAndLongitude() && mSelectedDestination.haveLatitudeAndLongitude()) {
                    // A read-only rideshare profile with no members skips the member section
                    // entirely. Editable forms show the instruction header; read-only forms show
                    // the plain header.
                    if (isRideshare && (mCanEdit || !mSelectedMembers.isEmpty())) {
                        if (mCanEdit) {
                            listItems.add(LIST_ITEM_HEADER_MEMBERS_INSTRUCTIONS);
                        } else {
                            listItems.add(LIST_ITEM_HEADER_MEMBERS);
                        }

                        listItems.add(LIST_ITEM_MEMBERS);
                    }

                    // Equivalent to: not rideshare, or read-only, or at least one member. An
                    // editable rideshare profile with no members therefore stops after the member
                    // row until a member is added.
                    if ((isRideshare && mCanEdit && !mSelectedMembers.isEmpty()) || (isRideshare && !mCanEdit) || !isRideshare) {
                        listItems.add(LIST_ITEM_HEADER_DETAILS);

                        if (!Branding.get(getActivity()).isCommuteOnly()) {
                            listItems.add(LIST_ITEM_COMMUTING);
                        }

                        // Questions unfold one at a time: round trip appears after commuting is
                        // answered, and the name, details footer and buttons after round trip is
                        // answered.
                        if (mSelectedCommuting != RADIO_UNSELECTED) {
                            listItems.add(LIST_ITEM_ROUND_TRIP);

                            if (mSelectedRoundTrip != RADIO_UNSELECTED) {
                                listItems.add(LIST_ITEM_NAME);
                                listItems.add(LIST_ITEM_FOOTER_DETAILS);

                                if (mCanEdit) {
                                    listItems.add(LIST_ITEM_BUTTON_SAVE);
                                } else {
                                    listItems.add(LIST_ITEM_BUTTON_EDIT);
                                    listItems.add(LIST_ITEM_BUTTON_DELETE);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Appended in every case, so even with no mode chosen the list has three rows: header
        // mode, mode and footer.
        listItems.add(LIST_ITEM_FOOTER);

        // Before an adapter is attached there is nothing to diff against, so the list is replaced
        // and updateUI decides whether to create or attach the adapter.
        if (mRecyclerView.getAdapter() == null || mAdapter == null) {
            mListItems.clear();
            mListItems.addAll(listItems);

            updateUI();

            return;
        }

        // Compares the old and new lists slot by slot rather than by content. Example: old
        // [2,3,5,6,7,8,9,13,14,21] and new, with round trip added, [2,3,5,6,7,8,9,13,14,15,21].
        // Positions 0 to 8 match. Position 9 (21 to 15) counts as changed. Position 10 is inserted
        // and becomes firstInsertedPosition, so the list scrolls to 10.
        if (animate) {
            List<Integer> itemsChanged = new ArrayList<>();
            List<Integer> itemsInserted = new ArrayList<>();
            List<Integer> itemsRemoved = new ArrayList<>();
            int firstInsertedPosition = -1;

            // Only the size of this copy is used: the loop runs over the length of the longer
            // list.
            List<Integer> allItems = new ArrayList<>(listItems.size() > mListItems.size() ? listItems : mListItems);

            for (int position = 0; position < allItems.size(); position++) {
                // -1 marks a slot past the end of one list; real row ids start at 2, so the marker
                // never matches a row.
                Integer oldItem = position < mListItems.size() ? mListItems.get(position) : -1;
                Integer newItem = position < listItems.size() ? listItems.get(position) : -1;

                if (newItem > -1) {
                    if (oldItem > -1) {
                        if (!newItem.equals(oldItem)) {
                            itemsChanged.add(position);
                        }
                    } else {
                        itemsInserted.add(position);

                        if (firstInsertedPosition == -1) {
                            firstInsertedPosition = position;
                        }
                    }
                } else if (oldItem > -1) {
                    itemsRemoved.add(position);
                }
            }

            mListItems.clear();
            mListItems.addAll(listItems);
            // The adapter must hold the new list before any notify call, because the notifications
            // are read against its current contents.
            mAdapter.setListItems(mListItems);

            // Notified in this order: changes, then removals, then insertions, each in ascending
            // position order.
            if (!itemsChanged.isEmpty()) {
                for (Integer position : itemsChanged) {
                    mAdapter.notifyItemChanged(position);
                }
            }

            if (!itemsRemoved.isEmpty()) {
                for (Integer position : itemsRemoved) {
                    mAdapter.notifyItemRemoved(position);
                }
            }

            if (!itemsInserted.isEmpty()) {
                for (Integer position : itemsInserted) {
                    mAdapter.notifyItemInserted(position);
                }

                // No scroll happens when the first insertion is at position 0, or when rows were
                // only changed or removed.
                if (firstInsertedPosition > 0) {
                    mRecyclerView.smoothScrollToPosition(firstInsertedPosition);
                }
            }
        } else {
            // Without animation the list is swapped and updateUI issues one full refresh.
            mListItems.clear();
            mListItems.addAll(listItems);

            updateUI();
        }
    }

    /**
     * Applies a member choice to the slot recorded in mSelectedMemberIndex. Inside the list, a
     * member replaces the slot and null removes it; past the end, a member is appended and null
     * does nothing. Example: members [A, B] with index 2 and member C give [A, B, C]; index 0 with
     * null gives [B]. Then the member row is redrawn and the rows rebuilt with animation, so
     * details appear once the first member exists.
     */
    public void changedMembers(Member member) {
        if (mSelectedMemberIndex < mSelectedMembers.size()) {
            if (member != null) {
                mSelectedMembers.set(mSelectedMemberIndex, member);
            } else {
                mSelectedMembers.remove(mSelectedMemberIndex);
            }
        } else if (member != null) {
            mSelectedMembers.add(member);
        }

        if (mMembersViewHolder != null) {
            mMembersViewHolder.updateLayout();
        }

        updateSectionsAndAnimate(true);
    }

    /**
     * Applies a location choice to whichever endpoint row opened the picker. A null location, one
     * without coordinates, or no pending row only brings up a warning alert and changes nothing.
     * An accepted location redraws the markers, camera and route, and rebuilds the rows without
     * animation.
     */
    public void changedLocation(Location location) {
        if (location == null || !location.haveLatitudeAndLongitude() || mSelectedAddressViewHolder == null) {
            showOKAlert(getString(R.string.warning_tag), getString(R.string.location_set_failed));

            return;
        }

        if (mSelectedAddressViewHolder == mOriginViewHolder) {
            mSelectedOrigin = location;

            updateMap();
            updateSectionsAndAnimate(false);
        } else if (mSelectedAddressViewHolder == mDestinationViewHolder) {
            mSelectedDestination = location;

            updateMap();
            updateSectionsAndAnimate(false);
        }

        // Set for any existing profile once a location has passed the check above.
        if (mProfile != null) {
            mChangedOriginOrDestination = true;
        }
    }

    /**
     * Stores the new agency list and rebuilds the rows with animation, which reveals the route
     * section for a new transit profile. For an existing transit profile it then runs checkToSave
     * after 200 ms, resuming the save that checkToSave stopped in order to ask for agencies.
     */
    public void changedTransitAgencies(List<GTFSFeed> agencies) {
        mSelectedTransitAgencies = agencies;

        updateSectionsAndAnimate(true);

        if (mProfile != null && mProfile.getMode() == 13) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkToSave();
                }
            }, 200);
        }
    }

    /**
     * Shows the origin in its row, then places its marker. The marker is added once at 0,0 with a
     * white icon, then moved and recolored right after. Without a map row the marker step is
     * skipped, and onMapReady later calls updateMap to try again.
     */
    private void updateOrigin() {
        if (mOriginViewHolder != null) {
            mOriginViewHolder.updateLocation(mSelectedOrigin);
        }

        if (mSelectedOrigin == null || !mSelectedOrigin.haveLatitudeAndLongitude()) {
            return;
        }

        if (mOriginMarker == null && mMapViewHolder != null && getActivity() != null) {
            MarkerOptions originMarkerOptions = new MarkerOptions()
                    .draggable(false)
                    .title("")
                    .snippet("")
                    .position(new LatLng(0, 0))
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.circle_white)));
            mOriginMarker = mMapViewHolder.getMap().addMarker(originMarkerOptions);
        }

        if (mOriginMarker != null && getActivity() != null) {
            mOriginMarker.setPosition(mSelectedOrigin.getLatLng());

            updateMarkerIcon(mOriginMarker);
        }
    }

    /**
     * Same steps as updateOrigin, for the destination row and marker.
     */
    private void updateDestination() {
        if (mDestinationViewHolder != null) {
            mDestinationViewHolder.updateLocation(mSelectedDestination);
        }

        if (mSelectedDestination == null || !mSelectedDestination.haveLatitudeAndLongitude()) {
            return;
        }

        if (mDestinationMarker == null && mMapViewHolder != null && getActivity() != null) {
            MarkerOptions destinationMarkerOptions = new MarkerOptions()
                    .draggable(false)
                    .title("")
                    .snippet("")
                    .position(new LatLng(0, 0))
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.circle_white)));
            mDestinationMarker = mMapViewHolder.getMap().addMarker(destinationMarkerOptions);
        }

        if (mDestinationMarker != null && getActivity() != null) {
            mDestinationMarker.setPosition(mSelectedDestination.getLatLng());

            updateMarkerIcon(mDestinationMarker);
        }
    }

    /**
     * Marker color follows the mode: transit red, bike yellow, walk green, and any other mode,
     * rideshare included, white. With no mode chosen the icon is left unchanged.
     */
    private void updateMarkerIcon(Marker marker) {
        if (mSelectedMode == null || getActivity() == null) {
            return;
        }

        switch (mSelectedMode.getMode()) {
            case 13:
                // Transit
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.circle_red)));
                break;

            case 6:
                // Bike
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.circle_yellow)));
                break;

            case 7:
                // Walk
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.circle_green)));
                break;

            default:
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.circle_white)));
                break;
        }
    }

    /**
     * Updates markers first, then the camera, then the route. With one located endpoint the camera
     * centers on it at zoom 16.5. With two it fits a bounds box with no padding. With none it
     * falls back to the branding map center and zoom. The MapView starts invisible in
     * MapViewHolder and is made visible here.
     */
    private void updateMap() {
        updateOrigin();
        updateDestination();

        if (mMapViewHolder == null || mMapViewHolder.getMap() == null) {
            return;
        }

        List<Location> locations = new ArrayList<>();

        if (mSelectedOrigin != null && mSelectedOrigin.haveLatitudeAndLongitude()) {
            locations.add(mSelectedOrigin);
        }

        if (mSelectedDestination != null && mSelectedDestination.haveLatitudeAndLongitude()) {
            locations.add(mSelectedDestination);
        }

        if (locations.size() == 1) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(locations.get(0).getLatLng(), 16.5f);
            mMapViewHolder.getMap().moveCamera(cameraUpdate);
            mMapView.setVisibility(View.VISIBLE);
        } else if (locations.size() == 2) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Location location : locations) {
                if (location.haveLatitudeAndLongitude()) {
                    builder.include(location.getLatLng());
                }
            }

            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 0);
            mMapViewHolder.getMap().moveCamera(cameraUpdate);
            mMapView.setVisibility(View.VISIBLE);
        } else {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(Branding.get(getActivity()).getMapCenterLat(),
                    Branding.get(getActivity()).getMapCenterLng()), Branding.get(getActivity()).getMapCenterZoom());
            mMapViewHolder.getMap().moveCamera(cameraUpdate);
        }

        if (mMapView != null) {
            mMapView.setVisibility(View.VISIBLE);
        }

        updateRoute();
    }

    private void updateRoute() {
        // Old route lines are removed first, even when the method then returns early, so an
        // incomplete pair of endpoints leaves no stale route on the map.
        if (mPolylines != null && !mPolylines.isEmpty()) {
            for (Polyline polyline : mPolylines) {
                polyline.remove();
            }
        }

        if (getActivity() == null || mSelectedMode == null) {
            return;
        }

        if (mSelectedOrigin == null || !mSelectedOrigin.haveLatitudeAndLongitude()) {
            return;
        }

        if (mSelectedDestination == null || !mSelectedDestination.haveLatitudeAndLongitude()) {
            return;
        }

        // The directions callback may arrive off the main thread, so its work is posted to the UI
        // thread; it is dropped if the fragment has lost its activity by then.
        VerifiedTripProfile.directions(
                getActivity(),
                mSelectedOrigin,
                mSelectedDestination,
                mSelectedMode.getMode(),
                new VerifiedTripProfile.VerifiedTripProfileDirectionsCallbackInterface() {
            @Override
            public void doneFetchingDirections(@Nullable Route route, @Nullable Exception error) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On an error or a null route nothing changes, so mRoute keeps
                            // whatever route it held before.
                            if (error == null && route != null) {
                                mRoute = route;

                                if (mMapViewHolder != null && mMapViewHolder.getMap() != null) {
                                    mPolylines = new ArrayList<>();

                                    // Each route piece is flagged as a user route and not a match
                                    // route before its stroke and fill options are built; both
                                    // resulting lines are kept in mPolylines for later removal.
                                    for (RoutePolyline routePolyline : route.getRoutePolylines()) {
                                        routePolyline.setUserRoute(true);
                                        routePolyline.setMatchRoute(false);

                                        mPolylines.add(mMapViewHolder.getMap().addPolyline(routePolyline.userStrokePolylineOptions(getActivity())));
                                        mPolylines.add(mMapViewHolder.getMap().addPolyline(routePolyline.userFillPolylineOptions(getActivity())));
                                    }
                                }

                                // A route now exists, so the footer's route explanation can become
                                // visible.
                                if (mMapFooterViewHolder != null) {
                                    mMapFooterViewHolder.showHideDisclaimer();
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Clears the back stack and swaps the bottom navigation content to the profile screen, built
     * with fixed arguments; reached only from the account setup dialog.
     */
    private void showProfile() {
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();

        clearBackStack();

        MeFragment meFragment = MeFragment.newInstance(null,
                0,
                0,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                true,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false);

        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(meFragment);
        }
    }

    /**
     * Opens the agency picker seeded with the current selection; read-only forms do nothing.
     * mDontRefresh stops the coming onResume from reloading the stored profile over this form.
     */
    private void selectTransitAgencies() {
        if (!mCanEdit) {
            return;
        }

        mCalloutError.hide();

        mDontRefresh = true;

        VerifiedTripProfileTransitAgenciesFragment fragment = VerifiedTripProfileTransitAgenciesFragment.newInstance(mSelectedTransitAgencies);

        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeFragment(fragment);
        }
    }

    /**
     * Opens the member detail screen for mSelectedMember in the current mode; it needs both a
     * member and a mode.
     */
    private void viewMemberDetails() {
        if (mSelectedMember == null || mSelectedMode == null) {
            return;
        }

        mDontRefresh = true;

        MemberFragment fragment = MemberFragment.newInstance(
                mSelectedMember,
                true,
                mSelectedMode.getMode(),
                0,
                false,
                false,
                false,
                false);

        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeFragment(fragment);
        }
    }

    /**
     * Opens the member picker with the members already chosen; changedMembers applies a result to
     * the slot stored in mSelectedMemberIndex before this call.
     */
    private void selectMember() {
        mDontRefresh = true;

        SelectMemberFragment fragment = SelectMemberFragment.newInstance(
                false,
                true,
                0,
                mSelectedMembers);

        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeFragment(fragment);
        }
    }

    /**
     * Shows view and remove options for mSelectedMember in a bottom sheet built on first use from
     * a three-option layout, with the third option hidden. The dialog and its listeners are
     * reused, so the listeners read mSelectedMember at click time rather than at build time.
     */
    private void showMemberOptionsDialog() {
        if (mSelectedMember == null) {
            return;
        }

        if (mMemberOptionsDialog == null) {
            // Inflated with the list as parent only for its layout parameters, without attaching;
            // the dialog becomes its real parent.
            View bottomSheetView = this.getLayoutInflater().inflate(R.layout.dialog_three_item_menu, mRecyclerView, false);
            LinearLayout viewLinearLayout = bottomSheetView.findViewById(R.id.dialog_three_item_option1_linear_layout);
            LinearLayout addNoteLinearLayout = bottomSheetView.findViewById(R.id.dialog_three_item_option2_linear_layout);
            LinearLayout appendLinearLayout = bottomSheetView.findViewById(R.id.dialog_three_item_option3_linear_layout);
            appendLinearLayout.setVisibility(View.GONE);
            viewLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mMemberOptionsDialog.hide();

                    viewMemberDetails();
                }
            });
            addNoteLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mMemberOptionsDialog.hide();

                    if (mSelectedMember == null) {
                        return;
                    }

                    // Matches by member id, not by object, and stops right after the removal. The
                    // break also ends the for-each loop before it can advance past a removal,
                    // which the standard fail-fast lists reject.
                    for (Member member : mSelectedMembers) {
                        if (member.getMemberId() == mSelectedMember.getMemberId()) {
                            mSelectedMembers.remove(member);

                            if (mMembersViewHolder != null) {
                                mMembersViewHolder.updateLayout();
                            }

                            updateSectionsAndAnimate(true);

                            break;
                        }
                    }
                }
            });
            mMemberOptionsTitleTextView = bottomSheetView.findViewById(R.id.dialog_three_item_title_text_view);
            TextView viewTextView = bottomSheetView.findViewById(R.id.dialog_three_item_option1_text_view);
            TextView addNoteTextView = bottomSheetView.findViewById(R.id.dialog_three_item_option2_text_view);
            ImageView viewImageView = bottomSheetView.findViewById(R.id.dialog_three_item_option1_image_view);
            ImageView addNoteImageView = bottomSheetView.findViewById(R.id.dialog_three_item_option2_image_view);

            viewTextView.setText(getString(R.string.view));
            addNoteTextView.setText(getString(R.string.remove));

            // Both option icons take the main app color.
            int color = ResourcesCompat.getColor(getResources(), R.color.qummute_main_color, null);

            viewImageView.setImageResource(R.drawable.document);
            viewImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            addNoteImageView.setImageResource(R.drawable.x);
            addNoteImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);

            if (getActivity() != null) {
                mMemberOptionsDialog = new BottomSheetDialog(getActivity());

                mMemberOptionsDialog.setContentView(bottomSheetView);

                // The material bottom sheet frame is looked up and set to expanded, so all options
                // show at once.
                FrameLayout bottomSheet = mMemberOptionsDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);

                if (bottomSheet != null) {
                    BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        }

        // The title is refreshed on every show because one dialog serves every member.
        mMemberOptionsTitleTextView.setText(mSelectedMember.getFullname());

        mMemberOptionsDialog.show();
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }

    private void setTitle() {
        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.verified_trip_profile));
        }
    }

    private void updateUI() {
        updateAdapter();
    }

    /**
     * Three cases. With no adapter yet, it is created and attached, unless a fragment animation is
     * running; then mRefreshAdapter defers the work to the animation's end. If the adapter exists
     * but the list view is new after a view recreation, the adapter is reattached. Otherwise
     * everything is refreshed, but only while the list is neither laying out nor scrolling; in
     * those states the refresh is skipped. Nothing happens while detached or with an empty list.
     */
    private void updateAdapter() {
        if (!isAdded() || mListItems == null || mListItems.isEmpty()) {
            return;
        }

        if (mAdapter == null) {
            if (!mFragmentAnimating) {
                mAdapter = new VerifiedTripProfileAdapter(mListItems);
                mAdapter.setHasStableIds(true);
                mRecyclerView.setAdapter(mAdapter);
            } else {
                mRefreshAdapter = true;
            }
        } else if (mRecyclerView.getAdapter() == null) {
            mAdapter.setListItems(mListItems);
            mRecyclerView.setAdapter(mAdapter);
        } else if (!mRecyclerView.isComputingLayout() && mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
            mAdapter.setListItems(mListItems);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fixed title column width for list rows, wider for non-English text: 95 or 115 before
     * Device.scaledDimension scaling. configureDetailsTitle does the same with 105 or 150.
     */
    private void configureListItemTitle(TextView textView) {
        configureTitle((int) Device.scaledDimension(Device.usingEnglish() ? 95 : 115), textView);
    }

    private void configureDetailsTitle(TextView textView) {
        configureTitle((int) Device.scaledDimension(Device.usingEnglish() ? 105 : 150), textView);
    }

    /**
     * Changes only the width on the existing layout params and aligns the text to the view start.
     */
    private void configureTitle(int width, TextView textView) {
        ViewGroup.LayoutParams params = textView.getLayoutParams();
        params.width = width;
        textView.setLayoutParams(params);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
    }

    /**
     * Left padding only, 6 before scaling; top, right and bottom are set to zero.
     */
    private void configureTextViewPadding(TextView textView) {
        int padding = (int) Device.scaledDimension(6);
        textView.setPadding(padding, 0, 0, 0);
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onKeyboardDismissed(@Nullable BaseEditText.KeyboardDismissed message) {
        clearFormFocus();
    }

    /**
     * Moves focus to the hidden empty-list view so that the name field loses it. The view is made
     * visible for the request, because a view that is not visible does not take focus, and is
     * hidden again right after.
     */
    private void clearFormFocus() {
        mEmptyListTextView.setVisibility(View.VISIBLE);
        mEmptyListTextView.requestFocus();
        mEmptyListTextView.setVisibility(View.INVISIBLE);
    }

    /**
     * Validates in a fixed order and stops at the first problem: origin, destination, commuting,
     * round trip, name, rideshare members, transit agency rules, then the minimum distance. Each
     * field failure scrolls its row into view through showError before pointing the callout at it.
     * The keyboard is closed first.
     */
    private void checkToSave() {
        closeKeyboard();

        if (mSelectedOrigin == null || !mSelectedOrigin.haveLatitudeAndLongitude()) {
            showError(LIST_ITEM_ORIGIN, new Runnable() {
                @Override
                public void run() {
                    showOriginError();
                }
            });
            return;
        }

        if (mSelectedDestination == null || !mSelectedDestination.haveLatitudeAndLongitude()) {
            showError(LIST_ITEM_DESTINATION, new Runnable() {
                @Override
                public void run() {
                    showDestinationError();
                }
            });
            return;
        }

        if (mSelectedCommuting == RADIO_UNSELECTED) {
            showError(LIST_ITEM_COMMUTING, new Runnable() {
                @Override
                public void run() {
                    showCommutingNotSelected();
                }
            });
            return;
        }

        if (mSelectedRoundTrip == RADIO_UNSELECTED) {
            showError(LIST_ITEM_ROUND_TRIP, new Runnable() {
                @Override
                public void run() {
                    showRoundTripNotSelected();
                }
            });
            return;
        }

        // Trimmed before the length check and written back to the field, e.g. "  Work " becomes
        // "Work". updateEditText marks the change as programmatic so the text watcher does not
        // hide the callout.
        if (mName != null) {
            mName = mName.trim();
        }

        if (mNameViewHolder != null) {
            mNameViewHolder.updateEditText(mName);
        }

        // An empty name after trimming fails, as does one longer than 32 characters; 32 matches
        // the field's max length.
        if (mName == null || mName.isEmpty() || mName.length() > 32) {
            showError(LIST_ITEM_NAME, new Runnable() {
                @Override
                public void run() {
                    showNameError();
                }
            });
            return;
        }

        // Mode 5 needs at least one member; the callout only appears while the member row exists.
        if (mSelectedMode != null && mSelectedMode.getMode() == 5 &&
                (mSelectedMembers == null || mSelectedMembers.isEmpty())) {
            showError(LIST_ITEM_MEMBERS, new Runnable() {
                @Override
                public void run() {
                    if (mMembersViewHolder != null) {
                        mMembersViewHolder.explainMembers();

                        showMembersError();
                    }
                }
            });

            return;
        }

        // An existing transit profile whose endpoints moved needs its agencies chosen again. This
        // opens the picker, and changedTransitAgencies resumes the save afterwards.
        if (mProfile != null && mProfile.getMode() == 13 &&
                mChangedOriginOrDestination && mSelectedTransitAgencies.isEmpty()) {
            selectTransitAgencies();

            return;
        }

        // An existing non-transit profile switched to transit also needs agencies; this opens the
        // picker and stops here.
        if (mProfile != null && mProfile.getMode() != 13 &&
                mSelectedMode != null && mSelectedMode.getMode() == 13 &&
                mSelectedTransitAgencies.isEmpty()) {
            selectTransitAgencies();

            return;
        }

        checkMinTripDistance();
    }

    /**
     * Compares the route length with the minimum for the mode and continues only when the route
     * reaches it. Without a route or mode, the check counts as failed. The error is tied to the
     * origin row, so the list scrolls there before the alert appears.
     */
    private void checkMinTripDistance() {
        double minimumTripDistanceInMiles = 0;
        boolean fetchAgencies = false;

        if (mRoute != null && mSelectedMode != null) {
            switch (mSelectedMode.getMode()) {
                case 13:
                    minimumTripDistanceInMiles = VerifiedTripProfiles.get().getTransitMinDistance();
                    break;

                case 6:
                    minimumTripDistanceInMiles = VerifiedTripProfiles.get().getBikeMinDistance();
                    break;

                case 7:
                    minimumTripDistanceInMiles = VerifiedTripProfiles.get().getWalkMinDistance();
                    break;

                // Any mode other than transit, bike and walk uses the rideshare minimum.
                default:
                    minimumTripDistanceInMiles = VerifiedTripProfiles.get().getRideshareMinDistance();
                    break;
            }

            // Miles per meter
            double minimumTripDistanceInMeters = minimumTripDistanceInMiles / 0.000621371;

            // fetchAgencies only records whether the route reaches the minimum in meters. Example:
            // a minimum of 0.5 miles is 0.5 / 0.000621371, about 804.7 meters, so a 700 meter
            // route fails.
            fetchAgencies = mRoute.getDistance() >= minimumTripDistanceInMeters;
        }

        if (!fetchAgencies) {
            // Copied into an effectively final local so the Runnable can read it.
            double finalMinimumTripDistanceInMiles = minimumTripDistanceInMiles;
            showError(LIST_ITEM_ORIGIN, new Runnable() {
                @Override
                public void run() {
                    String minimumTripDistanceInMilesStr = Format.get().numberWithSignificantDigits(finalMinimumTripDistanceInMiles, 2);
                    String error = "";

                    if (mRoute != null && mSelectedMode != null) {
                        switch (mSelectedMode.getMode()) {
                            // Modes 4 and 5 share the rideshare message.
                            case 4:
                            case 5:
                                error = getString(R.string.error_fetching_verified_trip_min_distance_rideshare, minimumTripDistanceInMilesStr);
                                break;

                            case 6:
                                error = getString(R.string.error_fetching_verified_trip_min_distance_bike, minimumTripDistanceInMilesStr);
                                break;

                            case 7:
                                error = getString(R.string.error_fetching_verified_trip_min_distance_walk, minimumTripDistanceInMilesStr);
                                break;

                            case 13:
                                error = getString(R.string.error_fetching_verified_trip_min_distance_transit, minimumTripDistanceInMilesStr);
                                break;

                            default:
                                error = getString(R.string.error_fetching_verified_trip_min_distance_unknown_mode, minimumTripDistanceInMilesStr);
                                break;
                        }
                    }

                    showOKAlert(getString(R.string.error_tag), error);
                }
            });

            return;
        }

        warnIfLongTrip();
    }

    /**
     * Asks for confirmation when the route is longer than the warning distance for the mode.
     * Otherwise, and whenever the route, mode or activity is missing, it goes straight to
     * fetchSolvaRenUserToken. Answering no ends the save, because the negative button has no
     * listener.
     */
    private void warnIfLongTrip() {
        if (mRoute == null || mSelectedMode == null || getActivity() == null) {
            fetchSolvaRenUserToken();

            return;
        }

        // Miles per meter
        double tripDistanceInMiles = mRoute.getDistance() * 0.000621371;
        // The conversion above turns 40,000 meters into about 24.85 miles; with a 20 mile warning
        // distance for the mode, the confirmation dialog appears.
        double warnDistanceInMiles = TripValidations.get().warnDistanceInMilesForMode(mSelectedMode.getMode());

        if (tripDistanceInMiles > warnDistanceInMiles) {
            String errorStr = "";

            switch (mSelectedMode.getMode())  {
                case 5:
                   errorStr = getString(R.string.error_creating_verified_trip_with_long_distance_rideshare, Format.get().miles(getActivity(), tripDistanceInMiles, false));
                    break;

                case 6:
                    errorStr = getString(R.string.error_creating_verified_trip_with_long_distance_bike, Format.get().miles(getActivity(), tripDistanceInMiles, false));
                    break;

                case 7:
                    errorStr = getString(R.string.error_creating_verified_trip_with_long_distance_walk, Format.get().miles(getActivity(), tripDistanceInMiles, false));
                    break;

                case 13:
                    errorStr = getString(R.string.error_creating_verified_trip_with_long_distance_transit, Format.get().miles(getActivity(), tripDistanceInMiles, false));
                    break;

                default:
                    errorStr = getString(R.string.error_creating_verified_trip_with_unknown_mode_and_long_distance, Format.get().miles(getActivity(), tripDistanceInMiles, false));
                    break;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.are_you_sure));
            builder.setMessage(errorStr);
            builder.setNegativeButton(getString(R.string.no), null);
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    fetchSolvaRenUserToken();
                }
            });
            builder.show();

            return;
        }

        fetchSolvaRenUserToken();
    }

    private void fetchSolvaRenUserToken() {
        // The saving dialog stays up through saveVerifiedTripProfile on success; on failure it is
        // hidden and a generic creation error is shown. The result is posted to the UI thread and
        // dropped if the fragment has lost its activity.
        mSystemActivityDialog.showSaving(true);

        TrackMe.get().fetchSolvaRenUserToken(getActivity(), new TrackMe.TrackMeCallbackInterface() {
            @Override
            public void done(@Nullable Exception error) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (error == null) {
                                saveVerifiedTripProfile();
                            } else {
                                mSystemActivityDialog.hide();

                                showOKAlert(getString(R.string.error_tag), getString(R.string.error_creating_verified_trip));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds a fresh profile object from the form rather than changing mProfile. An existing
     * profile keeps its id and tracking flag. A new one gets id -1, with tracking on only when
     * TrackMe reports all required permissions. On success the fragment is dismissed; on failure
     * the profile's save error code picks a callout or an alert.
     */
    private void saveVerifiedTripProfile() {
        if (getActivity() == null) {
            return;
        }

        VerifiedTripProfile profile = new VerifiedTripProfile();

        if (mProfile != null) {
            profile.setVerifiedTripProfileId(mProfile.getVerifiedTripProfileId());
            profile.setTracking(mProfile.isTracking());
        } else {
            profile.setVerifiedTripProfileId(-1);
            profile.setTracking(TrackMe.get().hasAllRequiredPermissions(getActivity()));
        }

        if (mSelectedMode != null) {
            profile.setMode(mSelectedMode.getMode());
        }

        profile.setOrigin(mSelectedOrigin);
        profile.setDestination(mSelectedDestination);
        profile.setCommute(mSelectedCommuting == RADIO_SELECTED_YES);
        profile.setRoundTrip(mSelectedRoundTrip == RADIO_SELECTED_YES);
        profile.setTravelers(mSelectedMembers);

        // With no agencies selected, no feed ids are set at all.
        if (!mSelectedTransitAgencies.isEmpty()) {
            List<Integer> feedIds = new ArrayList<>();
            for (GTFSFeed feeds : mSelectedTransitAgencies) {
                feedIds.add(feeds.getFeedId());
            }

            profile.setGTFSFeedIds(feedIds);
        }

        profile.setName(mName);

        profile.saveProfile(getActivity(), new VerifiedTripProfiles.VerifiedTripProfilesCallbackInterface() {
            @Override
            public void done(@Nullable Exception error) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (error == null) {
                                dismissFragment();
                            } else {
                                mSystemActivityDialog.hide();

                                String message;

                                // Codes 501 and 506 point callouts at the name and member rows and
                                // show no alert. 505 reports the minimum distance for the
                                // profile's mode. 507 prefers the exception's localized message
                                // and falls back to the invalid-travelers text when it is empty.
                                // The other listed codes map to fixed messages, and unknown codes
                                // to the generic creation error.
                                switch (profile.getSaveProfileErrorCode()) {
                                    case 501:
                                        showError(LIST_ITEM_NAME, new Runnable() {
                                            @Override
                                            public void run() {
                                                showNameError();
                                            }
                                        });
                                        message = null;
                                        break;

                                    case 502:
                                        message = getString(R.string.error_creating_verified_trip_missing_parameter);
                                        break;

                                    case 503:
                                        message = getString(R.string.error_creating_verified_trip_not_signed_in);
                                        break;

                                    case 504:
                                        message = getString(R.string.error_creating_verified_trip_destination);
                                        break;

                                    case 505:
                                        switch (profile.getMode()) {
                                            case 5:
                                                message = getString(R.string.error_fetching_verified_trip_min_distance_rideshare,
                                                        Format.get().numberWithSignificantDigits(VerifiedTripProfiles.get().getRideshareMinDistance(), 2));
                                                break;

                                            case 6:
                                                message = getString(R.string.error_fetching_verified_trip_min_distance_bike,
                                                        Format.get().numberWithSignificantDigits(VerifiedTripProfiles.get().getBikeMinDistance(), 2));
                                                break;

                                            case 7:
                                                message = getString(R.string.error_fetching_verified_trip_min_distance_walk,
                                                        Format.get().numberWithSignificantDigits(VerifiedTripProfiles.get().getWalkMinDistance(), 2));
                                                break;

                                            case 13:
                                                message = getString(R.string.error_fetching_verified_trip_min_distance_transit,
                                                        Format.get().numberWithSignificantDigits(VerifiedTripProfiles.get().getTransitMinDistance(), 2));
                                                break;

                                            // Modes without a minimum here report "0".
                                            default:
                                                message = getString(R.string.error_fetching_verified_trip_min_distance_unknown_mode, "0");
                                                break;
                                        }
                                        break;

                                    case 506:
                                        showError(LIST_ITEM_MEMBERS, new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mMembersViewHolder != null) {
                                                    mMembersViewHolder.explainMembers();
                                                }

                                                showMembersError();
                                            }
                                        });
                                        message = null;
                                        break;

                                    case 507:
                                        message = error.getLocalizedMessage();

                                        if (message == null || message.isEmpty()) {
                                            message = getString(R.string.error_creating_verified_trip_invalid_travelers);
                                        }
                                        break;

                                    case 508:
                                        message = getString(R.string.error_creating_verified_trip_internal_server);
                                        break;

                                    case 509:
                                        message = getString(R.string.error_creating_verified_trip_origin);
                                        break;

                                    default:
                                        message = getString(R.string.error_creating_verified_trip);
                                        break;
                                }

                                // A null message means a callout was scheduled instead of an
                                // alert.
                                if (message != null) {
                                    showOKAlert(getString(R.string.error_tag), message);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs the error display once the row is fully visible. If it already is, the display runs at
     * once. Otherwise a scroll listener waits for the list to settle with the row fully in view,
     * then removes itself and runs the display, while the list smooth-scrolls to the row. A
     * missing row resolves to position 0, so the scroll then goes to the top.
     */
    private void showError(int listItem, final Runnable showError) {
        final int errorPosition = positionForListItem(listItem);
        if (positionCompletelyVisible(errorPosition)) {
            showError.run();
        } else {
            RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE &&
                        positionCompletelyVisible(errorPosition)) {
                        mRecyclerView.removeOnScrollListener(this);
                        showError.run();
                    }
                }
            };

            mRecyclerView.addOnScrollListener(scrollListener);

            mRecyclerView.smoothScrollToPosition(errorPosition);
        }
    }

    /**
     * Linear search over the row ids. The Integer from the list is unboxed for the == comparison,
     * so values are compared, not references. Returns 0 when the row is absent.
     */
    private int positionForListItem(int listItem) {
        for (int index = 0; index < mListItems.size(); index ++) {
            if (mListItems.get(index) == listItem) {
                return index;
            }
        }

        return 0;
    }

    /**
     * True only when the row lies entirely on screen; a partly visible row counts as hidden, so
     * showError still scrolls to it.
     */
    private boolean positionCompletelyVisible(int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();

        if (layoutManager != null) {
            return position >= layoutManager.findFirstCompletelyVisibleItemPosition() &&
                    position <= layoutManager.findLastCompletelyVisibleItemPosition();
        }

        return false;
    }

    /**
     * Points the shared callout at the origin text. Horizontally the target is its left padding
     * plus 10 scaled units; vertically it is its top margin plus half its height. Skipped while
     * the origin error is already visible, and when the row has not been created.
     */
    private void showOriginError() {
        if (mOriginViewHolder != null && (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_ORIGIN)) {
            mCalloutError.setText(getString(R.string.required));
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            mCalloutError.setNotchPosition(11);

            ConstraintLayout.LayoutParams textViewParams = (ConstraintLayout.LayoutParams) mOriginViewHolder.getTextView().getLayoutParams();
            mCalloutError.pointNotchTo(mOriginViewHolder.getTextView().getPaddingLeft() + (int) Device.scaledDimension(10),
                    textViewParams.topMargin + (int)(mOriginViewHolder.getTextView().getHeight() / 2.0));
            mCalloutError.setCalloutTag(ERROR_ORIGIN);

            mCalloutError.constrainView(mOriginViewHolder.getTextView(), ConstraintSet.START, mOriginViewHolder.getConstraintLayout(), ConstraintSet.TOP, null, ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);
            mCalloutError.show(mOriginViewHolder.getConstraintLayout());
        }
    }

    /**
     * Same as showOriginError, for the destination row.
     */
    private void showDestinationError() {
        if (mDestinationViewHolder != null && (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_DESTINATION)) {
            mCalloutError.setText(getString(R.string.required));
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            mCalloutError.setNotchPosition(11);

            ConstraintLayout.LayoutParams textViewParams = (ConstraintLayout.LayoutParams) mDestinationViewHolder.getTextView().getLayoutParams();
            mCalloutError.pointNotchTo(mDestinationViewHolder.getTextView().getPaddingLeft() + (int) Device.scaledDimension(10),
                    textViewParams.topMargin + (int)(mDestinationViewHolder.getTextView().getHeight() / 2.0));
            mCalloutError.setCalloutTag(ERROR_DESTINATION);

            mCalloutError.constrainView(mDestinationViewHolder.getTextView(), ConstraintSet.START, mDestinationViewHolder.getConstraintLayout(), ConstraintSet.TOP, null, ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);
            mCalloutError.show(mDestinationViewHolder.getConstraintLayout());
        }
    }

    /**
     * Points at the commuting radio group: its left padding plus 30 scaled units, and half the row
     * height down. Skipped when the row does not exist, as under commute-only branding, or when
     * this error is already showing.
     */
    private void showCommutingNotSelected() {
        if (mCommutingViewHolder != null && (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_COMMUTING)) {
            mCalloutError.setText(getString(R.string.must_make_a_selection));
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            mCalloutError.setNotchPosition(11);
            mCalloutError.pointNotchTo(mCommutingViewHolder.getRadioGroup().getPaddingLeft() + (int) Device.scaledDimension(30),
                    (int)(mCommutingViewHolder.getConstraintLayout().getHeight() / 2.0));
            mCalloutError.setCalloutTag(ERROR_COMMUTING);

            mCalloutError.constrainView(mCommutingViewHolder.getRadioGroup(), ConstraintSet.START, mCommutingViewHolder.getConstraintLayout(), ConstraintSet.TOP, null, ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);
            mCalloutError.show(mCommutingViewHolder.getConstraintLayout());
        }
    }

    /**
     * Same as showCommutingNotSelected, for the round-trip row.
     */
    private void showRoundTripNotSelected() {
        if (mRoundTripViewHolder != null && (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_ROUND_TRIP)) {
            mCalloutError.setText(getString(R.string.must_make_a_selection));
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            mCalloutError.setNotchPosition(11);
            mCalloutError.pointNotchTo(mRoundTripViewHolder.getRadioGroup().getPaddingLeft() + (int) Device.scaledDimension(30),
                    (int)(mRoundTripViewHolder.getConstraintLayout().getHeight() / 2.0));
            mCalloutError.setCalloutTag(ERROR_ROUND_TRIP);

            mCalloutError.constrainView(mRoundTripViewHolder.getRadioGroup(), ConstraintSet.START, mRoundTripViewHolder.getConstraintLayout(), ConstraintSet.TOP, null, ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);
            mCalloutError.show(mRoundTripViewHolder.getConstraintLayout());
        }
    }

    /**
     * Points at the name field: its left padding plus 10 scaled units, and half the row height
     * down.
     */
    private void showNameError() {
        if (mNameViewHolder != null && (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_NAME)) {
            mCalloutError.setText(getString(R.string.required_tag));
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            mCalloutError.setNotchPosition(11);
            mCalloutError.pointNotchTo(mNameViewHolder.getEditText().getPaddingLeft() + (int) Device.scaledDimension(10),
                    (int)(mNameViewHolder.getConstraintLayout().getHeight() / 2.0));
            mCalloutError.setCalloutTag(ERROR_NAME);

            mCalloutError.constrainView(mNameViewHolder.getEditText(), ConstraintSet.START, mNameViewHolder.getConstraintLayout(), ConstraintSet.TOP, null, ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);
            mCalloutError.show(mNameViewHolder.getConstraintLayout());
        }
    }

    /**
     * Points at the first member button: its left padding plus 10 scaled units, and half the row
     * height down.
     */
    private void showMembersError() {
        if (mMembersViewHolder != null && (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_MEMBERS)) {
            mCalloutError.setText(getString(R.string.required_tag));
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            mCalloutError.setNotchPosition(11);
            mCalloutError.pointNotchTo(mMembersViewHolder.getFirstNameTextViewButton().getPaddingLeft() + (int) Device.scaledDimension(10),
                    (int)(mMembersViewHolder.getConstraintLayout().getHeight() / 2.0));
            mCalloutError.setCalloutTag(ERROR_MEMBERS);

            mCalloutError.constrainView(mMembersViewHolder.getFirstNameTextViewButton(), ConstraintSet.START, mMembersViewHolder.getConstraintLayout(), ConstraintSet.TOP, null, ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);
            mCalloutError.show(mMembersViewHolder.getConstraintLayout());
        }
    }

    /**
     * Base for all row holders: inflates the given layout without attaching it and registers
     * itself as click listener, with an empty handler. bind is private, so each subclass bind is a
     * separate method rather than an override. onBindViewHolder therefore calls bind on the typed
     * fields, not on the holder parameter.
     */
    private abstract static class VerifiedTripProfileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private VerifiedTripProfileViewHolder(LayoutInflater inflater, ViewGroup parent, int id) {
            super(inflater.inflate(id, parent, false));

            itemView.setOnClickListener(this);
        }

        private void bind(int listItem) {
            // Tags the item view with its row id, which identifies the row the view belongs to.
            itemView.setTag(listItem);
        }

        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Keeps its own reference to the row list, replaced through setListItems. onCreateViewHolder
     * returns the cached holder for a view type and builds it only the first time, so each row
     * type has exactly one holder instance for the life of the view.
     */
    private class VerifiedTripProfileAdapter extends RecyclerView.Adapter<VerifiedTripProfileViewHolder> {
        List<Integer> mListItems;

        private VerifiedTripProfileAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @NonNull
        @Override
        public VerifiedTripProfileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            VerifiedTripProfileViewHolder viewHolder;
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_HEADER_MODE:
                    if (mHeaderModeViewHolder == null) {
                        mHeaderModeViewHolder = new HeaderViewHolder(inflater, parent, LIST_ITEM_HEADER_MODE);
                    }
                    viewHolder = mHeaderModeViewHolder;
                    break;

                case RECYCLER_VIEW_TYPE_MODE:
                    if (mModeViewHolder == null) {
                        mModeViewHolder = new TitleSpinnerImageViewHolder(inflater, parent);
                    }
                    viewHolder = mModeViewHolder;
                    break;

                case RECYCLER_VIEW_TYPE_TRANSIT_AGENCY:
                    if (mTransitAgencyViewHolder == null) {
                        mTransitAgencyViewHolder = new TitleTextImageViewHolder(inflater, parent, LIST_ITEM_TRANSIT_AGENCY);
                    }
                    viewHolder = mTransitAgencyViewHolder;
                    break;

                case RECYCLER_VIEW_TYPE_HEADER_ROUTE:
                    if (mHeaderRouteViewHolder == null) {
                        mHeaderRouteViewHolder = new HeaderViewHolder(inflater, parent, LIST_ITEM_HEADER_ROUTE);
                    }
                    viewHolder = mHeaderRouteViewHolder;
                    break;

                case RECYCLER_VIEW_TYPE_ORIGIN:
                    if (mOriginViewHolder == null) {
                        mOriginViewHolder = new TitleTextImageViewHolder(inflater, parent, LIST_ITEM_ORIGIN);
                    }
                    viewHolder = mOriginViewHolder;
                    break;

                case RECYCLER_VIEW_TYPE_DESTINATION:
                    if (mDestinationViewHolder == null) {
                        mDestinationViewHolder = new TitleTextImageViewHolder(inflater, parent, LIST_ITEM_DESTINATION);
                    }
                    viewHolder = mDestinationViewHolder;
                    break;

                case RECYCLER_VIEW_TYPE_MAP:
                    if (mMapViewHolder == null) {
                        mMapViewHolder = new MapViewHolder(inflater, parent);
                    }
                    viewHolder = mMapViewHolder;
                    break;

                case RECYCLER_VIEW_TYPE_MAP_FOOTER:
                    if (mMapFooterViewHolder == null) {
                        mMapFooterViewHolder = new MapFooterViewHolder(inflater, parent);
                    }
                    viewHolder = mMapFooterViewHolder;
                    break;

                case RECYCLER_VIEW_TYPE_HEADER_MEMBERS:
                    if (mMembersHeaderViewHolder == null) {
                        mMembersHeaderViewHolder = new HeaderViewHolder(inflater, parent, LIST_ITEM_HEADER_MEMBERS);
                    }
                    viewHolder = mMembersHeaderViewHolder;
                    break;

                case RECYCLER_VIEW_TYPE_HEADER_MEMBERS_INSTRUCTIONS:
                    if (mMembersHeaderInstructionsViewHolder == null) {
                        mMembersHeaderInstructionsViewHolder = new HeaderTextViewHolder(inflater, parent);
                    }
                    viewHolder = mMembersHeaderInstructionsViewHolder;
                    break;

                case RECYCLER_VIEW_TYPE_MEMBERS:
                    if (mMembersViewHolder == null) {
                        mMembersViewHolder = new RideshareMembersViewHolder(inflater, parent);
                    }
                    viewHolder = mMembersViewHolder;
                    break;

                case RECYCLER_VIEW_TYPE_HEADER_DETAILS:
                    if (mHeaderDetailsViewHolder == null) {
                        mHeaderDetailsViewHolder = new HeaderViewHolder(inflater, parent, LIST_ITEM_HEADER_DETAILS);
                    }
                    viewHolder = mHeaderDetailsViewHolder;
                    break;

                case RECYCLER_VIEW_TYPE_COMMUTING:
                    if (mCommutingViewHolder == null) {
                        mCommutingViewHolder = new TitleRadioGroupViewHolder(inflater, parent, LIST_ITEM_COMMUTING);
                    }
                    viewHolder = mCommutingViewHolder;
                    break;

                case RECYCLER_VIEW_TYPE_ROUND_TRIP:
                    if (mRoundTripViewHolder == null) {
                        mRoundTripViewHolder = new TitleRadioGroupViewHolder(inflater, parent, LIST_ITEM_ROUND_TRIP);
                    }
                    viewHolder = mRoundTripViewHolder;
                    break;

                case RECYCLER_VIEW_TYPE_NAME:
                    if (mNameViewHolder == null) {
                        mNameViewHolder = new TitleEditTextViewHolder(inflater, parent);
                    }
                    viewHolder = mNameViewHolder;
                    break;

                case RECYCLER_VIEW_TYPE_FOOTER_DETAILS:
                    if (mFooterDetailsViewHolder == null) {
                        mFooterDetailsViewHolder = new FooterViewHolder(inflater, parent);
                    }
                    viewHolder = mFooterDetailsViewHolder;
                    break;

                case RECYCLER_VIEW_TYPE_BUTTON_SAVE:
                    if (mButtonSaveViewHolder == null) {
                        mButtonSaveViewHolder = new ButtonViewHolder(inflater, parent, LIST_ITEM_BUTTON_SAVE);
                    }
                    viewHolder = mButtonSaveViewHolder;
                    break;

                case RECYCLER_VIEW_TYPE_BUTTON_EDIT:
                    if (mButtonEditViewHolder == null) {
                        mButtonEditViewHolder = new ButtonViewHolder(inflater, parent, LIST_ITEM_BUTTON_EDIT);
                    }
                    viewHolder = mButtonEditViewHolder;
                    break;

                case RECYCLER_VIEW_TYPE_BUTTON_DELETE:
                    if (mButtonDeleteViewHolder == null) {
                        mButtonDeleteViewHolder = new ButtonViewHolder(inflater, parent, LIST_ITEM_BUTTON_DELETE);
                    }
                    viewHolder = mButtonDeleteViewHolder;
                    break;

                // Unknown view types, the footer type among them, get the footer holder.
                default:
                    if (mFooterViewHolder == null) {
                        mFooterViewHolder = new FooterViewHolder(inflater, parent);
                    }
                    viewHolder = mFooterViewHolder;
                    break;
            }

            return viewHolder;
        }

        /**
         * Binds through the fragment's typed holder fields. The holder parameter is the same
         * cached object, since onCreateViewHolder only returns those fields. Positions outside the
         * list are ignored.
         */
        @Override
        public void onBindViewHolder(@NonNull VerifiedTripProfileViewHolder holder, int position) {
            if (position < 0 || position >= mListItems.size()) {
                return;
            }

            int listItem = mListItems.get(position);

            switch (listItem) {
                case LIST_ITEM_HEADER_MODE:
                    mHeaderModeViewHolder.bind(listItem);
                    break;

                case LIST_ITEM_MODE:
                    mModeViewHolder.bind(listItem);
                    break;

                case LIST_ITEM_TRANSIT_AGENCY:
                    mTransitAgencyViewHolder.bind(listItem);
                    break;

                case LIST_ITEM_HEADER_ROUTE:
                    mHeaderRouteViewHolder.bind(listItem);
                    break;

                case LIST_ITEM_ORIGIN:
                    mOriginViewHolder.bind(listItem);
                    break;

                case LIST_ITEM_DESTINATION:
                    mDestinationViewHolder.bind(listItem);
                    break;

                case LIST_ITEM_MAP:
                    mMapViewHolder.bind(listItem);
                    break;

                case LIST_ITEM_MAP_FOOTER:
                    mMapFooterViewHolder.bind(listItem);
                    break;

                case LIST_ITEM_HEADER_MEMBERS:
                    mMembersHeaderViewHolder.bind(listItem);
                    break;

                case LIST_ITEM_HEADER_MEMBERS_INSTRUCTIONS:
                    mMembersHeaderInstructionsViewHolder.bind(listItem);
                    break;

                case LIST_ITEM_MEMBERS:
                    mMembersViewHolder.bind(listItem);
                    break;

                case LIST_ITEM_HEADER_DETAILS:
                    mHeaderDetailsViewHolder.bind(listItem);
                    break;

                case LIST_ITEM_COMMUTING:
                    mCommutingViewHolder.bind(listItem);
                    break;

                case LIST_ITEM_ROUND_TRIP:
                    mRoundTripViewHolder.bind(listItem);
                    break;

                case LIST_ITEM_NAME:
                    mNameViewHolder.bind(listItem);
                    break;

                case LIST_ITEM_FOOTER_DETAILS:
                    mFooterDetailsViewHolder.bind(listItem);
                    break;

                case LIST_ITEM_BUTTON_SAVE:
                    mButtonSaveViewHolder.bind(listItem);
                    break;

                case LIST_ITEM_BUTTON_EDIT:
                    mButtonEditViewHolder.bind(listItem);
                    break;

                case LIST_ITEM_BUTTON_DELETE:
                    mButtonDeleteViewHolder.bind(listItem);
                    break;

                case LIST_ITEM_FOOTER:
                    mFooterViewHolder.bind(listItem);
                    break;

                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Positions outside the list, and unknown row ids, map to the footer type.
            if (position < 0 || position >= mListItems.size()) {
                return RECYCLER_VIEW_TYPE_FOOTER;
            }

            switch (mListItems.get(position)) {
                case LIST_ITEM_HEADER_MODE:
                    return RECYCLER_VIEW_TYPE_HEADER_MODE;

                case LIST_ITEM_MODE:
                    return RECYCLER_VIEW_TYPE_MODE;

                case LIST_ITEM_TRANSIT_AGENCY:
                    return RECYCLER_VIEW_TYPE_TRANSIT_AGENCY;

                case LIST_ITEM_HEADER_ROUTE:
                    return RECYCLER_VIEW_TYPE_HEADER_ROUTE;

                case LIST_ITEM_ORIGIN:
                    return RECYCLER_VIEW_TYPE_ORIGIN;

                case LIST_ITEM_DESTINATION:
                    return RECYCLER_VIEW_TYPE_DESTINATION;

                case LIST_ITEM_MAP:
                    return RECYCLER_VIEW_TYPE_MAP;

                case LIST_ITEM_MAP_FOOTER:
                    return RECYCLER_VIEW_TYPE_MAP_FOOTER;

                case LIST_ITEM_HEADER_MEMBERS:
                    return RECYCLER_VIEW_TYPE_HEADER_MEMBERS;

                case LIST_ITEM_HEADER_MEMBERS_INSTRUCTIONS:
                    return RECYCLER_VIEW_TYPE_HEADER_MEMBERS_INSTRUCTIONS;

                case LIST_ITEM_MEMBERS:
                    return RECYCLER_VIEW_TYPE_MEMBERS;

                case LIST_ITEM_HEADER_DETAILS:
                    return RECYCLER_VIEW_TYPE_HEADER_DETAILS;

                case LIST_ITEM_COMMUTING:
                    return RECYCLER_VIEW_TYPE_COMMUTING;

                case LIST_ITEM_ROUND_TRIP:
                    return RECYCLER_VIEW_TYPE_ROUND_TRIP;

                case LIST_ITEM_NAME:
                    return RECYCLER_VIEW_TYPE_NAME;

                case LIST_ITEM_FOOTER_DETAILS:
                    return RECYCLER_VIEW_TYPE_FOOTER_DETAILS;

                case LIST_ITEM_BUTTON_SAVE:
                    return RECYCLER_VIEW_TYPE_BUTTON_SAVE;

                case LIST_ITEM_BUTTON_EDIT:
                    return RECYCLER_VIEW_TYPE_BUTTON_EDIT;

                case LIST_ITEM_BUTTON_DELETE:
                    return RECYCLER_VIEW_TYPE_BUTTON_DELETE;

                default:
                    return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        public void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }
    }

    /**
     * Section titles are chosen by row id at construction; neither the row nor its text reacts to
     * taps.
     */
    private class HeaderViewHolder extends VerifiedTripProfileViewHolder {

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.list_item_header);

            TextView headerTextView = itemView.findViewById(R.id.list_item_header_text_view);
            itemView.setClickable(false);
            headerTextView.setClickable(false);

            switch (listItem) {
                case LIST_ITEM_HEADER_MODE:
                    headerTextView.setText(getString(R.string.add_verified_trip));
                    break;

                case LIST_ITEM_HEADER_ROUTE:
                    headerTextView.setText(getString(R.string.select_your_route));
                    break;

                case LIST_ITEM_HEADER_MEMBERS:
                    headerTextView.setText(getString(R.string.rideshare_members));
                    break;

                case LIST_ITEM_HEADER_DETAILS:
                    headerTextView.setText(getString(R.string.details));
                    break;

                default:
                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /**
     * Instruction text for editable rideshare members: a bold, underlined lead line, a blank line,
     * then the instructions with the app name filled in twice. The lead text comes first, so
     * indexOf finds it at 0 and the spans cover 0 up to its length.
     */
    private class HeaderTextViewHolder extends VerifiedTripProfileViewHolder {

        private HeaderTextViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_header_text);

            TextView textView = itemView.findViewById(R.id.list_item_header_text_view);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            itemView.setClickable(false);
            textView.setClickable(false);

            String boldText = getString(R.string.rideshare_members_instructions_more_info);
            String regularText = getString(R.string.rideshare_members_instructions,
                    Branding.get(getActivity()).getAppName(),
                    Branding.get(getActivity()).getAppName());

            String spannableText = boldText + "\n\n" + regularText + "\n";

            int start = spannableText.indexOf(boldText);
            int end = start + boldText.length();

            SpannableString spannableString = new SpannableString(spannableText);
            spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(spannableString);
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /**
     * Shared by the transit agency, origin and destination rows. Tapping the value opens the
     * matching picker when editable, and the info icon explains the field; the icon is hidden in
     * read-only mode.
     */
    private class TitleTextImageViewHolder extends VerifiedTripProfileViewHolder {
        private final TextView _textView;
        private final ImageView _imageView;
        private final ConstraintLayout _constraintLayout;

        public ConstraintLayout getConstraintLayout() {
            return _constraintLayout;
        }

        public TextView getTextView() {
            return _textView;
        }

        private TitleTextImageViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.list_item_title_text_image);

            _constraintLayout = itemView.findViewById(R.id.constraint_layout);
            TextView titleTextView = itemView.findViewById(R.id.list_item_title_text_image_title_text_view);
            _textView = itemView.findViewById(R.id.list_item_title_text_image_text_view);
            _imageView = itemView.findViewById(R.id.image_view);

            // The info icon is tinted with the input color in every row type that has one.
            _imageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.qummute_alert_tag_input, null), PorterDuff.Mode.SRC_IN);

            configureListItemTitle(titleTextView);

            itemView.setClickable(false);
            _textView.setClickable(false);
            _imageView.setClickable(true);

            switch (listItem) {
                case LIST_ITEM_TRANSIT_AGENCY:
                    titleTextView.setText(Format.label(getString(R.string.select_transit_agencies)));

                    if (getActivity() != null) {
                        _textView.setTextColor(getActivity().getColor(R.color.qummute_select_a_location_value_color));
                    }

                    _textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!mCanEdit) {
                                return;
                            }

                            mCalloutError.hide();

                            selectTransitAgencies();
                        }
                    });

                    _imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showOKAlert(getString(R.string.transit_agencies), getString(R.string.tap_to_select_transit_agencies));
                        }
                    });
                    break;

                case LIST_ITEM_ORIGIN:
                    titleTextView.setText(Format.label(getString(R.string.origin)));

                    _textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!mCanEdit) {
                                return;
                            }

                            mCalloutError.hide();

                            selectLocation();
                        }
                    });

                    _imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showOKAlert(getString(R.string.origin_title), getString(R.string.origin_location_instructions));
                        }
                    });
                    break;

                case LIST_ITEM_DESTINATION:
                    titleTextView.setText(Format.label(getString(R.string.destination)));

                    _textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!mCanEdit) {
                                return;
                            }

                            mCalloutError.hide();

                            selectLocation();
                        }
                    });

                    _imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showOKAlert(getString(R.string.destination_title), getString(R.string.destination_location_instructions));
                        }
                    });
                    break;

                default:
                    break;
            }
        }

        /**
         * Refreshes the shown value from the selection fields. Agency names are joined with the
         * platform ListFormatter for the current locale, e.g. A, B and C become "A, B, and C" in
         * English. Feeds with an empty agency name are skipped, and an empty result shows the
         * no-agencies text.
         */
        private void bind(int listItem) {
            super.bind(listItem);

            switch (listItem) {
                case LIST_ITEM_TRANSIT_AGENCY:
                    String noSelectionText = getString(R.string.no_agencies_selected);
                    List<String> agencies = new ArrayList<>();
                    for (GTFSFeed feed : mSelectedTransitAgencies) {
                        if (!feed.getAgencyName().isEmpty()) {
                            agencies.add(feed.getAgencyName());
                        }
                    }

                    String selectionText;
                    if (!agencies.isEmpty()) {
                        selectionText = ListFormatter.getInstance().format(agencies);
                    } else {
                        selectionText = noSelectionText;
                    }

                    _textView.setText(selectionText);
                    break;

                case LIST_ITEM_ORIGIN:
                    updateLocation(mSelectedOrigin);
                    break;

                case LIST_ITEM_DESTINATION:
                    updateLocation(mSelectedDestination);
                    break;

                default:
                    break;
            }

            if (mCanEdit) {
                _imageView.setVisibility(View.VISIBLE);
            } else {
                _imageView.setVisibility(View.GONE);
            }
        }

        /**
         * A missing location or display name shows the placeholder in the hint color. A named
         * location uses the value color when editable and the hint color when read-only.
         */
        private void updateLocation(Location location) {
            if (getActivity() == null) {
                return;
            }

            if (location == null || location.displayName() == null || location.displayName().isEmpty()) {
                _textView.setText(getString(R.string.select_a_location));

                _textView.setTextColor(getActivity().getColor(R.color.qummute_hint_color));
            } else {
                _textView.setText(location.displayName());

                if (mCanEdit) {
                    _textView.setTextColor(getActivity().getColor(R.color.qummute_select_a_location_value_color));
                } else {
                    _textView.setTextColor(getActivity().getColor(R.color.qummute_hint_color));
                }
            }
        }

        /**
         * Records this row as the target for changedLocation, stops the next onResume from
         * reloading the profile, and pushes the location picker with fixed options.
         */
        private void selectLocation() {
            if (!mCanEdit) {
                return;
            }

            mCalloutError.hide();

            mSelectedAddressViewHolder = this;

            mDontRefresh = true;

            SelectLocationFragment fragment = SelectLocationFragment.newInstance(true,
                    true,
                    false,
                    false,
                    null,
                    null);

            BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
            if (bottomNavActivity != null) {
                bottomNavActivity.changeFragment(fragment);
            }
        }
    }

    /**
     * The mode row. While no mode is chosen, the spinner lists a "not selected" hint first and the
     * modes after it. Once a mode is chosen the hint is gone and positions match mModes. In
     * read-only mode the spinner gives way to a status text with the chosen mode.
     */
    private class TitleSpinnerImageViewHolder extends VerifiedTripProfileViewHolder {
        private final TextView _statusTextView;
        private final BaseSpinner _spinner;
        private final ImageView _imageView;
        private final ModesSpinnerAdapter _modesSpinnerAdapter;
        private final ConstraintLayout _constraintLayout;

        public BaseSpinner getSpinner() {
            return _spinner;
        }

        public ConstraintLayout getConstraintLayout() {
            return _constraintLayout;
        }

        public TextView getStatusTextView() {
            return _statusTextView;
        }

        private TitleSpinnerImageViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title_spinner_image);

            _constraintLayout = itemView.findViewById(R.id.constraint_layout);
            TextView titleTextView = itemView.findViewById(R.id.title_text_view);
            _statusTextView = itemView.findViewById(R.id.status_text_view);
            _spinner = itemView.findViewById(R.id.list_item_title_spinner_image_spinner);
            _imageView = itemView.findViewById(R.id.image_view);

            configureListItemTitle(titleTextView);

            _imageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.qummute_alert_tag_input, null), PorterDuff.Mode.SRC_IN);

            itemView.setClickable(false);
            titleTextView.setClickable(false);
            _spinner.setClickable(true);
            _imageView.setClickable(true);

            // Returning false lets the spinner handle the touch as usual; this listener only adds
            // hiding the callout.
            _spinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    _spinner.performClick();
                    mCalloutError.hide();

                    return false;
                }
            });

            titleTextView.setText(Format.label(getString(R.string.mode_of_transportation)));

            _modesSpinnerAdapter = new ModesSpinnerAdapter();
            _spinner.setAdapter(_modesSpinnerAdapter);

            // Position 0 is the hint when no mode is chosen.
            if (mSelectedMode != null) {
                for (int i = 0; i < mModes.size(); i++) {
                    if (mModes.get(i).getMode() == mSelectedMode.getMode()) {
                        _spinner.setSelection(i);
                        break;
                    }
                }
            } else {
                _spinner.setSelection(0);
            }

            _spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    closeKeyboard();
                    clearFormFocus();

                    // Events for which the spinner reports no user selection end here, after the
                    // keyboard and focus are cleared.
                    if (!_spinner.userMadeSelection()) {
                        return;
                    }

                    // First choice: the position counts the hint, e.g. position 2 with no mode
                    // picks mModes[1], transit. Transit with no loaded feeds is refused, the mode
                    // reset to none and an alert shown. Otherwise the selection moves to position
                    // - 1, since the adapter drops the hint once a mode is chosen and the same
                    // mode sits one place earlier. This branch returns without rebuilding rows.
                    if (mSelectedMode == null && position > 0 && position - 1 < mModes.size()) {
                        // -1 to account for hint
                        mSelectedMode = mModes.get(position - 1);

                        if (mSelectedMode.getMode() == 13 && GTFSFeeds.get().getFeeds().isEmpty()) {
                            mSelectedMode = null;

                            showOKAlert(getString(R.string.no_agencies_available), getString(R.string.no_pre_selectable_transit_agencies));
                        } else {
                            _spinner.setSelection(position - 1);
                        }

                        return;
                    }

                    // Later choices index mModes directly. A different mode recolors the markers
                    // and requests a new route; the rows are rebuilt even when the mode did not
                    // change.
                    if (mSelectedMode != null && position >= 0 && position < mModes.size()) {
                        TripMode mode = mModes.get(position);

                        if (mode.getMode() != mSelectedMode.getMode()) {
                            mSelectedMode = mode;

                            updateMap();
                        }

                        updateSectionsAndAnimate(false);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            _imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showOKAlert(getString(R.string.mode_of_transportation_title), getString(R.string.select_mode_of_transportation));
                }
            });
        }

        /**
         * Read-only forms show the chosen mode with its icon; passing -1 makes
         * getItemSpannableString fall back to mSelectedMode.
         */
        private void bind(int listItem) {
            super.bind(listItem);

            if (mCanEdit) {
                _spinner.setVisibility(View.VISIBLE);
                _statusTextView.setVisibility(View.GONE);

                _imageView.setVisibility(View.VISIBLE);
            } else {
                _spinner.setVisibility(View.GONE);

                if (_modesSpinnerAdapter != null) {
                    SpannableString modeString = _modesSpinnerAdapter.getItemSpannableString(-1);
                    if (modeString != null) {
                        _statusTextView.setText(modeString);
                    }
                }

                _statusTextView.setVisibility(View.VISIBLE);

                _imageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Serves the commuting and round-trip questions; in both rows the first button means yes and
     * the second no.
     */
    private class TitleRadioGroupViewHolder extends VerifiedTripProfileViewHolder {
        private final RadioGroup _radioGroup;
        private final RadioButton _radioButton1;
        private final RadioButton _radioButton2;
        private final ImageView _imageView;
        private final TextView _statusTextView;
        private final ConstraintLayout _constraintLayout;
        private int _listItem;

        public RadioGroup getRadioGroup() {
            return _radioGroup;
        }

        public RadioButton getRadioButton1() {
            return _radioButton1;
        }

        public RadioButton getRadioButton2() {
            return _radioButton2;
        }

        public ConstraintLayout getConstraintLayout() {
            return _constraintLayout;
        }

        private TitleRadioGroupViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.list_item_title_radio_group);

            _listItem = listItem;

            _constraintLayout = itemView.findViewById(R.id.constraint_layout);
            TextView titleTextView = itemView.findViewById(R.id.title_text_view);
            _statusTextView = itemView.findViewById(R.id.status_text_view);
            _radioGroup = itemView.findViewById(R.id.list_item_title_radio_group_radio_group);
            _radioButton1 = itemView.findViewById(R.id.list_item_title_radio_group_radio_button_1);
            _radioButton2 = itemView.findViewById(R.id.list_item_title_radio_group_radio_button_2);
            _imageView = itemView.findViewById(R.id.image_view);

            _imageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.qummute_alert_tag_input, null), PorterDuff.Mode.SRC_IN);

            // Spanish text gets a fixed first button width of 70 before scaling.
            if (Device.usingSpanish()) {
                ViewGroup.LayoutParams params = _radioButton1.getLayoutParams();
                params.width = (int) Device.scaledDimension(70);
                _radioButton1.setLayoutParams(params);
            }

            itemView.setClickable(false);
            _radioGroup.setClickable(false);
            _radioButton1.setClickable(true);
            _radioButton2.setClickable(true);
            _imageView.setClickable(true);

            configureTextViewPadding(_statusTextView);

            switch (listItem) {
                case LIST_ITEM_COMMUTING:
                    titleTextView.setText(getString(R.string.commuting));

                    configureDetailsTitle(titleTextView);

                    _radioButton1.setText(getString(R.string.yes));
                    _radioButton2.setText(getString(R.string.no));

                    _imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showOKAlert(getString(R.string.commuting), getString(R.string.explain_commuting));
                        }
                    });

                    // Maps the checked button to the stored answer, hides the callout and rebuilds
                    // the rows with animation, which reveals the next question.
                    _radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            closeKeyboard();
                            clearFormFocus();

                            mCalloutError.hide();

                            if (checkedId == _radioButton1.getId()) {
                                mSelectedCommuting = RADIO_SELECTED_YES;
                            } else if (checkedId == _radioButton2.getId()) {
                                mSelectedCommuting = RADIO_SELECTED_NO;
                            }

                            updateSectionsAndAnimate(true);
                        }
                    });
                    break;

                case LIST_ITEM_ROUND_TRIP:
                    titleTextView.setText(getString(R.string.round_trip));

                    configureDetailsTitle(titleTextView);

                    _radioButton1.setText(getString(R.string.yes));
                    _radioButton2.setText(getString(R.string.no));

                    _imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showOKAlert(getString(R.string.round_trip), getString(R.string.explain_round_trip));
                        }
                    });

                    _radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            closeKeyboard();
                            clearFormFocus();

                            mCalloutError.hide();

                            if (checkedId == _radioButton1.getId()) {
                                mSelectedRoundTrip = RADIO_SELECTED_YES;
                            } else if (checkedId == _radioButton2.getId()) {
                                mSelectedRoundTrip = RADIO_SELECTED_NO;
                            }

                            updateSectionsAndAnimate(true);
                        }
                    });
                    break;

                default:
                    break;
            }
        }

        /**
         * Checks the button matching the stored answer and leaves the group unchanged when
         * unanswered. The status text then mirrors the checked state: yes, no, or empty. Editable
         * forms show the group and info icon; read-only forms show the status text.
         */
        private void bind(int listItem) {
            super.bind(listItem);

            _listItem = listItem;

            switch (_listItem) {
                case LIST_ITEM_COMMUTING:
                    switch (mSelectedCommuting) {
                        case RADIO_SELECTED_NO:
                            _radioButton2.setChecked(true);
                            break;

                        case RADIO_SELECTED_YES:
                            _radioButton1.setChecked(true);
                            break;

                        default:
                            break;
                    }
                    break;

                case LIST_ITEM_ROUND_TRIP:
                    switch (mSelectedRoundTrip) {
                        case RADIO_SELECTED_NO:
                            _radioButton2.setChecked(true);
                            break;

                        case RADIO_SELECTED_YES:
                            _radioButton1.setChecked(true);
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }

            _statusTextView.setText(_radioButton1.isChecked() ? getString(R.string.yes) : (_radioButton2.isChecked() ? getString(R.string.no) : ""));

            if (mCanEdit) {
                _imageView.setVisibility(View.VISIBLE);
                _radioGroup.setVisibility(View.VISIBLE);
                _statusTextView.setVisibility(View.GONE);
            } else {
                _imageView.setVisibility(View.GONE);
                _radioGroup.setVisibility(View.GONE);
                _statusTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The name row. Typing writes straight into mName. Programmatic text from updateEditText sets
     * _forceChangeText, so the next watcher call keeps the callout up instead of hiding it and
     * then clears the flag.
     */
    private class TitleEditTextViewHolder extends VerifiedTripProfileViewHolder {
        private final BaseEditText _editText;
        private final ConstraintLayout _constraintLayout;

        private boolean _forceChangeText;

        ConstraintLayout getConstraintLayout() {
            return _constraintLayout;
        }

        public BaseEditText getEditText() {
            return _editText;
        }

        private TitleEditTextViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title_edit_text);

            _constraintLayout = itemView.findViewById(R.id.constraint_layout);
            TextView titleTextView = itemView.findViewById(R.id.title_text_view);
            _editText = itemView.findViewById(R.id.list_item_title_edit_text_edit_text);

            configureDetailsTitle(titleTextView);

            itemView.setClickable(false);

            _editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    _editText.performClick();
                    mCalloutError.hide();

                    return false;
                }
            });

            titleTextView.setText(Format.label(getString(R.string.name_your_verified_trip)));

            _editText.setHint(getString(R.string.hint_enter_name));

            // Set only at construction; later changes to mName reach the field through
            // updateEditText.
            if (mName != null && !mName.isEmpty()) {
                _editText.setText(mName);
            }

            // Sentence-capitalized text input, capped at the 32 characters checkToSave allows,
            // with a Done key.
            _editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            _editText.setMaxLength(32);
            _editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

            _editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    mName = s.toString();

                    if (!_forceChangeText) {
                        mCalloutError.hide();
                    } else {
                        _forceChangeText = false;
                    }
                }
            });

            _editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    // Done on the keyboard starts the same save chain as the save button. Every
                    // editor action is consumed.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        closeKeyboard();
                        clearFormFocus();

                        checkToSave();
                    }
                    return true;
                }
            });

            _editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Losing focus hides the keyboard and clears the form focus.
                    if (!hasFocus) {
                        closeKeyboard();
                        clearFormFocus();
                    }
                }
            });
        }

        void updateEditText(String value) {
            _forceChangeText = true;
            _editText.setText(value);
        }

        private void bind(int listItem) {
            super.bind(listItem);

            // Read-only forms show the name disabled.
            _editText.setEnabled(mCanEdit);
        }
    }

    /**
     * The member slots. The layout holds 14 buttons, of which only the first
     * getMaxRideshareTravelers() - 1 are used and the rest are hidden. Example: a maximum of 4
     * keeps buttons 1 to 3. Each used button's tag is its slot index, which a tap reads to decide
     * between picking a member and acting on one.
     */
    private class RideshareMembersViewHolder extends VerifiedTripProfileViewHolder {
        private final List<BaseTextViewButton> _travelerTextViewButtons;
        private final TextView _titleTextView;
        private final ImageView _imageView;
        private final ConstraintLayout _constraintLayout;
        private final BaseTextViewButton _firstNameTextViewButton;

        public TextView getTitleTextView() {
            return _titleTextView;
        }

        public ConstraintLayout getConstraintLayout() {
            return _constraintLayout;
        }

        public BaseTextViewButton getFirstNameTextViewButton() {
            return _firstNameTextViewButton;
        }

        private RideshareMembersViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title_people_icons);

            _travelerTextViewButtons = new ArrayList<>();

            _constraintLayout = itemView.findViewById(R.id.constraint_layout);
            _titleTextView = itemView.findViewById(R.id.title_text_view);
            _imageView = itemView.findViewById(R.id.image_view);
            BaseTextViewButton nameTextViewButton1 = itemView.findViewById(R.id.list_item_title_people_icons_name_text_view_button_1);
            _firstNameTextViewButton = nameTextViewButton1;
            BaseTextViewButton nameTextViewButton2 = itemView.findViewById(R.id.list_item_title_people_icons_name_text_view_button_2);
            BaseTextViewButton nameTextViewButton3 = itemView.findViewById(R.id.list_item_title_people_icons_name_text_view_button_3);
            BaseTextViewButton nameTextViewButton4 = itemView.findViewById(R.id.list_item_title_people_icons_name_text_view_button_4);
            BaseTextViewButton nameTextViewButton5 = itemView.findViewById(R.id.list_item_title_people_icons_name_text_view_button_5);
            BaseTextViewButton nameTextViewButton6 = itemView.findViewById(R.id.list_item_title_people_icons_name_text_view_button_6);
            BaseTextViewButton nameTextViewButton7 = itemView.findViewById(R.id.list_item_title_people_icons_name_text_view_button_7);
            BaseTextViewButton nameTextViewButton8 = itemView.findViewById(R.id.list_item_title_people_icons_name_text_view_button_8);
            BaseTextViewButton nameTextViewButton9 = itemView.findViewById(R.id.list_item_title_people_icons_name_text_view_button_9);
            BaseTextViewButton nameTextViewButton10 = itemView.findViewById(R.id.list_item_title_people_icons_name_text_view_button_10);
            BaseTextViewButton nameTextViewButton11 = itemView.findViewById(R.id.list_item_title_people_icons_name_text_view_button_11);
            BaseTextViewButton nameTextViewButton12 = itemView.findViewById(R.id.list_item_title_people_icons_name_text_view_button_12);
            BaseTextViewButton nameTextViewButton13 = itemView.findViewById(R.id.list_item_title_people_icons_name_text_view_button_13);
            BaseTextViewButton nameTextViewButton14 = itemView.findViewById(R.id.list_item_title_people_icons_name_text_view_button_14);

            List<BaseTextViewButton> views = new ArrayList<>();

            views.add(nameTextViewButton1);
            views.add(nameTextViewButton2);
            views.add(nameTextViewButton3);
            views.add(nameTextViewButton4);
            views.add(nameTextViewButton5);
            views.add(nameTextViewButton6);
            views.add(nameTextViewButton7);
            views.add(nameTextViewButton8);
            views.add(nameTextViewButton9);
            views.add(nameTextViewButton10);
            views.add(nameTextViewButton11);
            views.add(nameTextViewButton12);
            views.add(nameTextViewButton13);
            views.add(nameTextViewButton14);

            for (int i = 0; i < views.size(); i++) {
                BaseTextViewButton button = views.get(i);
                // i + 1 < max keeps the indexes 0 to max - 2.
                if (i + 1 < Branding.get(getActivity()).getMaxRideshareTravelers()) {
                    _travelerTextViewButtons.add(button);
                } else {
                    button.setVisibility(View.GONE);
                }
            }

            configureDetailsTitle(_titleTextView);
            _titleTextView.setText(Format.label(getString(R.string.members)));

            _imageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.qummute_alert_tag_input, null), PorterDuff.Mode.SRC_IN);

            itemView.setClickable(false);
            _titleTextView.setClickable(false);

            for (int i = 0; i < _travelerTextViewButtons.size(); i++) {
                BaseTextViewButton textViewButton = _travelerTextViewButtons.get(i);

                configureTextViewPadding(textViewButton);

                textViewButton.setClickable(true);
                textViewButton.setTag(i);
                textViewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeKeyboard();
                        clearFormFocus();

                        mCalloutError.hide();

                        Object tag = v.getTag();
                        if (tag instanceof Integer) {
                            int index = (Integer) tag;

                            // An empty slot, including any tap while no members exist, records the
                            // slot and opens the member picker; changedMembers applies a result to
                            // that slot. A filled slot opens the view/remove options when editable
                            // and the member details when read-only.
                            if (mSelectedMembers == null || mSelectedMembers.isEmpty() || index < 0 || index >= mSelectedMembers.size()) {
                                mSelectedMemberIndex = index;

                                selectMember();
                            } else {
                                mSelectedMember = mSelectedMembers.get(index);

                                if (mCanEdit) {
                                    showMemberOptionsDialog();
                                } else {
                                    viewMemberDetails();
                                }
                            }
                        }
                    }
                });
            }

            _imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    explainMembers();
                }
            });
        }

        private void bind(int listItem) {
            super.bind(listItem);

            updateLayout();
        }

        private void explainMembers() {
            String message = getString(R.string.explain_members, Branding.get(getActivity()).getAppName(), Branding.get(getActivity()).getAppName());
            String title = getString(R.string.members_title);
            showOKAlert(title, message);
        }

        /**
         * Shows each member's full name in its slot, or the placeholder in the input color when
         * the slot is empty or the name blank. Editable forms show every filled slot plus the next
         * empty one, so members are added one at a time; read-only forms show filled slots only.
         * Example: two members and three slots while editing shows both names and one placeholder.
         */
        private void updateLayout() {
            if (getActivity() == null) {
                return;
            }

            if (mCanEdit) {
                _imageView.setVisibility(View.VISIBLE);
            } else {
                _imageView.setVisibility(View.GONE);
            }

            for (int i = 0; i < _travelerTextViewButtons.size(); i++) {
                BaseTextViewButton button = _travelerTextViewButtons.get(i);

                String name = "";

                if (i < mSelectedMembers.size()) {
                    name = mSelectedMembers.get(i).getFullname();
                }

                if (name == null || name.isEmpty()) {
                    button.setText(getString(R.string.hint_enter_name));

                    button.setTextColor(getActivity().getColor(R.color.qummute_alert_tag_input));
                } else {
                    button.setText(name);

                    button.setTextColor(getActivity().getColor(R.color.qummute_society_inviter_button_text_color));
                }

                if (mCanEdit) {
                    if (i <= mSelectedMembers.size()) {
                        button.setVisibility(View.VISIBLE);
                    } else {
                        button.setVisibility(View.GONE);
                    }
                } else {
                    if (i < mSelectedMembers.size()) {
                        button.setVisibility(View.VISIBLE);
                    } else {
                        button.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * The map row. Its constructor hands the MapView to the fragment, calls onCreate with the
     * saved state and requests the map. onMapReady turns off the toolbar, indoor picker, location
     * button, compass, tilt and rotation, and clears form focus on map taps. It shows the user's
     * location when location services are on, then calls updateMap so markers and route appear.
     */
    private class MapViewHolder extends VerifiedTripProfileViewHolder implements OnMapReadyCallback {
        private GoogleMap _map;

        public GoogleMap getMap() {
            return _map;
        }

        private MapViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_map_view);

            itemView.setClickable(false);

            mMapView = itemView.findViewById(R.id.list_item_map_view_map_view);
            // Stays invisible until updateMap runs and makes it visible.
            mMapView.setVisibility(View.INVISIBLE);
            mMapView.onCreate(mSavedInstanceState);
            mMapView.getMapAsync(MapViewHolder.this);
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            _map = googleMap;

            _map.getUiSettings().setMapToolbarEnabled(false);
            _map.getUiSettings().setIndoorLevelPickerEnabled(false);
            _map.getUiSettings().setMyLocationButtonEnabled(false);
            _map.getUiSettings().setCompassEnabled(false);
            _map.getUiSettings().setTiltGesturesEnabled(false);
            _map.getUiSettings().setRotateGesturesEnabled(false);
            _map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(@NonNull LatLng latLng) {
                    closeKeyboard();
                    clearFormFocus();
                }
            });

            if (LocateMe.get(getActivity()).locationServicesOn(getActivity())) {
                _map.setMyLocationEnabled(true);
            }

            updateMap();
        }
    }

    /**
     * Footer under the map: a sentence containing a tappable phrase that opens a route disclaimer.
     * The text stays invisible, keeping its space, until a route exists.
     */
    private class MapFooterViewHolder extends VerifiedTripProfileViewHolder {
        private final TextView _textView;
        private AlertDialog _routeDisclaimerDialog;

        private MapFooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_map_view_footer);

            itemView.setClickable(false);

            _textView = itemView.findViewById(R.id.list_item_map_view_footer_text_view);
            _textView.setMovementMethod(LinkMovementMethod.getInstance());

            String clickableText = getString(R.string.explain_route);
            String displayText = getString(R.string.computed_route, clickableText);
            SpannableString spannableString = new SpannableString(displayText);

            // The span covers the clickable phrase wherever the format places it in the display
            // text; e.g. a phrase at index 20 of length 7 spans 20 to 27.
            int startPosition = displayText.indexOf(clickableText);
            int endPosition = startPosition + clickableText.length();

            spannableString.setSpan(explainRouteClickableSpan(),
                    startPosition,
                    endPosition,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            _textView.setText(spannableString);
        }

        private void bind(int listItem) {
            super.bind(listItem);

            showHideDisclaimer();
        }

        public void showHideDisclaimer() {
            if (_textView != null) {
                if (mRoute == null) {
                    _textView.setVisibility(View.INVISIBLE);
                } else {
                    _textView.setVisibility(View.VISIBLE);
                }
            }
        }

        private BaseClickableSpan explainRouteClickableSpan() {
            BaseClickableSpan clickableSpan = new BaseClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    super.onClick(widget);

                    // The disclaimer dialog is built once and reused for later taps.
                    if (_routeDisclaimerDialog == null && getActivity() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.routes));
                        builder.setMessage(getString(R.string.explain_route_disclaimer));
                        builder.setPositiveButton(android.R.string.ok, null);

                        _routeDisclaimerDialog = builder.create();
                    }

                    _routeDisclaimerDialog.show();
                }
            };

            return clickableSpan;
        }
    }

    /**
     * End spacer row; it does not react to taps.
     */
    private class FooterViewHolder extends VerifiedTripProfileViewHolder {

        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);

            itemView.setClickable(false);
        }
        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /**
     * Save runs checkToSave. Edit switches to editable mode and rebuilds the rows with a full
     * refresh, so every row rebinds with its editable widgets. Delete asks for confirmation first.
     */
    private class ButtonViewHolder extends VerifiedTripProfileViewHolder {

        private ButtonViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.list_item_button);

            Button button = itemView.findViewById(R.id.list_item_button_button);
            itemView.setClickable(false);
            button.setClickable(true);

            switch (listItem) {
                case LIST_ITEM_BUTTON_SAVE:
                    button.setText(getString(R.string.save));

                    if (getActivity() != null) {
                        button.setBackgroundColor(getActivity().getColor(R.color.qummute_verified_trip_mode_button_background_color));
                        button.setTextColor(getActivity().getColor(R.color.qummute_white));
                    }

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeKeyboard();
                            clearFormFocus();

                            checkToSave();
                        }
                    });
                    break;

                case LIST_ITEM_BUTTON_EDIT:
                    button.setText(getString(R.string.edit));

                    if (getActivity() != null) {
                        button.setBackgroundColor(getActivity().getColor(R.color.qummute_white));
                        button.setTextColor(getActivity().getColor(R.color.qummute_society_inviter_button_text_color));
                    }

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mCanEdit = true;

                            updateSectionsAndAnimate(false);
                        }
                    });
                    break;

                case LIST_ITEM_BUTTON_DELETE:
                    button.setText(getString(R.string.delete));

                    if (getActivity() != null) {
                        button.setBackgroundColor(getActivity().getColor(R.color.qummute_white));
                        button.setTextColor(getActivity().getColor(R.color.qummute_trip_point_remove_text_color));
                    }

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            confirmVerifiedTripProfileDeletion();
                        }
                    });
                    break;

                default:
                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }

        /**
         * Uses the framework AlertDialog. Cancelling redraws the rows, and confirming deletes the
         * profile.
         */
        private void confirmVerifiedTripProfileDeletion() {
            if (mProfile != null) {
                String message = getString(R.string.confirm_delete_verified_trip_profile_message, mProfile.getName());

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.confirm_delete_verified_trip_profile));
                builder.setMessage(message);
                builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> updateUI());
                builder.setPositiveButton(getString(R.string.delete), (dialog, which) -> deleteVerifiedTripProfile());
                builder.show();
            }
        }

        /**
         * Shows the deleting dialog and deletes through VerifiedTripProfiles. On the UI thread the
         * dialog is hidden, and the result either dismisses the fragment or shows a delete error.
         */
        public void deleteVerifiedTripProfile() {
            if (mProfile == null || getActivity() == null) {
                return;
            }

            mSystemActivityDialog.showDeleting(true);

            VerifiedTripProfiles.get().deleteProfile(getActivity(), mProfile, new VerifiedTripProfiles.VerifiedTripProfilesCallbackInterface() {
                @Override
                public void done(@Nullable Exception error) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mSystemActivityDialog.hide();

                                if (error == null) {
                                    dismissFragment();
                                } else {
                                    showOKAlert(getString(R.string.error_tag), getString(R.string.error_deleting_verified_trip));
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Adapter for the mode spinner. Before a mode is chosen it holds a leading "not selected" hint
     * plus the modes (5 entries for the 4 modes); afterwards it holds just the modes (4). The
     * closed view and the drop-down both show each mode's name with its icon.
     */
    private class ModesSpinnerAdapter extends BaseSpinnerAdapter {
        private ModesSpinnerAdapter() {
            super(getActivity(), getString(R.string.not_selected), 0);
        }

        @Override
        public int getCount() {
            return mSelectedMode != null ? mModes.size() : mModes.size() + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setText(getItemSpannableString(position));
            }

            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);

            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setText(getItemSpannableString(position));
            }

            return view;
        }

        /**
         * With a mode chosen, positions map straight onto mModes. Otherwise the base adapter's
         * item wins when it has one, position 0 is the hint, and other positions shift down by
         * one, e.g. 3 gives mModes[2], bike. A position past the end gives null.
         */
        @Override
        public Object getItem(int position) {
            if (mSelectedMode != null && position < mModes.size()) {
                // There is a selected mode, there should be no selected mode hint.
                return mModes.get(position).getFullName();
            }

            Object item = super.getItem(position);
            if (item != null) {
                return item;
            }

            if (position == 0) {
                // NOT_SELECTED item
                return getNoSelectionText();
            }

            // Account for NOT_SELECTED item
            int modeIndex = position - 1;
            return modeIndex < mModes.size() ? mModes.get(modeIndex).getFullName() : null;
        }

        /**
         * Same position rules as getItem, but returns names with icons. With a mode chosen, any
         * out-of-range position, including the -1 from the read-only bind, returns the chosen
         * mode. Without one, a position the base adapter has an item for returns null.
         */
        public SpannableString getItemSpannableString(int position) {
            if (mSelectedMode != null) {
                if (position < 0 || position >= mModes.size()) {
                    return mSelectedMode.nameWithIcon(null, null);
                } else {
                    return mModes.get(position).nameWithIcon(null, null);
                }
            }

            if (super.getItem(position) != null) {
                return null;
            }

            if (position == 0) {
                // NOT_SELECTED item
                return new SpannableString(getNoSelectionText());
            }

            // Account for NOT_SELECTED item
            int modeIndex = position - 1;
            return position > 0 && modeIndex < mModes.size() ? mModes.get(modeIndex).nameWithIcon(null, null) : null;
        }
    }
}
