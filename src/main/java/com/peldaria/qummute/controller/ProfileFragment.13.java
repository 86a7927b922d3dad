package com.peldaria.qummute.controller;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import java.util.List;

public class ProfileFragment extends BaseFragment {

    private List<Integer> mListItems;

    /**
     * There is one holder per row. Each stays null until onCreateViewHolder first needs it and is
     * kept here so onBindViewHolder can reach it.
     */
    private HeaderViewHolder mHeaderGeneralView;
    private TitleTextInputViewHolder mUsernameView;
    private TitleTextInputViewHolder mFirstNameView;
    private TitleTextInputViewHolder mLastNameView;
    private TitleSpinnerViewHolder mGenderView;
    private TitleRadioGroupViewHolder mSmokerView;
    private TitleRadioGroupViewHolder mOrganizationView;
    private TitleTextButtonViewHolder mLanguagesView;
    private TitleTextButtonViewHolder mAboutMeView;
    private HeaderViewHolder mHeaderHomeView;
    private TitleTextButtonViewHolder mHomeAddressView;
    private MapViewHolder mHomeMapViewHolder;
    private HeaderViewHolder mHeaderOrgView;
    private TitleTextButtonImageViewHolder mOrgNameView;
    private TitleSpinnerViewHolder mOrgSubgroupView;
    private TitleSpinnerViewHolder mOrgAffiliationView;
    private TitleTextButtonViewHolder mOrgWebsiteView;
    private TitleTextButtonViewHolder mOrgVerifyStatusView;
    private TitleTextButtonViewHolder mOrgAddressView;
    private MapViewHolder mOrgMapViewHolder;
    private HeaderViewHolder mHeaderCommuteView;
    private TitleSpinnerSpinnerViewHolder mBaselineView;
    private TitleTextButtonViewHolder mCommuteDaysView;
    private TitleSpinnerImageViewHolder mLeaveTimeView;
    private TitleSpinnerImageViewHolder mReturnTimeView;
    private TitleSpinnerViewHolder mMatchPreferenceView;
    private ModesViewHolder mModesView;
    private TitleSpinnerViewHolder mCarpoolingRoleView;
    private TitleRadioGroupViewHolder mCarpoolingVehicleView;
    private TitleRadioGroupViewHolder mCovidVaccinationView;
    private TitleRadioGroupViewHolder mCovidMaskView;
    private HeaderViewHolder mHeaderSaveView;
    private ButtonViewHolder mSaveView;
    private FooterViewHolder mFooterView;

    /**
     * While this is null, or while it has no subgroup or affiliation list, the matching spinner
     * adapter reports 0 rows.
     */
    private Organization mOrganization;

    private abstract static class ProfileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ProfileViewHolder(LayoutInflater inflater, ViewGroup container, int layoutId) {
            // attachToRoot is false because the RecyclerView adds the row itself; passing the
            // container still lets the layout params resolve.
            super(inflater.inflate(layoutId, container, false));
            // Every row sends its clicks to its holder. The base onClick does nothing, and header
            // and footer rows switch clicking off.
            itemView.setOnClickListener(this);
        }

        private void bind(int itemTag) {
            // The tag records the row's list item id, 1 to 34.
            itemView.setTag(itemTag);
        }

        @Override
        public void onClick(View view) {}
    }

    private class HeaderViewHolder extends ProfileViewHolder {
        private HeaderViewHolder(LayoutInflater inflater, ViewGroup container, int viewType) {
            super(inflater, container, R.layout.profile_header);

            TextView headerTitle = itemView.findViewById(R.id.profile_header_title);
            // Header rows are not clickable, and neither is their title.
            itemView.setClickable(false);
            headerTitle.setClickable(false);

            // viewType is the list item index of the header
            switch(viewType) {

                // Only ids 1, 10, 13, 21 and 32 set a text; any other value keeps the layout's own
                // title.
                case 1:
                    headerTitle.setText(getString(R.string.profile_header_general_title));
                    break;

                case 10:
                    headerTitle.setText(getString(R.string.profile_header_home_title));
                    break;

                case 13:
                    headerTitle.setText(getString(R.string.profile_header_org_title));
                    break;

                case 21:
                    headerTitle.setText(getString(R.string.profile_header_commute_title));
                    break;

                // Item 32 heads the save row and shows an empty title.
                case 32:
                    headerTitle.setText("");
                    break;
            }

        }

        private void bind(int itemTag) {
            super.bind(itemTag);
        }
    }

    private class FooterViewHolder extends ProfileViewHolder  {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater, container, R.layout.item_generic_footer);
            itemView.setClickable(false);
        }

        private void bind(int itemTag) {
            super.bind(itemTag);
        }
    }

    private class ButtonViewHolder extends ProfileViewHolder {

        private ButtonViewHolder(LayoutInflater inflater, ViewGroup container, int buttonType) {
            super(inflater, container, R.layout.item_generic_button);

            Button button = itemView.findViewById(R.id.item_button);

            // Only the button takes clicks; the row around it does not.
            itemView.setClickable(false);

            button.setClickable(true);

            // Only type 33 is set up; any other value leaves the inflated button without text or a
            // listener.
            switch(buttonType) {

                // save button
                case 33:
                    button.setText(getString(R.string.task_save));
                    // getActivity() is null while the fragment is detached, so the colour is set
                    // only when it is attached.
                    if (getActivity() != null) {
                        button.setBackgroundColor(getActivity().getColor(R.color.nav_gray));
                    }

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            checkToSave();
                        }
                    });

                    break;
            }

        }

        private void bind(int itemTag) {
            super.bind(itemTag);
        }

    }

    private class OrgSubgroupSpinnerAdapter extends BaseSpinnerAdapter {

        private OrgSubgroupSpinnerAdapter() {
            super(getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            // Without a selected subgroup an extra prompt row comes first
            if (mOrganization == null || mOrganization.getSubgroups() == null) {
                return 0;
            } else if(mOrganization.getSelectedSubgroup() != null &&
                    mOrganization.getSelectedSubgroup().getSubgroupId() != 0) {
                // A subgroup counts as selected when its id is non-zero, and the list is then
                // shown without the prompt row.
                return mOrganization.getSubgroups().size();
            } else {
                // For example, 3 subgroups and no selection give 4 rows: the prompt at 0 and the
                // names at 1 to 3.
                return (mOrganization.getSubgroups().size() + 1);
            }

        }

        @Override
        public Object getItem(int i) {
            // Returns the Integer 0 instead of a name when there is no organization or subgroup
            // list, and for an index past the last name.
            if (mOrganization == null || mOrganization.getSubgroups() == null) {
                return 0;
            } else if(mOrganization.getSelectedSubgroup() != null &&
                    mOrganization.getSelectedSubgroup().getSubgroupId() != 0 &&
                    i < mOrganization.getSubgroups().size()) {
                return mOrganization.getSubgroups().get(i).getName();
            } else if (i == 0) {
                return getString(R.string.org_subgroup_prompt);
            } else if (i - 1 < mOrganization.getSubgroups().size()){
                return mOrganization.getSubgroups().get(i - 1).getName();
            } else {
                return 0;
            }

        }
    }

    private class OrgAffiliationSpinnerAdapter extends BaseSpinnerAdapter {

        private OrgAffiliationSpinnerAdapter() {
            super(getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            // Without a selected affiliation an extra prompt row comes first
            if (mOrganization == null || mOrganization.getAffiliations() == null) {
                return 0;
            } else if(mOrganization.getSelectedAffiliation() != null &&
                    mOrganization.getSelectedAffiliation().getAffiliationId() > 0) {
                // An affiliation counts as selected only when its id is positive; zero or a
                // negative id keeps the prompt row.
                return mOrganization.getAffiliations().size();
            } else {
                return (mOrganization.getAffiliations().size() + 1);
            }

        }

        @Override
        public Object getItem(int i) {
            // Returns the Integer 0 instead of a name when there is no organization or affiliation
            // list.
            if (mOrganization == null || mOrganization.getAffiliations() == null) {
                return 0;
            } else if(mOrganization.getSelectedAffiliation() != null &&
                    mOrganization.getSelectedAffiliation().getAffiliationId() > 0) {
                // There is no bounds check on this path or the one below, so i must stay below
                // getCount(); otherwise List.get throws IndexOutOfBoundsException.
                return mOrganization.getAffiliations().get(i).getName();
            } else if (i == 0) {
                return getString(R.string.org_subgroup_prompt);
            } else {
                return mOrganization.getAffiliations().get(i-1).getName();
            }

        }
    }


    private class ProfileAdapter extends RecyclerView.Adapter<ProfileViewHolder> {

        /**
         * This is separate from the fragment's own mListItems. It holds the caller's list by
         * reference, so the caller's later edits to that list are seen here.
         */
        List<Integer> mListItems;

        private ProfileAdapter(List<Integer> itemList) {
            mListItems = itemList;
        }

        public void setListItems(List<Integer> listItems) {
            // This only swaps the reference, so the RecyclerView shows the new list only after one
            // of its notify methods is called.
            mListItems = listItems;
        }

        // View types 51 to 84 belong to list items 1 to 34; each holder is created once and reused
        @Override
        public ProfileViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {

            LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch (itemType) {
                // Each case returns the single cached holder for its row, so an item id may appear
                // only once in the list; a second copy of the same id would get the same holder
                // and the same itemView.
                case 51:
                    if(mHeaderGeneralView == null) {
                        mHeaderGeneralView = new HeaderViewHolder(inflater, parent, 1);
                    }
                    return mHeaderGeneralView;
                case 52:
                    if(mUsernameView == null) {
                        mUsernameView = new TitleTextInputViewHolder(inflater, parent, 2);
                    }
                    return mUsernameView;
                case 53:
                    if(mFirstNameView == null) {
                        mFirstNameView = new TitleTextInputViewHolder(inflater, parent, 3);
                    }
                    return mFirstNameView;
                case 54:
                    if(mLastNameView == null) {
                        mLastNameView = new TitleTextInputViewHolder(inflater, parent, 4);
                    }
                    return mLastNameView;
                case 55:
                    if(mGenderView == null) {
                        mGenderView = new TitleSpinnerViewHolder(inflater, parent, 5);
                    }
                    return mGenderView;
                case 56:
                    if(mSmokerView == null) {
                        mSmokerView = new TitleRadioGroupViewHolder(inflater, parent, 6);
                    }
                    return mSmokerView;
                case 57:
                    if(mOrganizationView == null) {
                        mOrganizationView = new TitleRadioGroupViewHolder(inflater, parent, 7);
                    }
                    return mOrganizationView;
                case 58:
                    if(mLanguagesView == null) {
                        mLanguagesView = new TitleTextButtonViewHolder(inflater, parent, 8);
                    }
                    return mLanguagesView;
                case 59:
                    if(mAboutMeView == null) {
                        mAboutMeView = new TitleTextButtonViewHolder(inflater, parent, 9);
                    }
                    return mAboutMeView;
                case 60:
                    if(mHeaderHomeView == null) {
                        mHeaderHomeView = new HeaderViewHolder(inflater, parent, 10);
                    }
                    return mHeaderHomeView;
                case 61:
                    if(mHomeAddressView == null) {
                        mHomeAddressView = new TitleTextButtonViewHolder(inflater, parent, 11);
                    }
                    return mHomeAddressView;
                case 62:
                    if(mHomeMapViewHolder == null) {
                        mHomeMapViewHolder = new MapViewHolder(inflater, parent, 12);
                    }
                    return mHomeMapViewHolder;
                case 63:
                    if(mHeaderOrgView == null) {
                        mHeaderOrgView = new HeaderViewHolder(inflater, parent, 13);
                    }
                    return mHeaderOrgView;
                case 64:
                    if(mOrgNameView == null) {
                        mOrgNameView = new TitleTextButtonImageViewHolder(inflater, parent, 14);
                    }
                    return mOrgNameView;
                case 65:
                    if(mOrgWebsiteView == null) {
                        mOrgWebsiteView = new TitleTextButtonViewHolder(inflater, parent, 15);
                    }
                    return mOrgWebsiteView;
                case 66:
                    if(mOrgSubgroupView == null) {
                        mOrgSubgroupView = new TitleSpinnerViewHolder(inflater, parent, 16);
                    }
                    return mOrgSubgroupView;

                case 67:
                    if(mOrgAffiliationView == null) {
                        mOrgAffiliationView = new TitleSpinnerViewHolder(inflater, parent, 17);
                    }
                    return mOrgAffiliationView;

                case 68:
                    if(mOrgVerifyStatusView == null) {
                        mOrgVerifyStatusView = new TitleTextButtonViewHolder(inflater, parent, 18);
                    }
                    return mOrgVerifyStatusView;
                case 69:
                    if(mOrgAddressView == null) {
                        mOrgAddressView = new TitleTextButtonViewHolder(inflater, parent, 19);
                    }
                    return mOrgAddressView;
                case 70:
                    if(mOrgMapViewHolder == null) {
                        mOrgMapViewHolder = new MapViewHolder(inflater, parent, 20);
                    }
                    return mOrgMapViewHolder;

                case 71:
                    if(mHeaderCommuteView == null) {
                        mHeaderCommuteView = new HeaderViewHolder(inflater, parent, 21);
                    }
                    return mHeaderCommuteView;

                case 72:
                    if(mBaselineView == null) {
                        mBaselineView = new TitleSpinnerSpinnerViewHolder(inflater, parent, 22);
                    }
                    return mBaselineView;

                case 73:
                    if(mCommuteDaysView == null) {
                        mCommuteDaysView = new TitleTextButtonViewHolder(inflater, parent, 23);
                    }
                    return mCommuteDaysView;

                case 74:
                    if(mLeaveTimeView == null) {
                        mLeaveTimeView = new TitleSpinnerImageViewHolder(inflater, parent, 24);
                    }
                    return mLeaveTimeView;
                case 75:
                    if(mReturnTimeView == null) {
                        mReturnTimeView = new TitleSpinnerImageViewHolder(inflater, parent, 25);
                    }
                    return mReturnTimeView;
                case 76:
                    if(mMatchPreferenceView == null) {
                        mMatchPreferenceView = new TitleSpinnerViewHolder(inflater, parent, 26);
                    }
                    return mMatchPreferenceView;
                case 77:
                    if(mModesView == null) {
                        // Unlike the other rows, this holder is given no item id.
                        mModesView = new ModesViewHolder(inflater, parent);
                    }
                    return mModesView;

                case 78:
                    if(mCarpoolingRoleView == null) {
                        mCarpoolingRoleView = new TitleSpinnerViewHolder(inflater, parent, 28);
                    }
                    return mCarpoolingRoleView;

                case 79:
                    if(mCarpoolingVehicleView == null) {
                        mCarpoolingVehicleView = new TitleRadioGroupViewHolder(inflater, parent, 29);
                    }
                    return mCarpoolingVehicleView;
                case 80:
                    if(mCovidVaccinationView == null) {
                        mCovidVaccinationView = new TitleRadioGroupViewHolder(inflater, parent, 30);
                    }
                    return mCovidVaccinationView;

                case 81:
                    if(mCovidMaskView == null) {
                        mCovidMaskView = new TitleRadioGroupViewHolder(inflater, parent, 31);
                    }
                    return mCovidMaskView;

                case 82:
                    if(mHeaderSaveView == null) {
                        mHeaderSaveView = new HeaderViewHolder(inflater, parent, 32);
                    }
                    return mHeaderSaveView;

                case 83:
                    if(mSaveView == null) {
                        mSaveView = new ButtonViewHolder(inflater, parent, 33);
                    }
                    return mSaveView;

                // This covers view type 84 and any type not listed above, and it always returns
                // the one footer holder.
                default:
                    if(mFooterView == null) {
                        mFooterView = new FooterViewHolder(inflater, parent);
                    }
                    return mFooterView;
            }

        }

        @Override
        public void onBindViewHolder(ProfileViewHolder holder, int position) {

            // Binding goes through the cached field, not the holder argument, so that field must
            // already exist for this id; onCreateViewHolder fills it when getItemViewType first
            // reports the matching view type.
            int itemType = mListItems.get(position);

            switch (itemType) {
                case 1:
                    mHeaderGeneralView.bind(itemType);
                    break;
                case 2:
                    mUsernameView.bind(itemType);
                    break;
                case 3:
                    mFirstNameView.bind(itemType);
                    break;
                case 4:
                    mLastNameView.bind(itemType);
                    break;
                case 5:
                    mGenderView.bind(itemType);
                    break;
                case 7:
                    mOrganizationView.bind(itemType);
                    break;
                case 8:
                    mLanguagesView.bind(itemType);
                    break;
                case 9:
                    mAboutMeView.bind(itemType);
                    break;
                case 10:
                    mHeaderHomeView.bind(itemType);
                    break;
                case 11:
                    mHomeAddressView.bind(itemType);
                    break;
                case 12:
                    mHomeMapViewHolder.bind(itemType);
                    break;
                case 13:
                    mHeaderOrgView.bind(itemType);
                    break;
                case 14:
                    mOrgNameView.bind(itemType);
                    break;
                case 15:
                    mOrgWebsiteView.bind(itemType);
                    break;
                case 16:
                    mOrgSubgroupView.bind(itemType);
                    break;
                case 17:
                    mOrgAffiliationView.bind(itemType);
                    break;
                case 18:
                    mOrgVerifyStatusView.bind(itemType);
                    break;
                case 19:
                    mOrgAddressView.bind(itemType);
                    break;
                case 20:
                    mOrgMapViewHolder.bind(itemType);
                    break;
                case 21:
                    mHeaderCommuteView.bind(itemType);
                    break;
                case 22:
                    mBaselineView.bind(itemType);
                    break;
                case 23:
                    mCommuteDaysView.bind(itemType);
                    break;
                case 24:
                    mLeaveTimeView.bind(itemType);
                    break;
                case 25:
                    mReturnTimeView.bind(itemType);
                    break;
                case 26:
                    mMatchPreferenceView.bind(itemType);
                    break;
                case 27:
                    mModesView.bind(itemType);
                    break;

                case 28:
                    mCarpoolingRoleView.bind(itemType);
                    break;

                case 29:
                    mCarpoolingVehicleView.bind(itemType);
                    break;
                case 30:
                    mCovidVaccinationView.bind(itemType);
                    break;

                case 31:
                    mCovidMaskView.bind(itemType);
                    break;

                case 6:
                    mSmokerView.bind(itemType);
                    break;
                case 32:
                    mHeaderSaveView.bind(itemType);
                    break;
                case 33:
                    mSaveView.bind(itemType);
                    break;
                case 34:
                    mFooterView.bind(itemType);
                    break;
                // Ids outside 1 to 34 get the footer view type in getItemViewType but are not
                // bound here, so such a row keeps whatever tag the shared footer view already had.
                default:
                    return;
            }

        }

        @Override
        public int getItemCount() {
            // The list must not be null; a null list throws here and in the other lookups.
            return mListItems.size();
        }

        // Maps list item 1 to 34 onto view type 51 to 84; anything else is the footer
        @Override
        public int getItemViewType(int position) {

            int itemType = mListItems.get(position);

            switch (itemType) {
                case 1:
                    return 51;
                case 2:
                    return 52;
                case 3:
                    return 53;
                case 4:
                    return 54;
                case 5:
                    return 55;
                case 7:
                    return 57;
                case 8:
                    return 58;
                case 9:
                    return 59;
                case 10:
                    return 60;
                case 11:
                    return 61;
                case 12:
                    return 62;
                case 13:
                    return 63;
                case 14:
                    return 64;
                case 15:
                    return 65;
                case 16:
                    return 66;
                case 17:
                    return 67;
                case 18:
                    return 68;
                case 19:
                    return 69;
                case 20:
                    return 70;
                case 21:
                    return 71;
                case 22:
                    return 72;
                case 23:
                    return 73;
                case 24:
                    return 74;
                case 25:
                    return 75;
                case 26:
                    return 76;
                case 27:
                    return 77;


                case 28:
                    return 78;

                case 29:
                    return 79;

                case 30:
                    return 80;

                case 31:
                    return 81;

                case 6:
                    return 56;

                case 32:
                    return 82;

                case 33:
                    return 83;

                default:
                    // Item 34 and any id not listed above all land here on the footer view type.
                    return 84;

            }
        }
    }

}
