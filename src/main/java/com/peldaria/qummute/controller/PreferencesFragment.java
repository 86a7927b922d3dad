/*
 * Shows the settings list, which has one row: a switch for skipping the launch screen, with an
 * info button. onCreate builds the list of item ids once. Each time a view is created, an adapter
 * is made over that list, and it always builds the same title, info and switch row. The switch
 * reads and writes a boolean under a fixed key in the default shared preferences. onResume updates
 * the action bar, menu and title only when updateMoreFragment returns true.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;

import java.util.ArrayList;
import java.util.List;

public class PreferencesFragment extends BaseFragment
{
    public static final String TAG = "QM_PreferencesFragment";

    /**
     * Item id stored in mListItems and set as the row's tag in bind.
     */
    private static final int LIST_ITEM_SKIP_LAUNCH_SCREEN = 1;

    private static final int RECYCLER_VIEW_TYPE_TITLE_INFO_SWITCH = 2;

    private List<Integer> mListItems;

    private Menu mOptionsMenu;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Built in onCreate, not onCreateView, so the same list backs the adapter each time the
        // view is recreated.
        mListItems = new ArrayList<>();
        mListItems.add(LIST_ITEM_SKIP_LAUNCH_SCREEN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_list, container, false);

        RecyclerView recyclerView = v.findViewById(R.id.fragment_list_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        PreferencesAdapter adapter = new PreferencesAdapter(mListItems);
        recyclerView.setAdapter(adapter);

        SwipeRefreshLayout swipeRefreshLayout = v.findViewById(R.id.fragment_list_swipe_refresh_layout);
        swipeRefreshLayout.setEnabled(false);

        // Same pattern as other list screens: it stores the menu and clears it, and returns false
        // so no item is handled.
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

    private void updateOptionsMenu()
    {
        if ( getActivity() != null ) {
            if ( mOptionsMenu != null ) {
                mOptionsMenu.clear();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // When updateMoreFragment returns false, the action bar, menu and title are left
        // unchanged.
        if ( updateMoreFragment() ) {
            showActionBar();
            updateOptionsMenu();
            if ( getActivity() != null) {
                getActivity().setTitle(getString(R.string.preferences_fragment_title));
            }
        }
    }

    //==============================================================================================
    // VIEW HOLDERS
    //==============================================================================================

    private abstract static class PreferenceHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener
    {
        /**
         * Unlike the rows in the poll list, this base class does not register a click listener.
         * Subclasses do that themselves.
         */
        private PreferenceHolder(LayoutInflater inflater, ViewGroup container, int layoutResource)
        {
            super(inflater.inflate(layoutResource, container, false));
        }

        private void bind(int listItem)
        {
            itemView.setTag(listItem);
        }

        public void onClick(View view)
        {

        }
    }

    private class TitleInfoSwitchViewHolder extends PreferenceHolder
    {
        private final TextView mTitleTextView;

        private TitleInfoSwitchViewHolder(LayoutInflater inflater, ViewGroup container)
        {
            super(inflater, container, R.layout.list_item_title_info_switch);

            // setOnClickListener makes the view clickable, so setClickable(false) must come after
            // it to keep the row itself untappable. Only the info button and the switch take taps.
            itemView.setOnClickListener(this);
            itemView.setClickable(false);

            mTitleTextView = itemView.findViewById(R.id.list_item_title_info_switch_text_view);

            ImageButton infoButton = itemView.findViewById(R.id.list_item_title_info_switch_info_button);
            infoButton.setColorFilter(
                ResourcesCompat.getColor(
                    getResources(),
                    R.color.button_color, null),
                PorterDuff.Mode.SRC_IN);
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Informational only: the positive button has an empty handler and just closes
                    // the alert.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.skip_launch_screen_info_title));
                    builder.setMessage(getString(R.string.skip_launch_screen_info_message));
                    builder.setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    builder.show();
                }
            });
            infoButton.setClickable(true);

            SwitchCompat skipLaunchScreenSwitch = itemView.findViewById(R.id.list_item_title_info_switch_switch_button);
            skipLaunchScreenSwitch.setClickable(true);

            // The initial state is read once, when the holder is built, not in bind. It defaults
            // to false when the key has never been written.
            if ( getActivity() != null ) {
                skipLaunchScreenSwitch.setChecked(
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                                "User Default Key Preference Skip Launch Screen", false));
            }
            // Attached after setChecked, so loading the stored value does not trigger a write
            // back.
            skipLaunchScreenSwitch.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(
                                CompoundButton compoundButton, boolean enabled) {
                            if ( getActivity() != null ) {
                                // apply() writes in the background. The key must match the one
                                // read in the constructor above.
                                PreferenceManager.getDefaultSharedPreferences(getActivity())
                                        .edit()
                                        .putBoolean("User Default Key Preference Skip Launch Screen", enabled)
                                        .apply();
                            }
                        }
                    });
        }

        private void bind(int listItem)
        {
            // The base bind tags the row with its id. Only the known id gets a title, so any other
            // id would keep the layout's default text.
            super.bind(listItem);

            if ( listItem == LIST_ITEM_SKIP_LAUNCH_SCREEN ) {
                mTitleTextView.setText(getString(R.string.skip_launch_screen));
            }
        }
    }

    //==============================================================================================
    // ADAPTER
    //==============================================================================================

    private class PreferencesAdapter extends RecyclerView.Adapter<PreferenceHolder>
    {
        private final List<Integer> mListItems;

        private PreferencesAdapter(List<Integer> listItems)
        {
            mListItems = listItems;
        }

        @Override
        public PreferenceHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            // Always builds the switch row, whatever viewType is passed.
            return new TitleInfoSwitchViewHolder(inflater, viewGroup);
        }

        @Override
        public void onBindViewHolder(@NonNull PreferenceHolder holder, int position)
        {
            // Positions index straight into mListItems, since this list has no header or footer
            // rows.
            int listItem = mListItems.get(position);

            if ( listItem == LIST_ITEM_SKIP_LAUNCH_SCREEN ) {
                ((TitleInfoSwitchViewHolder)holder).bind(listItem);
            }
        }

        @Override
        public int getItemCount()
        {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            // Every row has the same type, matching the single holder class created in
            // onCreateViewHolder.
            return RECYCLER_VIEW_TYPE_TITLE_INFO_SWITCH;
        }
    }
}
