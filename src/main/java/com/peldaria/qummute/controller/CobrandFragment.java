/*
 * Shows one cobrand page in a web view. The page comes from the Cobranding singleton's cache, or
 * Cobranding is asked to fetch it and the answer arrives over EventBus. onResume sets the title
 * and calls fetchCobrand, but only when updateMoreFragment returns true. A cached page is drawn at
 * once. Otherwise a loading dialog stays up until onGotCobrandPageMessage or
 * onFailedToGetCobrandPageMessage runs on the main thread. Bus registration covers the view's
 * lifetime, from onCreateView to onDestroyView. The menu hides delete, previous and next, and
 * share is enabled only when no fetch is pending.
 */
package com.peldaria.qummute.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Cobranding;
import com.peldaria.qummute.view.HTML;
import com.peldaria.qummute.view.SystemActivityDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CobrandFragment extends BaseWebViewFragment {
	public static final String TAG = "QM_CobrandFragment";
	/**
	 * Bundle key that newInstance writes and onCreate reads back.
	 */
	private static final String ARGUMENT_COBRAND_ID = "cobrand_id";
	
	/**
	 * Stays 0 when the arguments lack the key, and every Cobranding lookup here uses it.
	 */
	private int mCobrandId;
	
	/**
	 * Built again for each view in onCreateView, hidden on pause and dismissed when the view is
	 * destroyed.
	 */
	private SystemActivityDialog mSystemActivityDialog;
	
	public static CobrandFragment newInstance(final int cobrandId) {
		// Passes the id of the cobrand fragment to get
		Bundle args = new Bundle();
		args.putInt(ARGUMENT_COBRAND_ID,cobrandId);
		
		CobrandFragment cobrandFragment = new CobrandFragment();
		cobrandFragment.setArguments(args);
		
		return cobrandFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		Bundle args = getArguments();

		// Gets id of cobrand fragment chosen
		if(args != null) {
			if(args.containsKey(ARGUMENT_COBRAND_ID)){
				mCobrandId = args.getInt(ARGUMENT_COBRAND_ID);
			}
		}
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Paired with the unregister in onDestroyView, so page messages reach the fragment only
		// while a view exists.
		EventBus.getDefault().register(this);
		
		View view = super.onCreateView(inflater, container, savedInstanceState);

		mSystemActivityDialog = new SystemActivityDialog(getActivity());
		// Bound to the view lifecycle at CREATED, so the provider is removed with the view and
		// never added twice.
		requireActivity().addMenuProvider(new MenuProvider(){
			@Override
			public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInlater) {
				updateOptionsMenu();
			}
			
			@Override
			public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
				// Compared by identity against the item the base class holds, which
				// updateOptionsMenu refreshes on every menu creation.
				if(menuItem == getShareMenuItem()) {
					// Opens a dialog with installed options that can share, etc.
					Intent shareIntent = new Intent();
					shareIntent.setAction(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_SUBJECT,Cobranding.get().nameForCobrand(mCobrandId));
					shareIntent.putExtra(Intent.EXTRA_TITLE,Cobranding.get().nameForCobrand(mCobrandId));
					shareIntent.putExtra(Intent.EXTRA_TEXT,getShareableContent());
					// createChooser asks the user to pick a target each time instead of using a
					// default app.
					startActivity(Intent.createChooser(shareIntent,getString(R.string.title_share)));
					
					return true;
				}
				
				// Returning false leaves other items for other menu providers.
				return false;
			}
		},getViewLifecycleOwner(),Lifecycle.State.CREATED);
		
		return view;
	}
	
	@Override
	public void updateOptionsMenu() {
		super.updateOptionsMenu();
		
		// Each item getter is checked for null, so a menu lacking one of these items is skipped
		// quietly.
		if(getDeleteMenuItem() != null) {
			getDeleteMenuItem().setVisible(false);
		}
		
		if(getPreviousMenuItem() != null) {
			getPreviousMenuItem().setVisible(false);
		}
		
		if(getNextMenuItem() != null) {
			getNextMenuItem().setVisible(false);
		}
		
		updateOptionMenuItems();
	}
	
	private void updateOptionMenuItems() {
		// While a fetch is pending, every option item is disabled; onGotCobrandPageMessage calls
		// this again so share comes back once the page arrives.
		if(Cobranding.get().isGettingCobrandPage()) {
			disableOptionsMenuItems();
		} else {
			enableShareMenuItem();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The same check runs again inside setTitle; nothing is fetched or titled when it is
		// false.
		if(updateMoreFragment() == true) {
			showActionBar();
			setTitle();
	
			fetchCobrand();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Hidden rather than dismissed so that fetchCobrand can show it again on the next resume.
		mSystemActivityDialog.hide();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		mSystemActivityDialog.dismiss();
		
		EventBus.getDefault().unregister(this);
	}
	
	private void fetchCobrand() {
		// A null page means not cached yet; for example, the first open of an id fetches, and
		// reopening after a successful fetch draws straight from the cache.
		if(Cobranding.get().htmlForCobrand(mCobrandId) == null) {
			mSystemActivityDialog.showLoading(false);

			Cobranding.get().fetchCobrandPage(getActivity(),mCobrandId);
		} else {
			showCobrand();
		}
	}
	
	/*
	 * EVENT BUS MESSAGE HANDLING
	 */

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGotCobrandPageMessage(Cobranding.GotCobrandPageMessage gotCobrandPageMessage) {
		// A success message is not enough on its own: if Cobranding reports no cobranding, the
		// failure path runs with a null message, which that handler never reads.
		if(Cobranding.get().isCobranding() == true) {
			mSystemActivityDialog.hide();
			
			updateOptionMenuItems();

			showCobrand();
		} else {
			onFailedToGetCobrandPageMessage(null);
		}
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFailedToGetCobrandPageMessage(Cobranding.FailedToGetCobrandPageMessage failedToGetCobrandPageMessage) {
		mSystemActivityDialog.hide();
		
		// A message can arrive after the fragment has left its activity, so no dialog is built
		// then.
		if(getActivity() != null) {
			final AlertDialog.Builder cobrandErrorAlertDialogBuilder = new AlertDialog.Builder(getActivity());
			
			// Falls back to the generic "more" title when the id has no name.
			cobrandErrorAlertDialogBuilder.setTitle(Cobranding.get().nameForCobrand(mCobrandId) != null ? Cobranding.get().nameForCobrand(mCobrandId) : getString(R.string.more));
			
			// Shows a generic information message
			cobrandErrorAlertDialogBuilder.setMessage(getString(R.string.alert_dialog_message_information));
			
			// The only button closes this fragment, because there is no page to show.
			cobrandErrorAlertDialogBuilder.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,int which) {
					// dismiss the current fragments
					dismissFragment();
				}
			});
			
			cobrandErrorAlertDialogBuilder.show();
		}
	}
	
	/*
	 * SETTERS/GETTERS
	 */

	private void setTitle() {
		if(updateMoreFragment() == true) {
			if(getActivity() != null) {
				getActivity().setTitle(Cobranding.get().nameForCobrand(mCobrandId));
			}
		}
	}

	private void showCobrand() {
		// wrapCobranding takes the id, not the HTML, and reads the page from the cache again, so
		// the cache must still hold it here.
		if(Cobranding.get().htmlForCobrand(mCobrandId) != null) {
			updateWebView(HTML.get(getActivity()).wrapCobranding(mCobrandId));
		}
	}
}
