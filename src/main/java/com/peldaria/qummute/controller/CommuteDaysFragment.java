/*
 * Lists seven day rows plus a spacer; tapping a row flips its check mark and adds or removes that
 * day number in mSelectedCommuteDays. The starting selection comes from newInstance's arguments.
 * Save hands the list to a ProfileFragment found by its tag, or failing that to a
 * RidesCriteriaFragment, and then dismisses this fragment. Setting the adapter waits while an
 * enter or exit animation runs: updateAdapter only sets mRefreshAdapter, and the animation
 * listener replays it at the end. The row holders are inner classes that read and write the
 * fragment's list and change flag directly.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Calendar;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user tick days 0 to 6. On save, the list goes back to the ProfileFragment or
 * RidesCriteriaFragment found by its tag.
 */
public class CommuteDaysFragment extends BaseFragment {
	private static final String TAG = "QM_CommuteDaysFragment";
	/**
	 * Reported to the base class through getFragmentContainerType.
	 */
	public static final int FRAGMENT_CONTAINER_TYPE = 3;
	/**
	 * Positions 0 to 6 use the title type; every other position uses the footer type.
	 */
	private static final int RECYCLER_VIEW_TYPE_TITLE = 1;
	private static final int RECYCLER_VIEW_TYPE_FOOTER = 4;
	
	private static final String ARGUMENT_SELECTED_COMMUTE_DAYS = "selected_commute_days";
	
	/**
	 * Kept from onCreateMenu so updateOptionsMenu can clear and refill it later, including on
	 * resume.
	 */
	private Menu mOptionsMenu;
	private MenuItem mSaveMenuItem;
	
	private RecyclerView mRecyclerView;
	private CommuteDayAdapter mAdapter;

	/**
	 * Set when updateAdapter runs during an animation, so that onAnimationEnd repeats the call.
	 */
	private boolean mRefreshAdapter;

	/**
	 * Day numbers 0 to 6, kept in the order they were passed in or ticked, not sorted.
	 */
	private List<Integer> mSelectedCommuteDays;
	/**
	 * Becomes true on any tap, even one that undoes an earlier tap; while it is false, save sends
	 * nothing back.
	 */
	private boolean mChangedCommuteDays;
	
	/**
	 * True only between the start and end callbacks of this fragment's own transition animation.
	 */
	private boolean mFragmentAnimating;
	
	public static CommuteDaysFragment newInstance(final List<Integer> selectedCommuteDays) {
		// Passes the currently selected commute days

		final Bundle args = new Bundle();
		
		// Null or empty lists store no key, and onCreate then starts from a new empty list; the
		// copy is an ArrayList because onCreate casts to that type.
		if(selectedCommuteDays != null && selectedCommuteDays.isEmpty() == false) {
			args.putSerializable(ARGUMENT_SELECTED_COMMUTE_DAYS,new ArrayList<>(selectedCommuteDays));
		}
		
		CommuteDaysFragment commuteDaysFragment = new CommuteDaysFragment();
		commuteDaysFragment.setArguments(args);
		
		return commuteDaysFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		
		if(args != null) {
			if(args.containsKey(ARGUMENT_SELECTED_COMMUTE_DAYS) == true) {
				 // The cast holds because newInstance only ever stores an ArrayList under this
				 // key.
				 mSelectedCommuteDays = (ArrayList<Integer>)args.getSerializable(ARGUMENT_SELECTED_COMMUTE_DAYS);
			}
		}
		
		// Guarantees a non-null list, so holders can iterate and add without checks.
		if(mSelectedCommuteDays == null) {
			mSelectedCommuteDays = new ArrayList<>();
		}
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = layoutInflater.inflate(R.layout.fragment_default_list_holder, container, false);
		
		matchActivityBackgroundColor(view);
		
		mRecyclerView = view.findViewById(R.id.recycler_view);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		
		SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
		// The list is fixed and never reloads, so pull-to-refresh and the spinner are turned off.
		swipeRefreshLayout.setEnabled(false);
		
		ProgressBar progressBar = view.findViewById(R.id.progress_bar);
		progressBar.setVisibility(View.INVISIBLE);
		
		requireActivity().addMenuProvider(new MenuProvider(){
			@Override
			public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
				mOptionsMenu = menu;
				updateOptionsMenu();
			}
			
			@Override
			public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
				if(menuItem == mSaveMenuItem) {
					saveCommuteDays();
					
					return true;
				}
				
				return false;
			}
		},getViewLifecycleOwner(),Lifecycle.State.CREATED);
		
		return view;
	}
	
	private void updateOptionsMenu() {
		if(getActivity() != null) {
			if(mOptionsMenu != null) {
				// Clearing before inflating keeps items from doubling when both onCreateMenu and
				// onResume rebuild the menu.
				mOptionsMenu.clear();
				
				getActivity().getMenuInflater().inflate(R.menu.menu_standard_action_bar,mOptionsMenu);
				
				mSaveMenuItem = mOptionsMenu.findItem(R.id.menu_item_save);
	
				if(mSaveMenuItem != null) {
					// Sets the save title
					mSaveMenuItem.setTitle(getString(R.string.save));
				}
			}
		}
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// A nextAnim of 0 means no animation resource, so mFragmentAnimating stays false and
		// adapter updates run at once.
		if (nextAnim > 0) {
			final Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					mFragmentAnimating = true;
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					mFragmentAnimating = false;
					
					// Only set if updateAdapter was called while the animation ran.
					if(mRefreshAdapter == true) {
						// Applies the adapter update deferred during the animation
						updateAdapter();
					}
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
			});
			
			return animation;
		}
		
		return super.onCreateAnimation(transit, enter, nextAnim);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		showActionBar();
		
		// On the first resume mOptionsMenu may still be null, and then this does nothing until
		// onCreateMenu supplies the menu.
		updateOptionsMenu();
		
		setTitle();
		
		updateUI();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@NonNull
	@Override
	public String getTAG() {
		return TAG;
	}
	
	@Override
	public int getFragmentContainerType() {
		return FRAGMENT_CONTAINER_TYPE;
	}

	private void setTitle() {
		if(getActivity() != null) {
			// Profile
			Fragment profileFragment = getActivity().getSupportFragmentManager().findFragmentByTag("QM_ProfileFragment");
			// The profile tag wins when both parent fragments exist; if neither is found, the
			// title is left unchanged.
			if(profileFragment instanceof ProfileFragment == true) {
				getActivity().setTitle(getString(R.string.select_commute_days));
				return;
			}
			
			// Rides
			Fragment ridesFragment = getActivity().getSupportFragmentManager().findFragmentByTag("QM_RidesCriteriaFrag");
			if(ridesFragment instanceof RidesCriteriaFragment == true) {
				getActivity().setTitle(getString(R.string.select_ride_days));
			}
		}
	}
	
	private void updateUI() {
		updateAdapter();
	}

	private void updateAdapter() {
		// The animation end can fire after the fragment is detached, when the view must not be
		// touched.
		if(isAdded() == true) {
			if(mFragmentAnimating == false) {
				mRefreshAdapter = false;
				
				// One adapter is reused for the fragment's life; setting it again rebinds every
				// row from the current selection.
				if(mAdapter == null) {
					mAdapter = new CommuteDayAdapter();
				}
				
				mRecyclerView.setAdapter(mAdapter);
			} else {
				mRefreshAdapter = true;
			}
		}
	}
	
	private void saveCommuteDays() {
		// With no taps, save just closes the fragment.
		if(mChangedCommuteDays == true) {
			if(getActivity() != null) {
				// Profile
				Fragment profileFragment = getActivity().getSupportFragmentManager().findFragmentByTag("QM_ProfileFragment");
				// The profile fragment is tried first, and the same list object is passed on.
				if(profileFragment instanceof ProfileFragment == true) {
					((ProfileFragment)profileFragment).changedCommuteDays(mSelectedCommuteDays);
				} else {
					// Ride Criteria
					Fragment ridesCriteriaFragment = getActivity().getSupportFragmentManager().findFragmentByTag("QM_RidesCriteriaFrag");
					if(ridesCriteriaFragment instanceof RidesCriteriaFragment == true) {
						((RidesCriteriaFragment)ridesCriteriaFragment).changedCommuteDays(mSelectedCommuteDays);
					}
				}
			}
		}
		
		// Runs whether or not a result was sent.
		dismissFragment();
	}

	/*
	 * VIEW HOLDERS
	 */
	
	private abstract static class CommuteDayHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private CommuteDayHolder(LayoutInflater layoutInflater, ViewGroup viewGroup, int viewId) {
			super(layoutInflater.inflate(viewId, viewGroup, false));
			
			// Every row gets this listener; subclasses replace onClick.
			itemView.setOnClickListener(this);
		}
	
		/**
		 * Empty by default, so taps on rows that do not override it do nothing.
		 */
		@Override
		public void onClick(View v) {}
	}
	
	private class TitleImageViewHolder extends CommuteDayHolder {
		private final TextView mTitleTextView;
		private final ImageView mCheckImageView;
		
		/**
		 * Set in bind; onClick unboxes it, so a tap relies on bind having run first.
		 */
		private Integer mCommuteDay;
		
		private TitleImageViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
			super(layoutInflater, viewGroup, R.layout.inflated_cell_title_image);
			
			mTitleTextView = itemView.findViewById(R.id.cell_text_1);
			
			mCheckImageView = itemView.findViewById(R.id.action_image_1);
			mCheckImageView.setImageResource(R.drawable.ic_check);
			// The check is tinted with the primary colour and starts hidden until bind decides.
			mCheckImageView.setColorFilter(ResourcesCompat.getColor(getResources(),R.color.colorPrimary,null), PorterDuff.Mode.SRC_IN);
			mCheckImageView.setVisibility(View.INVISIBLE);
		}
		
		private void bind(Integer commuteDay) {
			if(commuteDay != null) {
				// The label index is (day + 6) % 7: day 0 gives 6, day 1 gives 0, and day 6 gives
				// 5.
				mCommuteDay = commuteDay;
				
				// Commute days count from Sunday, dayOfWeek from Monday
				mTitleTextView.setText(Calendar.get().dayOfWeek((mCommuteDay + 6) % 7));
				
				// Selects the commute days if previously selected
				for(Integer selectedCommuteDay : mSelectedCommuteDays) {
					// Compared through intValue because == on two Integer objects compares
					// identity.
					if(commuteDay.intValue() == selectedCommuteDay.intValue()) {
						mCheckImageView.setVisibility(View.VISIBLE);

						return;
					}
				}
				
				// Holders are recycled, so a check left by an earlier row must be cleared.
				mCheckImageView.setVisibility(View.INVISIBLE);
			}
		}
		
		@Override
		public void onClick(View v) {
			// The check mark's visibility is the toggle state; the list is kept in step with it.
			if(mCheckImageView.getVisibility() == View.VISIBLE) {
				// Commute day was selected (checked)
				int commuteDayIndex = -1;
				
				for(int index = 0; index < mSelectedCommuteDays.size(); index++) {
					if(mSelectedCommuteDays.get(index).intValue() == mCommuteDay.intValue()) {
						// Located the selected commute day
						commuteDayIndex = index;
						break;
					}
				}
				
				// Skips removal when the day is not in the list.
				if(commuteDayIndex >= 0) {
					// The int overload removes by position; passing the Integer day would call
					// remove(Object) instead.
					mSelectedCommuteDays.remove(commuteDayIndex);
				}
				
				mCheckImageView.setVisibility(View.INVISIBLE);

				mChangedCommuteDays = true;
			} else {
				// Commute day selected (unchecked)
				mSelectedCommuteDays.add(mCommuteDay);
				
				mCheckImageView.setVisibility(View.VISIBLE);

				mChangedCommuteDays = true;
			}
		}
	}
	
	private class FooterViewHolder extends CommuteDayHolder {
		private FooterViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
			super(layoutInflater, viewGroup, R.layout.inflated_cell_spacer);
			
			// Undoes the clickability set by the base constructor's listener, so the spacer
			// ignores taps.
			itemView.setClickable(false);
		}
		
		private void bind() {}
	}

	/*
	 * ADAPTERS
	 */

	private class CommuteDayAdapter extends RecyclerView.Adapter<CommuteDayHolder> {
		private CommuteDayAdapter() {
		}
		
		@NonNull
		@Override
		public CommuteDayHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			final LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
			
			switch(viewType) {
				case RECYCLER_VIEW_TYPE_TITLE:
					return new TitleImageViewHolder(layoutInflater,parent);
			}
			
			// Any type other than the title type gets a spacer.
			return new FooterViewHolder(layoutInflater,parent);
		}
		
		@Override
		public void onBindViewHolder(@NonNull CommuteDayHolder holder, int position) {
			int commuteDayStart = 0;
			int commuteDayEnd = 7;
			
			final int recyclerViewType = getItemViewType(position);
			
			switch(recyclerViewType) {
				case RECYCLER_VIEW_TYPE_TITLE:
					// The loop binds the day equal to the position; for example, position 3 binds
					// day 3.
					for(int commuteDayIndex = commuteDayStart; commuteDayIndex < commuteDayEnd; commuteDayIndex++) {
						if(position == commuteDayIndex) {
							// Day of week
							TitleImageViewHolder commuteDayViewHolder = (TitleImageViewHolder)holder;
							commuteDayViewHolder.bind(commuteDayIndex);
							
							break;
						}
					}
					
					break;
					
				case RECYCLER_VIEW_TYPE_FOOTER:
					FooterViewHolder footerViewHolder = (FooterViewHolder)holder;
					footerViewHolder.bind();
			}
		}
		
		@Override
		public int getItemCount() {
			int commuteDayStart = 0;
			int commuteDayEnd = 7;
			
			// 7 days plus 1 spacer gives 8 items, and position 7 is the footer.
			return (commuteDayEnd - commuteDayStart) + 1;	// add spacer view
		}
		
		@Override
		public int getItemViewType(int position) {
			int commuteDayStart = 0;
			int commuteDayEnd = 7;
			
			// Matches the range in onBindViewHolder, so positions 0 to 6 always get title holders.
			if(position >= commuteDayStart && position < commuteDayEnd) {
				// Title
				return RECYCLER_VIEW_TYPE_TITLE;
			}
			
			return RECYCLER_VIEW_TYPE_FOOTER;
		}
	}
}
