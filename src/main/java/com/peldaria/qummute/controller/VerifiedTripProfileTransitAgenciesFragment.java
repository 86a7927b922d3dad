/*
 * Shows a selectable list of transit feeds taken from GTFSFeeds, framed by a description header
 * row and a footer row, and lets the user toggle a check mark on each feed. Row holders read and
 * change mSelectedTransitAgencies directly, so that list is the single shared selection state from
 * the arguments through to the save step. Tapping the menu's save item, retitled "done", either
 * passes the selection to the profile screen behind this one, or opens a dialog when nothing is
 * selected. Installing the adapter is held back while the enter animation runs and is done when it
 * ends.
 */
package com.peldaria.qummute.controller;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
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
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.GTFSFeed;
import com.peldaria.qummute.model.GTFSFeeds;

import java.util.ArrayList;
import java.util.List;

public class VerifiedTripProfileTransitAgenciesFragment extends BaseFragment {
    private static final String TAG = "QM_AgenciesFragment";
    /**
     * Bundle key for the starting selection; newInstance stores it only for a non-empty list.
     */
    private static final String ARGUMENT_SELECTED_TRANSIT_AGENCIES = "selected_agencies";

    /**
     * Value reported through getFragmentContainerType.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 3;

    /**
     * Row view types returned by getItemViewType; they only need to be distinct, and FOOTER is
     * also the fallback in onCreateViewHolder.
     */
    private static final int RECYCLER_VIEW_TYPE_TITLE = 1,
            RECYCLER_VIEW_TYPE_HEADER = 2,
            RECYCLER_VIEW_TYPE_FOOTER = 4;

    /**
     * Set when updateAdapter is called during a fragment animation, so onAnimationEnd knows to run
     * it again.
     */
    private boolean mRefreshAdapter;
    /**
     * True between onAnimationStart and onAnimationEnd of the animation built in
     * onCreateAnimation.
     */
    private boolean mFragmentAnimating;

    private RecyclerView mRecyclerView;
    private AgencyAdapter mAdapter;

    /**
     * Current selection. It is never null after onCreate, holders add and remove entries as rows
     * are tapped, and save passes it on.
     */
    private List<GTFSFeed> mSelectedTransitAgencies;

    private Menu mOptionsMenu;
    /**
     * Found again on each menu inflation, and matched by reference in onMenuItemSelected.
     */
    private MenuItem mSaveMenuItem;

    /**
     * A null or empty list leaves the bundle without the key, and onCreate then starts with an
     * empty selection.
     */
    public static VerifiedTripProfileTransitAgenciesFragment newInstance(List<GTFSFeed> selectedAgencies) {
        Bundle args = new Bundle();

        if (selectedAgencies != null
                && !selectedAgencies.isEmpty()) {
            // Copying into an ArrayList gives putSerializable a Serializable value, and later
            // toggles change this copy rather than the caller's list.
            ArrayList<GTFSFeed> originalSelectedAgencies = new ArrayList<>(selectedAgencies);

            args.putSerializable(ARGUMENT_SELECTED_TRANSIT_AGENCIES, originalSelectedAgencies);
        }

        VerifiedTripProfileTransitAgenciesFragment fragment = new VerifiedTripProfileTransitAgenciesFragment();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null
                && args.containsKey(ARGUMENT_SELECTED_TRANSIT_AGENCIES)) {
            // Unchecked cast; newInstance only ever stores an ArrayList<GTFSFeed> under this key.
            mSelectedTransitAgencies = (ArrayList<GTFSFeed>) args.getSerializable(ARGUMENT_SELECTED_TRANSIT_AGENCIES);
        }

        // Guarantees a non-null list, so the holders and checkToSaveAgencies can use it without
        // null checks.
        if (mSelectedTransitAgencies == null) {
            mSelectedTransitAgencies = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gray_item_list, container, false);

        matchActivityBackgroundColor(v);

        mRecyclerView = v.findViewById(R.id.qm_recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        final SwipeRefreshLayout swipeLayout = v.findViewById(R.id.qm_swipe_container);
        // Pull-to-refresh is turned off because the rows come straight from GTFSFeeds in
        // updateAdapter.
        swipeLayout.setEnabled(false);

        final ProgressBar progressBar = v.findViewById(R.id.qm_progressBar_recyclerView);
        progressBar.setVisibility(View.INVISIBLE);

        // The provider is tied to the view lifecycle, so it is removed when the view is destroyed
        // and is added again the next time the view is created.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Only the save item is handled; returning false for any other item leaves it to
                // other handlers.
                if (menuItem == mSaveMenuItem) {
                    checkToSaveAgencies();
                    return true;
                }

                return false;
            }

        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return v;
    }

    /**
     * Clearing before inflating keeps the menu from collecting duplicate items, because this runs
     * from both onCreateMenu and onResume.
     */
    private void updateOptionsMenu() {
        if (getActivity() != null
                && mOptionsMenu != null) {
            mOptionsMenu.clear();

            getActivity().getMenuInflater().inflate(R.menu.menu_generic_save, mOptionsMenu);

            mSaveMenuItem = mOptionsMenu.findItem(R.id.menu_item_save);

            if (mSaveMenuItem != null) {
                mSaveMenuItem.setTitle(getString(R.string.button_done));
            }
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // nextAnim is 0 when no animation resource applies; only a real resource gets the listener
        // that tracks animation state.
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

                    // Runs the adapter update that was put off while the animation was playing.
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

        showActionBar();

        // Sets up the menu again on each resume, in case onCreateMenu ran before the activity was
        // ready.
        updateOptionsMenu();
        setTitle();
        updateUI();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void setTitle() {
        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.title_transit_agencies));
        }
    }

    private void updateUI() {
        updateAdapter();
    }

    /**
     * Skipped entirely when the fragment is not attached. For example, if onResume runs
     * mid-animation, mRefreshAdapter is set to true, and onAnimationEnd later calls this method
     * again to install the adapter.
     */
    private void updateAdapter() {
        if (isAdded()) {
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;

                if (mAdapter == null) {
                    // The adapter is built once and keeps the feed list it was given; later calls
                    // only re-attach it, which rebinds every row against the current selection.
                    mAdapter = new AgencyAdapter(GTFSFeeds.get().getFeeds());
                }

                mRecyclerView.setAdapter(mAdapter);
            } else {
                mRefreshAdapter = true;
            }
        }
    }

    private void checkToSaveAgencies() {
        // An empty selection is not passed on; instead the user chooses between going back to the
        // list, contacting support, or leaving without a selection.
        if (mSelectedTransitAgencies.isEmpty()) {
            if (getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(getString(R.string.alert_transit_agency_not_selected_title));
                builder.setMessage(getString(R.string.alert_transit_agency_not_selected_message));

                // A null listener only closes the dialog, leaving the user on the list to pick an
                // agency.
                builder.setPositiveButton(getString(R.string.alert_transit_agency_not_selected_positive_button), null);

                builder.setNegativeButton(getString(R.string.button_contact_us), (DialogInterface dialog, int which) -> {
                    showContactUs();
                });

                // Leaves the screen without reporting any selection.
                builder.setNeutralButton(getString(R.string.button_dismiss), (DialogInterface dialog, int which) -> {
                    dismissFragment();
                });

                builder.show();
            }
        } else {
            doneSelectingAgencies();
        }
    }

    private void showContactUs() {
        if (getActivity() != null) {
            // The host must be a BottomNavActivity for this cast to succeed.
            BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();

            // The contact form is shown and this screen dismissed only when the trips tab is
            // active and its current fragment is a VerifiedTripProfilesFragment; otherwise the tap
            // does nothing.
            if (bottomNavActivity != null
                    && bottomNavActivity.tripsTabSelected()) {
                BaseFragment baseFragment = bottomNavActivity.currentTripsFragment();

                if (baseFragment instanceof VerifiedTripProfilesFragment) {
                    ((VerifiedTripProfilesFragment) baseFragment).showContactUsForm();

                    dismissFragment();
                }
            }
        }
    }

    /**
     * The selection goes only to a VerifiedTripProfileFragment in the first overlay, where
     * changeFragment puts it, and the list itself is passed. The screen is dismissed either way.
     */
    private void doneSelectingAgencies() {
        if (getActivity() != null) {
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay1);

            if (fragment instanceof VerifiedTripProfileFragment) {
                ((VerifiedTripProfileFragment) fragment).changedTransitAgencies(mSelectedTransitAgencies);
            }
        }

        dismissFragment();
    }

    /**
     * Every row registers itself as its own click listener. The default handler does nothing, and
     * only feed rows override it.
     */
    private abstract static class AgencyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private AgencyHolder(LayoutInflater inflater, ViewGroup parent, int layoutResID) {
            super(inflater.inflate(layoutResID, parent, false));

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // do nothing
        }
    }

    /**
     * Inner class, so it can read and change the fragment's mSelectedTransitAgencies and call
     * getResources.
     */
    private class TitleImageViewHolder extends AgencyHolder {
        private final TextView mTitleTextView;
        private final ImageView mCheckImageView;

        private GTFSFeed mFeed;

        private TitleImageViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.item_recycler_title_image);

            mTitleTextView = itemView.findViewById(R.id.qm_title);
            mCheckImageView = itemView.findViewById(R.id.qm_check);

            mCheckImageView.setImageResource(R.drawable.ic_black_check_48);
            // SRC_IN tints the check icon with profile_white while keeping its shape. The icon
            // starts hidden until bind decides its state.
            mCheckImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.profile_white, null), PorterDuff.Mode.SRC_IN);
            mCheckImageView.setVisibility(View.INVISIBLE);
        }

        /**
         * Recycled holders are rebound here, so visibility must be set in both branches. A null
         * feed leaves the row showing its previous binding.
         */
        private void bind(GTFSFeed feed) {
            if (feed != null) {
                mFeed = feed;

                mTitleTextView.setText(mFeed.getAgencyName());

                for (GTFSFeed selectedFeed : mSelectedTransitAgencies) {
                    // Matching uses getFeedId rather than the GTFSFeed object, so a feed that
                    // arrived through the arguments is checked against the matching GTFSFeeds
                    // entry.
                    if (mFeed.getFeedId() == selectedFeed.getFeedId()) {
                        mCheckImageView.setVisibility(View.VISIBLE);

                        return;
                    }
                }

                mCheckImageView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            // The check mark's visibility is taken as the row's current state. A visible mark
            // means deselect, and a hidden one means add.
            if (mCheckImageView.getVisibility() == View.VISIBLE) {
                int mIndex = -1;

                // Removes only the first entry with the same feed id; entries are added only while
                // the mark is hidden, so there is normally at most one.
                for (int i = 0; i < mSelectedTransitAgencies.size(); i++) {
                    GTFSFeed feed = mSelectedTransitAgencies.get(i);

                    if (feed.getFeedId() == mFeed.getFeedId()) {
                        mIndex = i;

                        break;
                    }
                }

                if (mIndex >= 0) {
                    mSelectedTransitAgencies.remove(mIndex);
                }

                mCheckImageView.setVisibility(View.INVISIBLE);
            } else {
                mSelectedTransitAgencies.add(mFeed);

                mCheckImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Row at position 0, showing the fixed description text.
     */
    private class HeaderTextViewHolder extends AgencyHolder {
        private final TextView mTextView;

        private HeaderTextViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.item_recycler_text);

            mTextView = (TextView) itemView.findViewById(R.id.qm_text);
            mTextView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

            // Turned off after the base constructor set a click listener, which had made the row
            // clickable, so taps on the header do nothing.
            itemView.setClickable(false);
            mTextView.setClickable(false);
        }

        private void bind() {
            mTextView.setText(getString(R.string.description_transit_agencies));
        }
    }

    private class FooterViewHolder extends AgencyHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.item_recycler_footer);

            itemView.setClickable(false);
        }

        private void bind() {
            // do nothing
        }
    }

    /**
     * Layout is the header at position 0, then one row per feed, then the footer. For 3 feeds,
     * getItemCount is 5: positions 1 to 3 map to feed indexes 0 to 2, and position 4 is the
     * footer.
     */
    private class AgencyAdapter extends RecyclerView.Adapter<AgencyHolder> {
        private List<GTFSFeed> mFeeds;

        private AgencyAdapter(List<GTFSFeed> feeds) {
            mFeeds = feeds;
        }

        @NonNull
        @Override
        public AgencyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_TITLE:
                    return new TitleImageViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_HEADER:
                    return new HeaderTextViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_FOOTER:
                default:
                    return new FooterViewHolder(inflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull AgencyHolder holder, int position) {
            // The casts rely on getItemViewType having made a holder of the matching class for
            // each position.
            if (position == 0) {
                HeaderTextViewHolder holder1 = (HeaderTextViewHolder) holder;

                holder1.bind();
            } else {
                int relativePosition = position - 1;

                // relativePosition equal to mFeeds.size() is the last position, which is the
                // footer.
                if (relativePosition < mFeeds.size()) {
                    GTFSFeed feed = mFeeds.get(relativePosition);

                    TitleImageViewHolder holder1 = (TitleImageViewHolder) holder;

                    holder1.bind(feed);
                } else {
                    FooterViewHolder holder1 = (FooterViewHolder) holder;

                    holder1.bind();
                }
            }
        }

        @Override
        public int getItemCount() {
            return mFeeds.size() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            // the minus one is to account for the header
            if (position == 0) {
                return RECYCLER_VIEW_TYPE_HEADER;
            } else if (position - 1 < mFeeds.size()) {
                return RECYCLER_VIEW_TYPE_TITLE;
            } else {
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        void setFeeds(List<GTFSFeed> feeds) {
            mFeeds = feeds;
        }
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }
}
