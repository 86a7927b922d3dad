/*
 * Builds the wallet screen from the shared list layout, with pull-to-refresh turned off and the
 * progress bar showing from view creation. On each resume, and only when BaseFragment's
 * updateMeFragment returns true, it shows the action bar, empties the menu, sets the title and
 * runs updateUI. updateUI hides the progress bar and puts a fixed string in the empty-list text
 * view. No adapter is set on the recycler view.
 */
package com.peldaria.qummute.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;

public class WalletFragment extends BaseFragment {
    private static final String TAG = "QM_WalletFragment";

    private Menu mOptionsMenu;

    private ProgressBar mRecyclerProgressBar;
    private TextView mEmptyListTextView;

    public static WalletFragment newInstance() {
        // The bundle stays empty; nothing reads arguments here.
        Bundle args = new Bundle();

        WalletFragment fragment = new WalletFragment();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gray_item_list, container, false);

        matchActivityBackgroundColor(v);

        RecyclerView recyclerView = v.findViewById(R.id.qm_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        final SwipeRefreshLayout swipeLayout = v.findViewById(R.id.qm_swipe_container);
        swipeLayout.setEnabled(false);

        mEmptyListTextView = v.findViewById(R.id.qm_empty_text);

        mRecyclerProgressBar = v.findViewById(R.id.qm_progressBar_recyclerView);
        // Stays visible until updateProgressBar runs from a resume that updateMeFragment allows.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        // Used only to clear the menu; returning false leaves every item to other handlers.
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

    private void updateOptionsMenu() {
        if (getActivity() != null
                && mOptionsMenu != null) {
            mOptionsMenu.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // When updateMeFragment returns false, none of the refresh runs, and the progress bar
        // stays as it was.
        if (updateMeFragment()) {
            showActionBar();

            updateOptionsMenu();
            setTitle();
            updateUI();
        }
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
        // Checks updateMeFragment again, so the title is set only when the screen is allowed to
        // update.
        if (updateMeFragment()
                && getActivity() != null) {
            getActivity().setTitle(getString(R.string.title_wallet));
        }
    }

    private void updateUI() {
        updateProgressBar();
    }

    /**
     * Hides the progress bar and sets the text of qm_empty_text to the not_implemented_message
     * string.
     */
    private void updateProgressBar() {
        mRecyclerProgressBar.setVisibility(View.INVISIBLE);

        mEmptyListTextView.setText(getString(R.string.not_implemented_message));
    }
}
