/*
 * Shows one member's profile as a RecyclerView list and lets the signed-in user flag that member
 * or mark them as a favorite. The Member passed to newInstance is read back in onCreate. onResume
 * then either asks it to fetch itself or reuses data already loaded, and the EventBus reply drives
 * updateSectionsAndTitle, which picks the ordered section ids, followed by updateUI. MemberAdapter
 * maps each section id to a view type and a holder, and every holder reads straight from the
 * shared mMember. Flag and preference changes go through User, keep the requested value in a
 * field, and apply it to mMember only when the matching done message arrives on the main thread.
 */
package com.peldaria.qummute.controller;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Language;
import com.peldaria.qummute.model.Languages;
import com.peldaria.qummute.model.Member;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseTextViewButton;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.imageview.ShapeableImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Subclass of BaseFragment; getTAG and getFragmentContainerType hand the two public constants
 * below to that base class.
 */
public class MemberFragment extends BaseFragment {

    /**
     * Returned by getTAG for BaseFragment.
     */
    public static final String TAG = "QM_MemberFragment";

    /**
     * Returned by getFragmentContainerType; what the value selects is decided outside this class.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    //intent argument names
    private static final String ARGUMENT_MEMBER = "member";
    /**
     * Bundle keys written by newInstance and read back by onCreate. Both sides must use the same
     * constant, or the value quietly falls back to its Java default.
     */
    private static final String ARGUMENT_PREVENT_CONTACT = "prevent_contact";
    private static final String ARGUMENT_TRIP_TYPE = "trip_type";
    private static final String ARGUMENT_SEARCH_ID = "search_id";
    private static final String ARGUMENT_CARPOOL_MATCH = "carpool_match";
    private static final String ARGUMENT_TRANSIT_BUDDY = "transit_buddy";
    private static final String ARGUMENT_BIKE_BUDDY = "bike_buddy";
    private static final String ARGUMENT_WALK_BUDDY = "walk_buddy";

    /**
     * Section ids stored in mListItems, one per row. The order rows appear on screen is set by
     * updateSectionsAndTitle, not by these values. Each id has a view type below that is exactly
     * 20 higher; for example LIST_ITEM_SPEAKS 8 maps to RECYCLER_VIEW_TYPE_SPEAKS 28 in
     * getItemViewType.
     */
    private static final int LIST_ITEM_HEADER_PHOTO = 1;
    private static final int LIST_ITEM_GENDER = 2;
    private static final int LIST_ITEM_SMOKES = 3;
    private static final int LIST_ITEM_JOINED = 4;
    private static final int LIST_ITEM_ACTIVE = 5;
    private static final int LIST_ITEM_COVID_VACCINATION = 6;
    private static final int LIST_ITEM_COVID_MASK = 7;
    private static final int LIST_ITEM_SPEAKS = 8;
    private static final int LIST_ITEM_ORGANIZATION = 9;
    private static final int LIST_ITEM_ORG_SUBGROUP = 10;
    private static final int LIST_ITEM_ORG_AFFILIATION = 11;
    private static final int LIST_ITEM_COMMUTE_DAYS = 12;
    private static final int LIST_ITEM_DEPART_TIME = 13;
    private static final int LIST_ITEM_RETURN_TIME = 14;
    private static final int LIST_ITEM_PREFERENCE = 15;
    private static final int LIST_ITEM_HEADER_CONTACT = 16;
    private static final int LIST_ITEM_CONTACT = 17;
    private static final int LIST_ITEM_FOOTER = 18;

    /**
     * View types returned by getItemViewType and turned into holders by onCreateViewHolder. A new
     * section needs a case in getItemViewType, onCreateViewHolder and onBindViewHolder, or the
     * cast in onBindViewHolder fails with a ClassCastException.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER_PHOTO = 21;
    private static final int RECYCLER_VIEW_TYPE_GENDER = 22;
    private static final int RECYCLER_VIEW_TYPE_SMOKES = 23;
    private static final int RECYCLER_VIEW_TYPE_JOINED = 24;
    private static final int RECYCLER_VIEW_TYPE_ACTIVE = 25;
    private static final int RECYCLER_VIEW_TYPE_COVID_VACCINATION = 26;
    private static final int RECYCLER_VIEW_TYPE_COVID_MASK = 27;
    private static final int RECYCLER_VIEW_TYPE_SPEAKS = 28;
    private static final int RECYCLER_VIEW_TYPE_ORGANIZATION = 29;
    private static final int RECYCLER_VIEW_TYPE_ORG_SUBGROUP = 30;
    private static final int RECYCLER_VIEW_TYPE_ORG_AFFILIATION = 31;
    private static final int RECYCLER_VIEW_TYPE_COMMUTE_DAYS = 32;
    private static final int RECYCLER_VIEW_TYPE_DEPART_TIME = 33;
    private static final int RECYCLER_VIEW_TYPE_RETURN_TIME = 34;
    private static final int RECYCLER_VIEW_TYPE_PREFERENCE = 35;
    private static final int RECYCLER_VIEW_TYPE_HEADER_CONTACT = 36;
    private static final int RECYCLER_VIEW_TYPE_CONTACT = 37;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 38;

    /**
     * True between the start and end of the animation built in onCreateAnimation. While it is set,
     * updateAdapter only raises mRefreshAdapter, and the animation's end listener replays the
     * update.
     */
    private boolean mFragmentAnimating;
    private boolean mRefreshAdapter;
    /**
     * Set by updateSectionsAndTitle when the row count changed. updateAdapter clears it after
     * re-attaching the adapter.
     */
    private boolean mUpdatedListItems;

    /**
     * Ordered section ids. This same list object is handed to MemberAdapter, so
     * updateSectionsAndTitle clears and refills it in place, and the adapter sees the new rows
     * without getting a new reference.
     */
    private List<Integer> mListItems;

    /**
     * Unpacked from the arguments bundle in onCreate. The trip, search and buddy values are only
     * passed on to ContactMemberFragment. mCarpoolMatch also gates the COVID rows, and
     * mPreventContact removes the contact rows.
     */
    private Member mMember;
    private boolean mPreventContact;
    private int mTripType;
    private int mSearchId;
    private boolean mCarpoolMatch;
    private boolean mTransitBuddy;
    private boolean mBikeBuddy;
    private boolean mWalkBuddy;

    private ProgressBar mRecyclerProgressBar;
    private TextView mEmptyListTextView;
    private RecyclerView mRecyclerView;
    private MemberAdapter mAdapter;

    /**
     * Set in onCreateMenu and null until then; updateOptionsMenu checks it before touching the
     * menu.
     */
    private Menu mOptionsMenu;
    private MenuItem mFlagMenuItem;
    /**
     * Progress overlay shown during flag and preference requests. It is hidden in onPause and
     * dismissed in onDestroyView.
     */
    private SystemActivityDialog mSystemActivityDialog;

    /**
     * Values of the last flag or preference request. The done and failed handlers read nothing
     * from their messages, so they use these fields to decide what to apply to mMember or which
     * error text to show.
     */
    private boolean mNewFlag;
    private int mNewPreference;

    /**
     * Built on first use by showExplainPreferenceDialog and reused on later taps.
     */
    private AlertDialog mExplainPreferenceDialog;

    /**
     * Built once by showChangePreferenceDialog; its labels and click listeners are set only on
     * that first build.
     */
    private BottomSheetDialog mSetPreferenceDialog;


    ////////////////////////////////////////////////////////////////////////////////
    //
    // lifecycle
    //
    ////////////////////////////////////////////////////////////////////////////////

    public MemberFragment() {
    }

    /**
     * Packs every value into the arguments Bundle, so the framework can rebuild the fragment with
     * the same values through the empty constructor. The Member travels through putSerializable,
     * so it has to be Serializable.
     */
    public static MemberFragment newInstance(Member member, boolean preventContact, int tripType, int searchId, boolean carpoolMatch, boolean transitBuddy, boolean bikeBuddy, boolean walkBuddy) {
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_MEMBER, member);
        args.putBoolean(ARGUMENT_PREVENT_CONTACT, preventContact);
        args.putInt(ARGUMENT_TRIP_TYPE, tripType);
        args.putInt(ARGUMENT_SEARCH_ID, searchId);
        args.putBoolean(ARGUMENT_CARPOOL_MATCH, carpoolMatch);
        args.putBoolean(ARGUMENT_TRANSIT_BUDDY, transitBuddy);
        args.putBoolean(ARGUMENT_BIKE_BUDDY, bikeBuddy);
        args.putBoolean(ARGUMENT_WALK_BUDDY, walkBuddy);

        MemberFragment fragment = new MemberFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each key is checked before it is read, so a key that isn't present leaves its field at
        // the Java default: null for mMember, false for the flags and 0 for the ints.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(ARGUMENT_MEMBER)) {
                mMember = (Member) args.getSerializable(ARGUMENT_MEMBER);
            }
            if (args.containsKey(ARGUMENT_PREVENT_CONTACT)) {
                mPreventContact = args.getBoolean(ARGUMENT_PREVENT_CONTACT);
            }
            if (args.containsKey(ARGUMENT_TRIP_TYPE)) {
                mTripType = args.getInt(ARGUMENT_TRIP_TYPE);
            }
            if (args.containsKey(ARGUMENT_SEARCH_ID)) {
                mSearchId = args.getInt(ARGUMENT_SEARCH_ID);
            }
            if (args.containsKey(ARGUMENT_CARPOOL_MATCH)) {
                mCarpoolMatch = args.getBoolean(ARGUMENT_CARPOOL_MATCH);
            }
            if (args.containsKey(ARGUMENT_TRANSIT_BUDDY)) {
                mTransitBuddy = args.getBoolean(ARGUMENT_TRANSIT_BUDDY);
            }
            if (args.containsKey(ARGUMENT_BIKE_BUDDY)) {
                mBikeBuddy = args.getBoolean(ARGUMENT_BIKE_BUDDY);
            }
            if (args.containsKey(ARGUMENT_WALK_BUDDY)) {
                mWalkBuddy = args.getBoolean(ARGUMENT_WALK_BUDDY);
            }
        }

        // Created empty here and never reassigned, which lets MemberAdapter keep a reference to
        // the same object.
        mListItems = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Registration is tied to the view. The matching unregister in onDestroyView lets a
        // recreated view register again, and stops events from reaching views that are gone.
        EventBus.getDefault().register(this);

        View v = layoutInflater.inflate(R.layout.fragment_recyclerview, viewGroup, false);

        matchActivityBackgroundColor(v);

        mRecyclerView = v.findViewById(R.id.recyclerview_fragment_recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        SwipeRefreshLayout swipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout_fragment_recyclerview);
        // Pull-to-refresh is turned off; the member is loaded from onResume instead.
        swipeRefreshLayout.setEnabled(false);

        mEmptyListTextView = v.findViewById(R.id.textview_fragment_recyclerview_empty);
        mRecyclerProgressBar = v.findViewById(R.id.progressbar_fragment_recyclerview);
        // The spinner starts visible, and updateProgressBar hides it once the member is no longer
        // loading.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // The provider is tied to the view lifecycle owner, so it is removed along with the view.
        // Only the flag item is handled; every other item returns false so the activity can still
        // act on it.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // The menu is kept so updateOptionsMenu can rebuild it later, for example from
                // onResume.
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                if (menuItem == mFlagMenuItem) {
                    showFlagOptions();
                    return true;
                }
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return v;
    }

    /**
     * Clears the menu before inflating, so repeated calls from onCreateMenu and onResume don't add
     * the items twice. Does nothing until both the activity and the menu exist.
     */
    private void updateOptionsMenu() {
        if ((getActivity() != null) && (mOptionsMenu != null)) {
            mOptionsMenu.clear();

            getActivity().getMenuInflater().inflate(R.menu.fragment_member, mOptionsMenu);

            //find the flag menu item
            mFlagMenuItem = mOptionsMenu.findItem(R.id.menu_item_member_flag);
            if (mFlagMenuItem != null) {
                //change title
                mFlagMenuItem.setTitle(getString(R.string.menu_item_clear_red_flag));
            }

            updateOptionMenuItems();
        }
    }

    /**
     * The flag item is hidden while the member loads or after a load error. Otherwise it shows a
     * filled red flag when flagged and an outlined flag when not. The SRC_IN filter paints the
     * icon's shape in a solid tint color.
     */
    private void updateOptionMenuItems() {
        if (mFlagMenuItem != null) {
            if (mMember.isGettingMember() || (mMember.getErrorGettingMember() != null)) {
                mFlagMenuItem.setVisible(false);
            } else {
                mFlagMenuItem.setVisible(true);
                mFlagMenuItem.setTitle(getString(R.string.menu_item_clear_red_flag));

                if (getActivity() != null) {
                    if (mMember.getFlag().isRed()) {
                        Drawable drawableFlag = ContextCompat.getDrawable(getActivity(), R.drawable.ic_outline_flag_24);
                        int redColor = ResourcesCompat.getColor(getResources(), R.color.mutedDarkRed, null);
                        if (drawableFlag != null) {
                            drawableFlag.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(redColor, BlendModeCompat.SRC_IN));
                            mFlagMenuItem.setIcon(drawableFlag);
                        }
                    } else {
                        Drawable drawableFlag = ContextCompat.getDrawable(getActivity(), R.drawable.ic_outline_outlined_flag_24);
                        int navBarColor = ResourcesCompat.getColor(getResources(), R.color.lightNavBarColor, null);
                        if (drawableFlag != null) {
                            drawableFlag.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(navBarColor, BlendModeCompat.SRC_IN));
                            mFlagMenuItem.setIcon(drawableFlag);
                        }
                    }
                }
            }
        }
    }

    /**
     * A transition animation resource (nextAnim > 0) is loaded here so its start and end can be
     * tracked. With no resource, the base class handles it and mFragmentAnimating stays false.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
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

                    // Replays an adapter update that arrived mid-animation, so the list isn't
                    // rebuilt while the fragment is moving.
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
        super.onResume();

        // Runs only when updateMeFragment() is true or the overlay back stack has at least one
        // entry; setTitle checks the same condition.
        if (updateMeFragment() || (getOverlayBackStackCount() > 0)) {
            showActionBar();
            updateOptionsMenu();

            setTitle();

            //get the member
            if (mMember.getUpdatedDate() == null) {
                // No updated date means no data yet. A fetch starts, and the reply arrives as
                // GotMemberMessage or FailedToGetMemberMessage.
                fetchMember();
            } else {
                // The member is already loaded, so the handler is called directly with a null
                // message, which it never reads. It rebuilds the rows and title without a request.
                onGotMemberMessage(null);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hidden rather than dismissed, so the same dialog can be shown again after resume;
        // onDestroyView dismisses it for good.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mSystemActivityDialog.dismiss();

        EventBus.getDefault().unregister(this);
    }


    ////////////////////////////////////////////////////////////////////////////////
    //
    // events - eventbus messages
    //
    ////////////////////////////////////////////////////////////////////////////////

    private void fetchMember() {
        // Starts the member load; results come back through EventBus to the two handlers below.
        mMember.fetchMember(getContext());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotMemberMessage(Member.GotMemberMessage message) {
        // Order matters: updateSectionsAndTitle must refill mListItems before updateUI hands the
        // list to the adapter.
        setTitle();
        updateSectionsAndTitle();
        updateOptionMenuItems();
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetMemberMessage(Member.FailedToGetMemberMessage message) {
        // Rows are not rebuilt on failure. updateUI still runs so the spinner hides and the error
        // text can appear.
        updateOptionMenuItems();
        updateUI();
    }

    private void updateSectionsAndTitle() {
        // Builds the new row order in a fresh list first, so the old size of mListItems is still
        // there for the comparison below. Example: signed in, no COVID rows, no organization,
        // contact allowed gives photo, gender, smokes, joined, active, speaks, preference, contact
        // header, contact and footer, which is 10 rows.
        List<Integer> listItems = new ArrayList<>();

        listItems.add(LIST_ITEM_HEADER_PHOTO);
        listItems.add(LIST_ITEM_GENDER);
        listItems.add(LIST_ITEM_SMOKES);
        listItems.add(LIST_ITEM_JOINED);

        Branding branding = Branding.get(getActivity());
        // COVID rows need the branding switch, a carpool match and the member's own flag. Each of
        // the two rows is added on its own.
        if (branding.isCovidInfo() && mCarpoolMatch) {
            if (mMember.isCovidVaccinated()) {
                listItems.add(LIST_ITEM_COVID_VACCINATION);
            }
            if (mMember.isCovidMask()) {
                listItems.add(LIST_ITEM_COVID_MASK);
            }
        }
        // ACTIVE goes in after the COVID rows, and the order of these adds is the order on screen.
        if (User.get(getActivity()).isLoggedIn()) {
            listItems.add(LIST_ITEM_ACTIVE);
        }

        listItems.add(LIST_ITEM_SPEAKS);

        // Organization and commute rows appear only for a plain profile, meaning no volunteer
        // profile and no trip post, with a non-empty organization name. Commute days and times sit
        // inside the name check, so a member without an organization never shows them, even with
        // times set.
        if ((mMember.getVolunteerProfile() == null) && (mMember.getTripPost() == null)) {
            if ((mMember.getOrganization() != null) && (mMember.getOrganization().getName() != null) && !mMember.getOrganization().getName().isEmpty()) {
                listItems.add(LIST_ITEM_ORGANIZATION);
                if ((mMember.getOrganization().getSelectedSubgroup() != null) && (mMember.getOrganization().getSelectedSubgroup().getName() != null) && !mMember.getOrganization().getSelectedSubgroup().getName().isEmpty()) {
                    listItems.add(LIST_ITEM_ORG_SUBGROUP);
                }
                if ((mMember.getOrganization().getSelectedAffiliation() != null) && (mMember.getOrganization().getSelectedAffiliation().getName() != null) && !mMember.getOrganization().getSelectedAffiliation().getName().isEmpty()) {
                    listItems.add(LIST_ITEM_ORG_AFFILIATION);
                }

                if ((mMember.getCommuteDays() != null) && !mMember.getCommuteDays().isEmpty()) {
                    listItems.add(LIST_ITEM_COMMUTE_DAYS);
                }
                // A value of zero or less counts as unset, and the row is left out; when shown,
                // the value goes through Format.timeFromMinutes.
                if (mMember.getDepartTime() > 0) {
                    listItems.add(LIST_ITEM_DEPART_TIME);
                }
                if (mMember.getReturnTime() > 0) {
                    listItems.add(LIST_ITEM_RETURN_TIME);
                }
            }
        }

        if (User.get(getActivity()).isLoggedIn()) {
            listItems.add(LIST_ITEM_PREFERENCE);
        }

        // The contact header and the contact row are always added or skipped together.
        if (!mPreventContact) {
            listItems.add(LIST_ITEM_HEADER_CONTACT);
            listItems.add(LIST_ITEM_CONTACT);
        }

        listItems.add(LIST_ITEM_FOOTER);

        // Only the counts are compared. For example, 10 rows before and 11 after sets the flag,
        // and updateAdapter then re-attaches the adapter. An equal count falls through to
        // notifyDataSetChanged on the shared list. On the first call the old list is empty, so the
        // flag is set.
        mUpdatedListItems = !(listItems.size() == mListItems.size());

        // Cleared and refilled rather than replaced, because MemberAdapter holds this exact list
        // object.
        mListItems.clear();
        mListItems.addAll(listItems);
    }

    /**
     * A preference of -1 puts a heart before the username in the activity title; any other value
     * shows the plain username.
     */
    private void setTitle() {
        if (updateMeFragment() || (getOverlayBackStackCount() > 0)) {
            if (getActivity() != null) {
                Drawable drawable = null;

                if (mMember.getMemberPreference() == -1) {
                    if (getActivity() != null) {
                        drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_baseline_favorite_16);
                    }
                }

                if (drawable != null) {
                    // The five leading spaces give the ImageSpan characters to cover. The span
                    // replaces positions 0 to 3 with the heart, leaving two spaces as a gap before
                    // the name.
                    SpannableString builderTitle = new SpannableString("     " + mMember.getUsername());
                    // The drawable needs bounds before the span can measure and draw it; here it
                    // uses its intrinsic size.
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

                    ImageSpan imageSpanTitle = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
                    builderTitle.setSpan(imageSpanTitle, 0, 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    getActivity().setTitle(builderTitle);
                } else {
                    if (getActivity() != null) {
                        getActivity().setTitle(mMember.getUsername());
                    }
                }
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////
    //
    // UI updates
    //
    ////////////////////////////////////////////////////////////////////////////////
    public void updateUI() {
        updateProgressBar();
        updateAdapter();
    }

    /**
     * Error text appears only when a load failed and nothing was ever loaded. Once an updated date
     * exists, a later failure keeps the old rows and shows a blank message.
     */
    private void updateProgressBar() {
        if (mMember.isGettingMember()) {
            mEmptyListTextView.setText("");
            mRecyclerProgressBar.setVisibility(View.VISIBLE);
        } else {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            if (mMember.getUpdatedDate() == null) {
                if (mMember.getErrorGettingMember() != null) {
                    mEmptyListTextView.setText(getString(R.string.trips_empty_list_error));
                } else {
                    mEmptyListTextView.setText("");
                }
            } else {
                mEmptyListTextView.setText("");
            }
        }
    }

    private void updateAdapter() {
        // Does nothing when detached or before updateSectionsAndTitle has produced rows. A failure
        // before the first successful load therefore never creates an adapter.
        if (isAdded() && (mListItems != null) && !mListItems.isEmpty()) {
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;

                // There are three cases. On first use, the adapter is created and attached. When
                // the row count changed or the RecyclerView lost its adapter, it is attached
                // again, which rebinds every holder. Otherwise, notifyDataSetChanged rebinds the
                // rows in place.
                if (mAdapter == null) {
                    mAdapter = new MemberAdapter(mListItems);
                    mRecyclerView.setAdapter(mAdapter);
                } else if (mUpdatedListItems || (mRecyclerView.getAdapter() == null)) {
                    mUpdatedListItems = false;
                    mAdapter.setListItems(mListItems);
                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                // Deferred until the running animation ends; onAnimationEnd sees this flag and
                // calls back in.
                mRefreshAdapter = true;
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////
    //
    // Touch Events
    //
    ////////////////////////////////////////////////////////////////////////////////

    private void showFlagOptions() {
        // There are three cases. If the current user set the flag (matching member ids), a dialog
        // shows the flag date and a Clear button. If someone else set it, the dialog is only
        // informative. If the member is not flagged, a dialog offers to set the flag. Set and
        // clear both go through changeFlag.
        if ((getActivity() != null)) {
            //3-dot menu options
            if (mMember.getFlag().isRed()) {
                if (mMember.getFlag().getFlaggerId() == User.get(getActivity()).getMemberId()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.menu_item_clear_red_flag));
                    builder.setMessage(getString(R.string.member_set_red_flag_alert_message_camp51, Format.get().dateWithTimeZoneId(mMember.getFlag().getDate(), -1)));
                    builder.setNegativeButton(getString(R.string.clear), (dialog, which) -> changeFlag(false));
                    builder.setPositiveButton(android.R.string.cancel, null);
                    builder.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.menu_item_clear_red_flag));
                    builder.setMessage(getString(R.string.member_set_red_flag_already_message));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.menu_item_clear_red_flag));
                builder.setMessage(getString(R.string.member_set_red_flag_alert_message));
                builder.setNegativeButton(getString(R.string.menu_item_clear_red_flag), (dialog, which) -> changeFlag(true));
                builder.setPositiveButton(android.R.string.cancel, null);
                builder.show();
            }
        }
    }

    /**
     * Stores the requested state before the call, so the done or failed handler knows which way it
     * went. The overlay stays up until one of those handlers hides it.
     */
    private void changeFlag(boolean newFlag) {
        mNewFlag = newFlag;

        mSystemActivityDialog.showUpdating(true);

        User.get(getActivity()).changeMemberFlag(getActivity(), newFlag, mMember.getMemberId());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeMemberFlagDoneMessage(User.ChangeMemberFlagDoneMessage message) {
        // Mirrors the change locally instead of fetching again. Setting the flag stamps the
        // current time and the current user's member id. Clearing resets the date to null and the
        // flagger id to 0. showFlagOptions compares that id with the current user's id.
        if (mNewFlag) {
            mMember.getFlag().setRed(true);
            mMember.getFlag().setDate(new Date());
            mMember.getFlag().setFlaggerId(User.get(getActivity()).getMemberId());
        } else {
            mMember.getFlag().setRed(false);
            mMember.getFlag().setDate(null);
            mMember.getFlag().setFlaggerId(0);
        }
        mSystemActivityDialog.hide();

        // Only the menu icon changes; none of the list rows shows the flag, so the list is not
        // rebound.
        updateOptionMenuItems();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToChangeMemberFlagMessage(User.FailedToChangeMemberFlagMessage message) {
        mSystemActivityDialog.hide();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.error));
        // The error text follows the direction of the failed request.
        if (mNewFlag) {
            builder.setMessage(getString(R.string.member_set_red_flag_failed_message));
        } else {
            builder.setMessage(getString(R.string.member_clear_red_flag_failed_message));
        }
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * Hands off to the TripPlannerFragment on the rides tab, then closes this screen. If the rides
     * tab isn't selected or its current fragment is another type, nothing happens and this screen
     * stays open. The host activity is cast to BottomNavActivity.
     */
    private void showJoin() {
        if (getActivity() != null) {
            BottomNavActivity activity = (BottomNavActivity) getActivity();

            if (activity != null) {
                if (activity.ridesTabSelected()) {
                    BaseFragment fragment = activity.currentRidesFragment();
                    if (fragment instanceof TripPlannerFragment) {
                        ((TripPlannerFragment) fragment).showJoin();
                        dismissFragment();
                    }
                }
            }
        }
    }

    /**
     * Same routing as showJoin, but it opens sign-in on the trip planner.
     */
    private void showSignIn() {
        if (getActivity() != null) {
            BottomNavActivity activity = (BottomNavActivity) getActivity();

            if (activity != null) {
                if (activity.ridesTabSelected()) {
                    BaseFragment fragment = activity.currentRidesFragment();
                    if (fragment instanceof TripPlannerFragment) {
                        ((TripPlannerFragment) fragment).showSignIn();
                        dismissFragment();
                    }
                }
            }
        }
    }

    /**
     * Opens the organization website with an ACTION_VIEW intent for its URI. The organization row
     * wires this up only when the website string is non-empty.
     */
    private void showOrgWebsite() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(mMember.getOrganization().getWebsite()));
        startActivity(i);
    }

    /**
     * Only a preference of -1 gets a title and a message; any other value leaves just the edit and
     * cancel buttons. The preference row opens this dialog only when the value is -1.
     */
    private void showCurrentPreferenceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (mMember.getMemberPreference() == -1) {
            builder.setTitle(getString(R.string.member_preference_favorite_dialog_title));
            builder.setMessage(getString(R.string.member_preference_favorite_dialog_message));
        }
        builder.setNegativeButton(getString(R.string.member_preference_edit), (dialog, which) -> showChangePreferenceDialog());
        builder.setPositiveButton(android.R.string.cancel, null);

        builder.show();
    }

    /**
     * Built once and reused; its select button leads to the same bottom sheet as the edit button.
     */
    private void showExplainPreferenceDialog() {
        if (mExplainPreferenceDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.member_preference_dialog_title));
            builder.setMessage(getString(R.string.member_preference_explain_dialog_message));
            builder.setNegativeButton(getString(R.string.member_preference_explain_dialog_select), (dialog, which) -> showChangePreferenceDialog());
            builder.setPositiveButton(android.R.string.cancel, null);
            mExplainPreferenceDialog = builder.create();
        }

        mExplainPreferenceDialog.show();
    }

    /**
     * A bottom sheet with two tappable rows: the first sets preference -1, which shows the heart,
     * and the second sets 0. It is built once and cached, so later calls only show it again.
     */
    private void showChangePreferenceDialog() {
        if (mMember != null) {
            if (mSetPreferenceDialog == null) {
                View bottomSheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_two_option_auto_preference, mRecyclerView, false);

                LinearLayout linearLayout1 = bottomSheetView.findViewById(R.id.linearlayout_two_option_bottom_sheet_1);
                LinearLayout linearLayout2 = bottomSheetView.findViewById(R.id.linearlayout_two_option_bottom_sheet_2);

                linearLayout1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The sheet is hidden first, and changePreference then shows the saving
                        // overlay.
                        mSetPreferenceDialog.hide();
                        changePreference(-1);
                    }
                });
                linearLayout2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mSetPreferenceDialog.hide();
                        changePreference(0);
                    }
                });

                TextView label1 = bottomSheetView.findViewById(R.id.textview_two_option_bottom_sheet_label_1);
                TextView label2 = bottomSheetView.findViewById(R.id.textview_two_option_bottom_sheet_label_2);
                TextView label3 = bottomSheetView.findViewById(R.id.textview_two_option_bottom_sheet_label_3);
                TextView label4 = bottomSheetView.findViewById(R.id.textview_two_option_bottom_sheet_label_4);

                ImageView icon1 = bottomSheetView.findViewById(R.id.imageview_two_option_bottom_sheet_icon_1);
                ImageView icon2 = bottomSheetView.findViewById(R.id.imageview_two_option_bottom_sheet_icon_2);
                ImageView icon3 = bottomSheetView.findViewById(R.id.imageview_two_option_bottom_sheet_icon_3);

                label1.setText(getString(R.string.member_preference_explain_dialog_select));
                label2.setText(getString(R.string.member_preference_favorite_dialog_title));
                label3.setText(getString(R.string.profile_label_none));
                // The fourth label is blanked, and icons 2 and 3 are cleared with resource 0, so
                // only icon 1 shows the heart.
                label4.setText("");

                icon1.setImageResource(R.drawable.ic_baseline_favorite_16);
                icon2.setImageResource(0);
                icon3.setImageResource(0);

                if (getActivity() != null) {
                    mSetPreferenceDialog = new BottomSheetDialog(getActivity());
                    mSetPreferenceDialog.setContentView(bottomSheetView);

                    FrameLayout bottomSheet = mSetPreferenceDialog.findViewById(R.id.design_bottom_sheet);
                    if (bottomSheet != null) {
                        // Opened fully expanded, so both options are visible without dragging.
                        BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            }
            mSetPreferenceDialog.show();
        }
    }

    /**
     * Follows the same pattern as changeFlag: the overlay comes first, the requested value is
     * stored, and mMember changes only in onChangeMemberPreferenceDoneMessage.
     */
    private void changePreference(int newPreference) {
        mSystemActivityDialog.showSaving(true);

        mNewPreference = newPreference;

        User.get(getActivity()).changeMemberPreference(getActivity(), newPreference, mMember.getMemberId());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeMemberPreferenceDoneMessage(User.ChangeMemberPreferenceDoneMessage message) {
        // Applied locally, then setTitle and updateUI redraw the heart in the title and in the
        // preference row.
        mMember.setMemberPreference(mNewPreference);

        mSystemActivityDialog.hide();

        setTitle();
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeMemberPreferenceFailedMessage(User.ChangeMemberPreferenceFailedMessage message) {
        // On failure mMember keeps its old preference, so nothing needs redrawing.
        mSystemActivityDialog.hide();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.error));
        builder.setMessage(getString(R.string.member_preference_change_failed_message));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }


    ////////////////////////////////////////////////////////////////////////////////
    //
    // base fragment interface
    //
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public String getTAG() {
        return TAG;
    }

    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }


    ////////////////////////////////////////////////////////////////////////////////
    //
    // Recycler View
    //
    ////////////////////////////////////////////////////////////////////////////////

    private abstract class MemberHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Inflates without attaching, because RecyclerView attaches the view itself, and sends
         * item taps to onClick. Subclasses can still switch clicking off on their views.
         */
        private MemberHolder(LayoutInflater layoutInflater, ViewGroup parent, int viewId) {
            super(layoutInflater.inflate(viewId, parent, false));
            itemView.setOnClickListener(this);
        }

        /**
         * Stores the section id as the view tag. onClick reads it back with an int cast, so every
         * subclass bind must call super.bind before its row can be tapped.
         */
        private void bind(int section) {
            itemView.setTag(section);
        }

        @Override
        public void onClick(View view) {
            // Only the contact row has a branch; taps on any other row do nothing here.
            int section = (int) view.getTag();

            switch (section) {
                //contact member
                case LIST_ITEM_CONTACT:
                    // Signed in: opens ContactMemberFragment with this screen's trip and match
                    // values. Signed out: offers Join or Sign in, and each choice first calls
                    // setJoinOrSignInFromTripPlanner(true), then routes through showJoin or
                    // showSignIn.
                    if (User.get(getActivity()).isLoggedIn()) {
                        //contact member
                        ContactMemberFragment fragment = ContactMemberFragment.newInstance(mMember, mTripType, mSearchId, mCarpoolMatch, mTransitBuddy, mBikeBuddy, mWalkBuddy);

                        BottomNavActivity activity = (BottomNavActivity) getActivity();
                        if (activity != null) {
                            activity.changeFragment(fragment);
                        }
                    } else {
                        //show alert dialog asking to sign in or join
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.alert_error_title_oops));
                        builder.setMessage(getString(R.string.trip_planner_contact_requires_signin_alert_message));
                        builder.setNeutralButton(android.R.string.cancel, null);
                        builder.setNegativeButton(getString(R.string.join), (dialog, which) -> {
                            User.get(getActivity()).setJoinOrSignInFromTripPlanner(true);
                            showJoin();
                        });
                        builder.setPositiveButton(getString(R.string.sign_in), (dialog, which) -> {
                            User.get(getActivity()).setJoinOrSignInFromTripPlanner(true);
                            showSignIn();
                        });

                        builder.create();
                        builder.show();
                    }
                    break;
            }
        }
    }

    private class MemberAdapter extends RecyclerView.Adapter<MemberHolder> {

        /**
         * The same list object as the fragment's mListItems, until setListItems swaps it.
         */
        List<Integer> mListItems;

        private MemberAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @Override
        public MemberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_COMMUTE_DAYS:
                case RECYCLER_VIEW_TYPE_DEPART_TIME:
                case RECYCLER_VIEW_TYPE_RETURN_TIME:
                case RECYCLER_VIEW_TYPE_ORGANIZATION:
                case RECYCLER_VIEW_TYPE_ORG_SUBGROUP:
                case RECYCLER_VIEW_TYPE_ORG_AFFILIATION:
                case RECYCLER_VIEW_TYPE_GENDER:
                case RECYCLER_VIEW_TYPE_SMOKES:
                case RECYCLER_VIEW_TYPE_JOINED:
                case RECYCLER_VIEW_TYPE_ACTIVE:
                case RECYCLER_VIEW_TYPE_COVID_VACCINATION:
                case RECYCLER_VIEW_TYPE_COVID_MASK:
                case RECYCLER_VIEW_TYPE_SPEAKS:
                case RECYCLER_VIEW_TYPE_PREFERENCE:
                    return new TitleTextImageViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_HEADER_PHOTO:
                    return new PhotoAboutViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_HEADER_CONTACT:
                    return new HeaderViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_CONTACT:
                    return new TitleIconViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_FOOTER:
                default:
                    return new FooterViewHolder(layoutInflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(MemberHolder holder, int position) {
            // Switches on the section id, not the view type. Each cast relies on getItemViewType
            // having sent that section to the matching holder; for example, LIST_ITEM_CONTACT 17
            // becomes type 37, which creates a TitleIconViewHolder.
            int section = mListItems.get(position);

            switch (section) {
                case LIST_ITEM_HEADER_PHOTO:
                    PhotoAboutViewHolder photoAboutViewHolder = (PhotoAboutViewHolder) holder;
                    photoAboutViewHolder.bind(section);
                    break;
                case LIST_ITEM_COMMUTE_DAYS:
                case LIST_ITEM_DEPART_TIME:
                case LIST_ITEM_RETURN_TIME:
                case LIST_ITEM_ORGANIZATION:
                case LIST_ITEM_ORG_SUBGROUP:
                case LIST_ITEM_ORG_AFFILIATION:
                case LIST_ITEM_SPEAKS:
                case LIST_ITEM_COVID_MASK:
                case LIST_ITEM_COVID_VACCINATION:
                case LIST_ITEM_ACTIVE:
                case LIST_ITEM_JOINED:
                case LIST_ITEM_SMOKES:
                case LIST_ITEM_GENDER:
                case LIST_ITEM_PREFERENCE:
                    TitleTextImageViewHolder titleTextImageViewHolder = (TitleTextImageViewHolder) holder;
                    titleTextImageViewHolder.bind(section);
                    break;
                case LIST_ITEM_HEADER_CONTACT:
                    HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                    headerViewHolder.bind(section);
                    break;
                case LIST_ITEM_CONTACT:
                    TitleIconViewHolder titleIconViewHolder = (TitleIconViewHolder) holder;
                    titleIconViewHolder.bind(section);
                    break;
                default:
                    FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
                    footerViewHolder.bind(section);
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Starts at the footer type, so a section id with no case is drawn as a footer.
            int viewType = RECYCLER_VIEW_TYPE_FOOTER;

            int section = mListItems.get(position);
            switch (section) {
                case LIST_ITEM_HEADER_PHOTO:
                    viewType = RECYCLER_VIEW_TYPE_HEADER_PHOTO;
                    break;
                case LIST_ITEM_GENDER:
                    viewType = RECYCLER_VIEW_TYPE_GENDER;
                    break;
                case LIST_ITEM_SMOKES:
                    viewType = RECYCLER_VIEW_TYPE_SMOKES;
                    break;
                case LIST_ITEM_JOINED:
                    viewType = RECYCLER_VIEW_TYPE_JOINED;
                    break;
                case LIST_ITEM_ACTIVE:
                    viewType = RECYCLER_VIEW_TYPE_ACTIVE;
                    break;
                case LIST_ITEM_COVID_VACCINATION:
                    viewType = RECYCLER_VIEW_TYPE_COVID_VACCINATION;
                    break;
                case LIST_ITEM_COVID_MASK:
                    viewType = RECYCLER_VIEW_TYPE_COVID_MASK;
                    break;
                case LIST_ITEM_SPEAKS:
                    viewType = RECYCLER_VIEW_TYPE_SPEAKS;
                    break;
                case LIST_ITEM_ORGANIZATION:
                    viewType = RECYCLER_VIEW_TYPE_ORGANIZATION;
                    break;
                case LIST_ITEM_ORG_SUBGROUP:
                    viewType = RECYCLER_VIEW_TYPE_ORG_SUBGROUP;
                    break;
                case LIST_ITEM_ORG_AFFILIATION:
                    viewType = RECYCLER_VIEW_TYPE_ORG_AFFILIATION;
                    break;
                case LIST_ITEM_COMMUTE_DAYS:
                    viewType = RECYCLER_VIEW_TYPE_COMMUTE_DAYS;
                    break;
                case LIST_ITEM_DEPART_TIME:
                    viewType = RECYCLER_VIEW_TYPE_DEPART_TIME;
                    break;
                case LIST_ITEM_RETURN_TIME:
                    viewType = RECYCLER_VIEW_TYPE_RETURN_TIME;
                    break;
                case LIST_ITEM_PREFERENCE:
                    viewType = RECYCLER_VIEW_TYPE_PREFERENCE;
                    break;
                case LIST_ITEM_HEADER_CONTACT:
                    viewType = RECYCLER_VIEW_TYPE_HEADER_CONTACT;
                    break;
                case LIST_ITEM_CONTACT:
                    viewType = RECYCLER_VIEW_TYPE_CONTACT;
                    break;
                case LIST_ITEM_FOOTER:
                    viewType = RECYCLER_VIEW_TYPE_FOOTER;
                    break;
            }
            return viewType;
        }

        /**
         * Only swaps the reference and notifies nothing; updateAdapter follows it with setAdapter,
         * which rebinds.
         */
        public void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }
    }

    /**
     * Header row: the member photo with a spinner while it loads, plus the quoted text built in
     * bind.
     */
    private class PhotoAboutViewHolder extends MemberHolder {
        private final ProgressBar mProgressBar;
        private final TextView mTitleTextView;
        private final ShapeableImageView mPhotoImageView;

        private PhotoAboutViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_member_photo_about);

            mProgressBar = itemView.findViewById(R.id.progressbar_fragment_recyclerview);
            mTitleTextView = itemView.findViewById(R.id.textView_list_item_member_photo_about_title);
            mPhotoImageView = itemView.findViewById(R.id.imageview_list_item_title_text_image);

            // All four corners get the same radius, taken from Device.scaledDimension(100f).
            mPhotoImageView.setShapeAppearanceModel(mPhotoImageView.getShapeAppearanceModel()
                    .toBuilder()
                    .setAllCornerSizes((int) Device.scaledDimension(100f))
                    .build());

            // The header is display only, so the row and its parts don't take taps.
            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
            mPhotoImageView.setClickable(false);
        }

        private void bind(int section) {
            super.bind(section);

            // Picasso loads the large photo. The spinner hides on success. The gender placeholder
            // is used when the load fails or there is no URL.
            if (mMember.getMemberPhoto().getLargeURL() != null) {
                Picasso.get()
                        .load(mMember.getMemberPhoto().getLargeURL())
                        .into(mPhotoImageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                mProgressBar.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onError(Exception e) {
                                loadPhotoPlaceholder();
                            }
                        });
            } else {
                loadPhotoPlaceholder();
            }

            StringBuilder sb = new StringBuilder();

            // Text comes from one source, in this priority: the trip post message, then the
            // volunteer about text, then the profile's about-me plus a travel-criteria sentence.
            // Non-empty text is wrapped in double quotes.
            if (mMember.getTripPost() != null) {
                //driver or passenger post
                if ((mMember.getTripPost().getMessage() != null) && !mMember.getTripPost().getMessage().isEmpty()) {
                    sb.append('"');
                    sb.append(mMember.getTripPost().getMessage());
                    sb.append('"');
                }
            } else if (mMember.getVolunteerProfile() != null) {
                //volunteer
                if ((mMember.getVolunteerProfile().getAbout() != null) && !mMember.getVolunteerProfile().getAbout().isEmpty()) {
                    sb.append('"');
                    sb.append(mMember.getVolunteerProfile().getAbout());
                    sb.append('"');
                }
            } else {
                //profile
                if ((mMember.getAboutMe() != null) && !mMember.getAboutMe().isEmpty()) {
                    sb.append('"');
                    sb.append(mMember.getAboutMe());
                    sb.append('"');
                }

                // Rideshare adds both the carpool and the vanpool entry, so the list holds 0 to 5
                // items. For example, rideshare plus bike gives 3 items and selects
                // member_about_criteria_commute_three with carpool, vanpool and bike.
                List<String> stringList = new ArrayList<>();
                if (mMember.getTravelCriteria() != null) {
                    if (mMember.getTravelCriteria().isRideshare()) {
                        stringList.add(getString(R.string.member_about_criteria_commute_carpool));
                        stringList.add(getString(R.string.member_about_criteria_commute_vanpool));  //do not currently differentiate between carpool/vanpool
                    }
                    if (mMember.getTravelCriteria().isBike()) {
                        stringList.add(getString(R.string.member_about_criteria_commute_bike));
                    }
                    if (mMember.getTravelCriteria().isWalk()) {
                        stringList.add(getString(R.string.member_about_criteria_commute_walk));
                    }
                    if (mMember.getTravelCriteria().isTransit()) {
                        stringList.add(getString(R.string.member_about_criteria_commute_transit));
                    }
                }

                if (!stringList.isEmpty()) {
                    // A blank line separates the quote from the criteria sentence, but only when a
                    // quote was written.
                    if (sb.length() > 0) {
                        sb.append("\n\n");
                    }

                    String commute = "";
                    switch (stringList.size()) {
                        case 1:
                            commute = getString(R.string.member_about_criteria_commute_one, stringList.get(0));
                            break;
                        case 2:
                            commute = getString(R.string.member_about_criteria_commute_two, stringList.get(0), stringList.get(1));
                            break;
                        case 3:
                            commute = getString(R.string.member_about_criteria_commute_three, stringList.get(0), stringList.get(1), stringList.get(2));
                            break;
                        case 4:
                            commute = getString(R.string.member_about_criteria_commute_four, stringList.get(0), stringList.get(1), stringList.get(2), stringList.get(3));
                            break;
                        case 5:
                            commute = getString(R.string.member_about_criteria_commute_five, stringList.get(0), stringList.get(1), stringList.get(2), stringList.get(3), stringList.get(4));
                            break;
                        default:
                            commute = getString(R.string.member_about_criteria_commute);
                    }

                    String gender = null;
                    // getTravelCriteria() is non-null here, because only it can fill stringList.
                    // Values 2 and 3 map to female and male. 4 maps to non-binary only when the
                    // branding enables it. Any other value leaves gender null, and the travel
                    // string without a gender is used.
                    switch(mMember.getTravelCriteria().getGender()) {
                        case 2:
                            gender = getString(R.string.member_gender_female).toLowerCase(Locale.getDefault());
                            break;
                        case 3:
                            gender = getString(R.string.member_gender_male).toLowerCase(Locale.getDefault());
                            break;
                        case 4:
                            if (Branding.get(getActivity()).isNonBinary()) {
                                gender = getString(R.string.member_gender_nonbinary).toLowerCase(Locale.getDefault());
                            }
                            break;
                    }

                    String smoke;
                    // 2 gives the yes text, 3 gives the no text in lower case, and any other value
                    // gives the no-selection label.
                    switch(mMember.getTravelCriteria().getSmoke()) {
                        case 2:
                            smoke = getString(R.string.join_smokes_yes);
                            break;
                        case 3:
                            smoke = getString(R.string.join_smokes_no).toLowerCase(Locale.getDefault());
                            break;
                        default:
                            smoke = getString(R.string.profile_label_no_selection);
                            break;
                    }

                    String travelCriteria;
                    if (gender != null) {
                        travelCriteria = getString(R.string.member_about_criteria_travel_travel_with_gender, gender, smoke);
                    } else {
                        travelCriteria = getString(R.string.member_about_criteria_travel_travel, smoke);
                    }
                    // The final sentence joins the commute text and the travel text through the
                    // member_about_criteria format.
                    sb.append(getString(R.string.member_about_criteria, commute, travelCriteria));
                }
            }

            mTitleTextView.setText(sb);
        }

        /**
         * Gender 2 and 3 get their own placeholder images and any other value gets the generic
         * one. The spinner is hidden on every path.
         */
        private void loadPhotoPlaceholder() {
            switch (mMember.getGender()) {
                case 2:
                    mPhotoImageView.setImageResource(R.drawable.ic_phone_girl);
                    break;
                case 3:
                    mPhotoImageView.setImageResource(R.drawable.ic_phone_guy);
                    break;
                default:
                    mPhotoImageView.setImageResource(R.drawable.ic_phone_profile);
                    break;
            }
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A generic label, value and info-icon row, reused for fourteen section types; bind fills it
     * according to the section id.
     */
    private class TitleTextImageViewHolder extends MemberHolder {
        private final TextView mTitleTextView;
        private final BaseTextViewButton mTextTextView;
        private final ImageView mImageView;

        private TitleTextImageViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_title_text_image);
            itemView.setOnClickListener(this);

            mTitleTextView = itemView.findViewById(R.id.textview_list_item_title_text_image_title);
            mTextTextView = itemView.findViewById(R.id.baseTextViewButton_list_item_title_text_image_text);
            mImageView = itemView.findViewById(R.id.imageview_list_item_title_text_image);

            // The info icon is tinted once here, so every section shows it in the same color.
            mImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.darkModerateBlue, null), PorterDuff.Mode.SRC_IN);
        }

        @SuppressLint("SetTextI18n")
        private void bind(int section) {
            super.bind(section);

            // Clickability, listeners and text color are reset on every bind, so a previous bind
            // of this holder can't leave a website link or blue text behind. Each case below turns
            // on only what it needs.
            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
            mTextTextView.setClickable(false);
            mTextTextView.setOnClickListener(null);
            mImageView.setClickable(false);
            mImageView.setOnClickListener(null);

            if (getActivity() != null) {
                mTextTextView.setTextColor(getActivity().getColor(R.color.darkBrand));
            }

            switch (section) {
                case LIST_ITEM_COMMUTE_DAYS:
                    mTitleTextView.setText(Format.label(getString(R.string.member_commute_days_label)));
                    // Calendar.daysOfWeek turns the member's commute days into the displayed text.
                    mTextTextView.setText(Calendar.get().daysOfWeek(getActivity(), mMember.getCommuteDays()));

                    mImageView.setVisibility(View.VISIBLE);
                    mImageView.setClickable(true);
                    mImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getString(R.string.member_commute_days_explain_dialog_title));
                            builder.setMessage(getString(R.string.member_commute_days_explain_dialog_message));
                            builder.setPositiveButton(android.R.string.cancel, null);
                            builder.show();
                        }
                    });
                    break;
                case LIST_ITEM_DEPART_TIME:
                    mTitleTextView.setText(Format.label(getString(R.string.member_commute_depart_label)));
                    if (mMember.getDepartTime() > 0) {
                        mTextTextView.setText(Format.get().timeFromMinutes(mMember.getDepartTime()));
                    } else {
                        mTextTextView.setText("-");
                    }

                    mImageView.setVisibility(View.INVISIBLE);
                    break;
                case LIST_ITEM_RETURN_TIME:
                    mTitleTextView.setText(Format.label(getString(R.string.member_commute_return_label)));
                    if (mMember.getReturnTime() > 0) {
                        mTextTextView.setText(Format.get().timeFromMinutes(mMember.getReturnTime()));
                    } else {
                        mTextTextView.setText("-");
                    }

                    mImageView.setVisibility(View.INVISIBLE);
                    break;
                case LIST_ITEM_ORGANIZATION:
                    mTitleTextView.setText(Format.label(getString(R.string.member_organization_label)));
                    // The name turns blue and opens the website only when a website is present;
                    // otherwise it stays plain dark-brand text.
                    if ((mMember.getOrganization() != null) && (mMember.getOrganization().getName() != null) && !mMember.getOrganization().getName().isEmpty()) {
                        mTextTextView.setText(mMember.getOrganization().getName());
                        if ((mMember.getOrganization().getWebsite() != null) && !mMember.getOrganization().getWebsite().isEmpty()) {
                            if (getActivity() != null) {
                                mTextTextView.setTextColor(getActivity().getColor(R.color.blueUpdate));
                            }

                            //link to company website
                            mTextTextView.setClickable(true);
                            mTextTextView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showOrgWebsite();
                                }
                            });
                        }
                    } else {
                        mTextTextView.setText(getString(R.string.member_organization_none));
                    }

                    mImageView.setVisibility(View.VISIBLE);
                    mImageView.setClickable(true);
                    mImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With a name, the info dialog names the organization and adds a
                            // website button. Without one, it shows the no-name message and an OK
                            // button.
                            if ((mMember.getOrganization() != null) && (mMember.getOrganization().getName() != null) && !mMember.getOrganization().getName().isEmpty()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getString(R.string.member_organization_explain_dialog_title));
                                builder.setMessage(getString(R.string.member_organization_explain_dialog_message_name, mMember.getOrganization().getName()));
                                builder.setNegativeButton(getString(R.string.member_organization_explain_dialog_website), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showOrgWebsite();
                                    }
                                });
                                builder.setPositiveButton(android.R.string.cancel, null);
                                builder.show();
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getString(R.string.member_organization_explain_dialog_title));
                                builder.setMessage(getString(R.string.member_organization_explain_dialog_message_no_name));
                                builder.setPositiveButton(android.R.string.ok, null);
                                builder.show();
                            }
                        }
                    });
                    break;
                case LIST_ITEM_ORG_SUBGROUP:
                    // The title uses the organization's own subgroup descriptor plus a colon when
                    // one is set, and the default label otherwise.
                    if ((mMember.getOrganization() != null) && (mMember.getOrganization().getSubgroupDescriptor() != null) && !mMember.getOrganization().getSubgroupDescriptor().isEmpty()) {
                        String subgroupTitle = mMember.getOrganization().getSubgroupDescriptor() + ":";
                        mTitleTextView.setText(subgroupTitle);
                    } else {
                        mTitleTextView.setText(Format.label(getString(R.string.member_organization_ministry_label)));
                    }
                    if ((mMember.getOrganization() != null) && (mMember.getOrganization().getSelectedSubgroup() != null) && (mMember.getOrganization().getSelectedSubgroup().getName() != null) && !mMember.getOrganization().getSelectedSubgroup().getName().isEmpty()) {
                        mTextTextView.setText(mMember.getOrganization().getSelectedSubgroup().getName());
                    } else {
                        mTextTextView.setText("-");
                    }

                    mImageView.setVisibility(View.INVISIBLE);
                    break;
                case LIST_ITEM_ORG_AFFILIATION:
                    mTitleTextView.setText(Format.label(getString(R.string.member_organization_sponsor_label)));
                    if ((mMember.getOrganization() != null) && (mMember.getOrganization().getSelectedAffiliation() != null) && (mMember.getOrganization().getSelectedAffiliation().getName() != null) && !mMember.getOrganization().getSelectedAffiliation().getName().isEmpty()) {
                        mTextTextView.setText(mMember.getOrganization().getSelectedAffiliation().getName());
                    } else {
                        mTextTextView.setText("-");
                    }

                    mImageView.setVisibility(View.INVISIBLE);
                    break;
                case LIST_ITEM_SPEAKS:
                    mTitleTextView.setText(Format.label(getString(R.string.member_speaks_label)));

                    List<String> languageNames = new ArrayList<>();
                    // Unknown language ids are skipped. With none left, TextUtils.join returns an
                    // empty string, and the value is blank.
                    for (String languageId : mMember.getLanguageIds()) {
                        Language language = Languages.get(getActivity()).languageWithId(languageId);
                        if (language != null) {
                            languageNames.add(language.getName());
                        }
                    }
                    mTextTextView.setText(TextUtils.join(", ", languageNames));

                    mImageView.setVisibility(View.INVISIBLE);
                    break;
                case LIST_ITEM_COVID_VACCINATION:
                    mTitleTextView.setText(Format.label(getString(R.string.member_covid_vaccination_label)));
                    mTextTextView.setText(getString(R.string.member_covid_vaccination_info));

                    mImageView.setVisibility(View.VISIBLE);
                    // setOnClickListener makes the icon clickable again after the reset at the top
                    // of bind.
                    mImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getString(R.string.alert_info_title));
                            builder.setMessage(getString(R.string.member_covid_vaccination_dialog_message));
                            builder.setPositiveButton(android.R.string.ok, null);
                            builder.show();
                        }
                    });
                    break;
                case LIST_ITEM_COVID_MASK:
                    mTitleTextView.setText(Format.label(getString(R.string.member_covid_mask_label)));
                    mTextTextView.setText(getString(R.string.member_covid_mask_info));

                    mImageView.setVisibility(View.VISIBLE);
                    mImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getString(R.string.member_covid_mask_dialog_title));
                            builder.setMessage(getString(R.string.member_covid_mask_dialog_message));
                            builder.setPositiveButton(android.R.string.ok, null);
                            builder.show();
                        }
                    });
                    break;
                case LIST_ITEM_ACTIVE:
                    mTitleTextView.setText(Format.label(getString(R.string.member_active_label)));
                    // The last-active date is formatted, or a dash is shown when there is none.
                    mTextTextView.setText(mMember.getLastActiveDate() != null ? Format.get().dateWithTimeZoneId(mMember.getLastActiveDate(), -1) : "-");

                    mImageView.setVisibility(View.VISIBLE);
                    mImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String dialogTitle;
                            String dialogMessage;

                            // Elapsed time since the last activity, in milliseconds. With no
                            // last-active date it subtracts 0, so the value covers the whole time
                            // since the epoch and the long-ago texts are chosen.
                            long millisecondsSinceActive = new Date().getTime();
                            millisecondsSinceActive -= mMember.getLastActiveDate() != null ? mMember.getLastActiveDate().getTime() : 0;

                            // Converted to seconds and compared with 24 * 60 * 60 * 100 =
                            // 8,640,000 seconds, which is 100 days. For example, last active 120
                            // days ago is 10,368,000 seconds and picks the long-ago texts.
                            if ((millisecondsSinceActive / 1000) > (24 * 60 * 60 * 100)) {
                                dialogTitle = getString(R.string.member_active_long_ago_dialog_title);
                                dialogMessage = getString(R.string.member_active_long_ago_dialog_message_camp69, Branding.get(getActivity()).getAppName());
                            } else {
                                dialogTitle = getString(R.string.member_active_active_dialog_title);
                                dialogMessage = getString(R.string.member_active_active_dialog_message_camp69, Branding.get(getActivity()).getAppName());
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(dialogTitle);
                            builder.setMessage(dialogMessage);
                            builder.setPositiveButton(android.R.string.ok, null);
                            builder.show();
                        }
                    });
                    break;
                case LIST_ITEM_JOINED:
                    mTitleTextView.setText(Format.label(getString(R.string.member_joined_label)));
                    mTextTextView.setText(mMember.getJoinDate() != null ? Format.get().dateWithTimeZoneId(mMember.getJoinDate(), -1) : "-");

                    mImageView.setVisibility(View.INVISIBLE);
                    break;
                case LIST_ITEM_SMOKES:
                    mTitleTextView.setText(Format.label(getString(R.string.member_smoke_label)));
                    // 2 shows the no text, 3 shows occasionally, both in lower case, and any other
                    // value shows a dash.
                    switch (mMember.getSmokes()) {
                        case 2:
                            mTextTextView.setText(getString(R.string.member_smoke_no).toLowerCase(Locale.getDefault()));
                            break;
                        case 3:
                            mTextTextView.setText(getString(R.string.member_smoke_occasionally).toLowerCase(Locale.getDefault()));
                            break;
                        default:
                            mTextTextView.setText("-");
                            break;
                    }

                    mImageView.setVisibility(View.INVISIBLE);
                    break;
                case LIST_ITEM_GENDER:
                    mTitleTextView.setText(Format.label(getString(R.string.member_gender_label)));
                    // 2 and 3 map to female and male. 4 shows non-binary only when the branding
                    // enables it. Everything else shows a dash.
                    switch (mMember.getGender()) {
                        case 2:
                            mTextTextView.setText(getString(R.string.member_gender_female).toLowerCase(Locale.getDefault()));
                            break;
                        case 3:
                            mTextTextView.setText(getString(R.string.member_gender_male).toLowerCase(Locale.getDefault()));
                            break;
                        case 4:
                            if (Branding.get(getActivity()).isNonBinary()) {
                                mTextTextView.setText(getString(R.string.member_gender_nonbinary).toLowerCase(Locale.getDefault()));
                            } else {
                                mTextTextView.setText("-");
                            }
                            break;
                        default:
                            mTextTextView.setText("-");
                            break;
                    }

                    mImageView.setVisibility(View.INVISIBLE);
                    break;
                case LIST_ITEM_PREFERENCE:
                    mTitleTextView.setText(Format.label(getString(R.string.member_preference_label)));
                    if (getActivity() != null) {
                        mTextTextView.setTextColor(getActivity().getColor(R.color.blueUpdate));
                    }

                    // A preference of -1 gets the heart through the same five-space ImageSpan as
                    // setTitle. The content description gives screen readers the favorite title,
                    // because the text itself is only spaces.
                    final Drawable drawable;
                    if (mMember.getMemberPreference() == -1) {
                        if (getActivity() != null) {
                            drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_baseline_favorite_16);
                        } else {
                            drawable = null;
                        }
                    } else {
                        drawable = null;
                    }

                    if (drawable != null) {
                        SpannableString builderTitle = new SpannableString("     ");
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

                        ImageSpan imageSpanTitle = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
                        builderTitle.setSpan(imageSpanTitle, 0, 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        mTextTextView.setText(builderTitle);
                        mTextTextView.setContentDescription(getString(R.string.member_preference_favorite_dialog_title));
                    } else {
                        mTextTextView.setText(getString(R.string.profile_label_none).toLowerCase(Locale.getDefault()));
                        mTextTextView.setContentDescription(null);
                    }
                    mTextTextView.setClickable(true);
                    // Tapping the value with a favorite set shows the current-preference dialog,
                    // whose edit button leads to the sheet. Otherwise it goes straight to the
                    // sheet.
                    mTextTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mMember.getMemberPreference() == -1) {
                                showCurrentPreferenceDialog();
                            } else {
                                showChangePreferenceDialog();
                            }
                        }
                    });

                    mImageView.setVisibility(View.VISIBLE);
                    mImageView.setClickable(true);
                    // The info icon explains preferences and offers the same selection sheet.
                    mImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showExplainPreferenceDialog();
                        }
                    });
                    break;
            }
        }
    }

    /**
     * The contact row. It stays clickable so MemberHolder.onClick can start the contact or sign-in
     * flow.
     */
    private class TitleIconViewHolder extends MemberHolder {
        private final TextView mTitleTextView;
        private final ImageView mIconImageView;

        private TitleIconViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_title_icon);
            itemView.setOnClickListener(this);
            itemView.setClickable(true);

            mTitleTextView = itemView.findViewById(R.id.textview_list_item_title_icon);
            mIconImageView = itemView.findViewById(R.id.imageview_list_item_title_icon);
        }

        private void bind(int section) {
            super.bind(section);

            // The message icon and its tint are set on every bind, together with the fixed title
            // text.
            mIconImageView.setImageResource(R.drawable.ic_round_message_44);
            mIconImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.moderateBlue, null), PorterDuff.Mode.SRC_IN);

            mTitleTextView.setText(getString(R.string.member_contact_message));
        }
    }

    /**
     * End-of-list row with nothing to fill in; bind only sets the tag and the row takes no taps.
     */
    private class FooterViewHolder extends MemberHolder {

        private FooterViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_member_footer);

            itemView.setClickable(false);
        }

        private void bind(int section) {
            super.bind(section);
        }
    }

    /**
     * A section header row; for the contact header its text is set to an empty string.
     */
    private class HeaderViewHolder extends MemberHolder {
        private final TextView mTitleTextView;

        private HeaderViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_member_header);

            mTitleTextView = itemView.findViewById(R.id.textview_list_item_member_header_label);
            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
        }

        private void bind(int section) {
            super.bind(section);
            switch (section) {
                case LIST_ITEM_HEADER_CONTACT:
                    mTitleTextView.setText("");
                    break;
            }
        }
    }
}
