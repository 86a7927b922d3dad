package com.peldaria.qummute.controller;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.TripMode;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import java.util.List;

/**
 * The screen is one RecyclerView whose rows are named by the row ID constants below. Each row ID
 * has a matching view type equal to the ID plus 100, so TITLE_SPINNER_MODE_ID 3 pairs with
 * VIEWTYPE_SPINNER_MODE 103. The pairing is kept by hand in the adapter's switches, not computed,
 * so a new row needs a case in getItemViewType, onCreateViewHolder and onBindViewHolder.
 */
public class RecordTripFragment extends BaseFragment {
    // Constants for list row types
    private static final int HEADER_BASIC_TYPE_ID = 1;
    private static final int TITLE_SPINNER_SAVED_PROFILES_ID = 2;
    private static final int TITLE_SPINNER_MODE_ID = 3;
    private static final int TITLE_RADIOGROUP3_MODES_ID = 4;
    private static final int HEADER_ROUTE_ID = 5;
    private static final int TITLE_TEXTBUTTON_ADDRESS1_ID = 6;
    private static final int TITLE_TEXTBUTTON_ADDRESS2_ID = 7;
    private static final int TITLE_TEXTBUTTON_ADDRESS3_ID = 8;
    private static final int TITLE_TEXTBUTTON_ADDRESS4_ID = 9;
    private static final int TITLE_TEXTBUTTON_ADDRESS5_ID = 10;
    private static final int MAP_ID = 11;
    private static final int MAP_FOOTER_ID = 12;
    private static final int HEADER_DETAILS_ID = 13;
    private static final int TITLE_RADIOGROUP_COMMUTING_ID = 14;
    private static final int TITLE_RADIOGROUP_ROUND_TRIP_ID = 15;
    private static final int TITLE_SPINNER_DEPART_DATE_ID = 16;
    private static final int TITLE_SPINNER_DEPART_TIME_ID = 17;
    private static final int TITLE_SPINNER_RETURN_DATE_ID = 18;
    private static final int TITLE_SPINNER_RETURN_TIME_ID = 19;
    private static final int TITLE_SPINNER_TRAVELERS_ID = 20;
    private static final int RIDESHARE_MEMBERS_ID = 21;
    private static final int TITLE_RADIOGROUP_RECORD_WEEKLY_ID = 22;
    private static final int TITLE_RADIOGROUP_SAVE_PROFILE_ID = 24;
    private static final int TITLE_SPINNER_STARTING_DATE_ID = 26;
    private static final int TITLE_SPINNER_DAYS_HOURS_ID = 28;
    private static final int TITLE_TEXT_COMPLETION_DATE_ID = 29;
    private static final int TITLE_SPINNER_DAYS_DRIVERS_ID = 30;
    private static final int TITLE_TEXTINPUT_TRIP_NAME_ID = 31;
    private static final int HEADER_RECORD_TRIP_ID = 32;
    private static final int BUTTON_RECORD_TRIP_ID = 33;
    private static final int BUTTON_EDIT_ID = 34;
    private static final int BUTTON_DELETE_ID = 35;
    private static final int HEADER_ENVIRONMENTAL_BENEFITS_ID = 36;
    private static final int TITLE_TEXTBUTTON_POINTS_ID = 37;
    private static final int TITLE_TEXTBUTTON_MILES_ID = 38;
    private static final int TITLE_TEXTBUTTON_GAS_ID = 39;
    private static final int TITLE_TEXTBUTTON_SAVINGS_ID = 40;
    private static final int TITLE_TEXTBUTTON_CALORIES_ID = 41;
    private static final int TITLE_TEXTBUTTON_EMISSIONS_ID = 42;
    private static final int FOOTER_ID = 43;
    // Constants for view types
    private static final int VIEWTYPE_HEADER_TYPE = 101;
    private static final int VIEWTYPE_SPINNER_SAVED_PROFILES = 102;
    private static final int VIEWTYPE_SPINNER_MODE = 103;
    private static final int VIEWTYPE_RADIOGROUP3_MODES = 104;
    private static final int VIEWTYPE_HEADER_ROUTE = 105;
    private static final int VIEWTYPE_TEXTBUTTON_ADDRESS1 = 106;
    private static final int VIEWTYPE_TEXTBUTTON_ADDRESS2 = 107;
    private static final int VIEWTYPE_TEXTBUTTON_ADDRESS3 = 108;
    private static final int VIEWTYPE_TEXTBUTTON_ADDRESS4 = 109;
    private static final int VIEWTYPE_TEXTBUTTON_ADDRESS5 = 110;
    private static final int VIEWTYPE_MAP = 111;
    private static final int VIEWTYPE_MAPFOOTER = 112;
    private static final int VIEWTYPE_HEADER_DETAILS = 113;
    private static final int VIEWTYPE_RADIOGROUP_COMMUTING = 114;
    private static final int VIEWTYPE_RADIOGROUP_ROUND_TRIP = 115;
    private static final int VIEWTYPE_SPINNER_DEPART_DATE = 116;
    private static final int VIEWTYPE_SPINNER_DEPART_TIME = 117;
    private static final int VIEWTYPE_SPINNER_RETURN_DATE = 118;
    private static final int VIEWTYPE_SPINNER_RETURN_TIME = 119;
    private static final int VIEWTYPE_SPINNER_TRAVELERS = 120;
    private static final int VIEWTYPE_MEMBERS = 121;
    private static final int VIEWTYPE_RADIOGROUP_RECORD_WEEKLY = 122;
    private static final int VIEWTYPE_RADIOGROUP_SAVE_PROFILE = 124;
    private static final int VIEWTYPE_SPINNER_STARTING_DATE = 126;
    private static final int VIEWTYPE_DAYS_HOURS = 128;
    private static final int VIEWTYPE_TEXT_COMPLETION_DATE = 129;
    private static final int VIEWTYPE_DAYS_DRIVERS = 130;
    private static final int VIEWTYPE_TEXTINPUT_TRIP_NAME = 131;
    private static final int VIEWTYPE_HEADER_RECORD_TRIP = 132;
    private static final int VIEWTYPE_BUTTON_RECORD_TRIP = 133;
    private static final int VIEWTYPE_BUTTON_EDIT = 134;
    private static final int VIEWTYPE_BUTTON_DELETE = 135;
    private static final int VIEWTYPE_HEADER_ENVIRONMENTAL_BENEFITS = 136;
    private static final int VIEWTYPE_TEXTBUTTON_POINTS = 137;
    private static final int VIEWTYPE_TEXTBUTTON_MILES = 138;
    private static final int VIEWTYPE_TEXTBUTTON_GAS = 139;
    private static final int VIEWTYPE_TEXTBUTTON_SAVINGS = 140;
    private static final int VIEWTYPE_TEXTBUTTON_CALORIES = 141;
    private static final int VIEWTYPE_TEXTBUTTON_EMISSIONS = 142;
    private static final int VIEWTYPE_FOOTER = 143;
    /**
     * These are row IDs in display order, one entry per row on the screen.
     */
    private List<Integer> mListItems;
    // Modes
    private TripMode mSelectedMode;
    /**
     * Together with mSelectedMode, this list decides the rows and positions of
     * ModesSpinnerAdapter.
     */
    private List<TripMode> mModes;

    /**
     * The row holders are cached here, one per view type, by onCreateViewHolder. Each stays null
     * until its row is first created. onBindViewHolder reads these fields instead of the holder it
     * is given.
     */
    private TitleRadioGroupViewHolder mCommutingView;
    private TitleRadioGroupViewHolder mRoundTripView;
    private TitleRadioGroupViewHolder mSaveProfileView;
    private TitleRadioGroup3ViewHolder mModesView;
    private TitleTextButtonViewHolder mAddress1View;
    private TitleTextButtonViewHolder mAddress2View;
    private TitleTextButtonViewHolder mAddress3View;
    private TitleTextButtonViewHolder mAddress4View;
    private TitleTextButtonViewHolder mAddress5View;
    private MapViewHolder mMapViewHolder;
    private MapFooterViewHolder mMapFooterView;
    private TitleSpinnerViewHolder mStartingDateView;
    private TitleRadioGroupViewHolder mRecordWeeklyView;
    private DaysHoursViewHolder mDaysHoursView;
    private DaysDriversViewHolder mDaysDriversView;
    private TitleTextViewHolder mCompDayView;
    private TitleTextInputViewHolder mTripNameView;
    private ButtonViewHolder mRecordButtonView;
    private ButtonViewHolder mEditButtonView;
    private ButtonViewHolder mDeleteButtonView;
    private FooterViewHolder mFooterView;
    private TitleSpinnerViewHolder mTravelersView;
    private TitleSpinnerViewHolder mSavedProfilesView;
    private TitleSpinnerViewHolder mModeView;
    private TitleSpinnerViewHolder mReturnDateView;
    private TitleSpinnerViewHolder mReturnTimeView;
    private TitleSpinnerViewHolder mDepartDateView;
    private TitleSpinnerViewHolder mDepartTimeView;
    private HeaderViewHolder mHeaderTypeView;
    private HeaderViewHolder mHeaderRouteView;
    private HeaderViewHolder mHeaderRecordView;
    private HeaderViewHolder mHeaderDetailsView;
    private HeaderViewHolder mHeaderBenefitsView;
    private RideshareMembersViewHolder mMembersView;
    private TitleTextButtonViewHolder mPointsView;
    private TitleTextButtonViewHolder mMilesView;
    private TitleTextButtonViewHolder mGasView;
    private TitleTextButtonViewHolder mSavingsView;
    private TitleTextButtonViewHolder mCaloriesView;
    private TitleTextButtonViewHolder mEmissionsView;

    /**
     * This is the base for every row holder. Each row only records its row ID when bound and
     * ignores taps unless a subclass overrides onClick.
     */
    private static abstract class RecordTripViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        /**
         * The layout is inflated without attaching it, because RecyclerView adds the item view to
         * its parent itself. Passing the parent still lets the root layout parameters resolve.
         * Every row registers itself as its own click listener, so rows that must not react to
         * taps turn clickability off afterwards.
         */
        private RecordTripViewHolder(LayoutInflater inflater, ViewGroup parent, int layoutResource) {
            super(inflater.inflate(layoutResource, parent, false));
            itemView.setOnClickListener(this);
        }

        /**
         * The row ID is stored as the item view's tag, so code holding only the view can tell
         * which row it belongs to.
         */
        private void bind(int listItem) {
            itemView.setTag(listItem);
        }

        /**
         * This is the default for rows without a tap action. Holders that respond to taps override
         * it.
         */
        @Override
        public void onClick(View view) {
            // Do nothing
        }
    }

    private class HeaderViewHolder extends RecordTripFragment.RecordTripViewHolder {
        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            // The super constructor registers a click listener, which makes the item view
            // clickable. Clearing clickability below has to come after this call, or it would be
            // switched back on.
            super(inflater, parent, R.layout.cell_header);
            // Get title
            TextView textView = itemView.findViewById(R.id.header);
            // Default
            itemView.setClickable(false);
            textView.setClickable(false);
            // Set values
            switch (listItem) {
                // The title follows the row ID passed to the constructor, not the view type. An ID
                // without a case keeps whatever text the layout defines.
                case HEADER_BASIC_TYPE_ID:
                    textView.setText(getString(R.string.headerTripType));
                    break;
                case HEADER_ROUTE_ID:
                    textView.setText(getString(R.string.headerTripRouteInfo));
                    break;
                case HEADER_DETAILS_ID:
                    textView.setText(getString(R.string.headerDetails));
                    break;
                // The record-trip header shows no title text.
                case HEADER_RECORD_TRIP_ID:
                    textView.setText("");
                    break;
                case HEADER_ENVIRONMENTAL_BENEFITS_ID:
                    textView.setText(getString(R.string.environmentalBenefits));
                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    private class FooterViewHolder extends RecordTripFragment.RecordTripViewHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            // The super constructor made the item view clickable when it set the click listener.
            // The footer switches that off here.
            super(inflater, parent, R.layout.cell_footer);
            // No click
            itemView.setClickable(false);
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    private class RecordTripAdapter extends RecyclerView.Adapter<RecordTripViewHolder> {
        /**
         * This is the adapter's own reference, separate from the fragment's mListItems field of
         * the same name. It points at the list passed in rather than a copy.
         */
        List<Integer> mListItems;

        private RecordTripAdapter(List<Integer> listItems) {
            mListItems = listItems;

        }

        /**
         * Each view type gets exactly one holder. It is kept in a fragment field and handed back
         * on every later request for that type, including requests from a new adapter on the same
         * fragment. Because of this one-holder-per-type scheme, a row ID may appear only once in
         * the list, since two positions of the same row would share one item view.
         */
        @Override
        public RecordTripViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Initialize
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Return view
            switch (viewType) {
                case VIEWTYPE_HEADER_TYPE:
                    if (mHeaderTypeView == null) {
                        mHeaderTypeView = new HeaderViewHolder(inflater, parent,
                                HEADER_BASIC_TYPE_ID);
                    }
                    return mHeaderTypeView;
                case VIEWTYPE_SPINNER_SAVED_PROFILES:
                    if (mSavedProfilesView == null) {
                        mSavedProfilesView = new TitleSpinnerViewHolder(inflater, parent,
                                TITLE_SPINNER_SAVED_PROFILES_ID);
                    }
                    return mSavedProfilesView;
                case VIEWTYPE_SPINNER_MODE:
                    if (mModeView == null) {
                        mModeView = new TitleSpinnerViewHolder(inflater, parent,
                                TITLE_SPINNER_MODE_ID);
                    }
                    return mModeView;
                case VIEWTYPE_RADIOGROUP3_MODES:
                    if (mModesView == null) {
                        mModesView = new TitleRadioGroup3ViewHolder(inflater, parent,
                                TITLE_RADIOGROUP3_MODES_ID);
                    }
                    return mModesView;
                case VIEWTYPE_HEADER_ROUTE:
                    if (mHeaderRouteView == null) {
                        mHeaderRouteView = new HeaderViewHolder(inflater, parent,
                                HEADER_ROUTE_ID);
                    }
                    return mHeaderRouteView;
                case VIEWTYPE_TEXTBUTTON_ADDRESS1:
                    if (mAddress1View == null) {
                        mAddress1View = new TitleTextButtonViewHolder(inflater, parent,
                                TITLE_TEXTBUTTON_ADDRESS1_ID);
                    }
                    return mAddress1View;
                case VIEWTYPE_TEXTBUTTON_ADDRESS2:
                    if (mAddress2View == null) {
                        mAddress2View = new TitleTextButtonViewHolder(inflater, parent,
                                TITLE_TEXTBUTTON_ADDRESS2_ID);
                    }
                    return mAddress2View;
                case VIEWTYPE_TEXTBUTTON_ADDRESS3:
                    if (mAddress3View == null) {
                        mAddress3View = new TitleTextButtonViewHolder(inflater, parent,
                                TITLE_TEXTBUTTON_ADDRESS3_ID);
                    }
                    return mAddress3View;
                case VIEWTYPE_TEXTBUTTON_ADDRESS4:
                    if (mAddress4View == null) {
                        mAddress4View = new TitleTextButtonViewHolder(inflater, parent,
                                TITLE_TEXTBUTTON_ADDRESS4_ID);
                    }
                    return mAddress4View;
                case VIEWTYPE_TEXTBUTTON_ADDRESS5:
                    if (mAddress5View == null) {
                        mAddress5View = new TitleTextButtonViewHolder(inflater, parent,
                                TITLE_TEXTBUTTON_ADDRESS5_ID);
                    }
                    return mAddress5View;
                case VIEWTYPE_MAP:
                    if (mMapViewHolder == null) {
                        mMapViewHolder = new MapViewHolder(inflater, parent,
                                MAP_ID);
                    }
                    return mMapViewHolder;
                case VIEWTYPE_MAPFOOTER:
                    if (mMapFooterView == null) {
                        mMapFooterView = new MapFooterViewHolder(inflater, parent);
                    }
                    return mMapFooterView;
                case VIEWTYPE_HEADER_DETAILS:
                    if (mHeaderDetailsView == null) {
                        mHeaderDetailsView = new HeaderViewHolder(inflater, parent,
                                HEADER_DETAILS_ID);
                    }
                    return mHeaderDetailsView;
                case VIEWTYPE_RADIOGROUP_COMMUTING:
                    if (mCommutingView == null) {
                        mCommutingView = new TitleRadioGroupViewHolder(inflater, parent,
                                TITLE_RADIOGROUP_COMMUTING_ID);
                    }
                    return mCommutingView;
                case VIEWTYPE_RADIOGROUP_ROUND_TRIP:
                    if (mRoundTripView == null) {
                        mRoundTripView = new TitleRadioGroupViewHolder(inflater, parent,
                                TITLE_RADIOGROUP_ROUND_TRIP_ID);
                    }
                    return mRoundTripView;
                case VIEWTYPE_SPINNER_DEPART_DATE:
                    if (mDepartDateView == null) {
                        mDepartDateView = new TitleSpinnerViewHolder(inflater, parent,
                                TITLE_SPINNER_DEPART_DATE_ID);
                    }
                    return mDepartDateView;
                case VIEWTYPE_SPINNER_DEPART_TIME:
                    if (mDepartTimeView == null) {
                        mDepartTimeView = new TitleSpinnerViewHolder(inflater, parent,
                                TITLE_SPINNER_DEPART_TIME_ID);
                    }
                    return mDepartTimeView;
                case VIEWTYPE_SPINNER_RETURN_DATE:
                    if (mReturnDateView == null) {
                        mReturnDateView = new TitleSpinnerViewHolder(inflater, parent,
                                TITLE_SPINNER_RETURN_DATE_ID);
                    }
                    return mReturnDateView;
                case VIEWTYPE_SPINNER_RETURN_TIME:
                    if (mReturnTimeView == null) {
                        mReturnTimeView = new TitleSpinnerViewHolder(inflater, parent,
                                TITLE_SPINNER_RETURN_TIME_ID);
                    }
                    return mReturnTimeView;
                case VIEWTYPE_SPINNER_TRAVELERS:
                    if (mTravelersView == null) {
                        mTravelersView = new TitleSpinnerViewHolder(inflater, parent,
                                TITLE_SPINNER_TRAVELERS_ID);
                    }
                    return mTravelersView;
                case VIEWTYPE_MEMBERS:
                    if (mMembersView == null) {
                        mMembersView = new RideshareMembersViewHolder(inflater, parent);
                    }
                    return mMembersView;
                case VIEWTYPE_RADIOGROUP_RECORD_WEEKLY:
                    if (mRecordWeeklyView == null) {
                        mRecordWeeklyView = new TitleRadioGroupViewHolder(inflater, parent,
                                TITLE_RADIOGROUP_RECORD_WEEKLY_ID);
                    }
                    return mRecordWeeklyView;
                case VIEWTYPE_RADIOGROUP_SAVE_PROFILE:
                    if (mSaveProfileView == null) {
                        mSaveProfileView = new TitleRadioGroupViewHolder(inflater, parent,
                                TITLE_RADIOGROUP_SAVE_PROFILE_ID);
                    }
                    return mSaveProfileView;
                case VIEWTYPE_SPINNER_STARTING_DATE:
                    if (mStartingDateView == null) {
                        mStartingDateView = new TitleSpinnerViewHolder(inflater, parent,
                                TITLE_SPINNER_STARTING_DATE_ID);
                    }
                    return mStartingDateView;
                case VIEWTYPE_DAYS_HOURS:
                    if (mDaysHoursView == null) {
                        mDaysHoursView = new DaysHoursViewHolder(inflater, parent);
                    }
                    return mDaysHoursView;
                case VIEWTYPE_TEXT_COMPLETION_DATE:
                    if (mCompDayView == null) {
                        mCompDayView = new TitleTextViewHolder(inflater, parent,
                                TITLE_TEXT_COMPLETION_DATE_ID);
                    }
                    return mCompDayView;
                case VIEWTYPE_DAYS_DRIVERS:
                    if (mDaysDriversView == null) {
                        mDaysDriversView = new DaysDriversViewHolder(inflater, parent);
                    }
                    return mDaysDriversView;
                case VIEWTYPE_TEXTINPUT_TRIP_NAME:
                    if (mTripNameView == null) {
                        mTripNameView = new TitleTextInputViewHolder(inflater, parent,
                                TITLE_TEXTINPUT_TRIP_NAME_ID);
                    }
                    return mTripNameView;
                case VIEWTYPE_HEADER_RECORD_TRIP:
                    if (mHeaderRecordView == null) {
                        mHeaderRecordView = new HeaderViewHolder(inflater, parent,
                                HEADER_RECORD_TRIP_ID);
                    }
                    return mHeaderRecordView;
                case VIEWTYPE_BUTTON_RECORD_TRIP:
                    if (mRecordButtonView == null) {
                        mRecordButtonView = new ButtonViewHolder(inflater, parent,
                                BUTTON_RECORD_TRIP_ID);
                    }
                    return mRecordButtonView;
                case VIEWTYPE_BUTTON_EDIT:
                    if (mEditButtonView == null) {
                        mEditButtonView = new ButtonViewHolder(inflater, parent,
                                BUTTON_EDIT_ID);
                    }
                    return mEditButtonView;
                case VIEWTYPE_BUTTON_DELETE:
                    if (mDeleteButtonView == null) {
                        mDeleteButtonView = new ButtonViewHolder(inflater, parent,
                                BUTTON_DELETE_ID);
                    }
                    return mDeleteButtonView;
                case VIEWTYPE_HEADER_ENVIRONMENTAL_BENEFITS:
                    if (mHeaderBenefitsView == null) {
                        mHeaderBenefitsView = new HeaderViewHolder(inflater, parent,
                                HEADER_ENVIRONMENTAL_BENEFITS_ID);
                    }
                    return mHeaderBenefitsView;
                case VIEWTYPE_TEXTBUTTON_POINTS:
                    if (mPointsView == null) {
                        mPointsView = new TitleTextButtonViewHolder(inflater, parent,
                                TITLE_TEXTBUTTON_POINTS_ID);
                    }
                    return mPointsView;
                case VIEWTYPE_TEXTBUTTON_MILES:
                    if (mMilesView == null) {
                        mMilesView = new TitleTextButtonViewHolder(inflater, parent,
                                TITLE_TEXTBUTTON_MILES_ID);
                    }
                    return mMilesView;
                case VIEWTYPE_TEXTBUTTON_GAS:
                    if (mGasView == null) {
                        mGasView = new TitleTextButtonViewHolder(inflater, parent,
                                TITLE_TEXTBUTTON_GAS_ID);
                    }
                    return mGasView;
                case VIEWTYPE_TEXTBUTTON_SAVINGS:
                    if (mSavingsView == null) {
                        mSavingsView = new TitleTextButtonViewHolder(inflater, parent,
                                TITLE_TEXTBUTTON_SAVINGS_ID);
                    }
                    return mSavingsView;
                case VIEWTYPE_TEXTBUTTON_CALORIES:
                    if (mCaloriesView == null) {
                        mCaloriesView = new TitleTextButtonViewHolder(inflater, parent,
                                TITLE_TEXTBUTTON_CALORIES_ID);
                    }
                    return mCaloriesView;
                case VIEWTYPE_TEXTBUTTON_EMISSIONS:
                    if (mEmissionsView == null) {
                        mEmissionsView = new TitleTextButtonViewHolder(inflater, parent,
                                TITLE_TEXTBUTTON_EMISSIONS_ID);
                    }
                    return mEmissionsView;
            }
            // Default
            if (mFooterView == null) {
                mFooterView = new FooterViewHolder(inflater, parent);
            }
            return mFooterView;
        }

        /**
         * The holder passed in is not used. Binding goes through the cached field for the row,
         * which onCreateViewHolder filled when it created the holder for that row's view type. A
         * row ID added here must also be handled in getItemViewType and onCreateViewHolder, or its
         * field is still null when this runs. Row IDs with no case here are left unbound.
         */
        @Override
        public void onBindViewHolder(RecordTripViewHolder holder, int position) {
            // Get list item
            int listItem = mListItems.get(position);
            // Bind
            switch (listItem) {
                case HEADER_BASIC_TYPE_ID:
                    mHeaderTypeView.bind(listItem);
                    break;
                case TITLE_SPINNER_SAVED_PROFILES_ID:
                    mSavedProfilesView.bind(listItem);
                    break;
                case TITLE_SPINNER_MODE_ID:
                    mModeView.bind(listItem);
                    break;
                case TITLE_RADIOGROUP3_MODES_ID:
                    mModesView.bind(listItem);
                    break;
                case HEADER_ROUTE_ID:
                    mHeaderRouteView.bind(listItem);
                    break;
                case TITLE_TEXTBUTTON_ADDRESS1_ID:
                    mAddress1View.bind(listItem);
                    break;
                case TITLE_TEXTBUTTON_ADDRESS2_ID:
                    mAddress2View.bind(listItem);
                    break;
                case TITLE_TEXTBUTTON_ADDRESS3_ID:
                    mAddress3View.bind(listItem);
                    break;
                case TITLE_TEXTBUTTON_ADDRESS4_ID:
                    mAddress4View.bind(listItem);
                    break;
                case TITLE_TEXTBUTTON_ADDRESS5_ID:
                    mAddress5View.bind(listItem);
                    break;
                case MAP_ID:
                    mMapViewHolder.bind(listItem);
                    break;
                case MAP_FOOTER_ID:
                    mMapFooterView.bind(listItem);
                    break;
                case HEADER_DETAILS_ID:
                    mHeaderDetailsView.bind(listItem);
                    break;
                case TITLE_RADIOGROUP_COMMUTING_ID:
                    mCommutingView.bind(listItem);
                    break;
                case TITLE_RADIOGROUP_ROUND_TRIP_ID:
                    mRoundTripView.bind(listItem);
                    break;
                case TITLE_RADIOGROUP_RECORD_WEEKLY_ID:
                    mRecordWeeklyView.bind(listItem);
                    break;
                case TITLE_RADIOGROUP_SAVE_PROFILE_ID:
                    mSaveProfileView.bind(listItem);
                    break;
                case TITLE_SPINNER_STARTING_DATE_ID:
                    mStartingDateView.bind(listItem);
                    break;
                case TITLE_SPINNER_DEPART_DATE_ID:
                    mDepartDateView.bind(listItem);
                    break;
                case TITLE_SPINNER_DEPART_TIME_ID:
                    mDepartTimeView.bind(listItem);
                    break;
                case TITLE_SPINNER_RETURN_DATE_ID:
                    mReturnDateView.bind(listItem);
                    break;
                case TITLE_SPINNER_RETURN_TIME_ID:
                    mReturnTimeView.bind(listItem);
                    break;
                case TITLE_SPINNER_TRAVELERS_ID:
                    mTravelersView.bind(listItem);
                    break;
                case RIDESHARE_MEMBERS_ID:
                    mMembersView.bind(listItem);
                    break;
                case TITLE_SPINNER_DAYS_HOURS_ID:
                    mDaysHoursView.bind(listItem);
                    break;
                case TITLE_TEXT_COMPLETION_DATE_ID:
                    mCompDayView.bind(listItem);
                    break;
                case TITLE_SPINNER_DAYS_DRIVERS_ID:
                    mDaysDriversView.bind(listItem);
                    break;
                case TITLE_TEXTINPUT_TRIP_NAME_ID:
                    mTripNameView.bind(listItem);
                    break;
                case HEADER_RECORD_TRIP_ID:
                    mHeaderRecordView.bind(listItem);
                    break;
                case BUTTON_RECORD_TRIP_ID:
                    mRecordButtonView.bind(listItem);
                    break;
                case BUTTON_EDIT_ID:
                    mEditButtonView.bind(listItem);
                    break;
                case BUTTON_DELETE_ID:
                    mDeleteButtonView.bind(listItem);
                    break;
                case HEADER_ENVIRONMENTAL_BENEFITS_ID:
                    mHeaderBenefitsView.bind(listItem);
                    break;
                case TITLE_TEXTBUTTON_POINTS_ID:
                    mPointsView.bind(listItem);
                    break;
                case TITLE_TEXTBUTTON_MILES_ID:
                    mMilesView.bind(listItem);
                    break;
                case TITLE_TEXTBUTTON_GAS_ID:
                    mGasView.bind(listItem);
                    break;
                case TITLE_TEXTBUTTON_SAVINGS_ID:
                    mSavingsView.bind(listItem);
                    break;
                case TITLE_TEXTBUTTON_CALORIES_ID:
                    mCaloriesView.bind(listItem);
                    break;
                case TITLE_TEXTBUTTON_EMISSIONS_ID:
                    mEmissionsView.bind(listItem);
                    break;
                case FOOTER_ID:
                    mFooterView.bind(listItem);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // An unknown row ID is shown as the footer rather than failing. onBindViewHolder has
            // no case for such an ID, so nothing is bound for it.
            int listItem = mListItems.get(position);
            switch (listItem) {
                case HEADER_BASIC_TYPE_ID:
                    return VIEWTYPE_HEADER_TYPE;
                case TITLE_SPINNER_SAVED_PROFILES_ID:
                    return VIEWTYPE_SPINNER_SAVED_PROFILES;
                case TITLE_SPINNER_MODE_ID:
                    return VIEWTYPE_SPINNER_MODE;
                case TITLE_RADIOGROUP3_MODES_ID:
                    return VIEWTYPE_RADIOGROUP3_MODES;
                case HEADER_ROUTE_ID:
                    return VIEWTYPE_HEADER_ROUTE;
                case TITLE_TEXTBUTTON_ADDRESS1_ID:
                    return VIEWTYPE_TEXTBUTTON_ADDRESS1;
                case TITLE_TEXTBUTTON_ADDRESS2_ID:
                    return VIEWTYPE_TEXTBUTTON_ADDRESS2;
                case TITLE_TEXTBUTTON_ADDRESS3_ID:
                    return VIEWTYPE_TEXTBUTTON_ADDRESS3;
                case TITLE_TEXTBUTTON_ADDRESS4_ID:
                    return VIEWTYPE_TEXTBUTTON_ADDRESS4;
                case TITLE_TEXTBUTTON_ADDRESS5_ID:
                    return VIEWTYPE_TEXTBUTTON_ADDRESS5;
                case MAP_ID:
                    return VIEWTYPE_MAP;
                case MAP_FOOTER_ID:
                    return VIEWTYPE_MAPFOOTER;
                case HEADER_DETAILS_ID:
                    return VIEWTYPE_HEADER_DETAILS;
                case TITLE_RADIOGROUP_COMMUTING_ID:
                    return VIEWTYPE_RADIOGROUP_COMMUTING;
                case TITLE_RADIOGROUP_ROUND_TRIP_ID:
                    return VIEWTYPE_RADIOGROUP_ROUND_TRIP;
                case TITLE_SPINNER_DEPART_DATE_ID:
                    return VIEWTYPE_SPINNER_DEPART_DATE;
                case TITLE_SPINNER_DEPART_TIME_ID:
                    return VIEWTYPE_SPINNER_DEPART_TIME;
                case TITLE_SPINNER_RETURN_DATE_ID:
                    return VIEWTYPE_SPINNER_RETURN_DATE;
                case TITLE_SPINNER_RETURN_TIME_ID:
                    return VIEWTYPE_SPINNER_RETURN_TIME;
                case TITLE_SPINNER_TRAVELERS_ID:
                    return VIEWTYPE_SPINNER_TRAVELERS;
                case RIDESHARE_MEMBERS_ID:
                    return VIEWTYPE_MEMBERS;
                case TITLE_RADIOGROUP_RECORD_WEEKLY_ID:
                    return VIEWTYPE_RADIOGROUP_RECORD_WEEKLY;
                case TITLE_RADIOGROUP_SAVE_PROFILE_ID:
                    return VIEWTYPE_RADIOGROUP_SAVE_PROFILE;
                case TITLE_SPINNER_STARTING_DATE_ID:
                    return VIEWTYPE_SPINNER_STARTING_DATE;
                case TITLE_SPINNER_DAYS_HOURS_ID:
                    return VIEWTYPE_DAYS_HOURS;
                case TITLE_TEXT_COMPLETION_DATE_ID:
                    return VIEWTYPE_TEXT_COMPLETION_DATE;
                case TITLE_SPINNER_DAYS_DRIVERS_ID:
                    return VIEWTYPE_DAYS_DRIVERS;
                case TITLE_TEXTINPUT_TRIP_NAME_ID:
                    return VIEWTYPE_TEXTINPUT_TRIP_NAME;
                case HEADER_RECORD_TRIP_ID:
                    return VIEWTYPE_HEADER_RECORD_TRIP;
                case BUTTON_RECORD_TRIP_ID:
                    return VIEWTYPE_BUTTON_RECORD_TRIP;
                case BUTTON_EDIT_ID:
                    return VIEWTYPE_BUTTON_EDIT;
                case BUTTON_DELETE_ID:
                    return VIEWTYPE_BUTTON_DELETE;
                case HEADER_ENVIRONMENTAL_BENEFITS_ID:
                    return VIEWTYPE_HEADER_ENVIRONMENTAL_BENEFITS;
                case TITLE_TEXTBUTTON_POINTS_ID:
                    return VIEWTYPE_TEXTBUTTON_POINTS;
                case TITLE_TEXTBUTTON_MILES_ID:
                    return VIEWTYPE_TEXTBUTTON_MILES;
                case TITLE_TEXTBUTTON_GAS_ID:
                    return VIEWTYPE_TEXTBUTTON_GAS;
                case TITLE_TEXTBUTTON_SAVINGS_ID:
                    return VIEWTYPE_TEXTBUTTON_SAVINGS;
                case TITLE_TEXTBUTTON_CALORIES_ID:
                    return VIEWTYPE_TEXTBUTTON_CALORIES;
                case TITLE_TEXTBUTTON_EMISSIONS_ID:
                    return VIEWTYPE_TEXTBUTTON_EMISSIONS;
                case FOOTER_ID:
                    return VIEWTYPE_FOOTER;
            }
            return VIEWTYPE_FOOTER;
        }

        /**
         * This only swaps the reference. The RecyclerView is not told that the rows changed, so
         * callers have to notify the adapter afterwards.
         */
        public void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }
    }

    /**
     * The spinner over mModes reads mSelectedMode on every call. Choosing a mode therefore changes
     * its row count, and shifts every mode's position down by one, without building a new adapter.
     * Indices stored from before a selection no longer point at the same mode afterwards.
     */
    private class ModesSpinnerAdapter extends BaseSpinnerAdapter {
        private ModesSpinnerAdapter() {
            // The prompt text shown in the "Select..." row comes from the base adapter, set up
            // here.
            super(getActivity(), getString(R.string.select), 0);
        }

        /**
         * The row count depends on whether a mode is chosen. With four modes and nothing selected,
         * the spinner shows five rows: a "Select..." prompt at position 0 followed by the four
         * modes. Once a mode is selected the prompt row is gone and the count drops to four.
         * mModes must be non-null whenever the spinner asks for its count.
         */
        @Override
        public int getCount() {
            // Get base count
            int count = mModes.size();
            // If no mode has been selected, we're adding
            // one to the count for the "Select..." row
            if (mSelectedMode == null) {
                count++;
            }
            // Return
            return count;
        }

        /**
         * The closed spinner shows the same text as its drop-down row. A view that is not a
         * TextView is passed back exactly as the base adapter built it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            if (view instanceof TextView) {
                TextView textView = (TextView)view;
                textView.setText(getItemSpannableString(position));
            }
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            if (view instanceof TextView) {
                TextView textView = (TextView)view;
                textView.setText(getItemSpannableString(position));
            }
            return view;
        }

        /**
         * While no mode is selected, position 0 is the prompt and position n maps to mModes.get(n
         * - 1), so position 3 returns the name of mModes.get(2). With a selection, position n is
         * mModes.get(n). A non-null item from the base adapter is returned before either lookup.
         */
        @Override
        public Object getItem(int position) {
            // With a mode selected there is no prompt row, so the position indexes mModes
            // directly.
            if (mSelectedMode != null) {
                return mModes.get(position).getFullName();
            }

            Object item = super.getItem(position);
            if (item != null) {
                return item;
            }

            // The prompt occupies position 0 only while nothing is selected.
            if (position == 0) {
                return getNoSelectionText();
            }

            // The index is shifted down by one because the prompt row holds position 0.
            return mModes.get(position - 1).getFullName();
        }

        /**
         * This builds the text shown for a row, both in the closed spinner and in its drop-down
         * list. It follows the same position rule as getCount and getItem, so the three must
         * change together. If the count keeps the extra prompt row but a mapping stops subtracting
         * one, the last position reads past the end of mModes.
         */
        public SpannableString getItemSpannableString(int position) {
            // If a mode is selected, there's no "Select..." row
            if (mSelectedMode != null) {
                // Return spannable name
                return mModes.get(position).nameWithIcon(null, null);
            }
            // Base adapter supplies the item
            Object item = super.getItem(position);
            if (item != null) {
                return null;
            }

            // "Select..."
            if (position == 0) {
                // The prompt row shows the base adapter's no-selection text, without an icon.
                return new SpannableString(getNoSelectionText());
            }
            else {
                // Return mode
                return mModes.get(position - 1).nameWithIcon(null, null);
            }
        }
    }
}
