package com.peldaria.qummute.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.BaselineCommute;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.CarpoolingRole;
import com.peldaria.qummute.model.CommuteTime;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Gender;
import com.peldaria.qummute.model.LocateMe;
import com.peldaria.qummute.model.MatchPreference;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.Format;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import java.util.List;

public class ProfileFragment extends BaseFragment {

    private CalloutView mCalloutError;

    /**
     * Kept so MapView.onCreate can receive the same saved state when map rows are created after
     * the fragment's own onCreate.
     */
    private Bundle mSavedInstanceState;
    private MapView mHomeMapView;
    private MapView mOrgMapView;

    private MatchPreference mMatchPreference;
    private List<Gender> mGenders;
    private int mGender;
    private List<CommuteTime> mCommuteTimes;
    private List<CarpoolingRole> mCarpoolingRoles;

    /**
     * Compared with the user's stored commuter value to detect a switch to 2 that hasn't been
     * saved yet.
     */
    private int mCommuter;

    private BaselineCommute mBaselineCommute;

    /**
     * Current mode answers. The radio listeners write them and ModesViewHolder.bind reads them to
     * restore the buttons.
     */
    private boolean mRideshare;
    private boolean mBike;
    private boolean mWalk;
    private boolean mTransit;

    /**
     * Base holder for every profile row. The whole row is its own click listener, with a no-op
     * default.
     */
    private abstract static class ProfileViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {
        private ProfileViewHolder(LayoutInflater inflater, ViewGroup parent, int layoutId) {
            super(inflater.inflate(layoutId, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
        }

        private void bind(int position) {
            // The adapter position is stored as the view tag so handlers can tell which row raised
            // an event.
            itemView.setTag(position);
        }
    }

    private class HeaderViewHolder extends ProfileViewHolder {
        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent, int position) {
            super(inflater, parent, R.layout.list_item_profile_header);

            TextView title = itemView.findViewById(R.id.list_item_profile_header_text_view_title);
            // Headers are labels only and take no clicks.
            itemView.setClickable(false);
            title.setClickable(false);

            // Header text is fixed by list position. Any position not listed keeps the layout's
            // own text, and 32 is cleared on purpose.
            switch (position) {
                case 1:
                    title.setText(getString(R.string.commute_profile_driving));
                    break;
                case 10:
                    title.setText(getString(R.string.commute_profile_ridesharing));
                    break;
                case 13:
                    title.setText(getString(R.string.commute_profile_bus_train));
                    break;
                case 21:
                    title.setText(getString(R.string.commute_profile_biking));
                    break;
                case 32:
                    title.setText("");
                    break;
            }
        }

        private void bind(int position) {
            super.bind(position);
        }
    }

    private class ModesViewHolder extends ProfileViewHolder {
        private boolean mSettingInitialState;
        private final ConstraintLayout mConstraintLayout;
        private final RadioGroup mRideshareRadioGroup;
        private final RadioGroup mBikeRadioGroup;
        private final RadioGroup mWalkRadioGroup;
        private final RadioGroup mTransitRadioGroup;
        private final RadioButton mRideshareYesButton;
        private final RadioButton mRideshareNoButton;
        private final RadioButton mBikeYesButton;
        private final RadioButton mBikeNoButton;
        private final RadioButton mWalkYesButton;
        private final RadioButton mWalkNoButton;
        private final RadioButton mTransitYesButton;
        private final RadioButton mTransitNoButton;

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        public RadioGroup getRideshareRadioGroup() {
            return mRideshareRadioGroup;
        }

        public RadioGroup getBikeRadioGroup() {
            return mBikeRadioGroup;
        }

        public RadioGroup getWalkRadioGroup() {
            return mWalkRadioGroup;
        }

        public RadioGroup getTransitRadioGroup() {
            return mTransitRadioGroup;
        }

        public RadioButton getRideshareYesButton() {
            return mRideshareYesButton;
        }

        public RadioButton getRideshareNoButton() {
            return mRideshareNoButton;
        }

        public RadioButton getBikeYesButton() {
            return mBikeYesButton;
        }

        public RadioButton getBikeNoButton() {
            return mBikeNoButton;
        }

        public RadioButton getWalkYesButton() {
            return mWalkYesButton;
        }

        public RadioButton getWalkNoButton() {
            return mWalkNoButton;
        }

        public RadioButton getTransitYesButton() {
            return mTransitYesButton;
        }

        public RadioButton getTransitNoButton() {
            return mTransitNoButton;
        }


        private ModesViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_profile_modes);

            mConstraintLayout = itemView.findViewById(R.id.list_item_profile_modes_constraint_layout);

            TextView title = itemView.findViewById(R.id.list_item_profile_modes_text_view_title);
            TextView rideshareLabel = itemView.findViewById(R.id.list_item_profile_modes_text_view_rideshare);
            TextView bikeLabel = itemView.findViewById(R.id.list_item_profile_modes_text_view_bike);
            TextView walkLabel = itemView.findViewById(R.id.list_item_profile_modes_text_view_walk);
            TextView transitLabel = itemView.findViewById(R.id.list_item_profile_modes_text_view_transit);

            mRideshareRadioGroup = itemView.findViewById(R.id.list_item_profile_modes_radio_group_rideshare);
            mBikeRadioGroup = itemView.findViewById(R.id.list_item_profile_modes_radio_group_bike);
            mWalkRadioGroup = itemView.findViewById(R.id.list_item_profile_modes_radio_group_walk);
            mTransitRadioGroup = itemView.findViewById(R.id.list_item_profile_modes_radio_group_transit);

            mRideshareYesButton = itemView.findViewById(R.id.list_item_profile_modes_radio_button_rideshare_yes);
            mRideshareNoButton = itemView.findViewById(R.id.list_item_profile_modes_radio_button_rideshare_no);
            mBikeYesButton = itemView.findViewById(R.id.list_item_profile_modes_radio_button_bike_yes);
            mBikeNoButton = itemView.findViewById(R.id.list_item_profile_modes_radio_button_bike_no);
            mWalkYesButton = itemView.findViewById(R.id.list_item_profile_modes_radio_button_walk_yes);
            mWalkNoButton = itemView.findViewById(R.id.list_item_profile_modes_radio_button_walk_no);
            mTransitYesButton = itemView.findViewById(R.id.list_item_profile_modes_radio_button_transit_yes);
            mTransitNoButton = itemView.findViewById(R.id.list_item_profile_modes_radio_button_transit_no);

            // Spanish labels for "yes" need more room, so each yes button is widened to 70 scaled
            // units.
            if (Device.usingSpanish()) {
                int width = (int) Device.scaledDimension(70);
                ViewGroup.LayoutParams params = mRideshareYesButton.getLayoutParams();
                params.width = width;
                mRideshareYesButton.setLayoutParams(params);

                params = mBikeYesButton.getLayoutParams();
                params.width = width;
                mBikeYesButton.setLayoutParams(params);

                params = mWalkYesButton.getLayoutParams();
                params.width = width;
                mWalkYesButton.setLayoutParams(params);

                params = mTransitYesButton.getLayoutParams();
                params.width = width;
                mTransitYesButton.setLayoutParams(params);
            }

            // Only the radio buttons take clicks. The row and labels are made inert so taps go to
            // the buttons.
            itemView.setClickable(false);
            title.setClickable(false);
            rideshareLabel.setClickable(false);
            bikeLabel.setClickable(false);
            walkLabel.setClickable(false);
            transitLabel.setClickable(false);

            mRideshareYesButton.setClickable(true);
            mRideshareNoButton.setClickable(true);
            mBikeYesButton.setClickable(true);
            mBikeNoButton.setClickable(true);
            mWalkYesButton.setClickable(true);
            mWalkNoButton.setClickable(true);
            mTransitYesButton.setClickable(true);
            mTransitNoButton.setClickable(true);

            title.setText(getString(R.string.commute_profile_modes));
            rideshareLabel.setText(Format.label(getString(R.string.commute_profile_rideshare)));
            configureCommuteTitle(rideshareLabel);
            bikeLabel.setText(Format.label(getString(R.string.commute_profile_bike)));
            configureCommuteTitle(bikeLabel);
            walkLabel.setText(Format.label(getString(R.string.commute_profile_walk)));
            configureCommuteTitle(walkLabel);
            transitLabel.setText(Format.label(getString(R.string.commute_profile_transit)));
            configureCommuteTitle(transitLabel);

            mRideshareRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkid) {
                    // Every mode listener hides the error callout, so a message about missing
                    // choices clears once any answer changes.
                    mCalloutError.hide();

                    if (checkid == mRideshareYesButton.getId()) {
                        mRideshare = true;
                    } else if (checkid == mRideshareNoButton.getId()) {
                        mRideshare = false;
                    }
                    // Only a real user change to rideshare refreshes sections and title. The bike,
                    // walk and transit listeners only record the value.
                    if (!mSettingInitialState) {
                        updateSectionsAndTitle();
                        updateUI();
                    }
                }
            });

            mBikeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkid) {
                    mCalloutError.hide();

                    if (checkid == mBikeYesButton.getId()) {
                        mBike = true;
                    } else if (checkid == mBikeNoButton.getId()) {
                        mBike = false;
                    }
                }
            });

            mWalkRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkid) {
                    mCalloutError.hide();

                    if (checkid == mWalkYesButton.getId()) {
                        mWalk = true;
                    } else if (checkid == mWalkNoButton.getId()) {
                        mWalk = false;
                    }
                }
            });

            mTransitRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkid) {
                    mCalloutError.hide();

                    if (checkid == mTransitYesButton.getId()) {
                        mTransit = true;
                    } else if (checkid == mTransitNoButton.getId()) {
                        mTransit = false;
                    }
                }
            });
        }

        /**
         * The mode fields are the source of truth. Checking a button here writes the same value
         * back through its listener.
         */
        private void bind(int position) {
            super.bind(position);

            // setChecked below fires the radio listeners. This flag stops the rideshare listener
            // from calling updateSectionsAndTitle and updateUI, and so rebuilding the list, while
            // bind is still running.
            mSettingInitialState = true;

            // Preset the choices unless the commuter value has just been changed to 2
            if (User.get(getActivity()).getCommuter() == 2 || mCommuter != 2) {
                if (User.get(getActivity()).getProfileUpdatedDate() != null) {
                    // Show the previous choices unless an expired profile requires a new mode selection
                    if (!User.get(getActivity()).isProfileExpired()
                            || User.get(getActivity()).isProfileExpired()
                            && !User.get(getActivity()).isProfileModeSelectRequired()) {
                        if (mRideshare) {
                            mRideshareYesButton.setChecked(true);
                        } else {
                            mRideshareNoButton.setChecked(true);
                        }

                        if (mBike) {
                            mBikeYesButton.setChecked(true);
                        } else {
                            mBikeNoButton.setChecked(true);
                        }

                        if (mWalk) {
                            mWalkYesButton.setChecked(true);
                        } else {
                            mWalkNoButton.setChecked(true);
                        }

                        if (mTransit) {
                            mTransitYesButton.setChecked(true);
                        } else {
                            mTransitNoButton.setChecked(true);
                        }
                    }
                } else if (!Branding.get(getActivity()).isForceModeSelection()) {
                    // New profile without forced mode selection, so set default
                    mRideshareYesButton.setChecked(true);
                    mBikeYesButton.setChecked(true);
                    mWalkYesButton.setChecked(true);
                    mTransitYesButton.setChecked(true);
                }
            }

            mSettingInitialState = false;
        }
    }

    private class MapViewHolder extends ProfileViewHolder implements OnMapReadyCallback {
        private GoogleMap mMap;
        private int mListItem;

        public GoogleMap getMap() {
            return mMap;
        }

        private MapViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.list_item_profile_map);

            itemView.setClickable(false);

            // Only positions 12 (home) and 20 (org) get a map. mListItem is stored so onMapReady,
            // which arrives later, knows which map to fill.
            switch (listItem) {
                case 12:
                    mListItem = listItem;
                    // The view is stored on the fragment so fragment code can reach the current
                    // home map view.
                    mHomeMapView = itemView.findViewById(R.id.list_item_profile_map_map_view);
                    // The map stays hidden until onMapReady has configured it and drawn the home
                    // or org data.
                    mHomeMapView.setVisibility(View.INVISIBLE);
                    // MapView needs onCreate before getMapAsync. The fragment's saved state is
                    // kept in mSavedInstanceState so holders created later can pass it on.
                    mHomeMapView.onCreate(mSavedInstanceState);
                    mHomeMapView.getMapAsync(this);
                    break;
                case 20:
                    mListItem = listItem;
                    mOrgMapView = itemView.findViewById(R.id.list_item_profile_map_map_view);
                    mOrgMapView.setVisibility(View.INVISIBLE);
                    mOrgMapView.onCreate(mSavedInstanceState);
                    mOrgMapView.getMapAsync(this);
                    break;
            }
        }

        private void bind(int position) {
            super.bind(position);

            // Binding can run before the map is ready. onMapReady repeats the update, so whichever
            // comes last draws the data.
            switch (position) {
                case 12:
                    mListItem = position;
                    updateHomeMap();
                    break;
                case 20:
                    mListItem = position;
                    updateOrgMap();
                    break;
                default:
                    showDefaultMap(mMap);
            }

        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            mMap = googleMap;

            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setIndoorLevelPickerEnabled(false);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setCompassEnabled(false);
            mMap.getUiSettings().setTiltGesturesEnabled(false);
            mMap.getUiSettings().setRotateGesturesEnabled(false);
            // A tap on the map closes the keyboard and drops focus from the form fields, like
            // tapping outside them.
            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    closeKeyboard();
                    clearFormFocus();
                }
            });
            // The my-location layer is turned on only when this location check passes.
            if (LocateMe.get(getActivity()).locationServicesOn(getActivity())) {
                mMap.setMyLocationEnabled(true);
            }

            switch(mListItem) {
                case 12:
                    updateHomeMap();
                    mHomeMapView.setVisibility(View.VISIBLE);
                    break;
                case 20:
                    updateOrgMap();
                    mOrgMapView.setVisibility(View.VISIBLE);
                    break;
                default:
                    showDefaultMap(mMap);
            }
        }

    }

    private class FooterViewHolder extends ProfileViewHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_profile_footer);

            itemView.setClickable(false);
        }

        private void bind(int position) {
            super.bind(position);
        }
    }

    private class ButtonViewHolder extends ProfileViewHolder {
        private ButtonViewHolder(LayoutInflater inflater, ViewGroup parent, int position) {
            super(inflater, parent, R.layout.list_item_profile_button);

            Button button = itemView.findViewById(R.id.list_item_profile_button_button);

            itemView.setClickable(false);
            button.setClickable(true);

            // Only position 33 gets text, colour and the save action. Other positions show the
            // layout's plain button.
            if (position == 33) {
                button.setText(getString(R.string.profile_earth_day_button_text));
                // getColor needs an attached activity. When detached, the button keeps its layout
                // background.
                if (getActivity() != null) {
                    button.setBackgroundColor(getActivity().getColor(R.color.evEarthDay));
                }
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        checkToSave();
                    }
                });
            }
        }

        private void bind(int position) {
            super.bind(position);
        }
    }

    private class MembersSpinnerAdapter extends BaseSpinnerAdapter {
        private MembersSpinnerAdapter() {
            super(getActivity(), getString(R.string.select_option), 0);
        }

        @Override
        public int getCount() {
            // One entry per gender and smoking pairing. For example, 3 genders × 2 smoking options
            // gives 6 rows, each titled by titleForPosition.
            return (mMatchPreference.getGenders().size() *
                    mMatchPreference.getSmokingOptions().size());
        }

        @Override
        public Object getItem(int i) {
            String x = mMatchPreference.titleForPosition(i);
            return  x;
        }
    }

    private class CarpoolingRoleSpinnerAdapter extends BaseSpinnerAdapter {
        private CarpoolingRoleSpinnerAdapter() {
            super(getActivity(), getString(R.string.select_option), 0);
        }

        @Override
        public int getCount() {
            return (mCarpoolingRoles.size());
        }

        @Override
        public Object getItem(int i) {
            String x = mCarpoolingRoles.get(i).getName();
            return  x;
        }
    }

    private class GenderSpinnerAdapter extends BaseSpinnerAdapter {
        private GenderSpinnerAdapter() {
            // When mGender is 1, a "select option" prompt is added at index 0. Otherwise there is
            // no prompt and the list starts with the first gender.
            super(getActivity(), (mGender == 1) ? getString(R.string.select_option) : null, 0);
        }

        @Override
        public int getCount() {
            // With the prompt, 3 genders give a count of 4.
            return (mGender == 1) ? (mGenders.size() + 1) : mGenders.size();
        }

        @Override
        public Object getItem(int i) {
            String x;
            if (mGender == 1) {
                // Index 0 is the prompt, so gender indices shift by one: item 2 is
                // mGenders.get(1).
                if (i == 0) {
                    x = getString(R.string.select_option);
                } else {
                    x = mGenders.get(i - 1).getName();
                }
            } else {
                x = mGenders.get(i).getName();
            }
            return  x;
        }
    }

    private class LeaveTimeSpinnerAdapter extends BaseSpinnerAdapter {
        private LeaveTimeSpinnerAdapter() {
            super(getActivity(), getString(R.string.select_option), 0);
        }

        @Override
        public int getCount() {
            return (mCommuteTimes.size());
        }

        @Override
        public Object getItem(int i) {
            String x = mCommuteTimes.get(i).getName();
            return  x;
        }
    }

    private class BaselineModesSpinnerAdapter extends BaseSpinnerAdapter {
        private BaselineModesSpinnerAdapter() {
            super(getActivity(), getString(R.string.select_option), 0);
            // Both baseline adapters share one lazily built BaselineCommute. Whichever adapter is
            // made first creates it, and only while an activity is attached.
            if (mBaselineCommute == null) {
                if (getActivity() != null) {
                    mBaselineCommute = new BaselineCommute(getActivity());
                }
            }
        }

        @Override
        public int getCount() {
            // Include option for setting blank
            return (mBaselineCommute.getModes().size() + 1);
        }

        @Override
        public Object getItem(int i) {
            // A non-null item from the base adapter takes precedence. Only otherwise do index 0
            // and the mode list (at i - 1) apply.
            Object x = super.getItem(i);
            if (x != null) {
                return x;
            } else {
                if (i == 0) {
                    return  getString(R.string.select_option);
                } else {
                    return mBaselineCommute.getModes().get(i - 1).getName();
                }
            }
        }
    }

    private class BaselineDaysSpinnerAdapter extends BaseSpinnerAdapter {
        private BaselineDaysSpinnerAdapter() {
            super(getActivity(), getString(R.string.select_option), 0);
            if (mBaselineCommute == null) {
                if (getActivity() != null) {
                    mBaselineCommute = new BaselineCommute(getActivity());
                }
            }
        }

        @Override
        public int getCount() {
            // One extra slot for the blank entry at index 0, so 7 day options give a count of 8.
            return (mBaselineCommute.getDays().size() + 1);
        }

        @Override
        public Object getItem(int i) {
            // Same lookup as the modes adapter: a base adapter item first, else the prompt at 0
            // and the day list offset by one.
            Object x = super.getItem(i);
            if (x != null) {
                return x;
            } else {
                if (i == 0) {
                    return  getString(R.string.select_option);
                } else {
                    return mBaselineCommute.getDays().get(i - 1).getName();
                }
            }
        }
    }
}
