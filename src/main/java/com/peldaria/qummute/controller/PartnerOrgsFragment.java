/*
 * Shows the partner organizations for a region as a pull-to-refresh list and sends a tapped
 * organization on to a join screen. Data lives in the PartnerOrganizations singleton: onResume
 * asks it to fetch, a swipe asks it to refresh, and it answers with EventBus messages on the main
 * thread that run updateUI to set the title, the progress or empty text and the adapter. The
 * fragment registers with EventBus in onCreateView and unregisters in onDestroyView. Adapter
 * updates that arrive during an enter or exit animation wait until the animation ends. The adapter
 * shows a header, one row per organization and a footer.
 */
package com.peldaria.qummute.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.model.PartnerOrganizations;
import com.peldaria.qummute.model.Region;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseClickableSpan;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PartnerOrgsFragment extends BaseFragment {

    private static final String TAG = "QM_PartnerOrgsFragment";

    private ProgressBar mRecyclerProgressBar;
    private TextView mEmptyListTextView;
    private RecyclerView mRecyclerView;
    private PartnerOrgAdapter mAdapter;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private SystemActivityDialog mSystemActivityDialog;

    private static final String ARGUMENT_REGION = "region";
    private Region mRegion;

    private static final String ARGUMENT_PREFILL_EMAIL = "prefill_email";
    private String mPrefillEmail;

    private static final String ARGUMENT_PREFILL_PASSWORD = "prefill_password";
    private String mPrefillPassword;

    /**
     * Set only when a row tap opens the next screen and cleared in onCreateView; onDestroyView
     * reads it to tell whether the user left without choosing an organization.
     */
    private Organization mSelectedOrganization;

    private Menu mOptionsMenu;

    /**
     * Together with mRefreshAdapter, lets updateAdapter postpone its work while a transition runs;
     * onAnimationEnd then does the postponed update.
     */
    private boolean mFragmentAnimating;
    private boolean mRefreshAdapter;



    // View Holder Types
    private static final int RECYCLER_VIEW_TYPE_TITLE = 1;
    /**
     * Any view type other than HEADER or FOOTER, TITLE included, gets a TitleViewHolder in
     * onCreateViewHolder.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER = 4;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 5;



    /**
     * Null arguments are left out of the bundle, so onCreate leaves the matching fields null; with
     * a null region, taps on rows do nothing.
     */
    public static PartnerOrgsFragment newInstance(Region region, String prefillEmail, String prefillPassword) {

        Bundle args = new Bundle();

        if (region != null) {
            args.putSerializable(ARGUMENT_REGION, region);
        }

        if (prefillEmail != null) {
            args.putString(ARGUMENT_PREFILL_EMAIL, prefillEmail);
        }

        if (prefillPassword != null) {
            args.putString(ARGUMENT_PREFILL_PASSWORD, prefillPassword);
        }

        PartnerOrgsFragment fragment = new PartnerOrgsFragment();
        fragment.setArguments(args);

        return fragment;
    }



    // Fragment lifecycle methods ======================================================================================================================================================//

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Each key is read only when present, so a missing value keeps the field null rather than
        // replacing it.
        if (args != null) {

            if (args.containsKey(ARGUMENT_REGION)) {
                mRegion = (Region) args.getSerializable(ARGUMENT_REGION);
            }

            if (args.containsKey(ARGUMENT_PREFILL_EMAIL)) {
                mPrefillEmail = args.getString(ARGUMENT_PREFILL_EMAIL);
            }

            if (args.containsKey(ARGUMENT_PREFILL_PASSWORD)) {
                mPrefillPassword = args.getString(ARGUMENT_PREFILL_PASSWORD);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Paired with unregister in onDestroyView, so the subscriber methods below only run while
        // the views they update exist.
        EventBus.getDefault().register(this);

        // A view rebuilt from the back stack starts with no selection, so onDestroyView can judge
        // this visit on its own.
        mSelectedOrganization = null;

        View v = inflater.inflate(R.layout.fragment_partner_organizations, container, false);

        matchActivityBackgroundColor(v);

        // set up recycler view
        mRecyclerView = v.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSwipeRefreshLayout = v.findViewById(R.id.swipeContainer);
        mSwipeRefreshLayout.setEnabled(true);

        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                // A swipe during a request in flight starts nothing new; the spinner stops when
                // that request's success or failure message arrives.
                if (!PartnerOrganizations.get().isGettingOrgs()) {
                    refreshPartnerOrgs();
                }
            }
        });

        // get empty list text view
        mEmptyListTextView = v.findViewById(R.id.empty_list_text_view);

        // set up system activity dialog
        mSystemActivityDialog = new SystemActivityDialog(getActivity());


        // set up recycler view progress bar
        mRecyclerProgressBar = v.findViewById(R.id.recycler_progress_bar);
        // Visible until the first updateProgressBar call decides from the singleton's state.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        // Options menu registration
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

        return v;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        // A positive nextAnim is an animation resource; with zero the default path runs and no
        // listener is set, so mFragmentAnimating stays false.
        if (nextAnim > 0) {

            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // Clear the flag before calling updateAdapter, or that call would just
                    // postpone itself again.
                    mFragmentAnimating = false;

                    if (mRefreshAdapter) {
                        updateAdapter();
                    }

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            return animation;
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onResume() {

        super.onResume();

        showActionBar();
        updateOptionsMenu();

        // Runs on each resume, so coming back to this screen loads the list again.
        fetchPartnerOrgs();
    }

    @Override
    public void onPause() {

        super.onPause();

        // Hidden while paused; the next onResume shows it again through fetchPartnerOrgs.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Leaving without choosing an organization clears the user's
        // join-or-sign-in-from-trip-planner flag; a chosen organization keeps it for the screens
        // that follow.
        if (mSelectedOrganization == null) {
            User.get(getActivity()).setJoinOrSignInFromTripPlanner(false);
        }

        mSystemActivityDialog.dismiss();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Called from both onResume and onCreateMenu because either may run first; the guards skip the
     * work until both the activity and the menu exist.
     */
    private void updateOptionsMenu() {

        if (getActivity() == null) {
            return;
        }
        
        if (mOptionsMenu == null) {
            return;
        }

        mOptionsMenu.clear();
    }



    // Fetching data methods ===========================================================================================================================================================//

    private void fetchPartnerOrgs() {

        mSystemActivityDialog.showLoading(false);

        PartnerOrganizations.get().fetchPartnerOrgs(getActivity());
    }

    private void refreshPartnerOrgs() {

        // A swipe can happen after the fragment is detached, when there is no context to pass.
        if (getActivity() != null) {
            PartnerOrganizations.get().refreshPartnerOrgs(getActivity());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotPartnerOrgsMessage(PartnerOrganizations.GotPartnerOrgsMessage message) {

        // Success and failure run the same code: updateUI reads the result from the singleton, not
        // from the message, and a failure shows up through getErrorGettingOrgs.
        mSystemActivityDialog.hide();
        mSwipeRefreshLayout.setRefreshing(false);

        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetPartnerOrgsMessage(PartnerOrganizations.FailedToGetPartnerOrgsMessage message) {

        mSystemActivityDialog.hide();
        mSwipeRefreshLayout.setRefreshing(false);

        updateUI();
    }



    // Data handling methods ===========================================================================================================================================================//

    private void setTitle() {

        String title = getString(R.string.orgs_title);

        // A non-empty label from the singleton replaces the default title; a null or empty label
        // keeps the string resource.
        if (PartnerOrganizations.get().getLabel() != null && !PartnerOrganizations.get().getLabel().isEmpty()) {
            title = PartnerOrganizations.get().getLabel();
        }

        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    private void updateUI() {

        setTitle();

        updateProgressBar();
        updateAdapter();
    }

    private void updateProgressBar() {

        // Four cases: loading with cached organizations hides the bar and keeps the list; loading
        // with none shows the bar; done with organizations clears the text; done with none shows
        // the error title if an error is set, otherwise the empty list title.
        if (PartnerOrganizations.get().isGettingOrgs()) {

            mEmptyListTextView.setText("");

            if (!PartnerOrganizations.get().getOrganizations().isEmpty()) {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            } else {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            }

        } else {

            mRecyclerProgressBar.setVisibility(View.INVISIBLE);

            if (!PartnerOrganizations.get().getOrganizations().isEmpty()) {

                mEmptyListTextView.setText("");

            } else {

                if (PartnerOrganizations.get().getErrorGettingOrgs() != null) {
                    mEmptyListTextView.setText(getString(R.string.error_loading_title));
                } else {
                    mEmptyListTextView.setText(getString(R.string.orgs_empty_list_title));
                }

            }
        }
    }

    private void updateAdapter() {

        // Returns when detached, because building holders calls getActivity and getString, which
        // need an attached fragment.
        if (!isAdded()) {
            return;
        }

        if (!mFragmentAnimating) {

            // Cleared here so that the end of a later animation does not rebuild the list a second
            // time.
            mRefreshAdapter = false;

            if (mAdapter == null) {
                mAdapter = new PartnerOrgAdapter(PartnerOrganizations.get().getOrganizations());
            } else {
                // setOrgs only swaps the list reference and notifies nothing; setting the adapter
                // on the RecyclerView again below is what rebinds the rows with the new data.
                mAdapter.setOrgs(PartnerOrganizations.get().getOrganizations());
            }

            mRecyclerView.setAdapter(mAdapter);

        } else {
            mRefreshAdapter = true;
        }
    }



    // Methods for BaseFragment ========================================================================================================================================================//

    @Override
    public String getTAG() {
        return TAG;
    }



    // Recycler view adapter and view holders ==========================================================================================================================================//

    private abstract static class PartnerOrgHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Every holder registers itself as the click listener, but the base onClick does nothing,
         * so only TitleViewHolder acts on taps.
         */
        private PartnerOrgHolder(LayoutInflater inflater, ViewGroup parent, int resId) {

            super(inflater.inflate(resId, parent, false));

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

        }
    }

    private class HeaderViewHolder extends PartnerOrgHolder {

        private String mWebsite;

        /**
         * The header text is built once, here, from the singleton; bind is empty, so a reused
         * header keeps the text it had when it was created.
         */
        private HeaderViewHolder(LayoutInflater inflater,  ViewGroup parent) {

            super(inflater, parent, R.layout.item_partner_org_header);

            TextView descriptionTextView = itemView.findViewById(R.id.description_text_view);
            descriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());

            // The row and the text view take no plain clicks; LinkMovementMethod still sends taps
            // on the span to its onClick.
            itemView.setClickable(false);
            descriptionTextView.setClickable(false);

            String idCardTitle = getString(R.string.orgs_header_contact_title);

            // The text is the partner description, then a blank line and the formatted contact
            // line when a website exists; the contact website is tried first and the general
            // website is the fallback. With no description the text stays empty, mWebsite stays
            // null and no link is added.
            String ID_CARD = "";
            if (PartnerOrganizations.get().getPartnerDescription() != null && !PartnerOrganizations.get().getPartnerDescription().isEmpty()) {
                ID_CARD = PartnerOrganizations.get().getPartnerDescription();

                mWebsite = Branding.get(getActivity()).getContactWebsite();
                if (mWebsite == null || mWebsite.isEmpty()) {
                    mWebsite = Branding.get(getActivity()).getWebsite();
                }

                if (mWebsite != null && !mWebsite.isEmpty()) {
                    ID_CARD = ID_CARD + "\n\n" + getString(R.string.orgs_header_contact, idCardTitle);
                }
            }

            SpannableString spannableString = new SpannableString(ID_CARD);

            // indexOf gives -1 when the title is absent, for example with no website, and then no
            // span is set; if the title starts at 40 and is 10 characters long, the span covers 40
            // to 50.
            int start = ID_CARD.indexOf(idCardTitle);
            int end = start + idCardTitle.length();

            // only link the contact title when it is part of the text
            if (start >= 0) {
                spannableString.setSpan(contactUsClickableSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            descriptionTextView.setText(spannableString);
            descriptionTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }

        private void bind() {

        }

        private BaseClickableSpan contactUsClickableSpan() {

            return new BaseClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {

                    super.onClick(widget);

                    // mWebsite is null when there was no description, and an empty value cannot be
                    // parsed into a useful URI.
                    if (mWebsite == null || mWebsite.isEmpty()) {
                        return;
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(mWebsite));

                    // Calls the enclosing fragment's startActivity, since this holder is an inner
                    // class.
                    startActivity(intent);
                }
            };
        }
    }

    private class FooterViewHolder extends PartnerOrgHolder {

        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {

            super(inflater, parent, R.layout.item_partner_org_footer);

            // The footer is only decoration and takes no taps.
            itemView.setClickable(false);
        }

        private void bind() {

        }
    }

    private class TitleViewHolder extends PartnerOrgHolder {

        private final TextView mTitleTextView;

        private Organization mOrganization;

        private TitleViewHolder(LayoutInflater inflater, ViewGroup parent) {

            super(inflater, parent, R.layout.item_partner_org);

            mTitleTextView = itemView.findViewById(R.id.title_text_view);
        }

        private void bind(Organization organization) {

            // A null organization returns early, so a reused holder keeps the previous
            // organization and text.
            if (organization == null) {
                return;
            }

            mOrganization = organization;

            // A null or empty name shows a blank row instead of old text.
            if (mOrganization.getName() != null && !mOrganization.getName().isEmpty()) {
                mTitleTextView.setText(mOrganization.getName());
            } else {
                mTitleTextView.setText("");
            }
        }

        @Override
        public void onClick(View view) {

            // Needs a region argument and a bound organization; without either the tap is ignored
            // and mSelectedOrganization stays unchanged.
            if (mRegion != null && mOrganization != null) {

                mSelectedOrganization = mOrganization;

                // Organizations with affiliations open the affiliation picker; otherwise the email
                // join screen opens at once with the organization id and -1 as the last argument.
                if (!mSelectedOrganization.getAffiliations().isEmpty()) {

                    PartnerOrgAffiliationsFragment fragment = PartnerOrgAffiliationsFragment.newInstance(mRegion, mPrefillEmail, mPrefillPassword, mOrganization);
                    showFragment(fragment, true);

                } else {

                    JoinEmailFragment fragment = JoinEmailFragment.newInstance(mRegion, mPrefillEmail, mPrefillPassword, mOrganization.getOrganizationId(), -1);
                    showFragment(fragment, true);
                }

            }
        }
    }

    private class PartnerOrgAdapter extends RecyclerView.Adapter<PartnerOrgHolder> {

        private List<Organization> mOrganizations;

        private PartnerOrgAdapter(List<Organization> orgs) {

            mOrganizations = orgs;
        }

        @NonNull
        @Override
        public PartnerOrgHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // The layouts are inflated with the activity's inflater and attached to the parent
            // when the RecyclerView adds them.
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            switch (viewType) {

                case RECYCLER_VIEW_TYPE_HEADER:
                    return new HeaderViewHolder(layoutInflater, parent);

                case RECYCLER_VIEW_TYPE_FOOTER:
                    return new FooterViewHolder(layoutInflater, parent);

                default:
                    return new TitleViewHolder(layoutInflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull PartnerOrgHolder holder, int position) {

            // Positions map as header at 0, organizations at 1 to n using index position-1, and
            // footer at n+1; with 3 organizations, positions 1 to 3 are rows and 4 is the footer.
            if (position == 0) {
                ((HeaderViewHolder) holder).bind();
            } else if (position > 0 && position <= mOrganizations.size()) {
                Organization org = mOrganizations.get(position - 1);
                ((TitleViewHolder) holder).bind(org);
            } else {
                ((FooterViewHolder) holder).bind();
            }
        }

        @Override
        public int getItemCount() {

            // The two extra items are the header and footer; an empty list gives zero items, so
            // neither appears and the empty list text shows alone.
            if (!mOrganizations.isEmpty()) {
                return mOrganizations.size() + 2;
            } else {
                return 0;
            }
        }

        @Override
        public int getItemViewType(int position) {

            // Must match the mapping in onBindViewHolder, whose casts assume this view type for
            // each position.
            if (position == 0) {
                return  RECYCLER_VIEW_TYPE_HEADER;
            } else if (position > 0 && position <= mOrganizations.size()) {
                return RECYCLER_VIEW_TYPE_TITLE;
            } else {
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        /**
         * The adapter keeps a reference to the list, not a copy, so it displays whatever the
         * singleton holds in that list.
         */
        private void setOrgs(List<Organization> organizations) {

            mOrganizations = organizations;
        }
    }
}
