package com.peldaria.qummute.controller;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Member;
import com.peldaria.qummute.model.Trip;
import com.peldaria.qummute.model.TripProfileListing;
import com.peldaria.qummute.model.TripProfiles;
import com.peldaria.qummute.model.TripTime;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import com.peldaria.qummute.view.BaseTextViewButton;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.Format;
import java.util.ArrayList;
import java.util.List;

public class RecordTripFragment extends BaseFragment {

    private Trip mTrip;
    private List<TripTime> mTripTimes;

    private int mSelectedModes;
    private int mSelectedTravelers;
    private List<Member> mSelectedMembers;
    private int mSelectedMemberIndex;
    private Member mSelectedMember;

    private boolean mCanEdit;

    private CalloutView mCalloutError;


    /**
     * Rows store their list position as the item view tag; the default click does nothing, so
     * subclasses attach their own listeners to child views.
     */
    private abstract static class RecordTripViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private RecordTripViewHolder(LayoutInflater inflater, ViewGroup parent, int layoutRes) {
            super(inflater.inflate(layoutRes, parent, false));
            itemView.setOnClickListener(this);
        }

        private void bind(int listItem) {
            this.itemView.setTag(listItem);
        }

        @Override
        public void onClick(View v) {}
    }

    private class RideshareMembersViewHolder extends RecordTripViewHolder {
        private final ConstraintLayout mConstraintLayout;
        private final TextView mTitleTextView;
        private final ImageView mImageView;
        /**
         * Fourteen name slots in a fixed order; index i shows member i.
         */
        private final List<BaseTextViewButton> mNameTextViewButtons;

        public TextView getTitleTextView() { return this.mTitleTextView; }

        public ConstraintLayout getConstraintLayout() { return this.mConstraintLayout; }

        private RideshareMembersViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.b_rideshare);
            this.mConstraintLayout = this.itemView.findViewById(R.id.layout_constraint);
            this.mTitleTextView = this.itemView.findViewById(R.id.textview_title);
            this.mImageView = this.itemView.findViewById(R.id.imageview);

            this.mNameTextViewButtons = new ArrayList<>();
            this.mNameTextViewButtons.add((BaseTextViewButton) this.itemView.findViewById(R.id.textviewbutton_name_1));
            this.mNameTextViewButtons.add((BaseTextViewButton) this.itemView.findViewById(R.id.textviewbutton_name_2));
            this.mNameTextViewButtons.add((BaseTextViewButton) this.itemView.findViewById(R.id.textviewbutton_name_3));
            this.mNameTextViewButtons.add((BaseTextViewButton) this.itemView.findViewById(R.id.textviewbutton_name_4));
            this.mNameTextViewButtons.add((BaseTextViewButton) this.itemView.findViewById(R.id.textviewbutton_name_5));
            this.mNameTextViewButtons.add((BaseTextViewButton) this.itemView.findViewById(R.id.textviewbutton_name_6));
            this.mNameTextViewButtons.add((BaseTextViewButton) this.itemView.findViewById(R.id.textviewbutton_name_7));
            this.mNameTextViewButtons.add((BaseTextViewButton) this.itemView.findViewById(R.id.textviewbutton_name_8));
            this.mNameTextViewButtons.add((BaseTextViewButton) this.itemView.findViewById(R.id.textviewbutton_name_9));
            this.mNameTextViewButtons.add((BaseTextViewButton) this.itemView.findViewById(R.id.textviewbutton_name_x_1));
            this.mNameTextViewButtons.add((BaseTextViewButton) this.itemView.findViewById(R.id.textviewbutton_name_x_2));
            this.mNameTextViewButtons.add((BaseTextViewButton) this.itemView.findViewById(R.id.textviewbutton_name_x_3));
            this.mNameTextViewButtons.add((BaseTextViewButton) this.itemView.findViewById(R.id.textviewbutton_name_x_4));
            this.mNameTextViewButtons.add((BaseTextViewButton) this.itemView.findViewById(R.id.textviewbutton_name_x_5));


            configureDetailsTitle(this.mTitleTextView);
            this.mTitleTextView.setText(Format.label(getString(R.string.enter_rideshare_members)));

            this.mImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorIcon, null), PorterDuff.Mode.SRC_IN);

            // The row itself takes no clicks; only the name buttons and the icon respond.
            this.itemView.setClickable(false);
            this.mImageView.setVisibility(View.GONE);
            this.mTitleTextView.setClickable(false);

            for (int i = 0 ; i < this.mNameTextViewButtons.size() ; i++) {
                BaseTextViewButton baseTextViewButton = this.mNameTextViewButtons.get(i);
                configureButtonPadding(baseTextViewButton);
                baseTextViewButton.setClickable(true);
                // The tag is the slot index, which matches the index into mSelectedMembers used by
                // the click handler.
                baseTextViewButton.setTag(i);
                updateLayout();
                baseTextViewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The keyboard and form focus are cleared before any navigation or dialog
                        // so a half-edited field does not stay active.
                        closeKeyboard();
                        clearFormFocus();

                        Object tag = v.getTag();
                        if (tag instanceof Integer) {
                            int listItem = (int) tag;
                            // A tapped index at or past the end of the member list is an empty
                            // slot, so it opens member selection; mSelectedMemberIndex remembers
                            // which slot the pick should fill.
                            if (mSelectedMembers == null || mSelectedMembers.isEmpty() || listItem >= mSelectedMembers.size()) { // Selecting members.
                                mSelectedMemberIndex = listItem;
                                SelectMemberFragment fragment = SelectMemberFragment.newInstance(false, true, 0, mSelectedMembers);
                                BottomNavActivity activity = (BottomNavActivity) getActivity();
                                if (activity != null) {
                                    activity.changeFragment(fragment);
                                }
                            }
                            else {
                                // Kept in a field so the options dialog and the details view know
                                // which member was tapped.
                                mSelectedMember = mSelectedMembers.get(listItem);
                                if (mCanEdit) { // Options for editing / viewing member.
                                    showMemberOptionsDialog();
                                }
                                else { // View details only.
                                    viewMemberDetails();
                                }
                            }
                        }
                    }
                });
            }

            this.mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    explainMembers();
                }
            });
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }

        private void explainMembers() {
            String message = getString(R.string.enter_rideshare_members_description);
            String title = RecordTripFragment.this.getString(R.string.rideshare_members);
            RecordTripFragment.this.showOKAlert(title, message);
        }

        private void updateLayout() {
            // The explanation icon shows only when the trip is read-only, exists and has method 3;
            // otherwise it stays hidden.
            if (mCanEdit || mTrip == null || mTrip.getMethod() != 3) {
                this.mImageView.setVisibility(View.GONE);
            }
            else {
                this.mImageView.setVisibility(View.VISIBLE);
            }

            for (int i = 0 ; i < this.mNameTextViewButtons.size() ; i++) {
                BaseTextViewButton baseTextViewButton = this.mNameTextViewButtons.get(i);
                String detail1 = "";
                if (mSelectedMembers != null) {
                    if (i < mSelectedMembers.size()) {
                        detail1 = mSelectedMembers.get(i).getFullname();
                    }

                    // A slot is shown when it holds a member, or when it is the first empty slot
                    // and the trip is editable, and in both cases only while its index is below
                    // mSelectedTravelers. Example: 2 members, mSelectedTravelers 4, editable gives
                    // slots 0 to 2 visible; read-only gives only 0 and 1.
                    if (i < mSelectedMembers.size() || (i == mSelectedMembers.size() && mCanEdit)) {
                        if (i < mSelectedTravelers) {
                            baseTextViewButton.setVisibility(View.VISIBLE);
                        }
                        else {
                            baseTextViewButton.setVisibility(View.GONE);
                        }
                    }
                    else {
                        baseTextViewButton.setVisibility(View.GONE);
                    }
                }
                else {
                    // With no member list yet, only the first slot is shown, whatever
                    // mSelectedTravelers holds.
                    if (i == 0) {
                        baseTextViewButton.setVisibility(View.VISIBLE);
                    }
                    else {
                        baseTextViewButton.setVisibility(View.GONE);
                    }
                }

                updateTextViewButton(baseTextViewButton, detail1, getString(R.string.not_set));
            }
        }
    }

    private class SavedProfilesSpinnerAdapter extends BaseSpinnerAdapter {

        private SavedProfilesSpinnerAdapter() {
            super(getActivity(), getString(R.string.select_profile), 0);
        }

        @Override
        public int getCount() {
            // One extra row sits at position 0 for the no-selection text, so saved profiles occupy
            // positions 1 to N. Example: 3 profiles give a count of 4, and position 2 shows
            // profile index 1.
            return TripProfiles.get().getProfiles().size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // A non-null item from the base adapter takes precedence over the computed labels.
            Object item = super.getItem(position);
            if (item != null) {
                return item;
            }
            else {
                if (position == 0) {
                    item = getNoSelectionText();
                }
                else {
                    item = ((TripProfileListing) TripProfiles.get().getProfiles().get(position - 1)).getName();
                }

                return item;
            }
        }
    }

    private class TimeSpinnerAdapter extends BaseSpinnerAdapter {

        private TimeSpinnerAdapter() {
            super(getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            // mTripTimes must be set before the spinner asks for its count.
            return mTripTimes.size();
        }

        @Override
        public Object getItem(int position) {
            return mTripTimes.get(position).getName();
        }
    }

    private class TitleRadioGroup3ViewHolder extends RecordTripViewHolder {
        private final ConstraintLayout mConstraintLayout;
        private final RadioGroup mRadioGroup;
        private final RadioButton mRadioButton1;
        private final RadioButton mRadioButton2;
        private final RadioButton mRadioButton3;

        private int mListItem;

        public RadioGroup getRadioGroup() { return this.mRadioGroup; }
        public RadioButton getRadioButton1() { return this.mRadioButton1; }
        public RadioButton getRadioButton2() { return this.mRadioButton2; }

        public ConstraintLayout getConstraintLayout() { return this.mConstraintLayout; }

        private TitleRadioGroup3ViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.b_title_radio_group_3);
            this.mListItem = listItem;

            this.mConstraintLayout = this.itemView.findViewById(R.id.layout_constraint);
            TextView titleTextView = this.itemView.findViewById(R.id.textview_title);
            this.mRadioGroup = this.itemView.findViewById(R.id.radiogroup);
            this.mRadioButton1 = this.itemView.findViewById(R.id.radiobutton_1);
            this.mRadioButton2 = this.itemView.findViewById(R.id.radiobutton_2);
            this.mRadioButton3 = this.itemView.findViewById(R.id.radiobutton_3);

            this.itemView.setClickable(false);
            this.mRadioGroup.setClickable(false);
            this.mRadioButton1.setClickable(true);
            this.mRadioButton2.setClickable(true);
            this.mRadioButton3.setClickable(true);

            // Only list item 4 gets a title, button labels and a listener; any other value leaves
            // the row unconfigured.
            switch (this.mListItem) {
                case 4: {
                    titleTextView.setText(Format.label(getString(R.string.travelers)));
                    configureTypeTitle(titleTextView);

                    // The saved choice is checked before the listener is attached, so restoring it
                    // does not run the change handler or redraw the sections and map.
                    updateLayout();

                    this.mRadioButton1.setText("2");
                    this.mRadioButton2.setText("3");
                    this.mRadioButton3.setText("4");

                    this.mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            closeKeyboard();
                            clearFormFocus();
                            // Any earlier error callout is hidden once the count changes.
                            mCalloutError.hide();

                            // Only these three buttons map to a count of 2, 3 or 4; any other id,
                            // including a cleared group, resets mSelectedModes to 0.
                            if (checkedId == mRadioButton1.getId()) {
                                mSelectedModes = 2;
                            } else if (checkedId == mRadioButton2.getId()) {
                                mSelectedModes = 3;
                            } else if (checkedId == mRadioButton3.getId()) {
                                mSelectedModes = 4;
                            } else {
                                mSelectedModes = 0;
                            }

                            // Sections are refreshed before the map so both reflect the new count.
                            updateSectionsAndTitlesAndAnimate();
                            updateMap();
                        }
                    });
                    break;
                }
                default:
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
            // The stored item is what updateLayout checks to decide whether to restore a choice.
            this.mListItem = listItem;
        }

        private void updateLayout() {
            if (this.mListItem == 4) {
                // Values other than 2, 3 or 4 check nothing and leave the current radio state as
                // it is.
                switch (mSelectedModes) {
                    case 2:
                        mRadioButton1.setChecked(true);
                        break;
                    case 3:
                        mRadioButton2.setChecked(true);
                        break;
                    case 4:
                        mRadioButton3.setChecked(true);
                        break;
                    default:
                }
            }
        }
    }

}
