/*
 * Lists the informational volunteer providers held by Matches, followed by a footer row. Tapping a
 * provider that has a non-empty link logs two view events through Matches and opens the link with
 * an ACTION_VIEW intent. The adapter reads the provider list from Matches on every count, type and
 * bind call rather than keeping a copy, so what is shown is whatever Matches holds at that moment.
 * The options menu is kept empty while this screen is active.
 */
package com.peldaria.qummute.controller;

import android.content.Intent;
import android.net.Uri;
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
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.FormCheck;
import com.peldaria.qummute.model.Matches;
import com.peldaria.qummute.model.VolunteerProvider;

public class VolunteerProvidersInformationalFragment extends BaseFragment {
    private static final String TAG = "QM_VolProvInfoFragment";

    /**
     * Value reported through getFragmentContainerType.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    /**
     * Row view types. FOOTER is also the fallback in onCreateViewHolder.
     */
    private static final int RECYCLER_VIEW_TYPE_PROVIDER = 11,
            RECYCLER_VIEW_TYPE_FOOTER = 12;

    private Menu mOptionsMenu;

    private RecyclerView mRecyclerView;
    private VolunteerProviderAdapter mAdapter;

    public static VolunteerProvidersInformationalFragment newInstance() {
        return new VolunteerProvidersInformationalFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gray_item_list, container, false);

        matchActivityBackgroundColor(v);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.qm_recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        final SwipeRefreshLayout swipeLayout = v.findViewById(R.id.qm_swipe_container);
        // Pull-to-refresh is turned off; the rows come straight from Matches.
        swipeLayout.setEnabled(false);

        // Used only to empty the menu. Returning false from onMenuItemSelected leaves every item
        // to other handlers.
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

    /**
     * Clearing removes any items that other screens put in the shared activity menu.
     */
    private void updateOptionsMenu() {

        if (getActivity() != null) {
            if (mOptionsMenu != null) {
                mOptionsMenu.clear();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        showActionBar();

        updateOptionsMenu();
        setTitle();
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void setTitle() {
        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.title_volunteer_providers_informational));
        }
    }

    private void updateUI() {
        updateAdapter();
    }

    /**
     * The adapter is created once; setting it again on each resume rebinds all rows against
     * Matches' current list.
     */
    private void updateAdapter() {
        if (isAdded()) {
            if (mAdapter == null) {
                mAdapter = new VolunteerProviderAdapter();
            }

            mRecyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * Every row registers itself as a click listener. The default does nothing, and only provider
     * rows override it.
     */
    private abstract static class VolunteerProviderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private VolunteerProviderHolder(LayoutInflater inflater, ViewGroup parent, int layoutResID) {
            super(inflater.inflate(layoutResID, parent, false));

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // do nothing
        }
    }

    private class TitleImageViewHolder extends VolunteerProviderHolder {
        private final TextView mTitleTextView;

        private VolunteerProvider mProvider;

        private TitleImageViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.item_recycler_title_image);

            mTitleTextView = itemView.findViewById(R.id.qm_title);

            ImageView checkImageView = itemView.findViewById(R.id.qm_check);
            // GONE, not INVISIBLE, so the shared title-image layout gives no space to a check mark
            // here.
            checkImageView.setVisibility(View.GONE);
        }

        private void bind(VolunteerProvider provider) {
            mProvider = provider;

            mTitleTextView.setText(mProvider.getName());
        }

        @Override
        public void onClick(View v) {
            // Providers with no link, or an empty one, ignore taps.
            if (mProvider.getLinkURL() != null && !mProvider.getLinkURL().isEmpty()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The link is passed through FormCheck.checkUrlStringForHTTP before being parsed
                // into the intent's data.
                Uri uri = Uri.parse(FormCheck.checkUrlStringForHTTP(mProvider.getLinkURL()));

                if (uri != null) {
                    // Both events are logged before the browser activity is started.
                    Matches.get().logVolunteerProviderViewed(getActivity(), mProvider);
                    Matches.get().logVolunteerProviderWebsiteViewed(getActivity(), mProvider);

                    intent.setData(uri);
                    startActivity(intent);
                }
            }
        }
    }

    private class FooterViewHolder extends VolunteerProviderHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.item_recycler_footer);

            // Turned off after the base constructor set a click listener, so the footer ignores
            // taps.
            itemView.setClickable(false);
        }

        private void bind() {
            // do nothing
        }
    }

    /**
     * Positions 0 to n-1 are providers and position n is the footer. For 2 providers, getItemCount
     * is 3 and position 2 binds the footer.
     */
    private class VolunteerProviderAdapter extends RecyclerView.Adapter<VolunteerProviderHolder> {
        @NonNull
        @Override
        public VolunteerProviderHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_PROVIDER:
                    return new TitleImageViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_FOOTER:
                default:
                    return new FooterViewHolder(inflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull VolunteerProviderHolder holder, int position) {
            // The cast to TitleImageViewHolder holds because getItemViewType uses the same size
            // check for the same position.
            if (position < Matches.get().getVolunteerProvidersInformational().size()) {
                VolunteerProvider volunteerProvider = Matches.get().getVolunteerProvidersInformational().get(position);

                TitleImageViewHolder holder1 = (TitleImageViewHolder) holder;

                holder1.bind(volunteerProvider);
            } else {
                FooterViewHolder holder1 = (FooterViewHolder) holder;

                holder1.bind();
            }
        }

        @Override
        public int getItemCount() {
            return Matches.get().getVolunteerProvidersInformational().size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position < Matches.get().getVolunteerProvidersInformational().size()) {
                return RECYCLER_VIEW_TYPE_PROVIDER;
            } else {
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }
}
