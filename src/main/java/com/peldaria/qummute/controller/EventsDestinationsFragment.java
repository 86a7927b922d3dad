/*
 * Shows a picker of upcoming events, recurring destinations and, when branding allows one-time
 * trips, a "someplace else" choice. onCreate turns the EventsDestinations singleton into a flat
 * list of ListItem entries, once, so later changes to that data only appear in a new fragment. The
 * adapter maps each ListItem type to a view type and a holder class. A tap on an event,
 * destination or "someplace else" row sets mDismissingView, shows a check mark and posts
 * saveSelection, which updates the trip planner in the rides tab and then dismisses the screen.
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

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.EventDestination;
import com.peldaria.qummute.model.EventsDestinations;

import java.util.ArrayList;
import java.util.List;

public class EventsDestinationsFragment extends BaseFragment {

    private static final String TAG = "QM_EventsDestFragment";

    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    // Recycler View
    private static final int RECYCLER_VIEW_TYPE_HEADER = 10;
    /**
     * Layout kinds. Several list-item kinds share one layout; for example, all three headers use
     * RECYCLER_VIEW_TYPE_HEADER.
     */
    private static final int RECYCLER_VIEW_TYPE_NO_EVENT_OR_DESTINATION = 11;
    private static final int RECYCLER_VIEW_TYPE_EVENT_DESTINATION = 12;
    private static final int RECYCLER_VIEW_TYPE_SOMEPLACE_ELSE = 13;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 14;

    // List items
    private static final int LIST_ITEM_HEADER_EVENTS = 1;
    /**
     * Content kinds kept in ListItem.type. onBindViewHolder switches on these to pick the text or
     * record to bind.
     */
    private static final int LIST_ITEM_HEADER_DESTINATIONS = 2;
    private static final int LIST_ITEM_HEADER_SOMEPLACE_ELSE = 3;
    private static final int LIST_ITEM_NO_EVENTS = 4;
    private static final int LIST_ITEM_EVENT = 5;
    private static final int LIST_ITEM_NO_DESTINATIONS = 6;
    private static final int LIST_ITEM_DESTINATION = 7;
    private static final int LIST_ITEM_SOMEPLACE_ELSE = 8;
    private static final int LIST_ITEM_FOOTER = 9;

    // Data
    private List<ListItem> mListItems;
    private Menu mOptionsMenu;
    /**
     * Starts false and is set true by the first tap on a selectable row. Nothing in this class
     * resets it, so later taps are ignored while the dismissal is pending.
     */
    private boolean mDismissingView;

    // Recycler view
    private RecyclerView mRecyclerView;
    private EventDestinationAdaptor mAdapter;

    /**
     * No arguments are needed; every row is read from the EventsDestinations and Branding
     * singletons in onCreate.
     */
    public static EventsDestinationsFragment newInstance() {
        return new EventsDestinationsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Builds the rows in display order. For example, 2 events, 0 destinations and one-time
        // trips on give 8 items: events header, event, event, destinations header, no-destinations
        // message, empty header, "someplace else" row, footer.
        mListItems = new ArrayList<>();
        // Add events header
        mListItems.add(new ListItem(LIST_ITEM_HEADER_EVENTS, null));

        // Upcoming Events
        if (!EventsDestinations.get().getEvents().isEmpty()) {
            for (EventDestination event : EventsDestinations.get().getEvents()) {
                // Add event records
                mListItems.add(new ListItem(LIST_ITEM_EVENT, event));
            }
        } else {
            // No events message
            mListItems.add(new ListItem(LIST_ITEM_NO_EVENTS, null));
        }

        // Recurring Destinations
        mListItems.add(new ListItem(LIST_ITEM_HEADER_DESTINATIONS, null));

        if (!EventsDestinations.get().getDestinations().isEmpty()) {
            for (EventDestination destination : EventsDestinations.get().getDestinations()) {
                // Add destination records
                mListItems.add(new ListItem(LIST_ITEM_DESTINATION, destination));
            }
        } else {
            // No destinations message
            mListItems.add(new ListItem(LIST_ITEM_NO_DESTINATIONS, null));
        }

        // Someplace else
        if (Branding.get(getActivity()).isOneTimeTrips()) {
            // The "someplace else" section is a header bound to an empty title, then one
            // selectable row.
            mListItems.add(new ListItem(LIST_ITEM_HEADER_SOMEPLACE_ELSE, null));
            mListItems.add(new ListItem(LIST_ITEM_SOMEPLACE_ELSE, null));
        }

        // Footer
        mListItems.add(new ListItem(LIST_ITEM_FOOTER, null));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_outer_recyclerview,
                container,
                false);

        matchActivityBackgroundColor(view);

        // Recycler View
        mRecyclerView = (RecyclerView)view.findViewById(R.id.fragment_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // SwipeRefreshLayout
        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        // The list is built once in onCreate, so pull-to-refresh is turned off.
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
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return view;
    }

    /**
     * Clears every menu item. It is called from both onCreateMenu and onResume, because either may
     * come first.
     */
    private void updateOptionsMenu() {
        // Set menu to proper state
        if (getActivity() != null && mOptionsMenu != null) {
            mOptionsMenu.clear();
        }
    }

    /**
     * Clears the menu again, sets the title and attaches the adapter each time the screen returns.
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

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Requires the host activity to be a BottomNavActivity, because of the cast. The planner is
     * updated only when the rides tab is selected and its current fragment is a
     * TripPlannerFragment. A record with a location goes to selectEventDestination; null, or a
     * record whose location is null, takes the "someplace else" branch. In every case the screen
     * is dismissed afterwards.
     */
    private void saveSelection(EventDestination selectedEventDestination) {
        // Update trip planner
        if (getActivity() != null) {
            BottomNavActivity activity = (BottomNavActivity)getActivity();
            if (activity.ridesTabSelected()) {
                BaseFragment fragment = activity.currentRidesFragment();
                if (fragment instanceof TripPlannerFragment) {
                    TripPlannerFragment tripPlannerFragment = (TripPlannerFragment)fragment;

                    // Set event or destination
                    if (selectedEventDestination != null && selectedEventDestination.getLocation() != null) {
                        tripPlannerFragment.selectEventDestination(selectedEventDestination);
                    } else {
                        // Set to someplace else
                        tripPlannerFragment.updateTripType(2, null, null, null);
                    }
                }
            }
        }

        // Dismiss this fragment
        dismissFragment();
    }

    private void setTitle() {
        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.rides_event_info_title));
        }
    }

    private void updateUI() {
        updateAdapter();
    }

    /**
     * The adapter is built once from mListItems, which never changes after onCreate, so later
     * resumes only reattach it.
     */
    private void updateAdapter() {
        if (isAdded()) {
            if (mAdapter == null) {
                mAdapter = new EventDestinationAdaptor(mListItems);
            }

            mRecyclerView.setAdapter(mAdapter);
        }
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    @Override
    public int getFragmentContainerType() { return FRAGMENT_CONTAINER_TYPE; }

    /**
     * One row of the list. eventDestination is set only for LIST_ITEM_EVENT and
     * LIST_ITEM_DESTINATION and is null for headers, messages, "someplace else" and the footer.
     */
    private static class ListItem {
        int type;
        EventDestination eventDestination;

        ListItem(int type, EventDestination eventDestination) {
            this.type = type;
            this.eventDestination = eventDestination;
        }
    }

    /**
     * Every holder registers itself as its row's click listener. Only subclasses that override
     * onClick act on a tap; the rest keep this empty method.
     */
    private static abstract class EventDestinationHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private EventDestinationHolder(LayoutInflater inflater, ViewGroup parent, int resId) {
            super(inflater.inflate(resId, parent, false));

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Child classes override this
        }

    }

    /**
     * Section title row with clicks turned off. Its text comes from bind, so one holder class
     * serves all three headers.
     */
    private class HeaderViewHolder extends EventDestinationHolder {

        private final TextView mTitleTextView;

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_header);

            // View
            mTitleTextView = itemView.findViewById(R.id.text_view_title);

            // Disable clicks
            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
        }

        private void bind(String title) {
            mTitleTextView.setText(title);
        }

    }

    /**
     * Used for both events and destinations. Events fill the title and subtitle views;
     * destinations fill only the single-line title. Each branch blanks the other branch's views,
     * so a recycled holder shows no text left over from the other kind.
     */
    private class TitleSubtitleIconImageViewHolder extends EventDestinationHolder {

        private final TextView mTitleSingleLineTextView;
        private final TextView mTitleTextView;
        private final TextView mSubtitleTextView;
        private final ImageView mIconImageView;
        private final ImageView mCheckImageView;

        // Data
        private EventDestination mEventDestination;

        private TitleSubtitleIconImageViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title_subtitle_icon_image);

            // Views
            mTitleSingleLineTextView = itemView.findViewById(R.id.title_single_line_text_view);
            mTitleTextView = itemView.findViewById(R.id.title_text_view);
            mSubtitleTextView = itemView.findViewById(R.id.subtitle_text_view);
            mIconImageView = itemView.findViewById(R.id.icon_image_view);
            mCheckImageView = itemView.findViewById(R.id.image_view_check);

            // Check view
            mCheckImageView.setImageResource(R.drawable.ic_check_outline_24dp);
            mCheckImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorGreen, null), PorterDuff.Mode.SRC_IN);
            mCheckImageView.setVisibility(View.INVISIBLE);
        }

        private void bind(EventDestination eventDestination) {
            // Assigned before the null check, so a null record also clears what onClick will send.
            mEventDestination = eventDestination;

            if(eventDestination != null) {
                itemView.setTag(eventDestination);

                // Update text views
                int type = eventDestination.getType();
                // Event
                if (type == EventDestination.TYPE_EVENT) {
                    mTitleSingleLineTextView.setText("");
                    mTitleTextView.setText(eventDestination.getName());
                    String address = "";
                    // The subtitle joins the dates and the city/state with "  •  ", and drops the
                    // separator when either part is empty. For example, dates "D" and address "A"
                    // give "D  •  A"; dates "D" with no address give just "D".
                    String eventDateTimes = eventDestination.eventDatesString();
                    // The address stays empty when the record has no location or no address, so no
                    // city/state part is added.
                    if (eventDestination.getLocation() != null && eventDestination.getLocation().getAddress() != null) {
                        address = eventDestination.getLocation().getAddress().cityState();
                    }
                    String subtitleText = "";
                    if (!eventDateTimes.isEmpty()) {
                        subtitleText = subtitleText + eventDateTimes;
                    }
                    if (!address.isEmpty()) {
                        if (!subtitleText.isEmpty()) {
                            subtitleText = subtitleText + "  •  ";
                        }
                        subtitleText = subtitleText + address;
                    }
                    mSubtitleTextView.setText(subtitleText);

                    // Update icon image
                    mIconImageView.setImageResource(R.drawable.ic_rides_event);
                } else {
                    // Any type other than TYPE_EVENT is shown as a destination: its name on one
                    // line, with the other two text views blanked.
                    mTitleSingleLineTextView.setText(eventDestination.getName());
                    mTitleTextView.setText("");
                    mSubtitleTextView.setText("");

                    // Update icon image
                    mIconImageView.setImageResource(R.drawable.ic_location_dest_outline_24dp);
                }
            }
        }

        /**
         * The guard lets only the first tap on any selectable row take effect. Posting to a
         * Handler runs saveSelection after this click callback returns, on the same thread's
         * looper, once the check mark's visibility has been changed.
         */
        @Override
        public void onClick(View v) {
            // Check dismissing
            if (!mDismissingView) {
                mDismissingView = true;

                // Update icons
                mCheckImageView.setVisibility(View.VISIBLE);

                Handler handler = new Handler();
                handler.post(() -> {
                    // Save selection
                    saveSelection(mEventDestination);
                });
            }
        }

    }

    /**
     * Shows the "no events" or "no destinations" message. It keeps the base no-op onClick, so
     * tapping it selects nothing.
     */
    private class TitleViewHolder extends EventDestinationHolder {

        private final TextView mTitleTextView;

        private TitleViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title_only);

            // View
            mTitleTextView = itemView.findViewById(R.id.title_text_view);
        }

        private void bind(String title) {
            mTitleTextView.setText(title);
        }

    }

    /**
     * The one "someplace else" row; its check mark stays hidden until it is tapped.
     */
    private class TitleImageViewHolder extends EventDestinationHolder {

        private final TextView mTitleTextView;
        private final ImageView mCheckImageView;

        private TitleImageViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title_image);

            // Views
            mTitleTextView = itemView.findViewById(R.id.title_text_view);
            mCheckImageView = itemView.findViewById(R.id.image_view_check);

            // Check view
            mCheckImageView.setImageResource(R.drawable.ic_check_outline_24dp);
            mCheckImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorGreen, null), PorterDuff.Mode.SRC_IN);
            mCheckImageView.setVisibility(View.INVISIBLE);

        }

        /**
         * The text is set on every bind from a fixed string, so the row needs no data.
         */
        private void bind() {
            mTitleTextView.setText(getString(R.string.someplace_else));
        }

        /**
         * Same first-tap guard as the event rows, but it posts null, which sends saveSelection
         * into its "someplace else" branch.
         */
        @Override
        public void onClick(View v) {
            // Check dismissing
            if (!mDismissingView) {
                mDismissingView = true;

                // Update icons
                mCheckImageView.setVisibility(View.VISIBLE);

                Handler handler = new Handler();
                handler.post(() -> {
                    // Save selection
                    saveSelection(null);
                });
            }
        }
    }

    /**
     * Closing row with clicks turned off; it is never bound to data.
     */
    private class FooterViewHolder extends EventDestinationHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);

            itemView.setClickable(false);

        }

        private void bind() {
        }

    }

    /**
     * Holds the same list object as the fragment, so the number of rows and their order are fixed
     * when onCreate runs.
     */
    private class EventDestinationAdaptor extends RecyclerView.Adapter<EventDestinationHolder> {

        List<ListItem> mListItems;

        private EventDestinationAdaptor(List<ListItem> listItems) {
            mListItems = listItems;
        }

        @Override
        public EventDestinationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_HEADER:
                    return new HeaderViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_NO_EVENT_OR_DESTINATION:
                    return new TitleViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_EVENT_DESTINATION:
                    return new TitleSubtitleIconImageViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_SOMEPLACE_ELSE:
                    return new TitleImageViewHolder(inflater, parent);
                default:
                    return new FooterViewHolder(inflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(EventDestinationHolder holder, int position) {
            // Each cast below relies on getItemViewType having built the matching holder. For
            // example, LIST_ITEM_NO_DESTINATIONS maps to
            // RECYCLER_VIEW_TYPE_NO_EVENT_OR_DESTINATION, which onCreateViewHolder builds as a
            // TitleViewHolder.
            ListItem listItem = mListItems.get(position);

            switch(listItem.type) {
                case LIST_ITEM_HEADER_EVENTS:
                    ((HeaderViewHolder)holder).bind(getString(R.string.upcoming_events));
                    break;
                case LIST_ITEM_NO_EVENTS:
                    ((TitleViewHolder)holder).bind(getString(R.string.no_upcoming_events));
                    break;
                case LIST_ITEM_EVENT:
                    ((TitleSubtitleIconImageViewHolder)holder).bind(listItem.eventDestination);
                    break;
                case LIST_ITEM_HEADER_DESTINATIONS:
                    ((HeaderViewHolder)holder).bind(getString(R.string.recurring_destinations));
                    break;
                case LIST_ITEM_NO_DESTINATIONS:
                    ((TitleViewHolder)holder).bind(getString(R.string.no_recurring_destinations));
                    break;
                case LIST_ITEM_DESTINATION:
                    ((TitleSubtitleIconImageViewHolder)holder).bind(listItem.eventDestination);
                    break;
                case LIST_ITEM_HEADER_SOMEPLACE_ELSE:
                    ((HeaderViewHolder)holder).bind("");
                    break;
                case LIST_ITEM_SOMEPLACE_ELSE:
                    ((TitleImageViewHolder)holder).bind();
                    break;
                case LIST_ITEM_FOOTER:
                // Any unrecognised type is bound as a footer, the same fallback getItemViewType
                // and onCreateViewHolder use.
                default:
                    ((FooterViewHolder)holder).bind();
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Many-to-one mapping from content kind to layout kind; it must stay in step with the
            // casts in onBindViewHolder.
            ListItem listItem = mListItems.get(position);

            switch(listItem.type) {
                case LIST_ITEM_HEADER_EVENTS:
                case LIST_ITEM_HEADER_DESTINATIONS:
                case LIST_ITEM_HEADER_SOMEPLACE_ELSE:
                    return RECYCLER_VIEW_TYPE_HEADER;
                case LIST_ITEM_NO_EVENTS:
                case LIST_ITEM_NO_DESTINATIONS:
                    return RECYCLER_VIEW_TYPE_NO_EVENT_OR_DESTINATION;
                case LIST_ITEM_EVENT:
                case LIST_ITEM_DESTINATION:
                    return RECYCLER_VIEW_TYPE_EVENT_DESTINATION;
                case LIST_ITEM_SOMEPLACE_ELSE:
                    return RECYCLER_VIEW_TYPE_SOMEPLACE_ELSE;
                case LIST_ITEM_FOOTER:
                default:
                    return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }
    }

}
