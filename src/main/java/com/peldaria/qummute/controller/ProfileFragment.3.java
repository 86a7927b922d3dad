package com.peldaria.qummute.controller;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.FormCheck;
import com.peldaria.qummute.model.Language;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.model.Organizations;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseTextViewButton;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.Format;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends BaseFragment {
    private boolean mRefreshAdapter;
    private List<Integer> mListItems;
    private ProgressBar mRecyclerProgressBar;
    private TextView mEmptyListTextView;
    private RecyclerView mRecyclerView;
    private ProfileAdapter mAdapter;
    private TitleTextButtonViewHolder mLanguagesView;
    private MapViewHolder mHomeMapViewHolder;
    private MapViewHolder mOrgMapViewHolder;
    private TitleTextButtonViewHolder mAboutMeView;
    private TitleTextButtonViewHolder mCommuteDaysView;
    private TitleTextButtonViewHolder mHomeAddressView;
    private TitleTextButtonImageViewHolder mOrgNameView;
    private TitleTextButtonViewHolder mOrgVerifyStatusView;
    private TitleSpinnerViewHolder mOrgSubgroupView;
    private TitleSpinnerViewHolder mOrgAffiliationView;
    private TitleTextButtonViewHolder mOrgAddressView;
    private TitleTextButtonViewHolder mOrgWebsiteView;
    private List<Language> mLanguages;
    private MapView mHomeMapView;
    private MapView mOrgMapView;
    private List<Integer> mCommuteDays;
    private String mAboutMe;
    private Location mHome;
    private Marker mHomeMarker;
    private Organization mOrganization;
    private Marker mOrgMarker;
    private Organizations mDuplicateOrgs;
    private boolean mChangingHomeLocation;
    private boolean mChangingOrgLocation;
    private boolean mFragmentAnimating;
    private CalloutView mCalloutError;
    private BottomSheetDialog mOrganizationOptionsDialog;
    private int mCommuter;

    private boolean mRideshare;

    /**
     * Rebuilds the row ids for the list. Insertion order is display order, so the ids are not
     * sorted: 8 and 9 come before 6. Rows 1–12 and 32–34 always appear, apart from 7 under
     * commute-only branding.
     */
    private void updateSectionsAndTitle() {
        List<Integer> listItems = new ArrayList<>();

        listItems.add(1);
        listItems.add(2);
        listItems.add(3);
        listItems.add(4);
        listItems.add(5);
        listItems.add(8);
        listItems.add(9);
        listItems.add(6);

        if (!Branding.get(getActivity()).isCommuteOnly()) {
            listItems.add(7);
        }

        listItems.add(10);
        listItems.add(11);
        listItems.add(12);

        // Rows 13–31 appear only when mCommuter is 2. Within them, rows 15–20 also need an
        // organization with a non-empty name.
        if (mCommuter == 2) {

            listItems.add(13);
            listItems.add(14);

            if (mOrganization != null && mOrganization.getName() != null && !mOrganization.getName().isEmpty()) {

                listItems.add(15);

                if (mOrganization.getSubgroups() != null && !mOrganization.getSubgroups().isEmpty()) {
                    listItems.add(16);
                }

                if (mOrganization.getAffiliations() != null && !mOrganization.getAffiliations().isEmpty()) {
                    listItems.add(17);
                }

                boolean orgVerifyStatus = false;

                // The verify status row (18) is considered only when the edited organization has a
                // positive id equal to the user's current organization id. If it has affiliations
                // and a selected one with a positive id, that id must also equal the user's
                // selected affiliation id. A selected id of zero or below, or no affiliations,
                // skips that match.
                if (User.get(getActivity()).getOrganization() != null && mOrganization != null &&
                        mOrganization.getOrganizationId() > 0 &&
                        User.get(getActivity()).getOrganization().getOrganizationId() == mOrganization.getOrganizationId()) {

                    if (mOrganization.getAffiliations() != null && !mOrganization.getAffiliations().isEmpty() &&
                            mOrganization.getSelectedAffiliation() != null) {

                        if (mOrganization.getSelectedAffiliation().getAffiliationId() <= 0) {
                            // updateVerifyStatusButton both restyles the button and reports
                            // whether the row should exist. Here its boolean decides whether 18 is
                            // added, and the button is styled only if its holder already exists.
                            orgVerifyStatus = updateVerifyStatusButton();
                        } else if (mOrganization.getSelectedAffiliation().getAffiliationId() > 0) {
                            if (mOrganization.getSelectedAffiliation().getAffiliationId() ==
                                    User.get(getActivity()).getOrganization().getSelectedAffiliation().getAffiliationId()) {
                                orgVerifyStatus = updateVerifyStatusButton();
                            }
                        }
                    } else {
                        orgVerifyStatus = updateVerifyStatusButton();
                    }
                }

                if (orgVerifyStatus) {
                    listItems.add(18);
                }

                // Rows 19 and 20 depend only on having a named organization, not on verify status.
                listItems.add(19);
                listItems.add(20);
            }

            listItems.add(21);
            // Row 22 is listed only until the user's baseline is set up.
            if (!User.get(getActivity()).isBaselineSetup()) {
                listItems.add(22);
            }
            listItems.add(23);
            listItems.add(24);
            listItems.add(25);
            listItems.add(26);
            listItems.add(27);

            if (mRideshare) {
                listItems.add(28);
                listItems.add(29);
            }

            if (Branding.get(getActivity()).isCovidInfo()) {
                listItems.add(30);
                listItems.add(31);
            }
        }

        listItems.add(32);
        listItems.add(33);
        listItems.add(34);

        // The list is refilled in place rather than reassigned, so it stays the same instance
        // given to ProfileAdapter and setListItems. mListItems must be non-null before this runs.
        mListItems.clear();
        mListItems.addAll(listItems);
    }

    private void setTitle() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.setTitle(getString(2132019713));
        }
    }

    private void updateUI() {
        updateProgressBar();
        updateAdapter();
    }

    /**
     * Both branches clear the empty-list text. The spinner shows while either the profile or the
     * contact info is still being fetched.
     */
    private void updateProgressBar() {
        if (!User.get(getActivity()).isGettingProfile() &&
                !User.get(getActivity()).isGettingContactInfo()) {
            mEmptyListTextView.setText("");
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);
        } else {
            mEmptyListTextView.setText("");
            mRecyclerProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing when detached or when no rows exist. While the fragment is animating, creating
     * the adapter is deferred by setting mRefreshAdapter. An adapter that exists but is no longer
     * attached gets the current rows and is reattached. Otherwise a full data-set refresh is
     * enough.
     */
    private void updateAdapter() {
        if (!isAdded() || mListItems == null || mListItems.isEmpty()) {
            return;
        }

        if (mAdapter == null) {
            if (!mFragmentAnimating) {
                mAdapter = new ProfileAdapter(mListItems);
                mRecyclerView.setAdapter(mAdapter);
            } else {
                mRefreshAdapter = true;
            }
        } else if (mRecyclerView.getAdapter() == null) {
            mAdapter.setListItems(mListItems);
            mRecyclerView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Status 4 on either email wins over 3. Tag 0 or 1 records which of the two states the button
     * shows. Any other combination returns false, and the caller then leaves row 18 out.
     */
    private boolean updateVerifyStatusButton() {
        if (User.get(getActivity()).getPrimaryEmailVerify() == 4 ||
                User.get(getActivity()).getSecondaryEmailVerify() == 4) {

            if (mOrgVerifyStatusView != null && getActivity() != null) {
                mOrgVerifyStatusView.getTextViewButton().setText(getString(2132019035));
                mOrgVerifyStatusView.getTextViewButton().setTag(0);
                mOrgVerifyStatusView.getTextViewButton().setTextColor(getActivity().getColor(2131099717));
            }
            return true;
        } else if (User.get(getActivity()).getPrimaryEmailVerify() == 3 ||
                User.get(getActivity()).getSecondaryEmailVerify() == 3) {

            if (mOrgVerifyStatusView != null && getActivity() != null) {
                mOrgVerifyStatusView.getTextViewButton().setText(getString(2132019704));
                mOrgVerifyStatusView.getTextViewButton().setTag(1);
                mOrgVerifyStatusView.getTextViewButton().setTextColor(getActivity().getColor(2131099736));
            }
            return true;
        }

        return false;
    }

    /**
     * Joins language names for display. For example, English, French, German gives "English,
     * French and German", with "and" taken from a string resource. A single name is shown alone,
     * and no languages gives empty text.
     */
    private void updateLanguagesButton() {

        if (mLanguagesView == null || getActivity() == null) {
            return;
        }

        List<String> languages = new ArrayList<>();

        if (mLanguages != null && !mLanguages.isEmpty()) {
            for (int i = 0; i < mLanguages.size(); i++) {
                languages.add(mLanguages.get(i).getName());
            }
        }

        if (languages.isEmpty()) {
            mLanguagesView.getTextViewButton().setText("");
        } else if (languages.size() == 1) {
            mLanguagesView.getTextViewButton().setText(languages.get(0));
        } else {
            int lastIndex = languages.size() - 1;
            String and = " " + getString(2132019042) + " ";
            // The outer join has two arguments: the comma-joined names before the last one, and
            // the last name.
            mLanguagesView.getTextViewButton().setText(String.join(and, String.join(", ", languages.subList(0, lastIndex)), languages.get(lastIndex)));
        }
    }

    private void updateCommuteDaysButton() {
        String daysOfWeek = Calendar.get().daysOfWeek(getActivity(), mCommuteDays);
        mCommuteDaysView.getTextViewButton().setText(daysOfWeek);
    }

    private void updateAboutMeButton() {
        if (mAboutMeView != null) {
            updateTextViewButton(mAboutMeView.getTextViewButton(), mAboutMe, getString(2132019684));
        }
    }

    private void updateHomeLocation() {
        if (mHomeAddressView != null) {
            String homeAddress = mHome != null ? mHome.getAddress().getAddress() : null;
            updateTextViewButton(mHomeAddressView.getTextViewButton(), homeAddress, getString(2132018896));
            updateHomeMap();
        }
    }

    /**
     * Returns until the map and its holder are ready. The marker is created once and reused. With
     * no home, the marker is hidden and the camera falls back to the branding default.
     */
    private void updateHomeMap() {
        if (mHomeMapViewHolder == null || mHomeMapView == null || mHomeMapViewHolder.getMap() == null ||
                getActivity() == null) {
            return;
        }

        if (mHome != null) {
            if (mHomeMarker == null) {
                mHomeMarker = createLocationMarker(mHomeMapViewHolder.getMap());
            }

            mHomeMarker.setTitle(mHome.getName());
            mHomeMarker.setSnippet(mHome.getAddress().getAddress());

            updateLocationOnMap(mHome.getLatLng(), mHomeMarker, mHomeMapViewHolder.getMap());
        } else {
            updateLocationOnMap(null, mHomeMarker, mHomeMapViewHolder.getMap());
        }
    }

    private void updateOrgNameButton() {
        if (mOrgNameView != null) {
            String orgName = mOrganization != null ? mOrganization.getName() : null;
            updateTextViewButton(mOrgNameView.getTextViewButton(), orgName, getString(2132018898));
        }
    }

    private void updateOrgWebsiteButton() {
        if (mOrgWebsiteView != null) {
            // The scheme prefix is removed only for display. selectOrgWebsite opens the stored
            // value unchanged.
            String website = mOrganization != null
                    ? FormCheck.removeHTTPFromUrlString(mOrganization.getWebsite()) : null;
            updateTextViewButton(mOrgWebsiteView.getTextViewButton(), website, getString(2132019686));
        }
    }

    private void updateOrgLocation() {
        if (mOrgAddressView != null) {
            String location = mOrganization != null && mOrganization.getSelectedLocation() != null
                    ? mOrganization.getSelectedLocation().getAddress().getAddress() : null;
            updateTextViewButton(mOrgAddressView.getTextViewButton(), location, getString(2132018896));
            updateOrgMap();
        }
    }

    private void updateOrgSubgroups() {

        if (mOrgSubgroupView != null && mOrganization != null && mOrganization.getSubgroups() != null &&
                !mOrganization.getSubgroups().isEmpty()) {
            mOrgSubgroupView.getSpinner().setAdapter(new OrgSubgroupSpinnerAdapter());
            mOrgSubgroupView.getTextView().setText(orgSubgroupsLabel());
            mOrgSubgroupView.bind(16);
        }
    }

    /**
     * The organization's own subgroup descriptor, when non-empty, replaces the localized default
     * label, with a colon appended; for example, "Department" becomes "Department:".
     */
    private String orgSubgroupsLabel() {
        String label = Format.label(getString(2132019703));

        if (mOrganization != null && mOrganization.getSubgroupDescriptor() != null &&
                !mOrganization.getSubgroupDescriptor().isEmpty()) {
            label = mOrganization.getSubgroupDescriptor() + ":";
        }

        return label;
    }

    private void updateOrgAffiliations() {

        if (mOrgAffiliationView != null && mOrganization != null && mOrganization.getAffiliations() != null &&
                !mOrganization.getAffiliations().isEmpty()) {
            mOrgAffiliationView.getSpinner().setAdapter(new OrgAffiliationSpinnerAdapter());
            mOrgAffiliationView.bind(17);
        }
    }

    private void updateOrgMap() {
        if (mOrgMapViewHolder == null || mOrgMapView == null || mOrgMapViewHolder.getMap() == null ||
                getActivity() == null) {
            return;
        }

        // A selected location without latitude and longitude is treated like no location: the
        // marker is hidden and the default map is shown.
        if (mOrganization != null && mOrganization.getSelectedLocation() != null &&
                mOrganization.getSelectedLocation().haveLatitudeAndLongitude()) {

            if (mOrgMarker == null) {
                mOrgMarker = createLocationMarker(mOrgMapViewHolder.getMap());
            }

            mOrgMarker.setTitle(mOrganization.getName());
            mOrgMarker.setSnippet(mOrganization.getSelectedLocation().getAddress().getAddress());

            updateLocationOnMap(mOrganization.getSelectedLocation().getLatLng(), mOrgMarker, mOrgMapViewHolder.getMap());
        } else {
            updateLocationOnMap(null, mOrgMarker, mOrgMapViewHolder.getMap());
        }
    }

    /**
     * The marker starts at 0,0 with an empty title and snippet, and callers set the real title,
     * snippet and position straight after. It returns null when the fragment is detached.
     */
    private Marker createLocationMarker(GoogleMap googleMap) {
        if (getActivity() != null) {
            return googleMap.addMarker(new MarkerOptions()
                    .draggable(false)
                    .title("")
                    .snippet("")
                    .position(new LatLng(0.0, 0.0))
                    .icon(BitmapDescriptorFactory.fromBitmap(
                            BitmapFactory.decodeResource(getActivity().getResources(), 2131231160))));
        }

        return null;
    }

    private void updateLocationOnMap(LatLng location, Marker locationMarker, GoogleMap googleMap) {
        // A known location uses this fixed zoom. Without one, centre and zoom come from branding.
        float zoomLevel = 16.5f;

        if (googleMap != null) {
            if (location != null) {
                // A null marker is tolerated; the camera still moves.
                if (locationMarker != null) {
                    locationMarker.setVisible(true);
                    locationMarker.setPosition(location);
                }

                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, zoomLevel));
            } else {
                if (locationMarker != null) {
                    locationMarker.setVisible(false);
                }

                showDefaultMap(googleMap);
            }
        }
    }

    /**
     * Non-empty text is shown in one color. Null or empty text shows the placeholder in another
     * color, and a null placeholder gives empty text.
     */
    private void updateTextViewButton(TextView textView, String text, String placeholder) {
        if (textView != null && getActivity() != null) {
            if (text != null && !text.isEmpty()) {
                textView.setText(text);
                textView.setTextColor(getActivity().getColor(2131099734));
            } else {
                textView.setText(placeholder != null ? placeholder : "");
                textView.setTextColor(getActivity().getColor(2131099719));
            }
        }
    }

    private void gotoListItem(int listItem) {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        if (linearLayoutManager != null) {
            int position = positionForListItem(listItem);
            int positionOffset = 0;

            // An offset of 0 puts the row at the top of the visible area.
            linearLayoutManager.scrollToPositionWithOffset(position, positionOffset);
        }
    }

    private void showDefaultMap(GoogleMap googleMap) {
        if (googleMap != null) {
            googleMap.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                            new LatLng(
                                    Branding.get(getActivity()).getMapCenterLat(),
                                    Branding.get(getActivity()).getMapCenterLng()),
                            Branding.get(getActivity()).getMapCenterZoom())
            );
        }
    }

    private void selectLanguages() {
        mCalloutError.hide();

        final LanguagesFragment fragment = LanguagesFragment.newInstance(mLanguages);

        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    private void selectCommuteDays() {
        mCalloutError.hide();

        final CommuteDaysFragment fragment = CommuteDaysFragment.newInstance(mCommuteDays);

        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    private void enterAboutMe() {
        mCalloutError.hide();

        final AboutMeFragment fragment = AboutMeFragment.newInstance(mAboutMe);

        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    private void selectHomeLocation() {
        mCalloutError.hide();

        // Exactly one of these flags is set before the picker opens, marking it as opened for the
        // home location.
        mChangingHomeLocation = true;
        mChangingOrgLocation = false;

        final SelectLocationFragment fragment = SelectLocationFragment.newInstance(
                false, true, false, false, null, null);

        final BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    /**
     * When a named organization is set, this shows a bottom sheet of options. Otherwise it goes
     * straight to choosing a new organization. The sheet is built once and cached, and later calls
     * only show it again.
     */
    private void showOrganizationOptions() {

        mCalloutError.hide();

        if (mOrganization != null && mOrganization.getName() != null && !mOrganization.getName().isEmpty()) {
            if (mOrganizationOptionsDialog == null) {
                View bottomSheet = getLayoutInflater().inflate(2131623993,
                        mRecyclerView, false);

                LinearLayout optionOneLayout = bottomSheet.findViewById(R.id.optionOneLayout);
                LinearLayout optionTwoLayout = bottomSheet.findViewById(R.id.optionTwoLayout);
                LinearLayout optionThreeLayout = bottomSheet.findViewById(R.id.optionThreeLayout);

                optionOneLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog is hidden before navigating, so it is not left over the next
                        // screen.
                        mOrganizationOptionsDialog.hide();
                        if (mOrganization != null) {
                            selectNewOrganization();
                        }
                    }
                });

                optionTwoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mOrganizationOptionsDialog.hide();
                        // Clearing the organization and then rebuilding drops rows 15–20 on the
                        // next update.
                        mOrganization = null;

                        updateSectionsAndTitle();
                        updateUI();
                    }
                });

                // Only options one and two are used, so the third row is removed from the layout.
                optionThreeLayout.setVisibility(View.GONE);

                TextView optionsTitleView = bottomSheet.findViewById(R.id.titleView);

                TextView optionOneTextView = bottomSheet.findViewById(R.id.optionOneTextView);
                TextView optionTwoTextView = bottomSheet.findViewById(R.id.optionTwoTextView);

                ImageView optionOneIconView = bottomSheet.findViewById(R.id.optionOneIcon);
                ImageView optionTwoIconView = bottomSheet.findViewById(R.id.optionTwoIcon);

                optionsTitleView.setText(getString(2132019707));

                optionOneTextView.setText(getString(2132019649));
                optionTwoTextView.setText(getString(2132019653));

                int blackColor = ResourcesCompat.getColor(getResources(), 2131099703, null);

                optionOneIconView.setImageResource(2131230962);
                optionOneIconView.setColorFilter(blackColor, PorterDuff.Mode.SRC_IN);

                optionTwoIconView.setImageResource(2131230909);
                optionTwoIconView.setColorFilter(blackColor, PorterDuff.Mode.SRC_IN);

                // The second option's text and icon are hidden
                optionTwoTextView.setVisibility(View.GONE);
                optionTwoIconView.setVisibility(View.GONE);

                if (getActivity() != null) {
                    mOrganizationOptionsDialog = new BottomSheetDialog(getActivity());
                    mOrganizationOptionsDialog.setContentView(bottomSheet);

                    FrameLayout bottomSheetLayout = mOrganizationOptionsDialog.findViewById(R.id.design_bottom_sheet);
                    if (bottomSheetLayout != null) {
                        BottomSheetBehavior<FrameLayout> bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
                        // Opens fully expanded instead of at peek height, so all options are
                        // visible at once.
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            }

            mOrganizationOptionsDialog.show();
        } else {
            selectNewOrganization();
        }
    }

    private void selectNewOrganization() {
        mCalloutError.hide();

        SelectOrganizationFragment fragment = SelectOrganizationFragment.newInstance(null);

        final BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    private void selectDuplicateOrganization() {
        mCalloutError.hide();

        final DuplicateOrgsFragment fragment = DuplicateOrgsFragment.newInstance(mDuplicateOrgs);

        final BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    private void selectOrgWebsite() {
        mCalloutError.hide();

        // With no website, a dialog to enter one is shown. An organization with a positive id
        // opens its website through a view intent. Otherwise, when the id is zero or below, an
        // options dialog is shown instead.
        if (mOrganization == null || mOrganization.getWebsite() == null || mOrganization.getWebsite().isEmpty()) {
            showOrgWebsiteDialog();
        } else if (mOrganization.getOrganizationId() > 0) {
            Intent openLinkIntent = new Intent(Intent.ACTION_VIEW);
            openLinkIntent.setData(Uri.parse(mOrganization.getWebsite()));

            startActivity(openLinkIntent);
        } else {
            showOrgWebsiteOptionsDialog();
        }
    }

}
