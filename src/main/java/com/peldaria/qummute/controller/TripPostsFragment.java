/*
 * Shows the user's trip posts in a RecyclerView, followed by a section for posting a new trip when
 * the current Matches criteria allow it. updateSections turns the TripPosts list and canPostTrip
 * into a flat list of integer item codes in mListItems. The inner adapter maps each code to a view
 * type and holder, and binds active posts by offsetting the adapter position into TripPosts.
 * Swiping a post left, or tapping it and choosing from the options sheet, stores that post in
 * mSelectedTripPost, which the delete, details and find-rides paths then read. onResume rebuilds
 * the menu, the sections and the adapter each time the fragment comes back to the foreground.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.EventDestination;
import com.peldaria.qummute.model.Matches;
import com.peldaria.qummute.model.TripPost;
import com.peldaria.qummute.model.TripPosts;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TripPostsFragment extends BaseFragment
{
   private static final String TAG = "QM_TripPostsFragment";
   public static final int FRAGMENT_CONTAINER_TYPE = 2;
   
   /**
    * Item codes stored in mListItems, one per row; both header codes map to the same header view
    * type in getItemViewType.
    */
   private static final int LIST_ITEM_HEADER_ACTIVE_POSTS = 1;
   private static final int LIST_ITEM_ACTIVE_POST = 2;
   private static final int LIST_ITEM_HEADER_NEW_POST = 3;
   private static final int LIST_ITEM_NEW_POST = 4;
   private static final int LIST_ITEM_FOOTER = 5;
   
   /**
    * View types used only by onCreateViewHolder; onBindViewHolder switches on the item codes above
    * instead.
    */
   private static final int RECYCLER_VIEW_TYPE_HEADER = 11;
   private static final int RECYCLER_VIEW_TYPE_ACTIVE_POST = 12;
   private static final int RECYCLER_VIEW_TYPE_NEW_POST = 14;
   private static final int RECYCLER_VIEW_TYPE_FOOTER = 15;
   
   private static final String ARGUMENT_SELECTED_EVENT_DESTINATION = "selected_event_destination";
   
   /**
    * Read from the arguments in onCreate, then passed into new posts by addTripPost and used in
    * the footer wording.
    */
   private EventDestination mSelectedEventDestination;
   /**
    * Set by a swipe or by a sheet action just before confirmTripPostDeletion, showTripPostDetails
    * or findRidesForTripPost reads it; it is not cleared afterwards.
    */
   private TripPost mSelectedTripPost;
   private Menu mOptionsMenu;
   private MenuItem mPostTripMenuButton;
   /**
    * The same list instance is handed to the adapter, so updateSections clears and refills it in
    * place rather than replacing it.
    */
   private List<Integer> mListItems;
   private RecyclerView mRecyclerView;
   private TripPostAdapter mAdapter;
   private SystemActivityDialog mSystemActivityDialog;
   private AlertDialog mDeletePostDialog;
   private BottomSheetDialog mPostOptionsSheet;
   /**
    * Pattern "MMM d" gives short dates such as "Mar 5" in the default locale for the row
    * subtitles.
    */
   private SimpleDateFormat mDateFormat;
   
   public static TripPostsFragment newInstance(EventDestination selectedEventDestination) 
   {
      Bundle args = new Bundle();
      
      // The destination travels as a Serializable argument, so onCreate can restore it if the
      // fragment is recreated.
      args.putSerializable(ARGUMENT_SELECTED_EVENT_DESTINATION, selectedEventDestination);
      
      TripPostsFragment fragment = new TripPostsFragment();
      fragment.setArguments(args);
      
      return fragment;
   }
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      
      Bundle args = getArguments();
      
      // Without arguments, mSelectedEventDestination stays null and the footer falls back to the
      // criteria's destination name.
      if (args != null) 
      {
         mSelectedEventDestination = (EventDestination)args.getSerializable(ARGUMENT_SELECTED_EVENT_DESTINATION);
      }
      
      // Created here so the list exists before onResume fills it and the adapter takes a reference
      // to it.
      mListItems = new ArrayList<>();
      mDateFormat = new SimpleDateFormat("MMM d", Locale.getDefault());
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View view = inflater.inflate(R.layout.fragment_list_view, container, false);
      
      matchActivityBackgroundColor(view);
      
      mRecyclerView = view.findViewById(R.id.fragment_list_view);
      mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

      SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.feature_data_swipe_refresh_layout);
      // Pull-to-refresh is turned off; the list changes only through updateSections and refresh.
      swipeRefreshLayout.setEnabled(false);

      // Swipe handling with no drag directions and left swipes only. Each drawing callback works
      // on a TitleSubtitleViewHolder's mForegroundView, so only that inner view slides while the
      // rest of the row stays in place. For the other holders these callbacks do nothing.
      ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT)
      {
         @Override
         public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
         {
            return false;
         }
         
         @Override
         public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState)
         {
            if (viewHolder instanceof TitleSubtitleViewHolder)
            {
               getDefaultUIUtil().onSelected(((TitleSubtitleViewHolder)viewHolder).mForegroundView);
            }
         }

         @Override
         public void onChildDrawOver(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @Nullable RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
         {
            if (viewHolder instanceof TitleSubtitleViewHolder)
            {
               getDefaultUIUtil().onDrawOver(c, recyclerView, ((TitleSubtitleViewHolder)viewHolder).mForegroundView, dX, dY, actionState, isCurrentlyActive);
            }
         }

         @Override
         public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder)
         {
            if (viewHolder instanceof TitleSubtitleViewHolder)
            {
               getDefaultUIUtil().clearView(((TitleSubtitleViewHolder)viewHolder).mForegroundView);
            }
         }

         @Override
         public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
         {
            if (viewHolder instanceof TitleSubtitleViewHolder)
            {
               getDefaultUIUtil().onDraw(c, recyclerView, ((TitleSubtitleViewHolder)viewHolder).mForegroundView, dX, dY, actionState, isCurrentlyActive);
            }
         }

         @Override
         public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction)
         {
            if (viewHolder instanceof TitleSubtitleViewHolder)
            {
               mSelectedTripPost = ((TitleSubtitleViewHolder)viewHolder).getTripPost();
               mAdapter.notifyItemChanged(viewHolder.getAdapterPosition());
               confirmTripPostDeletion();
            }
         }

         @Override
         public int convertToAbsoluteDirection(int flags, int layoutDirection)
         {
            return super.convertToAbsoluteDirection(flags, layoutDirection);
         }
      };

      new ItemTouchHelper(swipeCallback).attachToRecyclerView(mRecyclerView);
      
      // Created once per view; onDestroyView dismisses it.
      mSystemActivityDialog = new SystemActivityDialog(getActivity());

      MenuProvider menuProvider = new MenuProvider()
      {
         // Fires when the host builds its menu; the menu is stored so that onResume can rebuild
         // its items later through updateOptionsMenu.
         @Override
         public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater)
         {
            mOptionsMenu = menu;
            updateOptionsMenu();
         }

         @Override
         public boolean onMenuItemSelected(@NonNull MenuItem menuItem)
         {
            // Compared by identity with the item found in the latest inflate, because
            // updateOptionsMenu reassigns mPostTripMenuButton on every rebuild.
            if (menuItem == mPostTripMenuButton)
            {
               addTripPost();
               
               return true;
            }
            
            return false;
         }
      };

      FragmentActivity activity = requireActivity();
      // Bound to the view lifecycle, so the provider is removed when this fragment's view is
      // destroyed.
      activity.addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.CREATED);
      
      return view;
   }

   /**
    * Clears and reinflates the menu, so calls from both onCreateMenu and every onResume never
    * stack duplicate items. It does nothing until onCreateMenu has supplied mOptionsMenu.
    */
   private void updateOptionsMenu()
   {
      if (getActivity() != null && mOptionsMenu != null)
      {
         mOptionsMenu.clear();
         getActivity().getMenuInflater().inflate(R.menu.menu_list_activity_with_add_button, mOptionsMenu);
         
         mPostTripMenuButton = mOptionsMenu.findItem(R.id.list_add_button);
         
         if (mPostTripMenuButton != null)
         {
            mPostTripMenuButton.setTitle(getString(R.string.title_post_trip));
            mPostTripMenuButton.setIcon(R.drawable.icon_compass_black);
         }
         
         updateOptionMenuItems();
      }
   }
   
   /**
    * Enabled and visible always move together: the add button shows only while canPostTrip holds.
    */
   private void updateOptionMenuItems()
   {
      if (mPostTripMenuButton != null)
      {
         if (canPostTrip())
         {
            mPostTripMenuButton.setEnabled(true);
            mPostTripMenuButton.setVisible(true);
         }
         else
         {
            mPostTripMenuButton.setEnabled(false);
            mPostTripMenuButton.setVisible(false);
         }
      }
   }
   
   @Override
   public void onResume()
   {
      super.onResume();
      
      showActionBar();
      updateOptionsMenu();
      // Sections are rebuilt before updateUI so that the adapter is reset with the current item
      // list.
      updateSections();
      
      setTitle();
      updateUI();
   }

   @Override
   public void onDestroyView()
   {
      super.onDestroyView();
      // Dismissing here keeps the dialogs from outliving the view they were shown over.
      mSystemActivityDialog.dismiss();
      
      if (mDeletePostDialog != null)
      {
         mDeletePostDialog.dismiss();
      }
      
      if (mPostOptionsSheet != null)
      {
         mPostOptionsSheet.dismiss();
      }
   }

   /**
    * Reads mAdapter directly, so callers rely on onResume having already created the adapter
    * through updateAdapter.
    */
   public void refresh()
   {
      updateSections();
      mAdapter.notifyDataSetChanged();
   }
   
   /**
    * Builds the row codes in display order. With two posts and a postable trip the result is [1,
    * 2, 2, 3, 4, 5]. With no posts and nothing to post it is just [5]. The footer always comes
    * last.
    */
   private void updateSections()
   {
      List<Integer> items = new ArrayList<>();
      
      if (!TripPosts.get().getPosts().isEmpty())
      {
         items.add(LIST_ITEM_HEADER_ACTIVE_POSTS);
         
         for (TripPost post : TripPosts.get().getPosts())
         {
            items.add(LIST_ITEM_ACTIVE_POST);
         }
      }
      
      if (canPostTrip())
      {
         items.add(LIST_ITEM_HEADER_NEW_POST);
         items.add(LIST_ITEM_NEW_POST);
         
         updateOptionMenuItems();
      }
      
      items.add(LIST_ITEM_FOOTER);
      
      mListItems.clear();
      mListItems.addAll(items);
   }
   
   /**
    * True only when the criteria have both an origin and a destination and no existing post
    * matches that exact pair. For example, an existing post for the same origin and destination
    * hides both the new-post rows and the menu button.
    */
   private boolean canPostTrip()
   {
      return (Matches.get().getCriteria().haveOriginAndDestination() &&
              TripPosts.get().postWithOriginDestination(Matches.get().getCriteria().getOrigin(), Matches.get().getCriteria().getDestination()) == null);
   }
   
   /**
    * Passes no post and the event destination, the reverse of showTripPostDetails, which passes
    * the post and no destination.
    */
   private void addTripPost()
   {
      /**
       * If the user has an event destination selected, pass it to TripPostFragment to include in the new trip post.
       */
      TripPostFragment tripPostFragment = TripPostFragment.newInstance(null, mSelectedEventDestination);
      
      BottomNavActivity bottomNavActivity = (BottomNavActivity)getActivity();
      
      if (bottomNavActivity != null)
      {
         bottomNavActivity.changeFragment(tripPostFragment);
      }
   }
   
   private void confirmTripPostDeletion()
   {
      if (mSelectedTripPost != null)
      {
         // The dialog is built once and reused. Its positive button calls deleteTripPost, which
         // reads whatever mSelectedTripPost holds at that moment.
         if (mDeletePostDialog == null)
         {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            
            alertBuilder.setTitle(getString(R.string.delete_trip_post_title));
            alertBuilder.setNegativeButton(android.R.string.cancel, null);
            alertBuilder.setPositiveButton(getString(R.string.delete), (dialogInterface, id) -> deleteTripPost());

            mDeletePostDialog = alertBuilder.create();
         }
         
         // The message is reset on each call so it names the post currently selected, not the one
         // from the first swipe.
         mDeletePostDialog.setMessage(getString(R.string.delete_post_message, mSelectedTripPost.getTitle()));
         mDeletePostDialog.show();
      }
   }
   
   /**
    * Shows a progress dialog, then asks TripPosts to delete the post. The callback switches to the
    * UI thread with runOnUiThread before touching views, and does nothing once the fragment has no
    * activity.
    */
   private void deleteTripPost()
   {
      if (mSelectedTripPost != null)
      {
         mSystemActivityDialog.showDeleting(true);
         
         TripPosts.get().deleteTripPost(getActivity(),  mSelectedTripPost, (error) ->
         {
            if (getActivity() != null) 
            {
               getActivity().runOnUiThread(() ->
               {
                  mSystemActivityDialog.hide();
   
                  if (error == null)
                  {
                     // Removing the last post leaves nothing to list, so the fragment closes;
                     // otherwise the sections are rebuilt and the adapter is reset.
                     if (TripPosts.get().getPosts().isEmpty())
                     {
                        dismissFragment();
                     }
                     else
                     {
                        updateSections();
                        updateUI();
                     }
                  }
                  else
                  {
                     showOKAlert(getString(R.string.error_title), getString(R.string.delete_trip_post_error));
                  }
               });
            }
         });
      }
   }
   
   /**
    * Hands the post to the trip planner only when the rides tab is selected and its current
    * fragment is a TripPlannerFragment. dismissFragment runs in every case.
    */
   private void findRidesForTripPost()
   {
      if (mSelectedTripPost != null && getActivity() != null)
      {
         BottomNavActivity bottomNavActivity = (BottomNavActivity)getActivity();
         
         if (bottomNavActivity.ridesTabSelected())
         {
            BaseFragment tripTabFragment = bottomNavActivity.currentRidesFragment();
            
            if (tripTabFragment instanceof TripPlannerFragment)
            {
               TripPlannerFragment tripPlannerFragment = (TripPlannerFragment)tripTabFragment;
               
               tripPlannerFragment.findRidesFromTripPost(mSelectedTripPost);
            }
         }
      }
      
      dismissFragment();
   }
   
   private void showTripPostDetails()
   {
      TripPostFragment tripPostFragment = TripPostFragment.newInstance(mSelectedTripPost, null);
      
      BottomNavActivity bottomNavActivity = (BottomNavActivity)getActivity();
      
      if (bottomNavActivity != null)
      {
         bottomNavActivity.changeFragment(tripPostFragment);
      }
   }
   
   private void setTitle()
   {
      if (getActivity() != null)
      {
         getActivity().setTitle(getString(R.string.title_your_posts));
      }
   }

   private void updateUI()
   {
      updateAdapter();
   }
   
   /**
    * The isAdded guard skips the update once the fragment is detached. setAdapter runs every time,
    * which makes the RecyclerView rebind all rows from the current item list. The adapter object
    * itself is reused across calls.
    */
   private void updateAdapter()
   {
      if (isAdded())
      {
      	if (mAdapter == null)
      	{
      	   mAdapter = new TripPostAdapter(mListItems);
      	}
      	else
      	{
      	   mAdapter.setListItems(mListItems);
      	}
      	
      	mRecyclerView.setAdapter(mAdapter);
      }
   }
   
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
   
   /**
    * Base holder that inflates the given layout and registers itself as the row's click listener.
    * The empty onClick is the default for rows that ignore taps; subclasses override it.
    */
   private abstract static class TripPostHolder extends RecyclerView.ViewHolder implements View.OnClickListener
   {
      private TripPostHolder(LayoutInflater inflater, ViewGroup parent, int layoutID)
      {
         super(inflater.inflate(layoutID, parent, false));
         itemView.setOnClickListener(this);
      }
      
      @Override
      public void onClick(View view)
      {
      }
   }
   
   private class HeaderViewHolder extends TripPostHolder
   {
      private final TextView mTitleTextView;
      
      private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent)
      {
         super(inflater, parent, R.layout.list_item_header);
         
         // Headers ignore taps even though the base class registered a listener.
         itemView.setClickable(false);
         
         mTitleTextView = itemView.findViewById(R.id.list_item_header_title);
      }
      
      /**
       * Chooses the header text from the item code; any other code leaves the text as it was.
       */
      private void bind(int itemType)
      {
         switch (itemType)
         {
            case LIST_ITEM_HEADER_ACTIVE_POSTS:
               mTitleTextView.setText(getString(R.string.active_trip_posts));
               break;
            case LIST_ITEM_HEADER_NEW_POST:
               mTitleTextView.setText(getString(R.string.new_trip_post));
               break;
            default:
               break;
         }
      }
   }
   
   /**
    * The "post a trip" row; its text is fixed in the constructor, and a tap takes the same path as
    * the menu's add button.
    */
   private class TitleViewHolder extends TripPostHolder
   {
      private TitleViewHolder(LayoutInflater inflater, ViewGroup parent)
      {
         super(inflater, parent, R.layout.list_item_title);
         
         TextView titleTextView = itemView.findViewById(R.id.list_item_title);
         titleTextView.setText(getString(R.string.title_post_a_trip));
      }
      
      @Override
      public void onClick(View view)
      {
         addTripPost();
      }
      
      private void bind()
      {
      
      }
   }
   
   private class TitleSubtitleViewHolder extends TripPostHolder
   {
      private final TextView mTitleTextView;
      private final TextView mSubtitleTextView;
      private TripPost mTripPost;
      /**
       * The inner view that the swipe callbacks move and draw.
       */
      private final View mForegroundView;
      
      public TripPost getTripPost()
      {
         return mTripPost;
      }
      
      private TitleSubtitleViewHolder(LayoutInflater inflater, ViewGroup parent)
      {
         super(inflater, parent, R.layout.list_item_title_subtitle);
         
         mTitleTextView = itemView.findViewById(R.id.title_text_view);
         mSubtitleTextView = itemView.findViewById(R.id.list_item_subtitle);
         mForegroundView = itemView.findViewById(R.id.foreground_view);
      }
      
      /**
       * Builds the subtitle from the dates and the destination. A first date of Mar 5 and a last
       * date of Mar 7 give "Mar 5 - Mar 7 • " followed by the destination's cityState. A last date
       * on the same day as the first gives only "Mar 5". With no first date, only the city part is
       * shown.
       */
      private void bind(TripPost tripPost)
      {
         mTripPost = tripPost;
         
         if (mTripPost != null)
         {
            mTitleTextView.setText(mTripPost.getTitle());
            
            String dateStr = "";
            
            if (mTripPost.getFirstDate() != null)
            {
               dateStr = dateStr + mDateFormat.format(mTripPost.getFirstDate());
               
               if (mTripPost.getLastDate() != null && !Calendar.get().dateSameAsDate(mTripPost.getFirstDate(), mTripPost.getLastDate()))
               {
                  dateStr = dateStr + " - " + mDateFormat.format(mTripPost.getLastDate());
               }
            }
            
            if (!dateStr.isEmpty())
            {
               // A bullet separates the date range from the place, and is added only when there is
               // a date.
               dateStr = dateStr + " \u2022 ";
            }
            
            if (mTripPost.getDestination() != null)
            {
               dateStr = dateStr + mTripPost.getDestination().getAddress().cityState();
            }
            
            mSubtitleTextView.setText(dateStr);
         }
      }
      
      @Override
      public void onClick(View view)
      {
         // The options sheet opens only for posts with a positive id; for any other post the tap
         // does nothing. A new sheet and view are built on each tap.
         if (mTripPost != null && mTripPost.getPostId() > 0)
         {
            View bottomSheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_trip_post, mRecyclerView, false);
            LinearLayout detailsLayout = bottomSheetView.findViewById(R.id.trip_post_details);
            LinearLayout findRidesLayout = bottomSheetView.findViewById(R.id.find_rides);
            LinearLayout deleteLayout = bottomSheetView.findViewById(R.id.trip_post_delete);
            
            detailsLayout.setOnClickListener(clickView ->
            {
               // Each action copies this row's post into mSelectedTripPost and dismisses the sheet
               // before running, so the follow-up method works on the tapped post.
               mSelectedTripPost = mTripPost;
               mPostOptionsSheet.dismiss();
               showTripPostDetails();
            });
            
            findRidesLayout.setOnClickListener(clickView ->
            {
               mSelectedTripPost = mTripPost;
               mPostOptionsSheet.dismiss();
               findRidesForTripPost();
            });
            
            deleteLayout.setOnClickListener(clickView ->
            {
               mSelectedTripPost = mTripPost;
               mPostOptionsSheet.dismiss();
               confirmTripPostDeletion();
            });
   
            TextView sheetTitleTextView = bottomSheetView.findViewById(R.id.sheet_title);
            TextView sheetSubtitleTextView = bottomSheetView.findViewById(R.id.list_item_subtitle);
            TextView tripPostDetailsTextView = bottomSheetView.findViewById(R.id.trip_post_details_text);
            TextView findRidesTextView = bottomSheetView.findViewById(R.id.find_rides_text);
            TextView deleteTextView = bottomSheetView.findViewById(R.id.trip_post_delete_text);
            
            ImageView detailsImageView = bottomSheetView.findViewById(R.id.trip_post_details_image);
            ImageView findRidesImageView = bottomSheetView.findViewById(R.id.find_rides_image);
            ImageView deloteImageView = bottomSheetView.findViewById(R.id.trip_post_delete_image);
            
            sheetTitleTextView.setText(getString(R.string.trip_post_actions_sheet_title));
            sheetSubtitleTextView.setText(mTripPost.getTitle());
   
            tripPostDetailsTextView.setText(getString(R.string.details));
            findRidesTextView.setText(getString(R.string.find_rides));
            deleteTextView.setText(getString(R.string.delete));
   
            // SRC_IN keeps each icon's shape and replaces its colour with the sheet text colour,
            // so all three icons match.
            int iconColor = ResourcesCompat.getColor(getResources(), R.color.sheet_text, null);
   
            detailsImageView.setImageResource(R.drawable.icon_info_grey);
            detailsImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
   
            findRidesImageView.setImageResource(R.drawable.icon_car_grey);
            findRidesImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
   
            deloteImageView.setImageResource(R.drawable.icon_delete_grey);
            deloteImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            
            if (getActivity() != null)
            {
               mPostOptionsSheet = new BottomSheetDialog(getActivity());
               mPostOptionsSheet.setContentView(bottomSheetView);
   
               FrameLayout bottomSheet = mPostOptionsSheet.findViewById(com.google.android.material.R.id.design_bottom_sheet);
   
               if (bottomSheet != null)
               {
                  // Forces the sheet to open fully instead of stopping at its collapsed height.
                  BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
               }
            }
            
            mPostOptionsSheet.show();
         }
      }
   }
   
   /**
    * Footer row whose text is computed once, in the constructor, from the current criteria. bind
    * is empty, so a reused footer keeps the text it was created with.
    */
   private class FooterViewHolder extends TripPostHolder
   {
      private FooterViewHolder(LayoutInflater inflater, ViewGroup parent)
      {
         super(inflater, parent, R.layout.list_item_info);
         
         TextView infoTextView = itemView.findViewById(R.id.list_item_info_text);
         infoTextView.setTextSize(16.0f);
         
         if (getActivity() != null)
         {
            infoTextView.setTextColor(getActivity().getColor(R.color.textSecondary));
         }
         
         itemView.setClickable(false);
         
         String footerMessage = "";
         
         // When canPostTrip fails the footer text is empty. Otherwise it names the origin and the
         // destination, and an event name replaces the destination's display name when one is set.
         if (canPostTrip())
         {
            String destinationStr = Matches.get().getCriteria().getDestination().displayName();
            
            if (mSelectedEventDestination != null && mSelectedEventDestination.getName() != null && !mSelectedEventDestination.getName().isEmpty())
            {
               /**
                * Use the event destination's name if one was selected.
                */
               destinationStr = mSelectedEventDestination.getName();
            }

            footerMessage = getString(R.string.trip_post_rides_list_message, Matches.get().getCriteria().getOrigin().displayName(), destinationStr);
         }
         
         infoTextView.setText(footerMessage);
      }
      
      private void bind()
      {
      
      }
   }
   
   private class TripPostAdapter extends RecyclerView.Adapter<TripPostHolder>
   {
      /**
       * Holds a reference to the fragment's list, not a copy, so changes made in updateSections
       * show up in getItemCount and binding.
       */
      List<Integer> mListItems;
      
      public void setListItems(List<Integer> listItems)
      {
         mListItems = listItems;
      }
      
      private TripPostAdapter(List<Integer> listItems)
      {
         mListItems = listItems;
      }
      
      @Override
      public int getItemViewType(int position)
      {
         // Unknown codes fall back to the footer type, which matches the default branch of
         // onCreateViewHolder.
         switch (mListItems.get(position))
         {
            case LIST_ITEM_HEADER_ACTIVE_POSTS:
            case LIST_ITEM_HEADER_NEW_POST:
               return RECYCLER_VIEW_TYPE_HEADER;
            case LIST_ITEM_ACTIVE_POST:
               return RECYCLER_VIEW_TYPE_ACTIVE_POST;
            case LIST_ITEM_NEW_POST:
               return RECYCLER_VIEW_TYPE_NEW_POST;
            case LIST_ITEM_FOOTER:
               return RECYCLER_VIEW_TYPE_FOOTER;
            default:
               return RECYCLER_VIEW_TYPE_FOOTER;
         }
      }
      
      @NonNull
      @Override
      public TripPostHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
      {
         LayoutInflater inflater = LayoutInflater.from(getActivity());
         
         switch (viewType)
         {
            case RECYCLER_VIEW_TYPE_HEADER:
               return new HeaderViewHolder(inflater, parent);
            case RECYCLER_VIEW_TYPE_ACTIVE_POST:
               return new TitleSubtitleViewHolder(inflater, parent);
            case RECYCLER_VIEW_TYPE_NEW_POST:
               return new TitleViewHolder(inflater, parent);
            case RECYCLER_VIEW_TYPE_FOOTER:
            default:
               return new FooterViewHolder(inflater, parent);
         }
      }
      
      @Override
      public void onBindViewHolder(@NonNull TripPostHolder holder, int position)
      {
         int itemType = mListItems.get(position);
         // Active posts start right after the single header at position 0, so position 1 maps to
         // post index 0 and position 3 to index 2. Post rows exist only when the list is
         // non-empty, and the range check yields null outside it.
         int listPosition = position - 1;
         
         switch (itemType)
         {
            case LIST_ITEM_ACTIVE_POST:
               TripPost tripPost = (listPosition >= 0 && listPosition < TripPosts.get().getPosts().size()) ? TripPosts.get().getPosts().get(listPosition) : null;
               ((TitleSubtitleViewHolder)holder).bind(tripPost);
               break;
            case LIST_ITEM_HEADER_ACTIVE_POSTS:
            case LIST_ITEM_HEADER_NEW_POST:
               ((HeaderViewHolder)holder).bind(itemType);
               break;
            case LIST_ITEM_NEW_POST:
               ((TitleViewHolder)holder).bind();
               break;
            case LIST_ITEM_FOOTER:
               ((FooterViewHolder)holder).bind();
               break;
            default:
               break;
         }
      }
      
      @Override
      public int getItemCount()
      {
         // Row count equals the number of item codes, which is never below one because
         // updateSections always adds the footer.
         return mListItems.size();
      }
   }
}
