/*
 * Lists the organizations passed in through newInstance and lets the user pick one or pick none.
 * The Organizations argument is read into mDuplicateOrgs in onCreate, and the adapter is built
 * from its list in onResume, so the argument must be in place before the first resume. Rows run in
 * a fixed order: a header, one row per organization, one "none" row, then a footer.
 * getItemViewType and onBindViewHolder work this order out from the list size alone. Both
 * selectable row types end in selectedOrganization, which closes the screen.
 */
package com.peldaria.qummute.controller;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.model.Organizations;

import java.util.List;

/**
 * Shows the organizations passed in as duplicates, then one row for choosing none of them. Any tap
 * hands the result to ProfileFragment, if it is open, and then dismisses this screen.
 */
public class DuplicateOrgsFragment extends BaseFragment {

    private static final String TAG = "QM_DuplicateOrgsFrag";
    public static final int FRAGMENT_CONTAINER_TYPE = 3;

    // Arguments
    private static final String ARGUMENT_DUPLICATE_ORGS = "duplicate_orgs";

    // Recycler View item types
    private static final int RECYCLER_VIEW_TYPE_HEADER = 1;
    /**
     * These values link getItemViewType to onCreateViewHolder; any value other than header, org or
     * none is built as a footer.
     */
    private static final int RECYCLER_VIEW_TYPE_ORG = 2;
    private static final int RECYCLER_VIEW_TYPE_NONE = 3;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 4;

    private RecyclerView mRecyclerView;
    private DuplicateOrgAdapter mAdapter;
    /**
     * Precondition: this must be non-null by onResume, because updateAdapter and the header and
     * none-row constructors read its list directly.
     */
    private Organizations mDuplicateOrgs;
    /**
     * Captured by the menu provider so onResume can clear it again; stays null until the activity
     * builds its menu.
     */
    private Menu mOptionsMenu;

    /**
     * A null duplicateOrgs is left out of the bundle, so onCreate finds no key and mDuplicateOrgs
     * stays null.
     */
    public static DuplicateOrgsFragment newInstance(Organizations duplicateOrgs) {
        Bundle args = new Bundle();

        if (duplicateOrgs != null) {
            args.putSerializable(ARGUMENT_DUPLICATE_ORGS, duplicateOrgs);
        }

        DuplicateOrgsFragment fragment = new DuplicateOrgsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(ARGUMENT_DUPLICATE_ORGS)) {
                mDuplicateOrgs = (Organizations)args.getSerializable(ARGUMENT_DUPLICATE_ORGS);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_outer_recyclerview,
                container,
                false);

        matchActivityBackgroundColor(view);

        // Recycler View
        mRecyclerView = view.findViewById(R.id.fragment_recycler_view);
        // The row order is fixed by the adapter.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // SwipeRefreshLayout
        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        // The rows come only from the fragment arguments, so pull-to-refresh is turned off.
        swipeRefreshLayout.setEnabled(false);

        // Options Menu
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Returning false leaves every menu selection to other handlers.
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return view;
    }

    /**
     * Removes every item so this screen shows no options. It is called from both onCreateMenu and
     * onResume, because either one may come first.
     */
    private void updateOptionsMenu() {
        // Set menu to proper state
        if (getActivity() != null && mOptionsMenu != null) {
            mOptionsMenu.clear();
        }
    }

    /**
     * The title and adapter are refreshed on each resume, not only when the view is created.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Show action bar
        showActionBar();

        // Update UI
        updateOptionsMenu();
        setTitle();
        updateUI();
    }

    private void setTitle() {
        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.title_duplicate_organizations));
        }
    }

    private void updateUI() {
        updateAdapter();
    }

    /**
     * The first call builds the adapter; later calls swap in the current list. setOrganizations
     * sends no change notice, so the setAdapter call here is what makes the RecyclerView lay its
     * rows out again.
     */
    private void updateAdapter() {
        if (isAdded()) {
            if (mAdapter == null) {
                mAdapter = new DuplicateOrgAdapter(mDuplicateOrgs.getOrganizations());
            } else {
                mAdapter.setOrganizations(mDuplicateOrgs.getOrganizations());
            }

            mRecyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * A null organization means "none of these". All three branches end in dismissFragment, so the
     * screen closes whatever the input. Only a non-null choice with an attached activity and an
     * open ProfileFragment is passed on.
     */
    private void selectedOrganization(Organization organization) {
        if(organization != null) {
            if(getActivity() != null) {
                // Save selected organization
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("QM_ProfileFragment");
                // Without the profile screen open, the choice is dropped but the
                // screen still closes.
                if (fragment instanceof ProfileFragment) {
                    ((ProfileFragment)fragment).useDuplicateOrg(organization);
                }

                // Dismiss this fragment
                dismissFragment();

            } else {
                // Dismiss this fragment
                dismissFragment();
            }

        } else {
            // Dismiss this fragment
            dismissFragment();
        }
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    @Override
    public int getFragmentContainerType() { return FRAGMENT_CONTAINER_TYPE; }


    /**
     * Each holder registers itself as its row's click listener. Only rows whose subclass overrides
     * onClick react to a tap; header and footer also turn clicking off.
     */
    private static abstract class DuplicateOrgHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private DuplicateOrgHolder(LayoutInflater inflater, ViewGroup parent, int resId) {
            super(inflater.inflate(resId, parent, false));

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Child classes override this
        }

    }

    /**
     * The header text is chosen once, in the constructor. With exactly 1 organization it uses
     * org_found_header_1; with 0 or 2 or more it uses org_found_header.
     */
    private class HeaderViewHolder extends DuplicateOrgHolder {

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_header);

            // Header
            TextView textView = itemView.findViewById(R.id.text_view_title);

            // Disable clicks
            itemView.setClickable(false);
            // The title view is made non-clickable too, so a tap on the text does nothing.
            textView.setClickable(false);

            // Header text
            String headerText = mDuplicateOrgs.getOrganizations().size() == 1 ?
                    getString(R.string.org_found_header_1) :
                    getString(R.string.org_found_header);
            textView.setText(headerText);
        }

        private void bind() {
        }

    }

    /**
     * One row per duplicate organization; its check mark stays hidden until the row is tapped.
     */
    private class TitleSubtitleImageViewHolder extends DuplicateOrgHolder {

        private final TextView mTitleTextView;
        private final TextView mSubtitletextView;
        private final ImageView mCheckImageView;

        // Data
        private Organization mOrganization;

        private TitleSubtitleImageViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title_subtitle_image);

            // Views
            mTitleTextView = itemView.findViewById(R.id.title_text_view);
            mSubtitletextView = itemView.findViewById(R.id.subtitle_text_view);
            mCheckImageView = itemView.findViewById(R.id.image_view_check);

            // Check view
            mCheckImageView.setImageResource(R.drawable.ic_check_outline_24dp);
            // SRC_IN keeps the icon's shape and fills it with the green resource color.
            mCheckImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorGreen, null), PorterDuff.Mode.SRC_IN);
            mCheckImageView.setVisibility(View.INVISIBLE);
        }

        /**
         * A null organization leaves the previous text and mOrganization in place. onClick sends
         * whatever mOrganization holds when tapped.
         */
        private void bind(Organization organization) {
            if(organization != null) {
                mOrganization = organization;

                mTitleTextView.setText(organization.getName());

                // The website is wrapped in parentheses; for example, "abc" becomes "(abc)".
                String website = "(" + mOrganization.getWebsite() + ")";
                mSubtitletextView.setText(website);
            }

        }

        /**
         * The check mark is shown just before selectedOrganization hands the organization on and
         * dismisses the screen.
         */
        @Override
        public void onClick(View v) {
            mCheckImageView.setVisibility(View.VISIBLE);

            // Use selected organization
            selectedOrganization(mOrganization);
        }

    }

    /**
     * The single "none of these" row, placed after the last organization.
     */
    private class TitleImageViewHolder extends DuplicateOrgHolder {

        private final ImageView mCheckImageView;

        private TitleImageViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title_image);

            // Views
            TextView titleTextView = itemView.findViewById(R.id.title_text_view);
            mCheckImageView = itemView.findViewById(R.id.image_view_check);

            // Check view
            mCheckImageView.setImageResource(R.drawable.ic_check_outline_24dp);
            mCheckImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorGreen, null), PorterDuff.Mode.SRC_IN);
            mCheckImageView.setVisibility(View.INVISIBLE);

            // Title
            String titleText = mDuplicateOrgs.getOrganizations().size() == 1 ?
                    getString(R.string.new_organization_1) :
                    getString(R.string.new_organization);
            titleTextView.setText(titleText);
        }

        private void bind() {
        }

        /**
         * Passing null makes selectedOrganization only dismiss, leaving ProfileFragment untouched.
         */
        @Override
        public void onClick(View v) {
            mCheckImageView.setVisibility(View.VISIBLE);

            // No duplicate organization selected
            selectedOrganization(null);
        }

    }

    /**
     * Closing row with clicks turned off; it is never bound to data.
     */
    private class FooterViewHolder extends DuplicateOrgHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);

            itemView.setClickable(false);
        }

        private void bind() {
        }

    }

    /**
     * Maps positions onto the organization list with a one-row header offset. With 2 organizations
     * there are 5 rows: 0 is the header, 1–2 are organizations, 3 is "none" and 4 is the footer.
     */
    private class DuplicateOrgAdapter extends RecyclerView.Adapter<DuplicateOrgHolder> {

        private List<Organization> mOrganizations;

        private DuplicateOrgAdapter(List<Organization> organizations) {
            mOrganizations = organizations;
        }

        @Override
        public DuplicateOrgHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_HEADER:
                    return new HeaderViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_ORG:
                    return new TitleSubtitleImageViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_NONE:
                    return new TitleImageViewHolder(inflater, parent);
                default:
                    return new FooterViewHolder(inflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(DuplicateOrgHolder holder, int position) {
            if (position == 0) {
                ((HeaderViewHolder)holder).bind();
            } else if (position <= mOrganizations.size()) {
                // Subtracting 1 skips the header, so position 1 shows list index 0.
                Organization organization = mOrganizations.get(position - 1);
                ((TitleSubtitleImageViewHolder)holder).bind(organization);
            } else if (position == mOrganizations.size() + 1) {
                ((TitleImageViewHolder)holder).bind();
            } else {
                ((FooterViewHolder)holder).bind();
            }
        }

        @Override
        public int getItemCount() {
            // 3 extra rows: the header, the "none" row and the footer.
            return mOrganizations.size() + 3;
        }

        @Override
        public int getItemViewType(int position) {

            // The branches must match onBindViewHolder exactly, because it casts each holder to
            // the class picked here.
            if (position == 0) {
                return RECYCLER_VIEW_TYPE_HEADER;
            } else if (position <= mOrganizations.size()) {
                return RECYCLER_VIEW_TYPE_ORG;
            } else if (position == mOrganizations.size() + 1) {
                return RECYCLER_VIEW_TYPE_NONE;
            } else {
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        /**
         * Only replaces the reference; callers must rebind the RecyclerView, as updateAdapter does
         * with setAdapter.
         */
        void setOrganizations(List<Organization> organizations) {
            mOrganizations = organizations;
        }
    }

}
