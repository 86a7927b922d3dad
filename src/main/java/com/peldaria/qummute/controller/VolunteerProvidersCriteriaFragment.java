/*
 * Presents volunteer provider filter criteria as an editable RecyclerView list: two spinners and
 * six switches, grouped under section headers and closed by a footer. onResume copies the shared
 * criteria from Matches into mCriteria, and each spinner or switch change writes only to that
 * copy. The adapter is built once per view, after the copy exists, and is postponed while a
 * fragment animation runs. Choosing the save menu item compares the copy with the stored criteria.
 * When they differ and the trip planner is the visible rides screen, it stores the copy, refilters
 * providers and refreshes that screen, then the fragment dismisses itself.
 */
package com.peldaria.qummute.controller;

import android.annotation.SuppressLint;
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
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Matches;
import com.peldaria.qummute.model.VolunteerProviderCriteria;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.BaseSpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps mCriteria for its whole life but rebuilds the adapter and holders with each view, so the
 * view-bound fields are valid only between onCreateView and onDestroyView.
 */
public class VolunteerProvidersCriteriaFragment extends BaseFragment {

    /**
     * Returned by getTAG() as this fragment's tag.
     */
    private static final String TAG = "QM_VolProvCritFragment";

    /**
     * Public value returned by getFragmentContainerType().
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    /**
     * Row identifiers stored in mListItems; getItemViewType maps each to the view type 20 higher,
     * so LIST_ITEM_FEES (11) becomes RECYCLER_VIEW_TYPE_FEES (31) and LIST_ITEM_FOOTER (12)
     * becomes 32.
     */
    private static final int LIST_ITEM_HEADER_TYPE = 1;
    private static final int LIST_ITEM_TRIP_TYPE = 2;
    private static final int LIST_ITEM_RIDER_TYPE = 3;
    private static final int LIST_ITEM_HEADER_SPECIAL_REQ = 4;
    private static final int LIST_ITEM_POWER_WHEELCHAIR = 5;
    private static final int LIST_ITEM_STANDARD_WHEELCHAIR = 6;
    private static final int LIST_ITEM_MOBILITY_DEVICE = 7;
    private static final int LIST_ITEM_SERVICE_ANIMALS = 8;
    private static final int LIST_ITEM_TRAVEL_AIDES = 9;
    private static final int LIST_ITEM_HEADER_FEES = 10;
    private static final int LIST_ITEM_FEES = 11;
    private static final int LIST_ITEM_FOOTER = 12;

    /**
     * View types returned by getItemViewType and consumed by onCreateViewHolder;
     * RECYCLER_VIEW_TYPE_FOOTER is also what any unlisted row identifier falls back to.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER_TYPE = 21;
    private static final int RECYCLER_VIEW_TYPE_TRIP_TYPE = 22;
    private static final int RECYCLER_VIEW_TYPE_RIDER_TYPE = 23;
    private static final int RECYCLER_VIEW_TYPE_HEADER_SPECIAL_REQ = 24;
    private static final int RECYCLER_VIEW_TYPE_POWER_WHEELCHAIR = 25;
    private static final int RECYCLER_VIEW_TYPE_STANDARD_WHEELCHAIR = 26;
    private static final int RECYCLER_VIEW_TYPE_MOBILITY_DEVICE = 27;
    private static final int RECYCLER_VIEW_TYPE_SERVICE_ANIMALS = 28;
    private static final int RECYCLER_VIEW_TYPE_TRAVEL_AIDES = 29;
    private static final int RECYCLER_VIEW_TYPE_HEADER_FEES = 30;
    private static final int RECYCLER_VIEW_TYPE_FEES = 31;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 32;

    /**
     * Working copy edited by the switches and spinners; created once in onResume and not cleared
     * in onDestroyView, so edits survive a view rebuild until saved or the fragment goes away.
     */
    private VolunteerProviderCriteria mCriteria;

    /**
     * Menu passed in by onCreateMenu and the save item found in it; the item is compared by
     * reference in onMenuItemSelected, so it must be looked up again each time the menu is
     * re-inflated.
     */
    private Menu mOptionsMenu;
    private MenuItem mSaveMenuItem;

    private RecyclerView mRecyclerView;
    private VolunteerProviderOptionAdapter mAdapter;
    /**
     * Row order shown by the adapter, built once in onCreate; an index in this list is the adapter
     * position.
     */
    private List<Integer> mListItems;
    /**
     * One cached holder per row kind, created lazily by onCreateViewHolder and nulled in
     * onDestroyView so the next view gets holders inflated against its own RecyclerView.
     */
    private HeaderViewHolder mHeaderTypeView;
    private TitleSpinnerViewHolder mTripTypeView;
    private TitleSpinnerViewHolder mRiderTypeView;
    private HeaderViewHolder mHeaderSpecialRequirementsView;
    private TitleInfoSwitchViewHolder mPowerWheelchairView;
    private TitleInfoSwitchViewHolder mStandardWheelchairView;
    private TitleInfoSwitchViewHolder mMobilityDeviceView;
    private TitleInfoSwitchViewHolder mServiceAnimalsView;
    private TitleInfoSwitchViewHolder mTravelAidesView;
    private HeaderViewHolder mHeaderFeesView;
    private TitleInfoSwitchViewHolder mFeesView;
    private FooterViewHolder mFooterView;

    /**
     * True between the start and end of a fragment transition animation; while set, updateAdapter
     * defers its work.
     */
    private boolean mFragmentAnimating;
    /**
     * Set when updateAdapter was deferred by an animation, telling onAnimationEnd to call it
     * again.
     */
    private boolean mRefreshAdapter;

    /**
     * Spinner choices pairing a display title with the numeric value stored in the criteria; the
     * list index equals the spinner position.
     */
    private List<TypeOption> mTripTypeOptions;
    private List<TypeOption> mRiderTypeOptions;


    /**
     * Creates the fragment with no arguments; its criteria come from Matches when it first
     * resumes.
     */
    public static VolunteerProvidersCriteriaFragment newInstance() {
        return new VolunteerProvidersCriteriaFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create the list of layout items.
        mListItems = new ArrayList<>();
        // The adapter reads this list by position, so adding, removing or reordering entries
        // changes the screen directly. A new identifier also needs cases in getItemViewType,
        // onCreateViewHolder and onBindViewHolder, or it is given the footer view type.
        mListItems.add(LIST_ITEM_TRIP_TYPE);
        mListItems.add(LIST_ITEM_RIDER_TYPE);
        mListItems.add(LIST_ITEM_HEADER_SPECIAL_REQ);
        mListItems.add(LIST_ITEM_POWER_WHEELCHAIR);
        mListItems.add(LIST_ITEM_STANDARD_WHEELCHAIR);
        mListItems.add(LIST_ITEM_MOBILITY_DEVICE);
        mListItems.add(LIST_ITEM_SERVICE_ANIMALS);
        mListItems.add(LIST_ITEM_TRAVEL_AIDES);
        mListItems.add(LIST_ITEM_HEADER_FEES);
        mListItems.add(LIST_ITEM_FEES);
        mListItems.add(LIST_ITEM_FOOTER);

        // Create the trip type options list
        mTripTypeOptions = new ArrayList<>();
        // Trip values 1 to 3 are matched against mCriteria.getSelectedTripType() to pick the
        // spinner's starting position; these lists must exist before any holder is constructed,
        // which building them here guarantees.
        mTripTypeOptions.add(new TypeOption(getString(R.string.all_trip_types), 1));
        mTripTypeOptions.add(new TypeOption(getString(R.string.medical_trip_types), 2));
        mTripTypeOptions.add(new TypeOption(getString(R.string.emergent_trip_types), 3));

        // Create the rider type options list
        mRiderTypeOptions = new ArrayList<>();
        // Rider values run from 11 to 15; the first entry takes its title from the all_trip_types
        // string.
        mRiderTypeOptions.add(new TypeOption(getString(R.string.all_trip_types), 11));
        mRiderTypeOptions.add(new TypeOption(getString(R.string.senior_rider_types), 12));
        mRiderTypeOptions.add(new TypeOption(getString(R.string.military_rider_types), 13));
        mRiderTypeOptions.add(new TypeOption(getString(R.string.standard_rider_types), 14));
        mRiderTypeOptions.add(new TypeOption(getString(R.string.disability_rider_types), 15));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated here but filled later: the adapter is attached from onResume once
        // mCriteria exists, because the holders read it in their constructors.
        View v = inflater.inflate(R.layout.fragment_volunteer_provider_list, container, false);
        matchActivityBackgroundColor(v);

        mRecyclerView = v.findViewById(R.id.generic_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Disables pull-to-refresh for this list.
        SwipeRefreshLayout swipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setEnabled(false);

        // Add a MenuProvider
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Keeps the menu so updateOptionsMenu can rebuild it, including later from
                // onResume.
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Reference comparison works because mSaveMenuItem was found in the same menu
                // instance; any other item returns false and is left to other handlers.
                if (menuItem == mSaveMenuItem) {
                    saveOptions();
                    return true;
                }
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return v;
    }


    private void updateOptionsMenu() {

        // Both the activity and the menu are needed; onResume can run before onCreateMenu has
        // supplied a menu, and in that case onCreateMenu calls this method itself afterwards.
        if (getActivity() == null || mOptionsMenu == null) {
            return;
        }

        // Initialize the menu
        mOptionsMenu.clear();
        // The menu is cleared first so repeated calls, from onCreateMenu and every onResume, don't
        // stack duplicate items.
        getActivity().getMenuInflater().inflate(R.menu.fragment_volunteer_provider_list, mOptionsMenu);

        // If the layout has no save item, mSaveMenuItem stays null and no selection matches it.
        mSaveMenuItem = mOptionsMenu.findItem(R.id.menu_item_save);
        if (mSaveMenuItem != null) {
            mSaveMenuItem.setTitle(getString(R.string.save_options));
        }
    }


    @Override
    public Animation onCreateAnimation(int transit, boolean enter, final int nextAnim) {

        // nextAnim is an animation resource id; zero means no custom animation, so the superclass
        // result is used and mFragmentAnimating stays false.
        if (nextAnim > 0) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;
                    // Runs the adapter build that updateAdapter postponed while the animation
                    // played.
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }
                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            return anim;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Order matters: the menu and title are refreshed first, then the working copy is created,
        // then updateUI builds the list whose holders read it.
        showActionBar();
        updateOptionsMenu();
        setTitle();

        // Make a working copy of the criteria object that will be used to populate the UI
        // but not saved to the matches object unless the options are saved.
        if (mCriteria == null) {
            // Only the first resume copies from Matches; later resumes keep the unsaved edits
            // already in mCriteria.
            mCriteria = new VolunteerProviderCriteria(Matches.get().getVolunteerProviderCriteria());
        }

        updateUI();
    }


    @Override
    public void onPause() {
        // Nothing is written on pause; edits reach Matches only through the save menu item.
        super.onPause();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clearing these lets the next view inflate new holders, and clearing mAdapter lets
        // updateAdapter pass its null check and build a fresh adapter.
        mHeaderTypeView = null;
        mHeaderSpecialRequirementsView = null;
        mHeaderFeesView = null;
        mPowerWheelchairView = null;
        mStandardWheelchairView = null;
        mMobilityDeviceView = null;
        mServiceAnimalsView = null;
        mTravelAidesView = null;
        mFeesView = null;
        mTripTypeView = null;
        mRiderTypeView = null;
        mFooterView = null;
        mAdapter = null;
    }


    private void setTitle() {
        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.select_service_using_criteria));
        }
    }


    /**
     * Only the adapter needs building; all row content is set in the holders' constructors.
     */
    private void updateUI() {
        updateAdapter();
    }


    private void updateAdapter() {

        // Don't do anything unless the fragment is attached, the adapter
        // is null and there are list items
        if (!isAdded() || mAdapter != null || mListItems == null || mListItems.isEmpty()) {
            // The mAdapter check makes this a one-time build per view: each row takes its state
            // from mCriteria when its holder is constructed, and the list is not rebound after
            // that.
            return;
        }

        // If fragment animation is occurring (i.e. fragment being displayed or dismissed),
        // set a flag instead. onAnimationEnd() will call this method when the animation
        // is complete.
        if (mFragmentAnimating) {
            // Once the deferred build has run, mAdapter is non-null, so any later call made
            // because this flag is still set returns at the first check.
            mRefreshAdapter = true;
            return;
        }

        // The adapter keeps a reference to mListItems rather than a copy.
        mAdapter = new VolunteerProviderOptionAdapter(mListItems);
        mRecyclerView.setAdapter(mAdapter);
    }


    /**
     * Save the criteria and dismiss the fragment.
     */
    private void saveOptions() {
        // Save goes straight to the compare-and-dismiss step; the working copy is not checked
        // further first.
        updateUnderlyingFragmentAndDismissFragment();
    }


    /**
     * Update the underlying fragment with the new criteria and dismiss
     * this fragment.
     */
    private void updateUnderlyingFragmentAndDismissFragment() {
        // isEqualTo is called on the stored criteria with the working copy as argument; when
        // nothing changed, no filtering happens and the fragment simply closes.
        boolean matchesChanged = !Matches.get().getVolunteerProviderCriteria().isEqualTo(mCriteria);
        if (matchesChanged && getActivity() != null) {
            BottomNavActivity activity = (BottomNavActivity) getActivity();
            // The copy is stored only when the rides tab is showing a TripPlannerFragment; on
            // every other path the edits are not stored before dismissal.
            if (activity != null && activity.ridesTabSelected()) {
                BaseFragment fragment = activity.currentRidesFragment();
                if (fragment instanceof TripPlannerFragment) {
                    // The criteria are stored before filterVolunteerProviders runs so the filter
                    // sees them, and the planner is told to update only after filtering finishes.
                    Matches.get().setVolunteerProviderCriteria(mCriteria);
                    Matches.get().filterVolunteerProviders(getActivity(), true);
                    ((TripPlannerFragment) fragment).updateVolunteerProviders();
                }
            }
        }
        // Dismissal happens on every path, whether or not anything was stored.
        dismissFragment();
    }


    @Override
    public String getTAG() {
        return TAG;
    }


    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }


    /*
     * List option RecyclerView Holder
     */
    private static abstract class VolunteerProviderOptionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Installing the click listener makes itemView clickable, which is why each subclass
         * constructor calls setClickable(false) after this super call.
         */
        private VolunteerProviderOptionHolder(LayoutInflater inflater, ViewGroup parent, int resourceId) {
            super(inflater.inflate(resourceId, parent, false));

            itemView.setOnClickListener(this);
        }

        /**
         * Stores the row identifier on itemView as its tag; this is the only work any holder's
         * bind does.
         */
        private void bind(int listItemType) {
            itemView.setTag(listItemType);
        }

        @Override
        public void onClick(View v) {}
    }


    /*
     * Trip Type Option Adapter
     */
    private class TripTypeAdapter extends BaseSpinnerAdapter {

        /**
         * Feeds trip option titles to the spinner; adapter positions equal mTripTypeOptions
         * indexes, which the selection listener relies on to look up the value.
         */
        private TripTypeAdapter() {
            super(getActivity(), null, -1);
        }

        @Override
        public int getCount() {
            return mTripTypeOptions.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns only the title; the numeric value is looked up by position in the selection
            // listener.
            return mTripTypeOptions.get(position).getTitle();
        }
    }


    /*
     * Rider Type Option Adapter
     */
    private class RiderTypeAdapter extends BaseSpinnerAdapter {

        /**
         * Same scheme as TripTypeAdapter, over mRiderTypeOptions.
         */
        private RiderTypeAdapter() {
            super(getActivity(), null, -1);
        }

        @Override
        public int getCount() {
            return mRiderTypeOptions.size();
        }

        @Override
        public Object getItem(int position) {
            return mRiderTypeOptions.get(position).getTitle();
        }
    }


    /*
     * Trip and Rider type data class
     */
    private static class TypeOption {

        /**
         * Immutable pair of a displayed title and the value written to the criteria.
         */
        private final String mTitle;
        private final int mValue;


        private TypeOption(String title, int value) {
            mTitle = title;
            mValue = value;
        }


        public String getTitle() {
            return mTitle;
        }


        public int getValue() {
            return mValue;
        }
    }


    /*
     * List option RecyclerView Adapter
     */
    private class VolunteerProviderOptionAdapter extends RecyclerView.Adapter<VolunteerProviderOptionHolder> {

        /**
         * Shares the fragment's row list; getItemCount and both lookups read it by position.
         */
        List<Integer> mListItems;


        private VolunteerProviderOptionAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }


        @Override
        public int getItemViewType(int position) {

            // Example: position 3 holds LIST_ITEM_POWER_WHEELCHAIR (5), which maps to
            // RECYCLER_VIEW_TYPE_POWER_WHEELCHAIR (25) and so to a TitleInfoSwitchViewHolder.
            int listItem = mListItems.get(position);

            switch (listItem) {
                case LIST_ITEM_HEADER_TYPE:
                    return RECYCLER_VIEW_TYPE_HEADER_TYPE;

                case LIST_ITEM_TRIP_TYPE:
                    return RECYCLER_VIEW_TYPE_TRIP_TYPE;

                case LIST_ITEM_RIDER_TYPE:
                    return RECYCLER_VIEW_TYPE_RIDER_TYPE;

                case LIST_ITEM_HEADER_SPECIAL_REQ:
                    return RECYCLER_VIEW_TYPE_HEADER_SPECIAL_REQ;

                case LIST_ITEM_POWER_WHEELCHAIR:
                    return RECYCLER_VIEW_TYPE_POWER_WHEELCHAIR;

                case LIST_ITEM_STANDARD_WHEELCHAIR:
                    return RECYCLER_VIEW_TYPE_STANDARD_WHEELCHAIR;

                case LIST_ITEM_MOBILITY_DEVICE:
                    return RECYCLER_VIEW_TYPE_MOBILITY_DEVICE;

                case LIST_ITEM_SERVICE_ANIMALS:
                    return RECYCLER_VIEW_TYPE_SERVICE_ANIMALS;

                case LIST_ITEM_TRAVEL_AIDES:
                    return RECYCLER_VIEW_TYPE_TRAVEL_AIDES;

                case LIST_ITEM_HEADER_FEES:
                    return RECYCLER_VIEW_TYPE_HEADER_FEES;

                case LIST_ITEM_FEES:
                    return RECYCLER_VIEW_TYPE_FEES;

                default:
                    // Any identifier not listed above, including LIST_ITEM_FOOTER, gets the footer
                    // type.
                    return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }


        @NonNull
        @Override
        public VolunteerProviderOptionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // Each type's holder is created at most once per view and then returned again; each
            // row kind appears once in mListItems, so each type needs only one holder.
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_HEADER_TYPE:
                    if (mHeaderTypeView == null) {
                        mHeaderTypeView = new HeaderViewHolder(inflater, parent, LIST_ITEM_HEADER_TYPE);
                    }
                    return mHeaderTypeView;

                case RECYCLER_VIEW_TYPE_TRIP_TYPE:
                    if (mTripTypeView == null) {
                        mTripTypeView = new TitleSpinnerViewHolder(inflater, parent, LIST_ITEM_TRIP_TYPE);
                    }
                    return mTripTypeView;

                case RECYCLER_VIEW_TYPE_RIDER_TYPE:
                    if (mRiderTypeView == null) {
                        mRiderTypeView = new TitleSpinnerViewHolder(inflater, parent, LIST_ITEM_RIDER_TYPE);
                    }
                    return mRiderTypeView;

                case RECYCLER_VIEW_TYPE_HEADER_SPECIAL_REQ:
                    if (mHeaderSpecialRequirementsView == null) {
                        mHeaderSpecialRequirementsView = new HeaderViewHolder(inflater, parent, LIST_ITEM_HEADER_SPECIAL_REQ);
                    }
                    return mHeaderSpecialRequirementsView;

                case RECYCLER_VIEW_TYPE_POWER_WHEELCHAIR:
                    if (mPowerWheelchairView == null) {
                        mPowerWheelchairView = new TitleInfoSwitchViewHolder(inflater, parent, LIST_ITEM_POWER_WHEELCHAIR);
                    }
                    return mPowerWheelchairView;

                case RECYCLER_VIEW_TYPE_STANDARD_WHEELCHAIR:
                    if (mStandardWheelchairView == null) {
                        mStandardWheelchairView = new TitleInfoSwitchViewHolder(inflater, parent, LIST_ITEM_STANDARD_WHEELCHAIR);
                    }
                    return mStandardWheelchairView;

                case RECYCLER_VIEW_TYPE_MOBILITY_DEVICE:
                    if (mMobilityDeviceView == null) {
                        mMobilityDeviceView = new TitleInfoSwitchViewHolder(inflater, parent, LIST_ITEM_MOBILITY_DEVICE);
                    }
                    return mMobilityDeviceView;

                case RECYCLER_VIEW_TYPE_SERVICE_ANIMALS:
                    if (mServiceAnimalsView == null) {
                        mServiceAnimalsView = new TitleInfoSwitchViewHolder(inflater, parent, LIST_ITEM_SERVICE_ANIMALS);
                    }
                    return mServiceAnimalsView;

                case RECYCLER_VIEW_TYPE_TRAVEL_AIDES:
                    if (mTravelAidesView == null) {
                        mTravelAidesView = new TitleInfoSwitchViewHolder(inflater, parent, LIST_ITEM_TRAVEL_AIDES);
                    }
                    return mTravelAidesView;

                case RECYCLER_VIEW_TYPE_HEADER_FEES:
                    if (mHeaderFeesView == null) {
                        mHeaderFeesView = new HeaderViewHolder(inflater, parent, LIST_ITEM_HEADER_FEES);
                    }
                    return mHeaderFeesView;

                case RECYCLER_VIEW_TYPE_FEES:
                    if (mFeesView == null) {
                        mFeesView = new TitleInfoSwitchViewHolder(inflater, parent, LIST_ITEM_FEES);
                    }
                    return mFeesView;

                default:
                    if (mFooterView == null) {
                        mFooterView = new FooterViewHolder(inflater, parent);
                    }
                    return mFooterView;
            }
        }


        @Override
        public void onBindViewHolder(@NonNull VolunteerProviderOptionHolder holder, int position) {

            // Binds the cached field for the row rather than the holder argument; they are the
            // same object because onCreateViewHolder returned that field.
            int listItem = mListItems.get(position);

            switch (listItem) {
                case LIST_ITEM_HEADER_TYPE:
                    mHeaderTypeView.bind(listItem);
                    break;

                case LIST_ITEM_TRIP_TYPE:
                    mTripTypeView.bind(listItem);
                    break;

                case LIST_ITEM_RIDER_TYPE:
                    mRiderTypeView.bind(listItem);
                    break;

                case LIST_ITEM_HEADER_SPECIAL_REQ:
                    mHeaderSpecialRequirementsView.bind(listItem);
                    break;

                case LIST_ITEM_POWER_WHEELCHAIR:
                    mPowerWheelchairView.bind(listItem);
                    break;

                case LIST_ITEM_STANDARD_WHEELCHAIR:
                    mStandardWheelchairView.bind(listItem);
                    break;

                case LIST_ITEM_MOBILITY_DEVICE:
                    mMobilityDeviceView.bind(listItem);
                    break;

                case LIST_ITEM_SERVICE_ANIMALS:
                    mServiceAnimalsView.bind(listItem);
                    break;

                case LIST_ITEM_TRAVEL_AIDES:
                    mTravelAidesView.bind(listItem);
                    break;

                case LIST_ITEM_HEADER_FEES:
                    mHeaderFeesView.bind(listItem);
                    break;

                case LIST_ITEM_FEES:
                    mFeesView.bind(listItem);
                    break;

                case LIST_ITEM_FOOTER:
                    mFooterView.bind(listItem);
                    break;
            }
        }


        @Override
        public int getItemCount() {
            return mListItems.size();
        }


        /**
         * Replaces the list reference without notifying the adapter, so any redraw has to be
         * triggered separately.
         */
        public void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }
    }


    /*
     * Holder for list header
     */
    private class HeaderViewHolder extends VolunteerProviderOptionHolder {

        /**
         * Builds a non-interactive section title whose text is chosen once from the row
         * identifier.
         */
        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent, int listItemType) {
            super(inflater, parent, R.layout.list_item_base);

            TextView title = (TextView) itemView.findViewById(R.id.base_item_title);

            itemView.setClickable(false);
            title.setClickable(false);

            switch (listItemType) {
                case LIST_ITEM_HEADER_TYPE:
                    // LIST_ITEM_HEADER_TYPE shows an empty title.
                    title.setText("");
                    break;

                case LIST_ITEM_HEADER_SPECIAL_REQ:
                    title.setText(getString(R.string.special_requirements));
                    break;

                case LIST_ITEM_HEADER_FEES:
                    title.setText(getString(R.string.fees_header));
                    break;
            }
        }

        private void bind(int listItemType) {
            super.bind(listItemType);
        }
    }


    /*
     * Holder for spinner controlled options
     */
    private class TitleSpinnerViewHolder extends VolunteerProviderOptionHolder  {

        private final ConstraintLayout mConstraintLayout;
        private final BaseSpinner mSpinner;

        public BaseSpinner getSpinner() {
            return mSpinner;
        }

        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }


        @SuppressLint("ClickableViewAccessibility")
        private TitleSpinnerViewHolder(LayoutInflater inflater, ViewGroup parent, int listItemType) {
            // The constructor fills the spinner, selects the option matching mCriteria and
            // installs the listener that writes user changes back to it.
            super(inflater, parent, R.layout.list_item_volunteer_provider_spinner);

            mConstraintLayout = (ConstraintLayout) itemView.findViewById(R.id.item_constraint_layout);

            TextView title = (TextView) itemView.findViewById(R.id.volunteer_provider_spinner_title);
            mSpinner = (BaseSpinner) itemView.findViewById(R.id.volunteer_provider_spinner);

            itemView.setClickable(false);
            title.setClickable(false);
            mSpinner.setClickable(true);

            // Manually click the spinner when it is touched.
            mSpinner.setOnTouchListener((v, event) -> {
                mSpinner.performClick();
                return false;
            });

            switch (listItemType) {
                case LIST_ITEM_TRIP_TYPE:
                    title.setText(getString(R.string.trip_types));
                    mSpinner.setAdapter(new TripTypeAdapter());
                    // Example: if getSelectedTripType() returns 2, index 1 matches and the spinner
                    // starts there; with no match the spinner keeps its default position.
                    for (int i = 0; i < mTripTypeOptions.size(); i++) {
                        if (mTripTypeOptions.get(i).getValue() == mCriteria.getSelectedTripType()) {
                            mSpinner.setSelection(i);
                            break;
                        }
                    }
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                            // Writes only when userMadeSelection() reports true and the position
                            // indexes an existing option; the value stored is the option's value,
                            // so position 2 stores 3.
                            if (mSpinner.userMadeSelection() && position < mTripTypeOptions.size()) {
                                mCriteria.setSelectedTripType(mTripTypeOptions.get(position).getValue());
                            }
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {}
                    });
                    break;

                case LIST_ITEM_RIDER_TYPE:
                    title.setText(getString(R.string.rider_types));
                    mSpinner.setAdapter(new RiderTypeAdapter());
                    // Rider values are matched the same way, so a stored rider type of 13 selects
                    // index 2.
                    for (int i = 0; i < mRiderTypeOptions.size(); i++) {
                        if (mRiderTypeOptions.get(i).getValue() == mCriteria.getSelectedRiderType()) {
                            mSpinner.setSelection(i);
                            break;
                        }
                    }
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                            // Same guard as the trip spinner; position 4 stores rider type 15.
                            if (mSpinner.userMadeSelection() && position < mRiderTypeOptions.size()) {
                                mCriteria.setSelectedRiderType(mRiderTypeOptions.get(position).getValue());
                            }
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {}
                    });
                    break;
            }
        }

        private void bind(int listItemType) {
            super.bind(listItemType);
        }
    }


    /*
     * Holder for switch controlled options
     */
    private class TitleInfoSwitchViewHolder extends VolunteerProviderOptionHolder  {

        private final SwitchCompat mSwitch;

        SwitchCompat getSwitch() {
            return mSwitch;
        }


        private TitleInfoSwitchViewHolder(LayoutInflater inflater, ViewGroup parent, int listItemType) {
            // Builds a row with a title, a tinted info button and a switch bound to one boolean of
            // mCriteria.
            super(inflater, parent, R.layout.list_item_volunteer_provider_switch);

            TextView title = (TextView) itemView.findViewById(R.id.volunteer_provider_switch_title);
            ImageButton infoButton = (ImageButton) itemView.findViewById(R.id.volunteer_provider_switch_info_button);
            // The info button is tinted but left INVISIBLE, so it keeps its layout space without
            // being shown.
            infoButton.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.medium_blue_default, null), PorterDuff.Mode.SRC_IN);
            infoButton.setVisibility(View.INVISIBLE);
            mSwitch = (SwitchCompat) itemView.findViewById(R.id.volunteer_provider_switch);

            itemView.setClickable(false);
            title.setClickable(false);
            mSwitch.setClickable(true);

            switch (listItemType) {
                case LIST_ITEM_POWER_WHEELCHAIR:
                    title.setText(getString(R.string.power_wheelchair));
                    // setChecked runs before the listener is attached, so loading the starting
                    // state does not call back into mCriteria.
                    mSwitch.setChecked(mCriteria.isPowerWheelchair());
                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Reads the switch itself instead of isChecked; both hold the new
                            // state when this runs.
                            mCriteria.setPowerWheelchair(mSwitch.isChecked());
                        }
                    });
                    break;

                case LIST_ITEM_STANDARD_WHEELCHAIR:
                    title.setText(getString(R.string.standard_wheelchair));
                    mSwitch.setChecked(mCriteria.isStandardWheelchair());
                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            mCriteria.setStandardWheelchair(mSwitch.isChecked());
                        }
                    });
                    break;

                case LIST_ITEM_MOBILITY_DEVICE:
                    title.setText(getString(R.string.mobility_device));
                    mSwitch.setChecked(mCriteria.isMobilityDevice());
                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            mCriteria.setMobilityDevice(mSwitch.isChecked());
                        }
                    });
                    break;

                case LIST_ITEM_SERVICE_ANIMALS:
                    title.setText(getString(R.string.service_animals));
                    mSwitch.setChecked(mCriteria.isServiceAnimals());
                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            mCriteria.setServiceAnimals(mSwitch.isChecked());
                        }
                    });
                    break;

                case LIST_ITEM_TRAVEL_AIDES:
                    title.setText(getString(R.string.travel_aids));
                    mSwitch.setChecked(mCriteria.isTravelAides());
                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            mCriteria.setTravelAides(mSwitch.isChecked());
                        }
                    });
                    break;

                case LIST_ITEM_FEES:
                    title.setText(getString(R.string.fees));
                    mSwitch.setChecked(mCriteria.isFees());
                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            mCriteria.setFees(mSwitch.isChecked());
                        }
                    });
                    break;
            }
        }

        private void bind(int listItemType) {
            super.bind(listItemType);
        }
    }


    /*
     * Holder for list footer
     */
    private class FooterViewHolder extends VolunteerProviderOptionHolder  {

        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            // A closing row with no content or listeners, made non-clickable like the other rows.
            super(inflater, parent, R.layout.list_item_footer);

            itemView.setClickable(false);
        }

        private void bind(int listItemType) {
            super.bind(listItemType);
        }
    }
}
