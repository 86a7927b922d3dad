/*
 * Shows a list of trip types the user can pick from, then hands the chosen type to the trip
 * planner. onCreate builds the row list: commute first, then the event/destination and one-time
 * rows only when Branding enables them, and a footer last. onCreateView sets up the RecyclerView,
 * turns off pull-to-refresh and registers a menu provider. onResume sets the title and attaches
 * the adapter, which turns each row code into a view type and a holder. Tapping a title row shows
 * a check mark, converts the row to a planner trip-type number, passes it to the current
 * TripPlannerFragment if the rides tab shows one, and then calls dismissFragment.
 */
package com.peldaria.qummute.controller;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;

import java.util.ArrayList;
import java.util.List;

public class TripTypeFragment extends BaseFragment
{
    /**
     * Value handed out by getFragmentContainerType.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    private static final String TAG = "QM_TripTypeFragment";

    /**
     * View-type codes returned by getItemViewType; the adapter maps the LIST_ITEM codes below onto
     * these.
     */
    private static final int RECYCLER_VIEW_TYPE_COMMUTE = 7;
    private static final int RECYCLER_VIEW_TYPE_EVENT_DESTINATION = 8;
    private static final int RECYCLER_VIEW_TYPE_ONE_TIME = 9;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 10;

    /**
     * Row codes stored in mListItems; the footer code is also the fallback for any unknown code in
     * getItemViewType.
     */
    private static final int LIST_ITEM_COMMUTE = 1;
    private static final int LIST_ITEM_EVENT_DESTINATION = 2;
    private static final int LIST_ITEM_ONE_TIME = 3;
    private static final int LIST_ITEM_FOOTER = 6;

    /**
     * Filled once in onCreate and passed by reference to the adapter, so the adapter reads this
     * same list.
     */
    private List<Integer> mListItems;

    /**
     * Set by the menu provider; stays null until onCreateMenu runs, which is why updateOptionsMenu
     * checks it.
     */
    private Menu mOptionsMenu;

    private RecyclerView mRecyclerView;
    private TripTypeAdapter mAdapter;

    public TripTypeFragment()
    {
        // Required empty public constructor
    }

    /**
     * No arguments are stored; the rows depend only on Branding at onCreate time.
     */
    public static TripTypeFragment newInstance()
    {
        TripTypeFragment fragment = new TripTypeFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Order of adds is display order: with both Branding flags on the list is [1, 2, 3, 6],
        // with both off it is [1, 6].
        mListItems = new ArrayList<>();

        mListItems.add(LIST_ITEM_COMMUTE);
        if (Branding.get(getActivity()).isEventsDestinations())
        {
            mListItems.add(LIST_ITEM_EVENT_DESTINATION);
        }
        if (Branding.get(getActivity()).isOneTimeTrips())
        {
            mListItems.add(LIST_ITEM_ONE_TIME);
        }
        mListItems.add(LIST_ITEM_FOOTER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_basic_list, container, false);

        // Match the activity's background color
        matchActivityBackgroundColor(view);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Disabled pull to refresh
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.pull_to_refresh);
        swipeRefreshLayout.setEnabled(false);

        // Bound to the view lifecycle at CREATED, so the provider goes away with the view;
        // onMenuItemSelected returns false, so no menu item is handled here.
        requireActivity().addMenuProvider(new MenuProvider()
        {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater)
            {
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem)
            {
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);
        return view;
    }

    /**
     * Runs from both onCreateMenu and onResume, because either can come first; clearing removes
     * every item, so this screen shows no options.
     */
    private void updateOptionsMenu()
    {
        // Without a activity object, might as well skip this
        // Also make sure the menu has been created
        if (getActivity() != null && mOptionsMenu != null) {mOptionsMenu.clear();}
    }

    @Override
    public void onResume()
    {
        super.onResume();

        showActionBar();

        updateOptionsMenu();

        // Set activity title
        setTitle();

        updateUI();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    private void setTitle()
    {
        if (getActivity() != null)
        {
            getActivity().setTitle(getString(R.string.trip_type));
        }
    }

    private void updateUI()
    {
        updateAdapter();
    }

    /**
     * Skipped when the fragment is not attached. The adapter is built once and reused, but set on
     * mRecyclerView on every resume, because a recreated view brings a new RecyclerView.
     */
    private void updateAdapter()
    {
        if (isAdded()) {
            if (mAdapter == null)
            {
                mAdapter = new TripTypeAdapter(mListItems);
            }
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    private class TripTypeAdapter extends RecyclerView.Adapter<TripTypeHolder>
    {
        List<Integer> mListItems;

        private TripTypeAdapter(List<Integer> listItems)
        {
            mListItems = listItems;
        }

        @Override
        public TripTypeHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            // viewType comes from getItemViewType; the three title types share one holder class,
            // and every other type gets a footer holder.
            switch (viewType)
            {
                case RECYCLER_VIEW_TYPE_COMMUTE:
                case RECYCLER_VIEW_TYPE_EVENT_DESTINATION:
                case RECYCLER_VIEW_TYPE_ONE_TIME:
                    return new TitleImageViewHolder(layoutInflater, parent);
                default:
                    return new FooterViewHolder(layoutInflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(TripTypeHolder holder, int position)
        {
            int listItem = mListItems.get(position);

            // The casts hold because getItemViewType maps each row code to the type that created
            // this holder.
            switch (listItem)
            {
                case LIST_ITEM_COMMUTE:
                case LIST_ITEM_EVENT_DESTINATION:
                case LIST_ITEM_ONE_TIME:
                    TitleImageViewHolder titleHolder = (TitleImageViewHolder) holder;
                    titleHolder.bind(listItem);
                    break;
                case LIST_ITEM_FOOTER:
                    FooterViewHolder footerHolder = (FooterViewHolder) holder;
                    footerHolder.bind();
                    break;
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
            int viewType;

            // Example: row code 2 gives view type 8, code 6 gives 10, and any unknown code also
            // gives 10.
            switch (mListItems.get(position))
            {
                case LIST_ITEM_COMMUTE:
                    viewType = RECYCLER_VIEW_TYPE_COMMUTE;
                    break;
                case LIST_ITEM_EVENT_DESTINATION:
                    viewType = RECYCLER_VIEW_TYPE_EVENT_DESTINATION;
                    break;
                case LIST_ITEM_ONE_TIME:
                    viewType = RECYCLER_VIEW_TYPE_ONE_TIME;
                    break;
                case LIST_ITEM_FOOTER:
                default:
                    viewType = RECYCLER_VIEW_TYPE_FOOTER;
                    break;
            }

            return viewType;
        }
    }

    /**
     * The viewType parameter is a layout resource id, not a RecyclerView view type. The holder
     * registers itself as the click listener; the default onClick does nothing, so footer rows
     * ignore taps.
     */
    private abstract static class TripTypeHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private TripTypeHolder(LayoutInflater inflater, ViewGroup parent, int viewType)
        {
            super(inflater.inflate(viewType, parent, false));

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {}
    }

    private class TitleImageViewHolder extends TripTypeHolder
    {
        private int mListItem;

        private final TextView mTitleTextView;
        private final ImageView mCheckImageView;

        /**
         * Set on the first tap and never reset in this holder, so further taps while the dismissal
         * is pending post nothing.
         */
        private boolean mDismissingView;

        private TitleImageViewHolder(LayoutInflater inflater, ViewGroup parent)
        {
            super(inflater, parent, R.layout.list_item_title_image);

            mTitleTextView = (TextView)itemView.findViewById(R.id.title);

            // The check icon is tinted and kept invisible, but still takes space, until the row is
            // tapped.
            mCheckImageView = (ImageView)itemView.findViewById(R.id.check);
            mCheckImageView.setImageResource(R.drawable.ic_ok_as_list_icon);
            mCheckImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.saved_location_marker_icon_color, null), PorterDuff.Mode.SRC_IN);
            mCheckImageView.setVisibility(View.INVISIBLE);
        }

        private void bind(int listItem)
        {
            // Kept for onClick, which converts it to a planner trip type.
            mListItem = listItem;

            switch (listItem)
            {
                case LIST_ITEM_COMMUTE:
                    mTitleTextView.setText(getString(R.string.commute));
                    break;
                case LIST_ITEM_EVENT_DESTINATION:
                    mTitleTextView.setText(getString(R.string.event_or_destination));
                    break;
                case LIST_ITEM_ONE_TIME:
                    mTitleTextView.setText(getString(R.string.one_time));
                    break;
            }
        }

        @Override
        public void onClick(View view)
        {
            if (!mDismissingView)
            {
                mDismissingView = true;
                mCheckImageView.setVisibility(View.VISIBLE);

                // Trip type passed to the trip planner (0 means none)
                final int selectedType;

                // The planner numbering differs from the row codes: commute 1 to 1,
                // event/destination 2 to 3, one-time 3 to 2; anything else becomes 0.
                switch (mListItem)
                {
                    case LIST_ITEM_COMMUTE:
                        selectedType = 1;
                        break;
                    case LIST_ITEM_EVENT_DESTINATION:
                        selectedType = 3;
                        break;
                    case LIST_ITEM_ONE_TIME:
                        selectedType = 2;
                        break;
                    default:
                        selectedType = 0;
                        break;
                }

                // A Handler created without a looper uses the current thread's looper, here the UI
                // thread of the click. The runnable runs after this click handler returns.
                new Handler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // With no activity or a type of 0 the planner is not updated, but the
                        // fragment is still dismissed.
                        if (getActivity() != null && selectedType != 0)
                        {
                            // The cast assumes the host activity is always a BottomNavActivity.
                            BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
                            if (bottomNavActivity.ridesTabSelected())
                            {
                                BaseFragment fragment = bottomNavActivity.currentRidesFragment();

                                // Only a TripPlannerFragment showing on the rides tab receives the
                                // type; the other three arguments are passed as null.
                                if (fragment instanceof TripPlannerFragment)
                                {
                                    ((TripPlannerFragment) fragment).updateTripType(selectedType, null, null, null);
                                }
                            }
                        }

                        dismissFragment();
                    }
                });
            }
        }
    }

    private class FooterViewHolder extends TripTypeHolder
    {
        /**
         * setOnClickListener in the base constructor makes the view clickable, so clickability is
         * cleared afterwards; reversing the order would leave the footer clickable.
         */
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent)
        {
            super(inflater, parent, R.layout.list_item_footer);
            itemView.setClickable(false);
        }

        private void bind() {}
    }

    /**
     * Returns this fragment's log tag.
     */
    @Override
    public String getTAG()
    {
        return TAG;
    }

    @Override
    public int getFragmentContainerType()
    {
        return FRAGMENT_CONTAINER_TYPE;
    }
}
