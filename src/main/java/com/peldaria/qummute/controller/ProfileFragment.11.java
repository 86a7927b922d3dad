package com.peldaria.qummute.controller;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.BaselineCommute;
import com.peldaria.qummute.model.BaselineCommuteDays;
import com.peldaria.qummute.model.BaselineCommuteMode;
import com.peldaria.qummute.model.CarpoolingRole;
import com.peldaria.qummute.model.Gender;
import com.peldaria.qummute.model.MatchPreference;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.model.OrganizationAffiliation;
import com.peldaria.qummute.model.OrganizationSubgroup;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.Format;
import java.util.List;

// Title spinner rows of the profile screen: their view holders, their spinner adapters and
// the selection handling that updates the organization, commute and match preference data.
// Used here, declared in the rest of the class:
//   private void configureGeneralTitle(TextView view)
//   private void configureOrgTitle(TextView view)
//   private void configureCommuteTitle(TextView view)
//   private void updateSectionsAndTitle()
//   private void updateUI()
//   private String orgSubgroupsLabel()
//   private class OrgSubgroupSpinnerAdapter extends BaseSpinnerAdapter
//   private class OrgAffiliationSpinnerAdapter extends BaseSpinnerAdapter
//   private class BaselineDaysSpinnerAdapter extends BaseSpinnerAdapter
public class ProfileFragment extends BaseFragment {
    private CalloutView mCalloutError;

    private Organization mOrganization;
    private MatchPreference mMatchPreference;
    private List<CarpoolingRole> mCarpoolingRoles;

    // 1 means that no gender has been chosen yet
    private int mGender;

    private TitleSpinnerViewHolder mGenderView;
    private TitleSpinnerViewHolder mOrgAffiliationView;
    private TitleSpinnerViewHolder mOrgSubgroupView;
    private TitleSpinnerViewHolder mMatchPreferenceView;
    private TitleSpinnerViewHolder mCarpoolingRoleView;

    private BaselineCommute mBaselineCommute;
    private BaselineCommuteMode mBaselineCommuteMode;
    private BaselineCommuteDays mBaselineCommuteDays;

    private int mMatchPreferenceGender;
    private int mMatchPreferenceSmoking;
    private List<Gender> mGenders;
    private CarpoolingRole mCarpoolingRole;

    /**
     * Base for the profile list rows. Each row records its adapter position as its tag, and the
     * row itself is the click listener, with an empty onClick.
     */
    private abstract static class ProfileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ProfileViewHolder(LayoutInflater inflater, ViewGroup parent, int resourceId) {
            super(inflater.inflate(resourceId, parent, false));
            itemView.setOnClickListener(this);
        }

        /**
         * Stores the adapter position on the row view so that handlers can find out which row a
         * view belongs to.
         */
        private void bind(int position) {
            itemView.setTag(position);
        }

        @Override
        public void onClick(View view) {

        }
    }

    /**
     * A row with a title and two spinners side by side. Only position 22, the baseline commute
     * mode and days, configures its spinners. For any other position the spinners keep no adapter
     * or listener.
     */
    private class TitleSpinnerSpinnerViewHolder extends ProfileViewHolder {
        private final ConstraintLayout mConstraintLayout;
        private final BaseSpinner mSpinner;
        private final BaseSpinner mSpinner2;

        public BaseSpinner getSpinner() {
            return mSpinner;
        }

        public BaseSpinner getSpinner2() {
            return mSpinner2;
        }

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        private TitleSpinnerSpinnerViewHolder(LayoutInflater inflater, ViewGroup parent, int position) {
            super(inflater, parent, R.layout.partial_title_spinner_spinner);
            mConstraintLayout = (ConstraintLayout) itemView.findViewById(R.id.constraint_layout);

            TextView titleView = itemView.findViewById(R.id.text_view_title);
            mSpinner = itemView.findViewById(R.id.spinner);
            mSpinner2 = itemView.findViewById(R.id.spinner2);

            // This has to run after the super constructor. setOnClickListener there makes the row
            // clickable again, so setting it to false earlier would have no effect.
            itemView.setClickable(false);
            titleView.setClickable(false);
            mSpinner.setClickable(true);
            mSpinner2.setClickable(true);

            // Any touch on the spinner opens it and hides the error callout. Returning false
            // leaves the event to the spinner's own handling.
            mSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    mSpinner.performClick();
                    mCalloutError.hide();
                    return false;
                }
            });

            mSpinner2.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    mSpinner2.performClick();
                    mCalloutError.hide();
                    return false;
                }
            });

            switch (position) {
                // baseline commute: mode and days
                case 22: {
                    titleView.setText(Format.label(getString(R.string.title_commute)));
                    configureCommuteTitle(titleView);

                    mSpinner.setAdapter(new BaselineModesSpinnerAdapter());
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                            // Index 0 of both adapters is the "select" placeholder, which clears
                            // the choice to null. Other rows are offset by one: position 3 picks
                            // getModes().get(2) or getDays().get(2).
                            if (mSpinner.userMadeSelection()) {
                                if (position == 0) {
                                    mBaselineCommuteMode = null;
                                } else {
                                    mBaselineCommuteMode = mBaselineCommute.getModes().get(position - 1);
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });

                    mSpinner2.setAdapter(new BaselineDaysSpinnerAdapter());
                    mSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                            if (mSpinner2.userMadeSelection()) {
                                if (position == 0) {
                                    mBaselineCommuteDays = null;
                                } else {
                                    mBaselineCommuteDays = mBaselineCommute.getDays().get(position - 1);
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                }
                break;
            }
        }

        private void bind(int position) {
            super.bind(position);
        }
    }

    /**
     * One row for each pairing of a gender with a smoking option. For example, 3 genders and 2
     * smoking options give 6 rows. MatchPreference maps a position to its title and back to its
     * gender and smoking values.
     */
    private class MembersSpinnerAdapter extends BaseSpinnerAdapter {
        private MembersSpinnerAdapter() {
            super(getActivity(), getString(R.string.select), 0);
        }

        @Override
        public int getCount() {
            return mMatchPreference.getGenders().size() * mMatchPreference.getSmokingOptions().size();
        }

        @Override
        public Object getItem(int position) {
            return mMatchPreference.titleForPosition(position);
        }
    }

    /**
     * While mGender is 1, no gender has been chosen yet. In that case the list starts with a
     * "select" row and every gender shifts down by one. Once a gender is chosen the placeholder is
     * gone and positions index mGenders directly.
     */
    private class GenderSpinnerAdapter extends BaseSpinnerAdapter {
        private GenderSpinnerAdapter() {
            super(getActivity(), mGender == 1 ? getString(R.string.select) : null, 0);
        }

        @Override
        public int getCount() {
            if (mGender == 1) {
                // With 3 genders this gives 4 rows while unset, and 3 rows once a gender is
                // chosen.
                return mGenders.size() + 1;
            } else {
                return mGenders.size();
            }
        }

        @Override
        public Object getItem(int position) {
            if (mGender == 1) {
                if (position == 0) {
                    return getString(R.string.select);
                } else {
                    return mGenders.get(position - 1).getName();
                }
            } else {
                return mGenders.get(position).getName();
            }
        }
    }

    /**
     * Positions map straight onto mCarpoolingRoles. No placeholder row is counted.
     */
    private class CarpoolingRoleSpinnerAdapter extends BaseSpinnerAdapter {
        private CarpoolingRoleSpinnerAdapter() {
            super(getActivity(), getString(R.string.select), 0);
        }

        @Override
        public int getCount() {
            return mCarpoolingRoles.size();
        }

        @Override
        public Object getItem(int position) {
            return mCarpoolingRoles.get(position).getName();
        }
    }

    /**
     * Row 0 is the "select" placeholder and row n is mode n-1. The BaselineCommute is created
     * here, and only when the fragment is attached to an activity, because getCount and getItem
     * read its modes.
     */
    private class BaselineModesSpinnerAdapter extends BaseSpinnerAdapter {
        private BaselineModesSpinnerAdapter() {
            super(getActivity(), getString(R.string.select), 0);

            if (mBaselineCommute == null) {
                if (getActivity() != null) {
                    mBaselineCommute = new BaselineCommute(getActivity());
                }
            }
        }

        @Override
        public int getCount() {
            return mBaselineCommute.getModes().size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // A non-null item from the base adapter takes precedence. Only when it returns null is
            // the label built here.
            Object item = super.getItem(position);
            if (item != null) {
                return item;
            } else {
                if (position == 0) {
                    return getString(R.string.select);
                } else {
                    return mBaselineCommute.getModes().get(position - 1).getName();
                }
            }
        }
    }

    /**
     * A row with a title and one spinner. The position passed to the constructor picks the title,
     * the adapter and the selection handling. bind then moves the spinner onto the stored value
     * for that position.
     */
    private class TitleSpinnerViewHolder extends ProfileViewHolder {
        private final ConstraintLayout mConstraintLayout;
        private final TextView mTextView;
        private final BaseSpinner mSpinner;

        public TextView getTextView() {
            return mTextView;
        }

        public BaseSpinner getSpinner() {
            return mSpinner;
        }

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        /**
         * Positions not listed in the switch get a row with no title text and no adapter.
         */
        private TitleSpinnerViewHolder(LayoutInflater inflater, ViewGroup parent, int position) {
            super(inflater, parent, R.layout.partial_title_spinner);
            mConstraintLayout = (ConstraintLayout) itemView.findViewById(R.id.constraint_layout);
            mTextView = itemView.findViewById(R.id.text_view_title);
            mSpinner = itemView.findViewById(R.id.spinner);

            itemView.setClickable(false);
            mTextView.setClickable(false);
            mSpinner.setClickable(true);

            mSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    mSpinner.performClick();
                    mCalloutError.hide();
                    return false;
                }
            });

            switch (position) {
                // gender
                case 5: {
                    mTextView.setText(Format.label(getString(R.string.title_general)));
                    configureGeneralTitle(mTextView);
                    mSpinner.setAdapter(new GenderSpinnerAdapter());
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                            if (mSpinner.userMadeSelection()) {
                                Gender gender = null;
                                // While unset, position 0 is the placeholder and 2 maps to
                                // mGenders.get(1). Once a gender is chosen, positions index
                                // mGenders directly.
                                if (mGender == 1) {
                                    if (position > 0) {
                                        position -= 1;
                                        if (position < mGenders.size()) {
                                            gender = mGenders.get(position);
                                        }
                                    }
                                } else {
                                    if (position < mGenders.size()) {
                                        gender = mGenders.get(position);
                                    }
                                }

                                if (gender != null) {
                                    mGender = gender.getValue();
                                } else {
                                    // Both the placeholder and an out-of-range position put
                                    // mGender back to 1. That makes the adapter show the "select"
                                    // row again.
                                    mGender = 1;
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                }
                break;
                // organization affiliation
                case 17: {
                    mTextView.setText(Format.label(getString(R.string.title_organization)));
                    configureOrgTitle(mTextView);
                    mSpinner.setAdapter(new OrgAffiliationSpinnerAdapter());
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                            if (mSpinner.userMadeSelection()) {
                                // When a real affiliation (id > 0) is selected, positions index
                                // getAffiliations() directly. Otherwise position 0 is a
                                // placeholder and the affiliations start at 1.
                                if (mOrganization.getSelectedAffiliation() != null &&
                                        mOrganization.getSelectedAffiliation().getAffiliationId() > 0) {
                                    if (position < mOrganization.getAffiliations().size()) {
                                        mOrganization.setSelectedAffiliation(mOrganization.getAffiliations().get(position));
                                    }
                                } else {
                                    // A blank affiliation object stands for "none chosen", so the
                                    // code below can set it without a null check.
                                    if (mOrganization.getSelectedAffiliation() == null) {
                                        mOrganization.setSelectedAffiliation(new OrganizationAffiliation());
                                    }

                                    // The placeholder does not null the selection. It resets the
                                    // existing object to id 0 with an empty name.
                                    if (position == 0) {
                                        mOrganization.getSelectedAffiliation().setAffiliationId(0);
                                        mOrganization.getSelectedAffiliation().setName("");
                                    } else if (position <= mOrganization.getAffiliations().size()) {
                                        mOrganization.setSelectedAffiliation(mOrganization.getAffiliations().get(position - 1));
                                    }
                                }

                                // Changing the affiliation can change which sections and titles
                                // are shown. For that reason these are rebuilt after every user
                                // selection.
                                updateSectionsAndTitle();
                                updateUI();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                }
                break;
                // match preference members
                case 26: {
                    mTextView.setText(Format.label(getString(R.string.text_members)));
                    configureCommuteTitle(mTextView);
                    mSpinner.setAdapter(new MembersSpinnerAdapter());
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                            if (mSpinner.userMadeSelection()) {
                                // The single list position is split back into its gender and
                                // smoking option. bind turns this pair back into a position.
                                mMatchPreferenceGender = mMatchPreference.genderForPosition(position);
                                mMatchPreferenceSmoking = mMatchPreference.smokingOptionForPosition(position);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                }
                break;
                // organization subgroup
                case 16: {
                    mTextView.setText(orgSubgroupsLabel());
                    configureOrgTitle(mTextView);
                    mSpinner.setAdapter(new OrgSubgroupSpinnerAdapter());
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                            if (mSpinner.userMadeSelection()) {
                                // Without an organization there is nothing to update, and the
                                // sections are not refreshed either.
                                if (mOrganization == null) {
                                    return;
                                }

                                // Same scheme as the affiliation row, except that "selected" here
                                // means a subgroup id other than 0. With one chosen, positions
                                // index getSubgroups() directly. Without one, position 0 is the
                                // placeholder.
                                if (mOrganization.getSelectedSubgroup() != null &&
                                        mOrganization.getSelectedSubgroup().getSubgroupId() != 0) {
                                    if (position < mOrganization.getSubgroups().size()) {
                                        mOrganization.setSelectedSubgroup(mOrganization.getSubgroups().get(position));
                                    }
                                } else {
                                    if (mOrganization.getSelectedSubgroup() == null) {
                                        mOrganization.setSelectedSubgroup(new OrganizationSubgroup());
                                    }

                                    // Picking the placeholder keeps a subgroup object with id 0
                                    // and an empty name, not null.
                                    if (position == 0) {
                                        mOrganization.getSelectedSubgroup().setSubgroupId(0);
                                        mOrganization.getSelectedSubgroup().setName("");
                                    } else if (position <= mOrganization.getSubgroups().size()) {
                                        mOrganization.setSelectedSubgroup(mOrganization.getSubgroups().get(position - 1));
                                    }
                                }

                                updateSectionsAndTitle();
                                updateUI();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                }
                break;
                // carpooling role
                case 28: {
                    mTextView.setText(Format.label(getString(R.string.text_carpooling_role)));
                    configureCommuteTitle(mTextView);
                    mSpinner.setAdapter(new CarpoolingRoleSpinnerAdapter());
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                            if (mSpinner.userMadeSelection()) {
                                // The position is used directly as an index into mCarpoolingRoles.
                                mCarpoolingRole = mCarpoolingRoles.get(position);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                }
                break;
            }
        }

        /**
         * Moves each spinner onto the value stored in the fragment. The row is left on its
         * adapter's default when the data or the held view is missing, or when nothing matches.
         */
        private void bind(int position) {
            super.bind(position);

            switch (position) {
                case 26: {
                    if (mMatchPreference != null) {
                        if (mMatchPreferenceView != null) {
                            // A negative result means no row matches the stored gender and smoking
                            // pair, and the selection is left unchanged.
                            int position_mp = mMatchPreference.positionForGenderAndSmokingOption(mMatchPreferenceGender, mMatchPreferenceSmoking);
                            if (position_mp >= 0) {
                                mMatchPreferenceView.getSpinner().setSelection(position_mp);
                            }
                        }
                    }
                }
                break;
                case 5: {
                    if (mGenders != null) {
                        if (mGenderView != null) {
                            // The loop index i is used with no placeholder offset. That fits the
                            // adapter only while a gender is chosen, when the list has no "select"
                            // row.
                            for (int i = 0 ; i < mGenders.size() ; i++) {
                                if (mGenders.get(i).getValue() == mGender) {
                                    mGenderView.getSpinner().setSelection(i);
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
                case 17: {
                    if (mOrganization != null) {
                        if (mOrganization.getAffiliations() != null
                                && !mOrganization.getAffiliations().isEmpty()) {
                            // A selection is applied only for an affiliation with id > 0. This
                            // matches the handler, which indexes the list directly in that state.
                            // With no affiliation chosen, the spinner stays on its default row.
                            if (mOrgAffiliationView != null
                                    && mOrganization.getSelectedAffiliation() != null
                                    && mOrganization.getSelectedAffiliation().getAffiliationId() > 0) {
                                for (int i = 0 ; i < mOrganization.getAffiliations().size() ; i++) {
                                    if (mOrganization.getAffiliations().get(i).getAffiliationId() ==
                                            mOrganization.getSelectedAffiliation().getAffiliationId()) {
                                        mOrgAffiliationView.getSpinner().setSelection(i);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                break;
                case 16: {
                    if (mOrganization != null) {
                        if (mOrganization.getSubgroups() != null
                            && !mOrganization.getSubgroups().isEmpty()) {
                            // As with affiliations, only a subgroup with a non-zero id is
                            // selected, at index i with no placeholder offset.
                            if (mOrgSubgroupView != null
                                    && mOrganization.getSelectedSubgroup() != null
                                    && mOrganization.getSelectedSubgroup().getSubgroupId() != 0) {
                                for (int i = 0 ; i < mOrganization.getSubgroups().size() ; i++) {
                                    if (mOrganization.getSubgroups().get(i).getSubgroupId() ==
                                        mOrganization.getSelectedSubgroup().getSubgroupId()) {
                                        mOrgSubgroupView.getSpinner().setSelection(i);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                break;
                case 28: {
                    if (mCarpoolingRole != null) {
                        if (mCarpoolingRoleView != null) {
                            // Roles are compared by getValue(), not by object identity, so a role
                            // object from another source still matches.
                            for (int i = 0 ; i < mCarpoolingRoles.size() ; i++) {
                                if (mCarpoolingRoles.get(i).getValue() == mCarpoolingRole.getValue()) {
                                    mCarpoolingRoleView.getSpinner().setSelection(i);
                                }
                            }
                        }
                    }
                }
                break;
            }
        }
    }
}
