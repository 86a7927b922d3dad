/*
 * Runs a step-by-step vehicle picker (year, make, model, options, color), then collects MPG and a
 * description and adds a Vehicle through Vehicles. Each spinner choice clears the choices below it
 * and then does one of three things: asks EPAVehicles for the next list, jumps straight to color
 * for the "other" entry, or goes back to the placeholder. Each reply arrives as an EventBus
 * message on the main thread, which hides the loading dialog and replaces the adapter's list of
 * row ids. The selection fields are shared by the spinner listeners, the description builder, the
 * add-menu enabling and checkToSave. The fragment registers with EventBus in onCreateView and
 * unregisters in onDestroyView.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.EPAVehicles;
import com.peldaria.qummute.model.Vehicle;
import com.peldaria.qummute.model.Vehicles;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VehicleAddFragment extends BaseFragment
{
	/**
	 * Returned by getTAG.
	 */
	private static final String TAG = "QM_VehicleAddFragment";

	/**
	 * Returned by getFragmentContainerType.
	 */
	public static final int FRAGMENT_CONTAINER_TYPE = 2;

	/**
	 * Stored as the callout tag, so a repeated validation of the same field leaves an already
	 * visible callout alone instead of redrawing it.
	 */
	private static final int ERROR_MPG_INVALID = 1;
	private static final int ERROR_DESCRIPTION_BLANK = 2;

	private RecyclerView mRecyclerView;
	/**
	 * Created once in updateAdapter and kept across view recreation, so it keeps the last row list
	 * it was given.
	 */
	private SpecificationAdapter mAdapter;
	/**
	 * The empty list the adapter starts with; after the first show call the adapter holds its own
	 * replacement list, not this one.
	 */
	private List<Integer> mListItems;

	/**
	 * Used as a focus target by clearFormFocus, so that no edit field keeps focus.
	 */
	private TextView mEmptyListTextView;

	/**
	 * View types returned by getItemViewType, one per row id; onCreateViewHolder uses them to pick
	 * which cached holder to return.
	 */
	private static final int RECYCLER_VIEW_TYPE_YEAR = 20;
	private static final int RECYCLER_VIEW_TYPE_MAKE = 21;
	private static final int RECYCLER_VIEW_TYPE_MODEL = 22;
	private static final int RECYCLER_VIEW_TYPE_OPTIONS = 23;
	private static final int RECYCLER_VIEW_TYPE_COLOR = 24;
	private static final int RECYCLER_VIEW_TYPE_MPG = 25;
	private static final int RECYCLER_VIEW_TYPE_DESCRIPTION = 26;
	private static final int RECYCLER_VIEW_TYPE_HEADER = 27;
	private static final int RECYCLER_VIEW_TYPE_ADD = 28;
	private static final int RECYCLER_VIEW_TYPE_FOOTER = 29;

	/**
	 * Exactly one holder per row kind, because each row id appears at most once in any list built
	 * here. onCreateViewHolder returns these cached holders, and code outside the adapter reaches
	 * rows through them. They are nulled in onDestroyView and may be null whenever that row has
	 * not been created yet.
	 */
	private TitleSpinnerViewHolder mYearView;
	private TitleSpinnerViewHolder mMakeView;
	private TitleSpinnerViewHolder mModelView;
	private TitleSpinnerViewHolder mOptionsView;
	private TitleSpinnerViewHolder mColorView;
	private TitleTextInputViewHolder mMPGView;
	private TitleTextInputViewHolder mDescriptionView;
	private HeaderViewHolder mHeaderView;
	private ButtonViewHolder mAddView;
	private FooterTextViewHolder mFooterView;

	/**
	 * Row ids held by the adapter in display order; for example [1, 2, 3] shows the year, make and
	 * model rows.
	 */
	private static final int LIST_ITEM_YEAR = 1;
	private static final int LIST_ITEM_MAKE = 2;
	private static final int LIST_ITEM_MODEL = 3;
	private static final int LIST_ITEM_OPTIONS = 4;
	private static final int LIST_ITEM_COLOR = 5;
	private static final int LIST_ITEM_MPG = 6;
	private static final int LIST_ITEM_DESCRIPTION = 7;
	private static final int LIST_ITEM_HEADER = 8;
	private static final int LIST_ITEM_ADD = 9;
	private static final int LIST_ITEM_FOOTER = 10;

	/**
	 * Current choices: null means not chosen yet, the R.string.select text means the placeholder
	 * was picked, and mOtherLabel means "other". mMPG and mDescription start empty so that trim
	 * and isEmpty in checkToSave have a string to work on.
	 */
	private String mYearName;
	private String mMakeName;
	private String mModelName;
	private String mOptionsName;
	private String mColorName;
	private String mMPG = "";
	private String mDescription = "";
	/**
	 * The EPA id string, set only when a listed options entry is chosen; when it is set, choosing
	 * a color fetches details and the footer shows a link.
	 */
	private String mVehicleId;

	/**
	 * The last row of the year, make, model and options spinners returns this exact string, so the
	 * listeners can compare the chosen name against it to take the "other" path.
	 */
	private String mOtherLabel;

	/**
	 * Sorted color names; position i here is spinner row i + 1 in ColorSpinnerAdapter.
	 */
	private List<String> mColors;

	private Menu mOptionsMenu;
	/**
	 * Enabled or disabled by updateOptionMenuItems; a tap on it runs checkToSave.
	 */
	private MenuItem mAddMenuItem;

	/**
	 * One callout shared by both validation errors; it is hidden on pause, on a touch of any
	 * spinner or edit field, and on typing.
	 */
	private CalloutView mCalloutError;
	private SystemActivityDialog mSystemActivityDialog;

	/**
	 * Each dialog is built on first use and reused after that.
	 */
	private Dialog mErrorDownloadingEPAVehiclesDialog;
	private Dialog mErrorAddingVehicleDialog;

	public static VehicleAddFragment newInstance()
	{
		VehicleAddFragment fragment = new VehicleAddFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
		// Created here so updateAdapter can build the adapter with an empty list before any fetch
		// reply arrives.
		mListItems = new ArrayList<>();

		// Lower-cased with the default locale; the spinner adapters return this same string, so
		// the equals checks in the listeners match it.
		mOtherLabel = getString(R.string.select_other).toLowerCase(Locale.getDefault());

		String[] colorArray = new String[]{
				getString(R.string.color_black),
				getString(R.string.color_blue),
				getString(R.string.color_brown),
				getString(R.string.color_burgundy),
				getString(R.string.color_gold),
				getString(R.string.color_gray),
				getString(R.string.color_green),
				getString(R.string.color_maroon),
				getString(R.string.color_multi),
				getString(R.string.color_white),
				getString(R.string.color_orange),
				getString(R.string.color_purple),
				getString(R.string.color_red),
				getString(R.string.color_silver),
				getString(R.string.color_turquoise),
				getString(R.string.color_yellow)
		};
		// Arrays.asList gives a fixed-size list backed by the array, and sorting it in place is
		// allowed. ColorSpinnerAdapter and positionForColor both rely on this sorted order.
		mColors = Arrays.asList(colorArray);
		Collections.sort(mColors);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Registered here so that replies to the fetches started in onResume reach this fragment;
		// onDestroyView unregisters to match.
		EventBus.getDefault().register(this);

		View view = inflater.inflate(R.layout.fragment_vehicle_add, container, false);
		matchActivityBackgroundColor(view);

		mRecyclerView = view.findViewById(R.id.recycler_view);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
		// Pull-to-refresh is turned off for this screen.
		swipeRefreshLayout.setEnabled(false);

		mEmptyListTextView = view.findViewById(R.id.text_empty_list);

		mSystemActivityDialog = new SystemActivityDialog(getActivity());
		mCalloutError = new CalloutView(getActivity(), 1);

		// Tied to the view lifecycle owner, so the provider goes away with the view. onCreateMenu
		// keeps a reference to the menu and fills it; only the add item is handled, and any other
		// item returns false.
		requireActivity().addMenuProvider(new MenuProvider()
		{
			@Override
			public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater)
			{
				mOptionsMenu = menu;
				updateOptionsMenu();
			}

			@Override
			public boolean onMenuItemSelected(@NonNull MenuItem menuItem)
			{
				if (menuItem == mAddMenuItem)
				{
					checkToSave();

					return true;
				}

				return false;
			}
		},getViewLifecycleOwner(), Lifecycle.State.CREATED);

		return view;
	}

	/**
	 * Clears the menu before inflating, so repeated calls from onCreateMenu and onResume do not
	 * add duplicate items; then it refreshes the enabled state.
	 */
	private void updateOptionsMenu()
	{
		if (getActivity() == null) return;
		if (mOptionsMenu == null) return;

		mOptionsMenu.clear();

		getActivity().getMenuInflater().inflate(R.menu.add, mOptionsMenu);
		mAddMenuItem = mOptionsMenu.findItem(R.id.add);
		if (mAddMenuItem != null) mAddMenuItem.setTitle(getString(R.string.add));

		updateOptionMenuItems();
	}

	@Override
	public void onResume()
    {
        super.onResume();

		showActionBar();

		updateOptionsMenu();
		setTitle();
		// Runs on resume until the list has rows. The reply sets the list to the year row alone
		// through showYears.
		if (mAdapter == null || mAdapter.getItemCount() == 0) fetchYears();
		// updateUI attaches the adapter to the RecyclerView and creates it on the first resume.
		updateOptionMenuItems();
		updateUI();
    }

	@Override
	public void onPause()
	{
		super.onPause();

		// Both are hidden so they do not stay on screen while the fragment is paused; they are
		// reused on resume.
		mCalloutError.hide();
		mSystemActivityDialog.hide();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// These holders belong to the destroyed view; nulling them makes onCreateViewHolder
		// inflate fresh rows for the next view.
		mYearView = null;
		mMakeView = null;
		mModelView = null;
		mOptionsView = null;
		mColorView = null;
		mMPGView = null;
		mDescriptionView = null;
		mHeaderView = null;
		mAddView = null;
		mFooterView = null;

		// Dismissed here because onCreateView builds a new dialog for the next view.
		mSystemActivityDialog.dismiss();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Each fetch method follows the same pattern: show the loading dialog and ask EPAVehicles. The
	 * matching Got message hides the dialog and shows the next step, while the Failed message
	 * leads to showEPADownloadError.
	 */
	private void fetchYears()
	{
		mSystemActivityDialog.showLoading(false);
		EPAVehicles.get().fetchYears();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGotEPAVehicleYearsMessage(EPAVehicles.GotEPAVehicleYearsMessage msg)
	{
		mSystemActivityDialog.hide();
		showYears();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFailedToGetEPAVehicleYearsMessage(EPAVehicles.FailedToGetEPAVehicleYearsMessage msg)
	{
		showEPADownloadError();
	}

	/**
	 * Reads mYearName, so the year listener must set it before calling this.
	 */
	private void fetchMakes()
	{
		mSystemActivityDialog.showLoading(false);
		EPAVehicles.get().fetchMakes(mYearName);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGotEPAVehicleMakesMessage(EPAVehicles.GotEPAVehicleMakesMessage msg)
	{
		mSystemActivityDialog.hide();
		showMakes();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFailedToGetEPAVehicleMakesMessage(EPAVehicles.FailedToGetEPAVehicleMakesMessage msg)
	{
		showEPADownloadError();
	}

	private void fetchModels()
	{
		mSystemActivityDialog.showLoading(false);
		EPAVehicles.get().fetchModels(mYearName, mMakeName);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGotEPAVehicleModelsMessage(EPAVehicles.GotEPAVehicleModelsMessage msg)
	{
		mSystemActivityDialog.hide();
		showModels();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFailedToGetEPAVehicleModelsMessage(EPAVehicles.FailedToGetEPAVehicleModelsMessage msg)
	{
		showEPADownloadError();
	}

	private void fetchOptions()
	{
		mSystemActivityDialog.showLoading(false);
		EPAVehicles.get().fetchOptions(mYearName, mMakeName, mModelName);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGotEPAVehicleOptionsMessage(EPAVehicles.GotEPAVehicleOptionsMessage msg)
	{
		mSystemActivityDialog.hide();
		showOptions();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFailedToGetEPAVehicleOptionsMessage(EPAVehicles.FailedToGetEPAVehicleOptionsMessage msg)
	{
		showEPADownloadError();
	}

	/**
	 * Reads mVehicleId, which the options listener sets from the parallel id list.
	 */
	private void fetchDetails()
	{
		mSystemActivityDialog.showLoading(false);
		EPAVehicles.get().fetchDetailsForVehicle(mVehicleId);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGotEPAVehicleDetailsMessage(EPAVehicles.GotEPAVehicleDetailsMessage msg)
	{
		// The MPG from the details reply is turned into text with Float.toString; for example
		// 25.0f becomes "25.0". updateEditText marks the change as coming from code, so the text
		// watcher does not hide the callout. If the MPG row does not exist yet, its constructor
		// reads mMPG when it is created.
		mMPG = Float.toString(EPAVehicles.get().getVehicleMPG());
		if (mMPGView != null) mMPGView.updateEditText(mMPG);

		mSystemActivityDialog.hide();
		showMPGDescription();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFailedToGetEPAVehicleDetailsMessage(EPAVehicles.FailedToGetEPAVehicleDetailsMessage msg)
	{
		showEPADownloadError();
	}

	/**
	 * Every fetch failure ends here. Pressing OK closes the whole fragment, so the user cannot go
	 * on with a partly loaded picker.
	 */
	private void showEPADownloadError()
	{
		mSystemActivityDialog.hide();

		if (mErrorDownloadingEPAVehiclesDialog == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.error));
			builder.setMessage(getString(R.string.epa_has_no_vehicle_data));
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dismissFragment();
				}
			});
			mErrorDownloadingEPAVehiclesDialog = builder.create();
		}

		mErrorDownloadingEPAVehiclesDialog.show();
	}

	/**
	 * Each show method replaces the row list with a fixed prefix, which removes the rows below the
	 * current step. notifyDataSetChanged is needed because the list object is swapped as a whole,
	 * and it is followed by a refresh of the menu's enabled state.
	 */
	private void showYears()
	{
		List<Integer> listItems = Collections.singletonList(LIST_ITEM_YEAR);

		mAdapter.setListItems(listItems);
		mAdapter.notifyDataSetChanged();

		updateOptionMenuItems();
	}

	private void showMakes()
	{
		List<Integer> listItems = Arrays.asList(new Integer[]{LIST_ITEM_YEAR, LIST_ITEM_MAKE});

		mAdapter.setListItems(listItems);
		mAdapter.notifyDataSetChanged();

		updateOptionMenuItems();
	}

	private void showModels()
	{
		List<Integer> listItems = Arrays.asList(new Integer[]{LIST_ITEM_YEAR, LIST_ITEM_MAKE, LIST_ITEM_MODEL});

		mAdapter.setListItems(listItems);
		mAdapter.notifyDataSetChanged();

		updateOptionMenuItems();
	}

	private void showOptions()
	{
		List<Integer> listItems = Arrays.asList(new Integer[]{LIST_ITEM_YEAR, LIST_ITEM_MAKE, LIST_ITEM_MODEL, LIST_ITEM_OPTIONS});

		mAdapter.setListItems(listItems);
		mAdapter.notifyDataSetChanged();

		updateOptionMenuItems();
	}

	private void showColors()
	{
		List<Integer> listItems = colorMenuItems();

		mAdapter.setListItems(listItems);
		mAdapter.notifyDataSetChanged();

		updateOptionMenuItems();
	}

	// Rows up to and including the color row; rows after an "other" choice are left out.
	private List<Integer> colorMenuItems()
	{
		// A new ArrayList is returned so that showMPGDescription can append rows to it.
		List<Integer> listItems = new ArrayList<>();
		listItems.add(LIST_ITEM_YEAR);

		// Example: year "2015", make "other". The make is not null and the year is not "other", so
		// the MAKE row is added; the make is "other", so MODEL is skipped, giving [YEAR, MAKE,
		// COLOR]. When the year is "other", the year listener has already set mMakeName to null,
		// giving [YEAR, COLOR].
		if (mMakeName != null && !mYearName.equalsIgnoreCase(mOtherLabel))
		{
			listItems.add(LIST_ITEM_MAKE);

			if (mModelName != null && !mMakeName.equalsIgnoreCase(mOtherLabel))
			{
				listItems.add(LIST_ITEM_MODEL);

				if (mOptionsName != null && !mModelName.equalsIgnoreCase(mOtherLabel))
				{
					listItems.add(LIST_ITEM_OPTIONS);
				}
			}
		}
		listItems.add(LIST_ITEM_COLOR);

		return listItems;
	}

	private void showMPGDescription()
	{
		// Rebuilt before the rows are bound, so a new description row picks up the new text in its
		// constructor.
		updateVehicleDescription();

		List<Integer> listItems = colorMenuItems();
		// After the color row come the MPG field, the description field, a blank header, the add
		// button and the footer.
		listItems.add(LIST_ITEM_MPG);
		listItems.add(LIST_ITEM_DESCRIPTION);
		listItems.add(LIST_ITEM_HEADER);
		listItems.add(LIST_ITEM_ADD);
		listItems.add(LIST_ITEM_FOOTER);

		mAdapter.setListItems(listItems);
		mAdapter.notifyDataSetChanged();

		// The footer may already exist from an earlier pass; it is refreshed because mVehicleId
		// may have changed.
		if (mFooterView != null) mFooterView.updateEPALink();
		updateOptionMenuItems();
	}

	/**
	 * Builds "color year make model" only when both the year and the make are real choices, and
	 * adds the color only when one is set. Example: color "Red", year "2015", make "Make", model
	 * "Model" gives "Red 2015 Make Model". With no color the text begins with a space, which
	 * checkToSave trims. In every other case the text stays empty.
	 */
	private void updateVehicleDescription()
	{
		StringBuilder builder = new StringBuilder("");

		if (mYearName != null && !mYearName.equals(mOtherLabel))
		{
			if (mMakeName != null && !mMakeName.equals(mOtherLabel))
			{
				if (mColorName != null && !mColorName.equals(mOtherLabel)) builder.append(mColorName);
				builder.append(" ").append(mYearName).append(" ").append(mMakeName);

				if (mModelName != null) builder.append(" ").append(mModelName);
			}
		}

		mDescription = builder.toString();

		// Cut to 40 characters, the same limit set with setMaxLength on the description field.
		if (mDescription.length() > 40) mDescription = mDescription.substring(0, 40);
		if (mDescriptionView != null) mDescriptionView.updateEditText(mDescription);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAddedVehicleMessage(Vehicles.AddedVehicleMessage msg)
	{
		vehicleAdded();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSetPrimaryVehicleMessage(Vehicles.SetPrimaryVehicleMessage msg)
	{
		vehicleAdded();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFailedToSetPrimaryVehicleMessage(Vehicles.FailedToSetPrimaryVehicleMessage msg)
	{
		vehicleAdded();
	}

	/**
	 * Returns early when detached, because the dialog builder needs the activity. A new dialog is
	 * built each time, and pressing OK closes the fragment.
	 */
	private void vehicleAdded()
	{
		mSystemActivityDialog.hide();

		if (getActivity() == null) return;

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.vehicle_added));
		builder.setMessage(getString(R.string.your_vehicle_was_added));
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dismissFragment();
			}
		});
		builder.show();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFailedToAddVehicleMessage(Vehicles.FailedToAddVehicleMessage msg)
	{
		mSystemActivityDialog.hide();

		if (mErrorAddingVehicleDialog == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.error));
			builder.setMessage(getString(R.string.unable_to_add_vehicle));
			builder.setPositiveButton(android.R.string.ok, null);
			mErrorAddingVehicleDialog = builder.create();
		}

		mErrorAddingVehicleDialog.show();
	}

	/**
	 * Enables the menu item only when all five spinner choices are set and none is the
	 * placeholder; once one check fails, the rest are skipped. MPG and description are not checked
	 * here, because checkToSave checks them. After a year of "other" the make is null, so the menu
	 * item stays disabled and only the add button in the list can save.
	 */
	private void updateOptionMenuItems()
	{
		if (mAddMenuItem == null) return;

		boolean enable = true;
		if (mYearName == null || mYearName.equals(getString(R.string.select))) enable = false;
		if (enable)
		{
			if (mMakeName == null || mMakeName.equals(getString(R.string.select))) enable = false;
		}
		if (enable)
		{
			if (mModelName == null || mModelName.equals(getString(R.string.select))) enable = false;
		}
		if (enable)
		{
			if (mOptionsName == null || mOptionsName.equals(getString(R.string.select))) enable = false;
		}
		if (enable)
		{
			if (mColorName == null || mColorName.equals(getString(R.string.select))) enable = false;
		}
		mAddMenuItem.setEnabled(enable);
	}

	private void setTitle()
	{
		if (getActivity() != null)
		{
			getActivity().setTitle(getString(R.string.fuel_up_documentation_vehicles));
		}
	}

	private void updateUI()
	{
		updateAdapter();
	}

    /**
     * Does nothing while detached. The adapter is created once; it is attached again only when the
     * RecyclerView, which is new after the view is recreated, is not already using it.
     */
    private void updateAdapter()
    {
        if (!isAdded()) return;

        if (mAdapter == null)
        {
            mAdapter = new SpecificationAdapter(mListItems);
        }
        if (mRecyclerView.getAdapter() != mAdapter) mRecyclerView.setAdapter(mAdapter);
    }

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onKeyboardDismissed(BaseEditText.KeyboardDismissed msg)
	{
		clearFormFocus();
	}

	private void clearFormFocus()
	{
		mEmptyListTextView.requestFocus();
	}

	/**
	 * Reached from the add menu item, the add button and the Done key on the description field.
	 * The trimmed text is written back into the field, so the user sees what will be saved. MPG is
	 * checked first and the description only after it, so at most one callout is shown.
	 */
	private void checkToSave()
	{
		mMPG = mMPG.trim();

		if (mMPGView != null) mMPGView.updateEditText(mMPG);

		boolean validMPG = false;

		try
		{
			// For example "25.5" is valid, while "0", "-3", "abc" and "" are not; parse failures
			// are caught and leave validMPG false.
			float mgp = Float.parseFloat(mMPG);

			if (mgp > 0) validMPG = true;
		}
		catch (Exception e) {}

		mDescription = mDescription.trim();
		if (mDescriptionView != null) mDescriptionView.updateEditText(mDescription);

		boolean descriptionEmpty = mDescription.isEmpty();

		if (!validMPG)
		{
			final int errorPosition = mAdapter.positionForListItem(LIST_ITEM_MPG);

			// If the MPG row is fully on screen the callout is shown now. Otherwise the list
			// scrolls to the row first, because the callout is laid out inside that row.
			if (positionCompletelyVisible(errorPosition)) showMPGInvalidError();
			else
			{
				// Show the error once the scroll to the row has finished.
				RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener()
				{
					@Override
					public void onScrollStateChanged(RecyclerView recyclerView, int newState)
					{
						super.onScrollStateChanged(recyclerView, newState);

						// Waits until scrolling has stopped and the row is fully visible; the
						// listener then removes itself so it runs only once.
						if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE)
						{
							if (positionCompletelyVisible(errorPosition))
							{
								mRecyclerView.removeOnScrollListener(this);
								showMPGInvalidError();
							}
						}
					}
				};

				mRecyclerView.addOnScrollListener(onScrollListener);
				mRecyclerView.smoothScrollToPosition(errorPosition);
			}
		}
		else if (descriptionEmpty)
		{
			// Same steps as for MPG, but for the description row and its "cannot be blank"
			// callout.
			final int errorPosition = mAdapter.positionForListItem(LIST_ITEM_DESCRIPTION);

			if (positionCompletelyVisible(errorPosition)) showDescriptionBlankError();
			else
			{
				RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener()
				{
					@Override
					public void onScrollStateChanged(RecyclerView recyclerView, int newState)
					{
						super.onScrollStateChanged(recyclerView, newState);

						if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE)
						{
							if (positionCompletelyVisible(errorPosition))
							{
								mRecyclerView.removeOnScrollListener(this);
								showDescriptionBlankError();
							}
						}
					}
				};

				mRecyclerView.addOnScrollListener(onScrollListener);
				mRecyclerView.smoothScrollToPosition(errorPosition);
			}
		}
		else
		{
            // Focus and keyboard are cleared and the progress dialog is shown; the result comes
            // back as one of the Vehicles messages handled above.
            clearFormFocus();
			closeKeyboard();

			mCalloutError.hide();
			mSystemActivityDialog.showAdding(true);

            Vehicle vehicle = new Vehicle();
			vehicle.setColor(mColorName);
			vehicle.setName(mDescription);
            // Parsed leniently: a null or non-numeric id becomes 0, which is the case on every
            // "other" path.
            int vehicleId = 0;
            try
            {
                vehicleId = Integer.parseInt(mVehicleId);
            }
            catch (Exception e) {}
			vehicle.setEpaId(vehicleId);
			vehicle.setMake(mMakeName);
			vehicle.setModel(mModelName);
			float mgp = 0;

			try
			{
				// Parsed again, although it is already known to be a number above zero.
				mgp = Float.parseFloat(mMPG);
			}
			catch (Exception e) {}

			vehicle.setMPG(mgp);
			int year = 0;
			try
			{
				// A year of "other" fails to parse and is saved as 0.
				year = Integer.parseInt(mYearName);
			}
			catch (Exception e) {}
			vehicle.setYear(year);

            Vehicles.get().addVehicle(getActivity(), vehicle);
		}
	}

	private void showMPGInvalidError()
	{
		// Focuses the field and opens the keyboard first. If the same callout is already visible,
		// it stops there to avoid laying it out again.
		BaseEditText editText = mMPGView.getEditText();

		if (!editText.hasFocus())
		{
			mMPGView.focusOnEditText();
		}

		if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_MPG_INVALID) return;

		View fromView = null;
		int fromViewAnchor = ConstraintSet.START;
		View toView = mMPGView.getConstraintLayout();
		int toViewAnchor = ConstraintSet.TOP;
		View aboveView = editText;
		int aboveViewAnchor = ConstraintSet.START;

		mCalloutError.setText(getString(R.string.error_specifies_invalid_mpg));
		mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
		mCalloutError.setNotchPosition(5);
		ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
		// The notch points at x 0 of the row; its y is the edit text's top margin plus 22 units
		// scaled by Device.scaledDimension.
		mCalloutError.pointNotchTo(0, params.topMargin + (int) Device.scaledDimension(22));
		mCalloutError.setCalloutTag(ERROR_MPG_INVALID);

		// The callout is placed in the MPG row's ConstraintLayout, anchored to the top of that
		// layout and to the start of the edit text.
		mCalloutError.constrainView(fromView, fromViewAnchor, toView, toViewAnchor, aboveView, aboveViewAnchor, null, ConstraintSet.BOTTOM);
		mCalloutError.show(mMPGView.getConstraintLayout());
	}

	/**
	 * Same steps as showMPGInvalidError for the description row; here the notch is moved in from
	 * the left by the field's padding plus 4 scaled units.
	 */
	private void showDescriptionBlankError()
	{
		BaseEditText editText = mDescriptionView.getEditText();

		if (!editText.hasFocus())
		{
			mDescriptionView.focusOnEditText();
		}

		if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_DESCRIPTION_BLANK) return;

		View fromView = editText;
		int fromViewAnchor = ConstraintSet.START;
		View toView = mDescriptionView.getConstraintLayout();
		int toViewAnchor = ConstraintSet.TOP;
		View aboveView = null;
		int aboveViewAnchor = ConstraintSet.RIGHT;

		mCalloutError.setText(getString(R.string.this_field_cannot_be_blank));
		mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
		mCalloutError.setNotchPosition(11);
		ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
		mCalloutError.pointNotchTo(editText.getPaddingLeft() + (int) Device.scaledDimension(4), params.topMargin + (int) Device.scaledDimension(15));
		mCalloutError.setCalloutTag(ERROR_DESCRIPTION_BLANK);

		mCalloutError.constrainView(fromView, fromViewAnchor, toView, toViewAnchor, aboveView, aboveViewAnchor, null, ConstraintSet.BOTTOM);
		mCalloutError.show(mDescriptionView.getConstraintLayout());
	}

	/**
	 * True only when the position lies between the first and last fully visible positions. For
	 * example, with first 2 and last 6, position 5 gives true and position 7 gives false.
	 */
	private boolean positionCompletelyVisible(int position)
	{
		boolean visible = false;
		LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
		if (layoutManager != null)
		{
			visible = position >= layoutManager.findFirstCompletelyVisibleItemPosition() && position <= layoutManager.findLastCompletelyVisibleItemPosition();
		}

		return visible;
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
	 * Maps row ids to view types and to the fragment's cached holders; setListItems followed by
	 * notifyDataSetChanged is how the fragment changes which rows are shown.
	 */
	private class SpecificationAdapter extends RecyclerView.Adapter<SpecificationViewHolder>
	{
		private List<Integer> mListItems;

		public List<Integer> getListItems() { return mListItems; }

		private SpecificationAdapter(List<Integer> listItems)
		{
			mListItems = listItems;
		}

		@Override
		public int getItemViewType(int position)
		{
			// Stays -1 for any id that is not listed; onCreateViewHolder treats -1, like the
			// footer type, through its default branch.
			int viewType = -1;

			switch (mListItems.get(position))
			{

				case LIST_ITEM_YEAR:
					viewType = RECYCLER_VIEW_TYPE_YEAR;
					break;

				case LIST_ITEM_MAKE:
					viewType = RECYCLER_VIEW_TYPE_MAKE;
					break;

				case LIST_ITEM_MODEL:
					viewType = RECYCLER_VIEW_TYPE_MODEL;
					break;

				case LIST_ITEM_OPTIONS:
					viewType = RECYCLER_VIEW_TYPE_OPTIONS;
					break;

				case LIST_ITEM_COLOR:
					viewType = RECYCLER_VIEW_TYPE_COLOR;
					break;

				case LIST_ITEM_MPG:
					viewType = RECYCLER_VIEW_TYPE_MPG;
					break;

				case LIST_ITEM_DESCRIPTION:
					viewType = RECYCLER_VIEW_TYPE_DESCRIPTION;
					break;

				case LIST_ITEM_HEADER:
					viewType = RECYCLER_VIEW_TYPE_HEADER;
					break;

				case LIST_ITEM_ADD:
					viewType = RECYCLER_VIEW_TYPE_ADD;
					break;

				case LIST_ITEM_FOOTER:
					viewType = RECYCLER_VIEW_TYPE_FOOTER;
					break;
			}

			return viewType;
		}

		/**
		 * Returns the cached holder for the type and creates it only when the field is null.
		 * Holders read the fragment fields in their constructors, so a new holder starts with the
		 * current choices.
		 */
		@Override
		public SpecificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

			SpecificationViewHolder viewHolder;

			switch (viewType)
			{

				case RECYCLER_VIEW_TYPE_YEAR:
					if (mYearView == null) mYearView = new TitleSpinnerViewHolder(layoutInflater, parent, LIST_ITEM_YEAR);
					viewHolder = mYearView;
					break;

				case RECYCLER_VIEW_TYPE_MAKE:
					if (mMakeView == null) mMakeView = new TitleSpinnerViewHolder(layoutInflater, parent, LIST_ITEM_MAKE);
					viewHolder = mMakeView;
					break;

				case RECYCLER_VIEW_TYPE_MODEL:
					if (mModelView == null) mModelView = new TitleSpinnerViewHolder(layoutInflater, parent, LIST_ITEM_MODEL);
					viewHolder = mModelView;
					break;

				case RECYCLER_VIEW_TYPE_OPTIONS:
					if (mOptionsView == null) mOptionsView = new TitleSpinnerViewHolder(layoutInflater, parent, LIST_ITEM_OPTIONS);
					viewHolder = mOptionsView;
					break;

				case RECYCLER_VIEW_TYPE_COLOR:
					if (mColorView == null) mColorView = new TitleSpinnerViewHolder(layoutInflater, parent, LIST_ITEM_COLOR);
					viewHolder = mColorView;
					break;

				case RECYCLER_VIEW_TYPE_MPG:
					if (mMPGView == null) mMPGView = new TitleTextInputViewHolder(layoutInflater, parent, LIST_ITEM_MPG);
					viewHolder = mMPGView;
					break;

				case RECYCLER_VIEW_TYPE_DESCRIPTION:
					if (mDescriptionView == null) mDescriptionView = new TitleTextInputViewHolder(layoutInflater, parent, LIST_ITEM_DESCRIPTION);
					viewHolder = mDescriptionView;
					break;

				case RECYCLER_VIEW_TYPE_HEADER:
					if (mHeaderView == null) mHeaderView = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_HEADER);
					viewHolder = mHeaderView;
					break;

				case RECYCLER_VIEW_TYPE_ADD:
					if (mAddView == null) mAddView = new ButtonViewHolder(layoutInflater, parent, LIST_ITEM_ADD);
					viewHolder = mAddView;
					break;

				default:
					if (mFooterView == null) mFooterView = new FooterTextViewHolder(layoutInflater, parent);
					viewHolder = mFooterView;
					break;
			}

			return viewHolder;
		}

		/**
		 * Binds through the fragment fields rather than the holder argument; they are the same
		 * objects that onCreateViewHolder returned. Binding only tags the row view with its id.
		 */
		@Override
		public void onBindViewHolder(SpecificationViewHolder holder, int position)
		{
			int listItemId = mListItems.get(position);

			switch (listItemId)
			{

				case LIST_ITEM_YEAR:
					mYearView.bind(listItemId);
					break;

				case LIST_ITEM_MAKE:
					mMakeView.bind(listItemId);
					break;

				case LIST_ITEM_MODEL:
					mModelView.bind(listItemId);
					break;

				case LIST_ITEM_OPTIONS:
					mOptionsView.bind(listItemId);
					break;

				case LIST_ITEM_COLOR:
					mColorView.bind(listItemId);
					break;

				case LIST_ITEM_MPG:
					mMPGView.bind(listItemId);
					break;

				case LIST_ITEM_DESCRIPTION:
					mDescriptionView.bind(listItemId);
					break;

				case LIST_ITEM_HEADER:
					mHeaderView.bind(listItemId);
					break;

				case LIST_ITEM_ADD:
					mAddView.bind(listItemId);
					break;

				case LIST_ITEM_FOOTER:
					mFooterView.bind(listItemId);
					break;
			}
		}

		@Override
		public int getItemCount() { return mListItems.size(); }

		public void setListItems(List<Integer> listItems)
		{
			mListItems = listItems;
		}

		/**
		 * Returns the index of the first matching row id, or 0 when the id is not in the list.
		 */
		public int positionForListItem(int listItem)
		{
			for (int position = 0; position < mListItems.size(); position++)
			{
				if (mListItems.get(position) == listItem) return position;
			}

			return 0;
		}

	}

	/**
	 * The third constructor argument is a layout resource to inflate, not a row id. The row's
	 * click handler does nothing, and bind tags the row view with its id.
	 */
	private abstract static class SpecificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		private SpecificationViewHolder(LayoutInflater inflater, ViewGroup parent, int id)
		{
			super(inflater.inflate(id, parent, false));

			itemView.setOnClickListener(this);
		}

		private void bind(int listItemId)
		{
			itemView.setTag(listItemId);
		}

		@Override
		public void onClick(View v) {}
	}

	private class MakeSpinnerAdapter extends BaseSpinnerAdapter
	{
		private MakeSpinnerAdapter()
		{
			super(getActivity(), getString(R.string.select), -1);
		}

		// Placeholder row, the makes and an "other" row.
		@Override
		public int getCount()
		{
			// Example: with 3 makes the count is 5, where row 0 is the placeholder, rows 1–3 are
			// makes and row 4 is "other".
			return EPAVehicles.get().getMakes().size() + 2;
		}

		@Override
		public Object getItem(int position)
		{
			// Whatever BaseSpinnerAdapter returns takes priority; only a null result falls through
			// to the mapping here.
			Object item = super.getItem(position);
			if (item != null) return item;

			if (position == 0) return getString(R.string.select);

			int makesCount = EPAVehicles.get().getMakes().size();

			// Rows 1..n map to make index row - 1, and the last row returns mOtherLabel. The makes
			// are read from EPAVehicles each time, so after clearMakes the spinner offers only the
			// placeholder and "other".
			if (position - 1 < makesCount) return EPAVehicles.get().getMakes().get(position - 1);

			return mOtherLabel;
		}
	}

	/**
	 * Same row layout as MakeSpinnerAdapter, built over the models EPAVehicles currently holds.
	 */
	private class ModelSpinnerAdapter extends BaseSpinnerAdapter
	{
		private ModelSpinnerAdapter()
		{
			super(getActivity(), getString(R.string.select), -1);
		}

		@Override
		public int getCount()
		{
			return EPAVehicles.get().getModels().size() + 2;
		}

		@Override
		public Object getItem(int position)
		{
			Object item = super.getItem(position);
			if (item != null) return item;

			if (position == 0) return getString(R.string.select);

			int modelsCount = EPAVehicles.get().getModels().size();

			if (position - 1 < modelsCount) return EPAVehicles.get().getModels().get(position - 1);

			return mOtherLabel;
		}
	}

	/**
	 * Same row layout over the years; for example with 2 years, rows are placeholder, year, year,
	 * "other".
	 */
	private class YearSpinnerAdapter extends BaseSpinnerAdapter
	{
		private YearSpinnerAdapter()
		{
			super(getActivity(), getString(R.string.select), -1);
		}

		@Override
		public int getCount()
		{
			return EPAVehicles.get().getYears().size() + 2;
		}

		@Override
		public Object getItem(int position)
		{
			Object item = super.getItem(position);
			if (item != null) return item;

			if (position == 0) return getString(R.string.select);

			int yearsCount = EPAVehicles.get().getYears().size();

			if (position - 1 < yearsCount) return EPAVehicles.get().getYears().get(position - 1);

			return mOtherLabel;
		}
	}

	/**
	 * Same row layout over the options. A row's index minus one is also its index into the
	 * parallel vehicle id list.
	 */
	private class OptionSpinnerAdapter extends BaseSpinnerAdapter
	{
		private OptionSpinnerAdapter()
		{
			super(getActivity(), getString(R.string.select), -1);
		}

		@Override
		public int getCount()
		{
			return EPAVehicles.get().getOptions().size() + 2;
		}

		@Override
		public Object getItem(int position)
		{
			Object item = super.getItem(position);
			if (item != null) return item;

			if (position == 0) return getString(R.string.select);

			int optionsCount = EPAVehicles.get().getOptions().size();

			if (position - 1 < optionsCount) return EPAVehicles.get().getOptions().get(position - 1);

			return mOtherLabel;
		}
	}

	/**
	 * One spinner row layout serves all five choices; the row id picks the title, the adapter, the
	 * selection restored from the fragment field, and the listener.
	 */
	private class TitleSpinnerViewHolder extends SpecificationViewHolder
	{
		private final ConstraintLayout mConstraintLayout;

		private final BaseSpinner mSpinner;

		ConstraintLayout getConstraintLayout()
		{
			return mConstraintLayout;
		}

		public BaseSpinner getSpinner()
		{
			return mSpinner;
		}

		private TitleSpinnerViewHolder(LayoutInflater inflater, ViewGroup parent, int id)
		{
			super(inflater, parent, R.layout.list_item_specification_spinner);

			mConstraintLayout = itemView.findViewById(R.id.layout_constraint);

			TextView titleTextView = itemView.findViewById(R.id.text_title);
			mSpinner = itemView.findViewById(R.id.spinner_view);

			itemView.setClickable(false);
			titleTextView.setClickable(false);
			mSpinner.setClickable(true);
			// Returns false so the spinner still handles the touch itself; the callout is hidden
			// on any touch.
			mSpinner.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					mSpinner.performClick();
					mCalloutError.hide();

					return false;
				}
			});

			switch (id)
			{

				case LIST_ITEM_YEAR:
					titleTextView.setText(Format.label(getString(R.string.year)));

					YearSpinnerAdapter spinnerAdapter1 = new YearSpinnerAdapter();
					mSpinner.setAdapter(spinnerAdapter1);
					// When the view is rebuilt with a year already chosen, the spinner row is the
					// data position plus one, because row 0 is the placeholder. The adapter is
					// told a selection exists before the row is selected, and nothing is restored
					// when the year is not found.
					if (mYearName != null)
					{
						int position = EPAVehicles.get().positionForYear(mYearName);
						if (position >= 0)
						{
							spinnerAdapter1.setSelectionNotMade(false);
							mSpinner.setSelection(position + 1);
						}
					}

					mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
					{
						@Override
						public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
						{
							// Acts only when mSpinner.userMadeSelection() is true.
							if (mSpinner.userMadeSelection())
							{
								// A new year undoes every choice below it: the names are cleared,
								// the lower spinners go back to row 0, and the EPA lists held in
								// EPAVehicles are emptied. The color is set to the placeholder
								// text rather than null. Then the placeholder shows only the year
								// row, "other" skips to color, and any real year fetches makes.
								mYearName = mSpinner.getSelectedItem().toString();
								mMakeName = null;
								mModelName = null;
								mOptionsName = null;
								mVehicleId = null;

								if (mMakeView != null) mMakeView.getSpinner().setSelection(0);
								if (mModelView != null) mModelView.getSpinner().setSelection(0);
								if (mOptionsView != null) mOptionsView.getSpinner().setSelection(0);
								if (mColorView != null) mColorView.getSpinner().setSelection(0);

								EPAVehicles.get().clearMakes();
								EPAVehicles.get().clearModels();
								EPAVehicles.get().clearOptions();
								EPAVehicles.get().clearDetails();
								mColorName = getString(R.string.select);

								if (mYearName.equals(getString(R.string.select)))
								{
									showYears();
								}
								else if (mYearName.equals(mOtherLabel))
								{
									showColors();
								}
                                else
                                {
                                    fetchMakes();
                                }
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {}
					});
					break;

				case LIST_ITEM_MAKE:
					titleTextView.setText(Format.label(getString(R.string.make)));

					MakeSpinnerAdapter makeSpinnerAdapter = new MakeSpinnerAdapter();
					mSpinner.setAdapter(makeSpinnerAdapter);
					if (mMakeName != null)
					{
						int position = EPAVehicles.get().positionForMake(mMakeName);
						if (position >= 0)
						{
							makeSpinnerAdapter.setSelectionNotMade(false);
							mSpinner.setSelection(position + 1);
						}
					}
					mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
					{
						@Override
						public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
						{
							if (mSpinner.userMadeSelection())
							{
								// Same reset as for year, one level down; the year is kept.
								mMakeName = mSpinner.getSelectedItem().toString();
								mModelName = null;
								mOptionsName = null;
								mVehicleId = null;

								if (mModelView != null) mModelView.getSpinner().setSelection(0);
								if (mOptionsView != null) mOptionsView.getSpinner().setSelection(0);
								if (mColorView != null) mColorView.getSpinner().setSelection(0);

								EPAVehicles.get().clearModels();
								EPAVehicles.get().clearOptions();
								EPAVehicles.get().clearDetails();
								mColorName = getString(R.string.select);

								if (mMakeName.equals(getString(R.string.select)))
								{
									showMakes();
								}
								else if (mMakeName.equals(mOtherLabel))
								{
									showColors();
								}
								else
								{
									fetchModels();
								}
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {}
					});
					break;

				case LIST_ITEM_MODEL:
					titleTextView.setText(Format.label(getString(R.string.model)));

					ModelSpinnerAdapter modelSpinnerAdapter = new ModelSpinnerAdapter();
					mSpinner.setAdapter(modelSpinnerAdapter);
					if (mModelName != null)
					{
						int position = EPAVehicles.get().positionForModel(mModelName);
						if (position >= 0)
						{
							modelSpinnerAdapter.setSelectionNotMade(false);
							mSpinner.setSelection(position + 1);
						}
					}
					mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
					{
						@Override
						public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
						{
							if (mSpinner.userMadeSelection())
							{
								// Same reset one more level down; the year and make are kept, and
								// any real model fetches options.
								mModelName = mSpinner.getSelectedItem().toString();
								mVehicleId = null;

								if (mOptionsView != null) mOptionsView.getSpinner().setSelection(0);
								if (mColorView != null) mColorView.getSpinner().setSelection(0);

								EPAVehicles.get().clearOptions();
								EPAVehicles.get().clearDetails();
								mColorName = getString(R.string.select);

								if (mModelName.equals(getString(R.string.select)))
								{
									showModels();
								}
								else if (mModelName.equals(mOtherLabel))
								{
									showColors();
								}
								else
								{
									fetchOptions();
								}
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {}
					});
					break;

				case LIST_ITEM_OPTIONS:
					titleTextView.setText(Format.label(getString(R.string.options)));

					OptionSpinnerAdapter optionsSpinnerAdapter = new OptionSpinnerAdapter();
					mSpinner.setAdapter(optionsSpinnerAdapter);
					if (mOptionsName != null)
					{
						int position = EPAVehicles.get().positionForOptions(mOptionsName);
						if (position >= 0)
						{
							optionsSpinnerAdapter.setSelectionNotMade(false);
							mSpinner.setSelection(position + 1);
						}
					}

					mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
					{
						@Override
						public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
						{
							if (mSpinner.userMadeSelection())
							{
								// No fetch is needed here: for a real options entry, the id at the
								// same index in getVehicleIds becomes mVehicleId, and colors are
								// shown at once. An entry not found leaves mVehicleId null.
								mOptionsName = mSpinner.getSelectedItem().toString();

								if (mColorView != null) mColorView.getSpinner().setSelection(0);
								mVehicleId = null;
								EPAVehicles.get().clearDetails();
								mColorName = getString(R.string.select);

								if (mOptionsName.equals(getString(R.string.select)))
								{
									showOptions();
								}
								else if (mOptionsName.equals(mOtherLabel))
								{
									showColors();
								}
								else
								{
									int optionsPosition = EPAVehicles.get().positionForOptions(mOptionsName);
									if (optionsPosition >= 0)
									{
										mVehicleId = EPAVehicles.get().getVehicleIds().get(optionsPosition);
									}

									showColors();
								}
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {}
					});
					break;

				case LIST_ITEM_COLOR:
					titleTextView.setText(Format.label(getString(R.string.vehicle_color_type)));

					ColorSpinnerAdapter colorSpinnerAdapter = new ColorSpinnerAdapter();
					mSpinner.setAdapter(colorSpinnerAdapter);
					if (mColorName != null)
					{
						// The index in sorted mColors plus one for the placeholder row; the
						// placeholder text is not in mColors, so it gives -1 and nothing is
						// restored.
						int position = positionForColor(mColorName);
						if (position >= 0)
						{
							colorSpinnerAdapter.setSelectionNotMade(false);
							mSpinner.setSelection(position + 1);
						}
					}

					mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
					{
						@Override
						public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
						{
							if (mSpinner.userMadeSelection())
							{
								mColorName = mSpinner.getSelectedItem().toString();

								if (mColorName.equals(getString(R.string.select)))
								{
									showColors();
								}
								else
								{
									// With an EPA id, details are fetched to fill in MPG before
									// the final rows appear. Without one, as on any "other" path,
									// the rows appear with whatever mMPG already holds.
									if (mVehicleId != null)
									{
										fetchDetails();
									}
									else
									{
										showMPGDescription();
									}
								}
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {}
					});
					break;
			}
		}

		private void bind(int listItemId)
		{
			super.bind(listItemId);
		}
	}

	private class ColorSpinnerAdapter extends BaseSpinnerAdapter
	{
		private ColorSpinnerAdapter()
		{
			super(getActivity(), getString(R.string.select), -1);
		}

		@Override
		public int getCount()
		{
			// There is no "other" row here: 16 colors give 17 rows, and positions past the end
			// return null.
			return mColors.size() + 1;
		}

		@Override
		public Object getItem(int position)
		{
			Object item = super.getItem(position);
			if (item != null) return item;

			if (position == 0) return getString(R.string.select);

			int optionsCount = mColors.size();

			if (position - 1 < optionsCount) return mColors.get(position - 1);

			return null;
		}
	}

	/**
	 * Exact, case-sensitive match; returns -1 when the color is not found.
	 */
	public int positionForColor(String color)
	{
		for (int position = 0; position < mColors.size(); position++)
		{
			if (mColors.get(position).equals(color)) return position;
		}

		return -1;
	}

	private class TitleTextInputViewHolder extends SpecificationViewHolder
	{
		private final ConstraintLayout mConstraintLayout;
		private final BaseEditText mEditText;

		/**
		 * Set by updateEditText just before setText and cleared by the next afterTextChanged. A
		 * change made from code therefore keeps the callout visible, while typing hides it.
		 */
		private boolean mForceChangeText;

		ConstraintLayout getConstraintLayout()
		{
			return mConstraintLayout;
		}

		BaseEditText getEditText()
		{
			return mEditText;
		}

		private TitleTextInputViewHolder(LayoutInflater inflater, ViewGroup parent, int id)
		{
			super(inflater, parent, R.layout.list_item_specification_edittext);

			mConstraintLayout = itemView.findViewById(R.id.layout_constraint);

			TextView titleTextView = itemView.findViewById(R.id.text_title);
			mEditText = itemView.findViewById(R.id.edit_text);

			itemView.setClickable(false);
			titleTextView.setClickable(false);
			mEditText.setClickable(true);
			mEditText.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					mEditText.performClick();
					mCalloutError.hide();

					return false;
				}
			});

			switch (id)
			{

				case LIST_ITEM_MPG:
					titleTextView.setText(Format.label(getString(R.string.vehicle_mpg)));
					mEditText.setHint(getString(R.string.s_0));
					mEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					// Set before the watcher is added, so this initial text does not write back to
					// mMPG or touch the callout.
					mEditText.setText(mMPG != null ? mMPG : "");

					mEditText.addTextChangedListener(new TextWatcher()
					{
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {}

						@Override
						public void afterTextChanged(Editable s)
						{
							// Every edit is copied back into mMPG, so checkToSave always sees the
							// current field text.
							mMPG = s.toString();

							// Text set from code keeps the error callout shown.
							if (!mForceChangeText)
							{
								mCalloutError.hide();
							}
							else
							{
								mForceChangeText = false;
							}
						}
					});
					break;

				case LIST_ITEM_DESCRIPTION:
					titleTextView.setText(Format.label(getString(R.string.vehicle_description)));
					mEditText.setHint(getString(R.string.vehicle_description_helper));
					mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
					// The same 40-character limit that updateVehicleDescription applies to
					// generated text.
					mEditText.setMaxLength(40);
					mEditText.setText(mDescription != null ? mDescription : "");

					mEditText.addTextChangedListener(new TextWatcher()
					{
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {}

						@Override
						public void afterTextChanged(Editable s)
						{
							mDescription = s.toString();

							if (!mForceChangeText)
							{
								mCalloutError.hide();
							}
							else
							{
								mForceChangeText = false;
							}
						}
					});
					// The Done key runs the same save path as the add button; returning true
					// consumes every editor action.
					mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
					mEditText.setOnEditorActionListener(
							new TextView.OnEditorActionListener()
							{
								@Override
								public boolean onEditorAction(TextView v, int actionId, KeyEvent kEvent)
								{
									if (actionId == EditorInfo.IME_ACTION_DONE) checkToSave();

									return true;
								}
							});
					break;
			}
		}

		private void bind(int listItemId)
		{
			super.bind(listItemId);
		}

		/**
		 * Marks the change as coming from code so the watcher keeps the callout; used to show
		 * trimmed values and fetched MPG.
		 */
		void updateEditText(String text)
		{
			mForceChangeText = true;
			mEditText.setText(text);
		}

		/**
		 * Requests focus and opens the keyboard only when the field is not already focused.
		 */
		void focusOnEditText()
		{
			if (!mEditText.hasFocus())
			{
				mEditText.requestFocus();
				showKeyboard();
			}
		}
	}

	private class HeaderViewHolder extends SpecificationViewHolder
	{
		private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent, int id)
		{
			super(inflater, parent, R.layout.list_item_header);

			TextView titleTextView = itemView.findViewById(R.id.header_text_view);

			itemView.setClickable(false);
			titleTextView.setClickable(false);

			switch (id)
			{

				case LIST_ITEM_HEADER:
					// The header row is shown with empty text between the input fields and the add
					// button.
					titleTextView.setText("");
					break;
			}
		}

		private void bind(int listItemId)
		{
			super.bind(listItemId);
		}
	}

	private class ButtonViewHolder extends SpecificationViewHolder {
		private ButtonViewHolder(LayoutInflater inflater, ViewGroup parent, int id) {
			super(inflater, parent, R.layout.list_item_button_center);

			Button button = itemView.findViewById(R.id.button);

			itemView.setClickable(false);
			button.setClickable(true);

			switch (id) {

				case LIST_ITEM_ADD:
					// Runs the same checkToSave as the menu item and the Done key.
					button.setText(getString(R.string.add));
					if (getActivity() != null)
						button.setBackgroundColor(getActivity().getColor(R.color.grass_green_500));

					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							checkToSave();
						}
					});
					break;
			}
		}
		private void bind(int listItemId) {
			super.bind(listItemId);
		}
	}

	private class FooterTextViewHolder extends SpecificationViewHolder
	{
		private final TextView mTextView;

		private FooterTextViewHolder(LayoutInflater inflater, ViewGroup parent)
		{
			super(inflater, parent, R.layout.list_item_footer);

			itemView.setClickable(false);

			mTextView = itemView.findViewById(R.id.footer_text_view);
			mTextView.setClickable(true);

			updateEPALink();
		}

		private void bind(int listItemId)
		{
			super.bind(listItemId);

			updateEPALink();
		}

		/**
		 * Clears the listener first, so with no vehicle id the footer shows empty text and does
		 * nothing when tapped. With an id it shows the link text, and a tap opens a web page for
		 * that id with ACTION_VIEW, reading mVehicleId at tap time. It runs on creation, on every
		 * bind and from showMPGDescription.
		 */
		void updateEPALink()
		{
			mTextView.setOnClickListener(null);

			String text = "";

			if (mVehicleId != null)
			{
				try
				{
					text = getString(R.string.link_for_epa_vehicles);
					mTextView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse("https://www.fueleconomy.gov/m/m.do?action=vehicles&id=" + mVehicleId));
							startActivity(i);
						}
					});
				}
				catch (Exception e) {}
			}

			mTextView.setText(text);
		}
	}
}
