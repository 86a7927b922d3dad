package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.CommuteTime;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.Format;
import java.util.List;

public class ProfileFragment extends BaseFragment {

    private CalloutView mCalloutError;
    private AlertDialog mCurrentAlertDialog;

    private int mCommuter; // 1 = solo, 2 = carpool
    private AlertDialog mOrganizationDialog;

    private int mSmokes; // 2 = no, 3 = yes

    private boolean mCarpoolingVehicle;
    private AlertDialog mVehicleInfoDialog;

    private AlertDialog mCovidVaccinationDialog;
    private boolean mCovidVaccination; // record whether vaccinated

    private AlertDialog mCovidMaskDialog;
    private boolean mCovidMask; // record whether wearing masks

    private List<CommuteTime> mCommuteTimes; // commute times for leave/return spinners
    private CommuteTime mLeaveTime;
    private CommuteTime mReturnTime;

    private TitleSpinnerImageViewHolder mLeaveTimeView;
    private TitleSpinnerImageViewHolder mReturnTimeView;
    private AlertDialog mLeaveTimeInfoDialog;
    private AlertDialog mReturnTimeInfoDialog;

    /**
     * Lists every CommuteTime by name. mCommuteTimes must be non-null before the adapter is
     * queried, or getCount throws.
     */
    private class LeaveTimeSpinnerAdapter extends BaseSpinnerAdapter {
        private LeaveTimeSpinnerAdapter() {
            super(getActivity(), getString(R.string.out_of_home), 0);
        }

        @Override
        public int getCount() {
            return mCommuteTimes.size();
        }

        @Override
        public Object getItem(int position) {
            return mCommuteTimes.get(position).getName();
        }
    }

    /**
     * Uses the same mCommuteTimes list as the leave-time adapter, so both spinners offer identical
     * choices at identical positions.
     */
    private class ReturnTimeSpinnerAdapter extends BaseSpinnerAdapter {
        private ReturnTimeSpinnerAdapter() {
            super(getActivity(), getString(R.string.out_of_home), 0);
        }

        @Override
        public int getCount() {
            return mCommuteTimes.size();
        }

        @Override
        public Object getItem(int position) {
            return mCommuteTimes.get(position).getName();
        }
    }

    /**
     * A list row with a title, two yes/no radio buttons and an info icon. actionTag picks the row:
     * 7 commute, 30 vaccination, 31 mask, 29 vehicle, 6 smoking. Any other tag leaves the buttons
     * unlabelled and without a listener.
     */
    private class TitleRadioGroupViewHolder extends ProfileViewHolder {
        private final RadioGroup mRadioGroup;
        private final RadioButton mRadioButton1;
        private final RadioButton mRadioButton2;
        private final ConstraintLayout mConstraintLayout;

        public RadioGroup getRadioGroup() {
            return mRadioGroup;
        }

        public RadioButton getRadioButton1() {
            return mRadioButton1;
        }

        public RadioButton getRadioButton2() {
            return mRadioButton2;
        }

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        private void bind(int actionTag) {
            super.bind(actionTag);
        }

        /**
         * All wiring happens here once per holder, so the checked state reflects the fields as
         * they are when the holder is created.
         */
        private TitleRadioGroupViewHolder(LayoutInflater inflater, ViewGroup parent,
                                          int actionTag) {
            super(inflater, parent, R.layout.action_radio);

            mConstraintLayout = (ConstraintLayout) this.itemView.
                    findViewById(R.id.constraint_layout);
            TextView titleTextView = (TextView) this.itemView.
                    findViewById(R.id.title_text_view);
            mRadioGroup = (RadioGroup) this.itemView.
                    findViewById(R.id.action_radio_radio_group);
            mRadioButton1 = (RadioButton) this.itemView.
                    findViewById(R.id.action_radio_button_1);
            mRadioButton2 = (RadioButton) this.itemView.
                    findViewById(R.id.action_radio_button_2);
            ImageView imageView = (ImageView) this.itemView.
                    findViewById(R.id.image_view);
            imageView.setColorFilter(ResourcesCompat.getColor(getResources(),
                    R.color.black, null), PorterDuff.Mode.SRC_IN);

            // Spanish translations sometimes require wider buttons
            if (Device.usingSpanish()) {
                ViewGroup.LayoutParams layoutParams = mRadioButton1.getLayoutParams();
                // Only the first (yes) button is widened, to a fixed 70 units passed through
                // Device.scaledDimension.
                layoutParams.width = (int) Device.scaledDimension(70);
                mRadioButton1.setLayoutParams(layoutParams);
            }

            // Do not allow item responses
            itemView.setClickable(false);
            mRadioGroup.setClickable(false);
            // Allow radio button and image clicks
            mRadioButton1.setClickable(true);
            mRadioButton2.setClickable(true);
            imageView.setClickable(true);

            // Values: 7 commute, 30 vaccination, 31 mask, 29 vehicle, 6 smoking. Each case sets
            // labels, the info dialog, the initial check and the listener, in that order.
            switch (actionTag) {
                case 7:
                    titleTextView.setText(getString(R.string.my_commute_is));
                    configureGeneralTitle(titleTextView);
                    mRadioButton1.setText(getString(R.string.yes));
                    mRadioButton2.setText(getString(R.string.no));
                    // Only the commute row forces the icon visible and only the smoking row hides
                    // it. The other rows keep the layout's default visibility.
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showOrganizationInfo();
                        }
                    });

                    // Only 1 and 2 check a button. Any other value leaves both buttons unchecked.
                    switch (mCommuter) {
                        case 1:
                            mRadioButton2.setChecked(true);
                            break;
                        case 2:
                            mRadioButton1.setChecked(true);
                            break;
                    }
                    // The listener is attached after the initial setChecked call above, so
                    // restoring the saved state does not hide the callout, open the organization
                    // dialog or refresh the list. Keep this order.
                    mRadioGroup.setOnCheckedChangeListener(
                            new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup group, int checkedId) {
                                    mCalloutError.hide();
                                    // The "yes" button maps to 2 (carpool) and "no" to 1 (solo),
                                    // the reverse of the button order, so the two constants must
                                    // not be swapped to match the buttons.
                                    if (checkedId == mRadioButton1.getId()) {
                                        mCommuter = 2;
                                    } else if (checkedId == mRadioButton2.getId()) {
                                        mCommuter = 1;
                                        // Picking "no" (solo) also opens the organization policy
                                        // dialog, the same one the info icon shows.
                                        showOrganizationInfo();
                                    }
                                    // Only the commute choice refreshes sections and title,
                                    // because solo versus carpool changes what the list shows. The
                                    // other radio rows only store their value.
                                    updateSectionsAndTitle();
                                    updateUI();
                                }
                            });

                    break;

                case 30:
                    titleTextView.setText(Format.label(getString(R.string.covid_vaccination)));
                    configureCommuteTitle(titleTextView);
                    mRadioButton1.setText(getString(R.string.yes));
                    mRadioButton2.setText(getString(R.string.no));
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each info dialog is built once on first tap and reused afterwards.
                            // getActivity() must be non-null at that point.
                            if (mCovidVaccinationDialog == null) {
                                AlertDialog.Builder builder =
                                        new AlertDialog.Builder(getActivity());
                                builder.setTitle(getString(R.string.privacy));
                                builder.setMessage(getString(R.string.policy_covid_vaccination));
                                builder.setPositiveButton(android.R.string.ok, null);
                                mCovidVaccinationDialog = builder.create();
                            }

                            // mCurrentAlertDialog always holds the last info dialog shown from
                            // this fragment.
                            mCurrentAlertDialog = mCovidVaccinationDialog;
                            mCurrentAlertDialog.show();
                        }
                    });

                    // A boolean field always resolves to yes or no, so unlike the commute and
                    // smoking rows one button is always checked.
                    if (mCovidVaccination) {
                        mRadioButton1.setChecked(true);
                    } else {
                        mRadioButton2.setChecked(true);
                    }

                    mRadioGroup.setOnCheckedChangeListener(
                            new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup group, int checkedId) {
                                    mCalloutError.hide();
                                    if (checkedId == mRadioButton1.getId()) {
                                        mCovidVaccination = true;
                                    } else if (checkedId == mRadioButton2.getId()) {
                                        mCovidVaccination = false;
                                    }
                                }
                            });

                    break;

                case 31:
                    titleTextView.setText(Format.label(getString(R.string.covid_social_distance)));
                    configureCommuteTitle(titleTextView);
                    mRadioButton1.setText(getString(R.string.yes));
                    mRadioButton2.setText(getString(R.string.no));

                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mCovidMaskDialog == null) {
                                AlertDialog.Builder builder =
                                        new AlertDialog.Builder(getActivity());

                                builder.setTitle(getString(R.string.logo_profile));
                                builder.setMessage(getString(R.string.policy_covid_social_distance));
                                builder.setPositiveButton(android.R.string.ok, null);
                                mCovidMaskDialog = builder.create();
                            }

                            mCurrentAlertDialog = mCovidMaskDialog;
                            mCurrentAlertDialog.show();
                        }
                    });

                    if (mCovidMask) {
                        mRadioButton1.setChecked(true);
                    } else {
                        mRadioButton2.setChecked(true);
                    }

                    mRadioGroup.setOnCheckedChangeListener(
                            new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup group, int checkedId) {
                                    mCalloutError.hide();
                                    if (checkedId == mRadioButton1.getId()) {
                                        mCovidMask = true;
                                    } else if (checkedId == mRadioButton2.getId()) {
                                        mCovidMask = false;
                                    }
                                }
                            });

                    break;

                case 29:
                    titleTextView.setText(Format.label(getString(R.string.my_vehicle_is)));
                    configureCommuteTitle(titleTextView);
                    mRadioButton1.setText(getString(R.string.yes));
                    mRadioButton2.setText(getString(R.string.no));
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mVehicleInfoDialog == null) {
                                AlertDialog.Builder builder =
                                        new AlertDialog.Builder(getActivity());

                                builder.setTitle(getString(R.string.vehicle));
                                builder.setMessage(getString(R.string.policy_carpooling_vehicle));
                                builder.setPositiveButton(android.R.string.ok, null);
                                mVehicleInfoDialog = builder.create();
                            }

                            mCurrentAlertDialog = mVehicleInfoDialog;
                            mCurrentAlertDialog.show();
                        }
                    });

                    if (mCarpoolingVehicle) {
                        mRadioButton1.setChecked(true);
                    } else {
                        mRadioButton2.setChecked(true);
                    }

                    mRadioGroup.setOnCheckedChangeListener(
                            new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup group, int checkedId) {
                                    mCalloutError.hide();
                                    if (checkedId == mRadioButton1.getId()) {
                                        mCarpoolingVehicle = true;
                                    } else if (checkedId == mRadioButton2.getId()) {
                                        mCarpoolingVehicle = false;
                                    }
                                }
                            });

                    break;

                case 6:
                    titleTextView.setText(getString(R.string.smoke));
                    configureGeneralTitle(titleTextView);
                    mRadioButton1.setText(getString(R.string.yes));
                    mRadioButton2.setText(getString(R.string.no));
                    imageView.setVisibility(View.GONE);

                    // Only 3 (yes) and 2 (no) check a button. Any other value leaves both
                    // unchecked, so a 0 or unset value shows no answer.
                    switch (mSmokes) {
                        case 3:
                            mRadioButton1.setChecked(true);
                            break;
                        case 2:
                            mRadioButton2.setChecked(true);
                            break;
                    }

                    mRadioGroup.setOnCheckedChangeListener(
                            new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup group, int checkedId) {
                                    mCalloutError.hide();
                                    if (checkedId == mRadioButton1.getId()) {
                                        mSmokes = 3;
                                    } else if (checkedId == mRadioButton2.getId()) {
                                        mSmokes = 2;
                                    }
                                }
                            });

                    break;

            }
        }

        /**
         * Lazily builds and caches the organization dialog, then records it as the current dialog
         * before showing it.
         */
        private void showOrganizationInfo() {
            if (mOrganizationDialog == null) {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(getActivity());

                builder.setTitle(getString(R.string.organization));
                builder.setMessage(getString(R.string.policy_organization));
                builder.setPositiveButton(android.R.string.ok, null);
                mOrganizationDialog = builder.create();
            }

            mCurrentAlertDialog = mOrganizationDialog;
            mCurrentAlertDialog.show();
        }

    }

    /**
     * A list row with a title, a commute-time spinner and an info icon. Tag 24 is the leave time
     * and 25 the return time. Other tags get no adapter or listener.
     */
    private class TitleSpinnerImageViewHolder extends ProfileViewHolder {
        private final BaseSpinner mSpinner;
        private final ConstraintLayout mConstraintLayout;

        public BaseSpinner getSpinner() {
            return mSpinner;
        }

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        /**
         * Restores the saved leave or return time into the spinner. This runs on every bind,
         * whereas the adapter and listeners are set once in the constructor.
         */
        private void bind(int actionTag) {
            super.bind(actionTag);

            switch (actionTag) {
                case 24:
                    // Select leave time
                    if (mLeaveTime != null && mLeaveTimeView != null) {
                        for (int i = 0; i < mCommuteTimes.size(); ++i) {
                            int time = mCommuteTimes.get(i).getTime();
                            if (time == mLeaveTime.getTime()) {
                                // This selects on the fragment's mLeaveTimeView spinner, not on
                                // this holder's mSpinner.
                                mLeaveTimeView.getSpinner().setSelection(i);
                                break;
                            }
                        }
                    }
                    break;

                case 25:
                    // Select return time
                    if (mReturnTime != null && mReturnTimeView != null) {
                        for (int i = 0; i < mCommuteTimes.size(); ++i) {
                            int time = mCommuteTimes.get(i).getTime();
                            if (time == mReturnTime.getTime()) {
                                mReturnTimeView.getSpinner().setSelection(i);
                                break;
                            }
                        }
                    }
                    break;
            }
        }

        private TitleSpinnerImageViewHolder(LayoutInflater inflater, ViewGroup parent,
                                            int actionTag) {
            super(inflater, parent, R.layout.action_spinner_image);

            TextView titleTextView = (TextView) this.itemView.
                    findViewById(R.id.title_text_view);
            mConstraintLayout = (ConstraintLayout) this.itemView.
                    findViewById(R.id.constraint_layout);
            mSpinner = (BaseSpinner) this.itemView.
                    findViewById(R.id.action_spinner_image_spinner);
            ImageView imageView = (ImageView) this.itemView.
                    findViewById(R.id.image_view);
            imageView.setColorFilter(ResourcesCompat.getColor(getResources(),
                    R.color.black, null), PorterDuff.Mode.SRC_IN);

            // Do not allow item responses
            itemView.setClickable(false);
            titleTextView.setClickable(false);
            mSpinner.setClickable(true);
            imageView.setClickable(true);

            mSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false means the touch is not consumed, so the spinner still opens
                    // its dropdown. This listener only adds a click event and hides the error
                    // callout.
                    mSpinner.performClick();
                    mCalloutError.hide();
                    return false;
                }
            });

            switch (actionTag) {
                case 24:
                    titleTextView.setText(Format.label(getString(R.string.my_commute_info)));
                    configureCommuteTitle(titleTextView);
                    mSpinner.setAdapter(new LeaveTimeSpinnerAdapter());
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                                   long id) {
                            // Only selections that BaseSpinner reports as user-made overwrite
                            // mLeaveTime. Selections set in code, such as the one bind makes,
                            // leave it unchanged.
                            if (mSpinner.userMadeSelection()) {
                                // Both spinner adapters index mCommuteTimes directly, so the
                                // position is also the list index.
                                mLeaveTime = mCommuteTimes.get(position);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mLeaveTimeInfoDialog == null) {
                                AlertDialog.Builder builder =
                                        new AlertDialog.Builder(getActivity());

                                builder.setTitle(getString(R.string.leave_time));
                                builder.setMessage(getString(R.string.policy_leave_home_time));
                                builder.setPositiveButton(android.R.string.ok, null);
                                mLeaveTimeInfoDialog = builder.create();
                            }

                            mCurrentAlertDialog = mLeaveTimeInfoDialog;
                            mCurrentAlertDialog.show();
                        }
                    });
                    break;

                case 25:
                    titleTextView.setText(Format.label(getString(R.string.qummute_info)));
                    configureCommuteTitle(titleTextView);
                    mSpinner.setAdapter(new ReturnTimeSpinnerAdapter());
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                                   long id) {
                            // Same guard as the leave-time spinner: selections set in code do not
                            // overwrite mReturnTime.
                            if (mSpinner.userMadeSelection()) {
                                mReturnTime = mCommuteTimes.get(position);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mReturnTimeInfoDialog == null) {
                                AlertDialog.Builder builder =
                                        new AlertDialog.Builder(getActivity());

                                builder.setTitle(getString(R.string.return_time));
                                builder.setMessage(
                                        getString(R.string.policy_qummute_info));
                                builder.setPositiveButton(android.R.string.ok, null);
                                mReturnTimeInfoDialog = builder.create();
                            }

                            mCurrentAlertDialog = mReturnTimeInfoDialog;
                            mCurrentAlertDialog.show();
                        }
                    });
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Base holder: it inflates the row layout without attaching it to the parent, which
     * RecyclerView requires. It also registers itself as the row's click listener, which does
     * nothing.
     */
    private static abstract class ProfileViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private ProfileViewHolder(LayoutInflater inflater, ViewGroup parent, int layoutId) {
            super(inflater.inflate(layoutId, parent, false));
            itemView.setOnClickListener(this);
        }

        private void bind(int actionTag) {
            // The action tag is stored on the row view so the row's kind can be read back from the
            // view.
            itemView.setTag(actionTag);
        }

        @Override
        public void onClick(View v) {
        }
    }
}
