/*
 * Shows a partner organization's affiliations as a list made of a header row with a message naming
 * the organization, one row per affiliation, and a filler footer row. The values that newInstance
 * stores are read into fields in onCreate, and each onResume clears the selection and rebuilds the
 * adapter from the partner organization's affiliations. Tapping an affiliation row records it in
 * mSelectedAffiliation and opens JoinEmailFragment with the region, the prefill email and
 * password, the organization id and the affiliation id. onDestroyView reads that shared field to
 * decide whether the user's join-or-sign-in-from-trip-planner flag is cleared.
 */
package com.peldaria.qummute.controller;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.model.OrganizationAffiliation;
import com.peldaria.qummute.model.Region;
import com.peldaria.qummute.model.User;

import java.util.List;

public class PartnerOrgAffiliationsFragment extends BaseFragment {
    private static final String TAG = "QM_PartnerOrgAffFragment";

    private static final String ARGUMENT_REGION = "region";
    private static final String ARGUMENT_PARTNER_ORG = "partner_org";
    private static final String ARGUMENT_PREFILL_EMAIL = "prefill_email";
    private static final String ARGUMENT_PREFILL_PASSWORD = "prefill_password";

    /**
     * Row view types returned by getItemViewType and switched on in onCreateViewHolder; the values
     * only need to differ from one another.
     */
    private static final int RECYCLER_VIEW_TYPE_TITLE = 1;
    private static final int RECYCLER_VIEW_TYPE_HEADER = 4;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 5;

    private RecyclerView mRecyclerView;
    private PartnerOrgAffiliationAdapter mAdapter;

    private Menu mOptionsMenu;

    private Region mRegion;
    private Organization mPartnerOrg;
    private String mPrefillEmail;
    private String mPrefillPassword;

    private OrganizationAffiliation mSelectedAffiliation;

    /**
     * Null values are left out of the bundle, so the containsKey checks in onCreate leave the
     * matching fields null. The partner organization must be non-null, because updateAdapter and
     * the header row read from it.
     */
    public static PartnerOrgAffiliationsFragment newInstance(Region region, String email, String password, Organization partnerOrg) {
        Bundle args = new Bundle();
        if (region != null) {
            args.putSerializable(ARGUMENT_REGION, region);
        }
        if (partnerOrg != null) {
            args.putSerializable(ARGUMENT_PARTNER_ORG, partnerOrg);
        }
        if (email != null) {
            args.putString(ARGUMENT_PREFILL_EMAIL, email);
        }
        if (password != null) {
            args.putString(ARGUMENT_PREFILL_PASSWORD, password);
        }

        PartnerOrgAffiliationsFragment fragment = new PartnerOrgAffiliationsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are copied into fields here, before any view exists, so onCreateView, onResume
        // and the row holders can read them.
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey(ARGUMENT_REGION)) {
                mRegion = (Region) arguments.getSerializable(ARGUMENT_REGION);
            }
            if (arguments.containsKey(ARGUMENT_PARTNER_ORG)) {
                mPartnerOrg = (Organization) arguments.getSerializable(ARGUMENT_PARTNER_ORG);
            }
            if (arguments.containsKey(ARGUMENT_PREFILL_EMAIL)) {
                mPrefillEmail = arguments.getString(ARGUMENT_PREFILL_EMAIL);
            }
            if (arguments.containsKey(ARGUMENT_PREFILL_PASSWORD)) {
                mPrefillPassword = arguments.getString(ARGUMENT_PREFILL_PASSWORD);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Pull-to-refresh is turned off because the rows come only from the partner organization
        // that was passed in.
        SwipeRefreshLayout mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setEnabled(false);

        // The provider is bound to the view's lifecycle, so it is removed when the view is
        // destroyed. onMenuItemSelected returns false, so no menu item is handled here.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return view;
    }

    /**
     * Empties the menu so that no items are shown while this list is on screen. The menu stays
     * null until onCreateMenu has run, which is why it is called from both onCreateMenu and
     * onResume.
     */
    private void updateOptionsMenu() {
        if (getActivity() != null && mOptionsMenu != null) {
            mOptionsMenu.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showActionBar();
        updateOptionsMenu();
        // Returning to this list means the join screen is no longer shown.
        mSelectedAffiliation = null;
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mSelectedAffiliation == null) { // If a JoinEmailFragment not shown, exit the join or sign-in flow
            User.get(getActivity()).setJoinOrSignInFromTripPlanner(false);
        }
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    private void setTitle() {
        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.org_affiliation_title));
        }
    }

    private void updateUI() {
        setTitle();
        updateAdapter();
    }

    /**
     * The adapter is created once and reused. On later resumes setAffiliations swaps in the
     * current list, which sends no change notification, and setting the adapter again makes the
     * RecyclerView bind its rows again. The isAdded check skips the work when the fragment is not
     * attached to an activity.
     */
    private void updateAdapter() {
        if (isAdded()) {
            if (mAdapter == null) {
                List<OrganizationAffiliation> mAffiliations = mPartnerOrg.getAffiliations();
                mAdapter = new PartnerOrgAffiliationAdapter(mAffiliations);
            } else {
                mAdapter.setAffiliations(mPartnerOrg.getAffiliations());
            }
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * Every row gets this holder as its click listener. The default onClick does nothing, so only
     * TitleViewHolder reacts to a tap.
     */
    private abstract static class PartnerOrgAffiliationHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        private PartnerOrgAffiliationHolder(LayoutInflater inflater, ViewGroup container, int layoutResId) {
            super(inflater.inflate(layoutResId, container, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Override in derived classes
        }
    }

    private class TitleViewHolder extends PartnerOrgAffiliationHolder {
        private final TextView mTitleTextView;

        private OrganizationAffiliation mAffiliation;

        private TitleViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater, container, R.layout.list_item_partner_org_affiliation);

            mTitleTextView = itemView.findViewById(R.id.title_text_view);
        }

        /**
         * A null affiliation leaves both the previous text and the previous mAffiliation in place.
         * A null or empty name shows a blank title.
         */
        private void bind(@Nullable OrganizationAffiliation organizationAffiliation) {
            if (organizationAffiliation != null) {
                mAffiliation = organizationAffiliation;
                if (mAffiliation.getName() != null  &&  !mAffiliation.getName().isEmpty()) {
                    mTitleTextView.setText(mAffiliation.getName());
                } else {
                    mTitleTextView.setText("");
                }
            }
        }

        @Override
        public void onClick(View view) {
            // Without a region or a bound affiliation, a tap does nothing and mSelectedAffiliation
            // stays null.
            if (mRegion != null && mAffiliation != null) {
                // This is the only place mSelectedAffiliation is set to an affiliation. A non-null value tells
                // onDestroyView that the flow goes on into the join screen, so the join or sign-in
                // flag is kept.
                mSelectedAffiliation = mAffiliation;

                JoinEmailFragment fragment = JoinEmailFragment.newInstance(mRegion, mPrefillEmail, mPrefillPassword, mPartnerOrg.getOrganizationId(), mSelectedAffiliation.getAffiliationId());

                showFragment(fragment, true);
            }
        }
    }

    /**
     * The message text is built once, in the constructor, from the partner organization's name, so
     * bind has nothing to set.
     */
    private class HeaderViewHolder extends PartnerOrgAffiliationHolder {

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater, container, R.layout.list_item_partner_org_title);

            TextView headerMessageTextView = itemView.findViewById(R.id.partner_org_message_text_view);
            headerMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());
            // The base constructor's setOnClickListener made the row clickable. This turns that
            // off again, so the header row does not take taps as a row, while LinkMovementMethod
            // still lets links in the message respond.
            itemView.setClickable(false);
            headerMessageTextView.setClickable(false);
            String headerMessage = getString(R.string.org_affiliation_message, mPartnerOrg.getName());
            headerMessageTextView.setText(headerMessage);
            headerMessageTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }

        private void bind() {
            // This field of data is provided in the constructor
        }
    }

    /**
     * A filler row at the end of the list. It holds no data and has clicks turned off.
     */
    private class FooterViewHolder extends PartnerOrgAffiliationHolder {

        private FooterViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater, container, R.layout.list_item_filler);

            itemView.setClickable(false);
        }

        private void bind() {
        }
    }

    /**
     * Rows are laid out as one header, then one title row per affiliation, then one footer. For
     * example, 3 affiliations give 5 rows: position 0 is the header, positions 1 to 3 show
     * affiliations 0 to 2, and position 4 is the footer.
     */
    private class PartnerOrgAffiliationAdapter extends RecyclerView.Adapter<PartnerOrgAffiliationHolder> {
        private List<OrganizationAffiliation> mAffiliations;

        private PartnerOrgAffiliationAdapter(List<OrganizationAffiliation> affiliations) {
            mAffiliations = affiliations;
        }

        @NonNull
        @Override
        public PartnerOrgAffiliationHolder onCreateViewHolder(ViewGroup container, int viewType) {
            PartnerOrgAffiliationHolder holder;

            LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_HEADER:
                    holder = new HeaderViewHolder(inflater, container);
                    break;
                case RECYCLER_VIEW_TYPE_FOOTER:
                    holder = new FooterViewHolder(inflater, container);
                    break;
                default: // RECYCLER_VIEW_TYPE_TITLE
                    holder = new TitleViewHolder(inflater, container);
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull PartnerOrgAffiliationHolder holder, int position) {
            // These casts hold only because the position ranges here match those in
            // getItemViewType, which decided which holder was created for each position.
            if (position == 0) { // Top
                ((HeaderViewHolder) holder).bind();
            } else if (position > 0 && position <= mAffiliations.size()) { // Middle
                // Subtracting one skips the header row, so position 1 maps to the first
                // affiliation.
                OrganizationAffiliation organizationAffiliation = mAffiliations.get(position-1);
                ((TitleViewHolder) holder).bind(organizationAffiliation);
            } else { // Bottom
                ((FooterViewHolder) holder).bind();
            }
        }

        @Override
        public int getItemCount() {
            // An empty list gives no rows at all, so neither the header nor the footer is shown.
            if (!mAffiliations.isEmpty()) {
                return mAffiliations.size()+2;
            } else {
                return 0;
            }
        }

        /**
         * Any position past the last affiliation is treated as the footer. With the count set by
         * getItemCount, that position is only ever size plus one.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) { // Top
                return RECYCLER_VIEW_TYPE_HEADER;
            } else if (position > 0 && position <= mAffiliations.size()) { // Middle
                return RECYCLER_VIEW_TYPE_TITLE;
            } else { // Bottom
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        /**
         * Only replaces the list. The RecyclerView sees the change when updateAdapter sets the
         * adapter again.
         */
        private void setAffiliations(List<OrganizationAffiliation> affiliations) {
            mAffiliations = affiliations;
        }
    }
}
