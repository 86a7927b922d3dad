package com.peldaria.qummute.controller;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Dashboard;
import com.peldaria.qummute.model.DashboardImpact;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.GraphicUtilities;

import java.util.ArrayList;
import java.util.List;

public class MeFragment extends BaseFragment {
	private ProgressBar mProgressBar;
	/**
	 * Holds a color resource id, which is what colorDrawable() takes; mDashboardColorInt holds a
	 * resolved color for setTextColor().
	 */
	private int mDashboardColorResource;
	private int mDashboardColorInt;

	/**
	 * Count and labels are read from Dashboard on every call. A position past the end yields an
	 * empty label.
	 */
	private class ImpactTimePeriodSpinnerAdapter extends BaseSpinnerAdapter {
		private ImpactTimePeriodSpinnerAdapter() {

			super(MeFragment.this.getActivity(), null, 0);

		}

		@Override
		public int getCount() {
			return Dashboard.get(MeFragment.this.getActivity()).getTimePeriods().size();
		}

		@Override
		public Object getItem(int position) {
			if (position < Dashboard.get(MeFragment.this.getActivity()).getTimePeriods().size()) {
				return (Dashboard.get(MeFragment.this.getActivity()).getTimePeriods().get(position)).getLabel();
			}

			return "";
		}


	}

	private class DashboardImpactViewHolder extends MeHolder {
		private final ConstraintLayout mImpactLayout;
		private final ImageView mPinIcon;
		private final ImageView mShareIcon;
		private final ImageView mMenuIcon;
		private final ProgressBar mProgressBar;
		private final TextView mStatusErrorTextView;
		private final ConstraintLayout mMenusLayout;
		private final TextView mSummaryTextView;
		private final List<ImageView> mImpactIcons;
		private final List<TextView> mImpactValues;
		private final List<TextView> mImpactLabels;
		private final List<TextView> mImpactAnalogies;
		private final List<ImageView> mImpactMenus;
		private final List<Drawable> mImpactMenuDownChevrons;
		private final List<Drawable> mImpactMenuUpChevrons;
		private final BaseSpinner mTimePeriodSpinner;
		private Drawable mImpactLastRowIconBackgroundClosed;
		private Drawable mImpactLastRowIconBackgroundOpen;
		private Drawable mPinUnselected;
		private Drawable mPinSelected;
		private Drawable mDownChevron;
		private Drawable mUpChevron;




		/**
		 * Builds one row per impact and tints every icon with the dashboard color. It starts the
		 * first fetch only after the listeners and the spinner selection are in place.
		 */
		private DashboardImpactViewHolder(LayoutInflater inflater, ViewGroup parent) {
			super(inflater, parent, R.layout.fragment_me_dashboard_impact);

			mImpactLayout = (ConstraintLayout) itemView.findViewById(R.id.impactDataLayout);
			ImageView logoImageView = (ImageView) itemView.findViewById(R.id.impactLogoImageView);
			mPinIcon = (ImageView) itemView.findViewById(R.id.impactPinIcon);
			mShareIcon = (ImageView) itemView.findViewById(R.id.impactShareIcon);
			mMenuIcon = (ImageView) itemView.findViewById(R.id.impactMenuIcon);
			mProgressBar = (ProgressBar) itemView.findViewById(R.id.impactProgressBar);
			mStatusErrorTextView = (TextView) itemView.findViewById(R.id.impactStatusErrorTextView);
			mMenusLayout = (ConstraintLayout) itemView.findViewById(R.id.impactMenusLayout);
			mSummaryTextView = (TextView) itemView.findViewById(R.id.impactSummaryTextView);
			mTimePeriodSpinner = (BaseSpinner) itemView.findViewById(R.id.impactTimePeriodSpinner);
			// Hide Lifetime summary feature
			SwitchCompat separateLifetimeSwitch = (SwitchCompat) itemView.findViewById(R.id.impactSeparateLifetimeSwitch);
			TextView separateLifetimeTextView = (TextView) itemView.findViewById(R.id.impactSeparateLifetimeTextView);
			separateLifetimeSwitch.setVisibility(View.GONE);
			separateLifetimeTextView.setVisibility(View.GONE);
			// Hide the other spinners
			BaseSpinner secondSpinner = (BaseSpinner) itemView.findViewById(2131427925);
			BaseSpinner thirdSpinner = (BaseSpinner) itemView.findViewById(2131427926);
			BaseSpinner fourthSpinner = (BaseSpinner) itemView.findViewById(2131427927);
			secondSpinner.setVisibility(View.GONE);
			thirdSpinner.setVisibility(View.GONE);
			fourthSpinner.setVisibility(View.GONE);
			mImpactIcons = new ArrayList<>();
			mImpactValues = new ArrayList<>();
			mImpactLabels = new ArrayList<>();
			mImpactAnalogies = new ArrayList<>();
			mImpactMenus = new ArrayList<>();
			mImpactMenuDownChevrons = new ArrayList<>();
			mImpactMenuUpChevrons = new ArrayList<>();
			mImpactLastRowIconBackgroundClosed = null;
			mImpactLastRowIconBackgroundOpen = null;


			/*
				I) General
			 */

			// Get Activity
			FragmentActivity activity = MeFragment.this.getActivity();
			if (activity != null) {

				// Setup Impact Image
				Drawable heartLeavesBackground = ContextCompat.getDrawable(MeFragment.this.getActivity(), R.drawable.heart_with_leaves);

				GraphicUtilities.colorDrawable(MeFragment.this.getActivity(), heartLeavesBackground, mDashboardColorResource);

				logoImageView.setImageDrawable(heartLeavesBackground);

				// Setup the interface for each impact
				for (int i = 0; i < DashboardImpact.get(MeFragment.this.getActivity()).getImpacts().size() ; i++) {
					// Get row and icon
					DashboardImpact.DashboardImpactResult result = DashboardImpact.get(MeFragment.this.getActivity()).getImpacts().get(i);
					// Row views are looked up by name, e.g. "impact_list_row_2" for index 2, so
					// the layout must declare all six ids for every index that getImpacts() can
					// return.
					int resId = MeFragment.this.getActivity().getResources().getIdentifier("impact_list_row_" + i, "id", MeFragment.this.getActivity().getPackageName());
					int resId2 = MeFragment.this.getActivity().getResources().getIdentifier("impact_list_icon_" + i, "id", MeFragment.this.getActivity().getPackageName());
					int resId3 = MeFragment.this.getActivity().getResources().getIdentifier("impact_list_value_" + i, "id", MeFragment.this.getActivity().getPackageName());
					int resId4 = MeFragment.this.getActivity().getResources().getIdentifier("impact_list_label_" + i, "id", MeFragment.this.getActivity().getPackageName());
					int resId5 = MeFragment.this.getActivity().getResources().getIdentifier("impact_list_menu_" + i, "id", MeFragment.this.getActivity().getPackageName());
					int resId6 = MeFragment.this.getActivity().getResources().getIdentifier("impact_list_analogy_" + i, "id", MeFragment.this.getActivity().getPackageName());

					Drawable middleDrawable;
					Drawable iconDrawable;

					// Index 0 is tested first, so with a single impact that row gets the
					// top-rounded shapes, not the bottom ones.
					if(i == 0) {
						middleDrawable = ContextCompat.getDrawable(MeFragment.this.getActivity(), R.drawable.rounded_top);
						iconDrawable = ContextCompat.getDrawable(MeFragment.this.getActivity(), R.drawable.rounded_top_closed);
					} else if(i == DashboardImpact.get(MeFragment.this.getActivity()).getImpacts().size() - 1) {
						middleDrawable = ContextCompat.getDrawable(MeFragment.this.getActivity(), R.drawable.rounded_bottom);
						iconDrawable = ContextCompat.getDrawable(MeFragment.this.getActivity(), R.drawable.rounded_bottom_closed);
					} else {
						middleDrawable = ContextCompat.getDrawable(MeFragment.this.getActivity(), R.drawable.rectangle);
						iconDrawable = ContextCompat.getDrawable(MeFragment.this.getActivity(), R.drawable.rounded_middle_closed);
					}

					int impactIconColor = (Dashboard.get(MeFragment.this.getActivity())).impactColor(result.getImpact());
					int impactIcon = Dashboard.get(MeFragment.this.getActivity()).impactIcon(result.getImpact());
					ConstraintLayout constraintLayout = (ConstraintLayout) itemView.findViewById(resId);
					ImageView imageView = (ImageView) itemView.findViewById(resId2);
					TextView textView = (TextView) itemView.findViewById(resId3);
					TextView textView2 = (TextView) itemView.findViewById(resId4);
					TextView analogyTextView = (TextView) itemView.findViewById(resId6);
					ImageView menuImageView = (ImageView) itemView.findViewById(resId5);
					// These lists are filled in impact order and read by the same index in
					// updateImpacts(), so they must stay aligned with getImpacts().
					mImpactIcons.add(imageView);
					mImpactValues.add(textView);
					mImpactLabels.add(textView2);
					mImpactMenus.add(menuImageView);
					mImpactAnalogies.add(analogyTextView);
					analogyTextView.setVisibility(View.VISIBLE);
					constraintLayout.setBackground(middleDrawable);
					GraphicUtilities.colorDrawable(MeFragment.this.getActivity(), iconDrawable, impactIconColor);
					imageView.setBackground(iconDrawable);
					analogyTextView.setBackgroundColor(MeFragment.this.getActivity().getColor(impactIconColor));
					Drawable impactDrawable = ContextCompat.getDrawable(MeFragment.this.getActivity(), impactIcon);
					GraphicUtilities.colorDrawable(MeFragment.this.getActivity(), impactDrawable, R.color.White);
					imageView.setImageDrawable(impactDrawable);
					Drawable menuDownChevron = ContextCompat.getDrawable(MeFragment.this.getActivity(), R.drawable.chevron_down);
					Drawable menuUpChevron = ContextCompat.getDrawable(MeFragment.this.getActivity(), R.drawable.chevron_up);
					GraphicUtilities.colorDrawable(MeFragment.this.getActivity(), menuDownChevron, mDashboardColorResource);
					GraphicUtilities.colorDrawable(MeFragment.this.getActivity(), menuUpChevron, mDashboardColorResource);
					mImpactMenuDownChevrons.add(menuDownChevron);
					mImpactMenuUpChevrons.add(menuUpChevron);
					menuImageView.setImageDrawable(menuDownChevron);
					menuImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							selectImpact(analogyTextView);
						}
					});
					// Hide the emissions row when not in green mode
					if (!Branding.get(MeFragment.this.getActivity()).isGreenMode() && result.getImpact() == 32) {
						constraintLayout.setVisibility(View.GONE);
					}
				}

				// Setup icon backgrounds for last row
				DashboardImpact.DashboardImpactResult lastItem = DashboardImpact.get(MeFragment.this.getActivity()).getImpacts().get(DashboardImpact.get(MeFragment.this.getActivity()).getImpacts().size() - 1);
				int lastItemColor = (Dashboard.get(MeFragment.this.getActivity())).impactColor(lastItem.getImpact());
				// The last row's icon background comes in two shapes, bottom-rounded and middle,
				// both tinted with that impact's color so the row can switch between them.
				mImpactLastRowIconBackgroundClosed = ContextCompat.getDrawable(MeFragment.this.getActivity(), R.drawable.rounded_bottom_closed);
				mImpactLastRowIconBackgroundOpen = ContextCompat.getDrawable(MeFragment.this.getActivity(), R.drawable.rounded_middle_closed);

				GraphicUtilities.colorDrawable(MeFragment.this.getActivity(), mImpactLastRowIconBackgroundClosed, lastItemColor);
				GraphicUtilities.colorDrawable(MeFragment.this.getActivity(), mImpactLastRowIconBackgroundOpen, lastItemColor);

				// Configure initial analogy
				for(TextView textView : mImpactAnalogies) {
					hideAnalogy(textView, false);
				}

				// Configure pin variables
				mPinUnselected = null;
				mPinSelected = null;
				if (MeFragment.this.getActivity() != null) {
					mPinUnselected = ContextCompat.getDrawable(MeFragment.this.getActivity(), R.drawable.pin_unselected);
					mPinSelected = ContextCompat.getDrawable(MeFragment.this.getActivity(), R.drawable.pin_selected);
					GraphicUtilities.colorDrawable(MeFragment.this.getActivity(), mPinUnselected, mDashboardColorResource);
					GraphicUtilities.colorDrawable(MeFragment.this.getActivity(), mPinSelected, mDashboardColorResource);
				}

				mDownChevron = null;
				mUpChevron = null;
				if (MeFragment.this.getActivity() != null) {
					mDownChevron = ContextCompat.getDrawable(MeFragment.this.getActivity(), R.drawable.chevron_down);
					mUpChevron = ContextCompat.getDrawable(MeFragment.this.getActivity(), R.drawable.chevron_up);
					GraphicUtilities.colorDrawable(MeFragment.this.getActivity(), mDownChevron, mDashboardColorResource);
					GraphicUtilities.colorDrawable(MeFragment.this.getActivity(), mUpChevron, mDashboardColorResource);
				}
				// Colorize icons
				GraphicUtilities.colorImageView(MeFragment.this.getActivity(), mShareIcon, mDashboardColorResource);

				// Default settings
				mImpactLayout.setVisibility(View.INVISIBLE);
				mProgressBar.setVisibility(View.INVISIBLE);
				mStatusErrorTextView.setVisibility(View.INVISIBLE);
				mMenusLayout.setVisibility(View.GONE);
				mTimePeriodSpinner.setClickable(true);
				mStatusErrorTextView.setClickable(true);

				// Title
				TextView impactTextView = (TextView) itemView.findViewById(R.id.impactTextView);
				impactTextView.setText(getString(R.string.dashboard_impact).toUpperCase());

				// Summary
				mSummaryTextView.setText("");
				mSummaryTextView.setTextColor(mDashboardColorInt);
			}

			// Underline error text
			String statusErrorSearchString = getString(R.string.error_loading_impact_later);
			String statusErrorString = getString(R.string.error_loading_impact) + " " + statusErrorSearchString;
			Spannable statusErrorSpannable = new SpannableString(statusErrorString);

			// Only the trailing "later" part is underlined. With "A" and "B" as the two strings,
			// the text is "A B", so the span runs from 2 to 3. If the first string already
			// contains the second, the first occurrence is underlined instead.
			int startIndex = statusErrorString.indexOf(statusErrorSearchString);
			int endIndex = startIndex + statusErrorSearchString.length();
			statusErrorSpannable.setSpan(new UnderlineSpan(), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mStatusErrorTextView.setText(statusErrorSpannable);

			// Setup listeners
			mStatusErrorTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					fetchImpacts();
				}
			});
			mMenuIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Toggle menu display
					if (mMenusLayout.getVisibility() == View.GONE) {
						mMenusLayout.setVisibility(View.VISIBLE);
					} else {
						mMenusLayout.setVisibility(View.GONE);
					}

					updateMenus();
				}
			});
			mPinIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Toggle value
					DashboardImpact.get(MeFragment.this.getActivity()).togglePinnedView();
					updatePinIcon();
				}
			});
			mShareIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					DashboardImpact.get(MeFragment.this.getActivity()).generateShareLink(new DashboardImpact.DashboardImpactShareLinkCallbackInterface() {
						@Override
						public void doneGettingShareLink(String urlString, Exception error) {
							// The share sheet opens only for a non-empty URL with no error;
							// failures are dropped silently. The callback is routed through
							// runOnUiThread before touching views.
							if (error == null && urlString != null && !urlString.isEmpty() && MeFragment.this.getActivity() != null) {
								MeFragment.this.getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showShareSheet(urlString);
									}
								});
							}
						}
					});
				}
			});

			// Setup spinner
			mTimePeriodSpinner.setAdapter(new MeFragment.ImpactTimePeriodSpinnerAdapter());
			int selectedTimePeriod = DashboardImpact.get(MeFragment.this.getActivity()).getSelectedTimePeriod();
			int selectedCustomTimePeriod = DashboardImpact.get(MeFragment.this.getActivity()).getSelectedCustomTimePeriodId();
			for (int i = 0; i < Dashboard.get(MeFragment.this.getActivity()).getTimePeriods().size(); i++) {
				Dashboard.DashboardTimePeriodOption timePeriodOption = Dashboard.get(MeFragment.this.getActivity()).getTimePeriods().get(i);
				Dashboard.DashboardCustomTimePeriod customTimePeriod = timePeriodOption.getCustomTimePeriod();
				// Plain options select the first matching entry and stop. For period 8, the option
				// must also carry a custom period with the stored id.
				if (timePeriodOption.getTimePeriod() == selectedTimePeriod) {
					if (selectedTimePeriod == 8 && customTimePeriod != null) {
						if (selectedCustomTimePeriod == customTimePeriod.getId()) {
							mTimePeriodSpinner.setSelection(i);
						}
					} else {
						mTimePeriodSpinner.setSelection(i);
						break;
					}
				}
			}

			mTimePeriodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					if (i < Dashboard.get(MeFragment.this.getActivity()).getTimePeriods().size()) {
						boolean timePeriodChanged = false;
						Dashboard.DashboardTimePeriodOption timePeriodOption = Dashboard.get(MeFragment.this.getActivity()).getTimePeriods().get(i);
						Dashboard.DashboardCustomTimePeriod customTimePeriod = timePeriodOption.getCustomTimePeriod();
						int selectedTimePeriod = DashboardImpact.get(MeFragment.this.getActivity()).getSelectedTimePeriod();
						int selectedCustomTimePeriod = DashboardImpact.get(MeFragment.this.getActivity()).getSelectedCustomTimePeriodId();
						// A change is either a different period, or the same period with a
						// different custom id. If the spinner reports the stored selection,
						// nothing is refetched.
						if (timePeriodOption.getTimePeriod() != selectedTimePeriod) {
							timePeriodChanged = true;
						} else if (customTimePeriod != null) {
							if (customTimePeriod.getId() != selectedCustomTimePeriod) {
								timePeriodChanged = true;
							}
						}
						if (timePeriodChanged) {
							DashboardImpact.get(MeFragment.this.getActivity()).setSelectedTimePeriod(timePeriodOption.getTimePeriod());
							// Only a positive custom id is stored; any other option resets it to
							// 0.
							if (customTimePeriod != null && customTimePeriod.getId() > 0) {
								DashboardImpact.get(MeFragment.this.getActivity()).setSelectedCustomTimePeriodId(customTimePeriod.getId());
							} else {
								DashboardImpact.get(MeFragment.this.getActivity()).setSelectedCustomTimePeriodId(0);
							}
							updatePinIcon();
							fetchImpacts();
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
				}
			});
			// Returning false leaves the touch to the spinner's own handling after performClick().
			mTimePeriodSpinner.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					mTimePeriodSpinner.performClick();
					return false;
				}
			});

			// Update the interface and start fetching data
			updatePinIcon();
			updateMenus();
			fetchImpacts();
		}

		private void bind(int position) {
			super.bind(position);

			// The holder can be bound again while a fetch is running, so it redraws from the
			// stored fetch state instead of starting a new fetch.
			if (DashboardImpact.get(MeFragment.this.getActivity()).isGettingImpact()) {
				fetchingImpacts();
			} else {
				doneFetchingImpacts(DashboardImpact.get(MeFragment.this.getActivity()).getErrorGettingImpact());
			}
		}

		private void fetchImpacts() {
			// The loading state is shown before the request starts, so the share icon and spinner
			// are already disabled when it is issued.
			fetchingImpacts();
			DashboardImpact.get(MeFragment.this.getActivity()).fetchImpact(null);
		}

		private void fetchingImpacts() {
			hideAnalogies();
			// An image alpha of 75 out of 255 is about 0.29, close to the 0.3 view alpha on the
			// spinner, so both controls dim alike.
			mShareIcon.setImageAlpha(75);
			mTimePeriodSpinner.setAlpha(0.3f);
			mShareIcon.setEnabled(false);
			// The spinner and share icon stay disabled until doneFetchingImpacts(), which blocks a
			// second period change or a share during a load.
			mTimePeriodSpinner.setEnabled(false);
			mImpactLayout.setVisibility(View.INVISIBLE);
			mStatusErrorTextView.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
		}

		private void doneFetchingImpacts(Exception error) {
			mProgressBar.setVisibility(View.INVISIBLE);
			mShareIcon.setImageAlpha(255);
			mTimePeriodSpinner.setAlpha(1.0f);
			mShareIcon.setEnabled(true);
			mTimePeriodSpinner.setEnabled(true);
			// On error the impact layout stays invisible from fetchingImpacts(), and only the
			// error text is shown. Tapping it calls fetchImpacts() again.
			if (error != null) {
				mStatusErrorTextView.setVisibility(View.VISIBLE);
			} else {
				if (MeFragment.this.getActivity() != null) {
					updateImpacts();
				}
			}
		}

		/**
		 * Fills the labels, values and analogies by impact code, then shows the layout. Codes
		 * outside 31 to 35 leave their row's text unchanged.
		 */
		private void updateImpacts() {
			// Set the content

			if (MeFragment.this.getActivity() != null) {
				mSummaryTextView.setText(DashboardImpact.get(MeFragment.this.getActivity()).summary());

				for (int i = 0; i < DashboardImpact.get(MeFragment.this.getActivity()).getImpacts().size(); i++) {
					DashboardImpact.DashboardImpactResult result = DashboardImpact.get(MeFragment.this.getActivity()).getImpacts().get(i);

					// Analogies
					updateAnalogy(i, result.getImpact(), result.getValue());

					// Values
					switch (result.getImpact()) {
						case 31:
							mImpactLabels.get(i).setText(MeFragment.this.getActivity().getString(R.string.impact_energy));
							mImpactValues.get(i).setText(Format.get().calories(result.getValue()));
							break;
						case 32:
							double co2Value = result.getValue();
							// Values above 2000 are labelled as a gain, and anything up to and
							// including 2000 as savings. The same value is formatted either way.
							if (co2Value > 2000) {
								mImpactLabels.get(i).setText(MeFragment.this.getActivity().getString(R.string.impact_gain));
							} else {
								mImpactLabels.get(i).setText(MeFragment.this.getActivity().getString(R.string.impact_savings));
							}
							mImpactValues.get(i).setText(Format.get().emissions(MeFragment.this.getActivity(), co2Value, false));
							break;
						case 33:
							mImpactLabels.get(i).setText(MeFragment.this.getActivity().getString(R.string.impact_gasoline));
							mImpactValues.get(i).setText(Format.get().gas(MeFragment.this.getActivity(), result.getValue(), false));
							break;
						case 34:
							mImpactLabels.get(i).setText(MeFragment.this.getActivity().getString(R.string.impact_distance));
							mImpactValues.get(i).setText(Format.get().miles(MeFragment.this.getActivity(), result.getValue(), false));
							break;
						case 35:
							mImpactLabels.get(i).setText(MeFragment.this.getActivity().getString(R.string.impact_money));
							mImpactValues.get(i).setText(Format.get().moneySaved(result.getValue()));
							break;
					}
				}

				mImpactLayout.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * The analogy text is set even when empty, so the text from an earlier period does not
		 * linger.
		 */
		private void updateAnalogy(int index, int impact, double value) {
			String analogy = DashboardImpact.get(MeFragment.this.getActivity()).analogy(impact, value);
			mImpactAnalogies.get(index).setText(analogy);
			// With an empty analogy the menu chevron is made INVISIBLE, not GONE, so the row keeps
			// its layout.
			if (analogy.isEmpty()) {
				mImpactMenus.get(index).setVisibility(View.INVISIBLE);
			} else {
				mImpactMenus.get(index).setVisibility(View.VISIBLE);
			}
		}
	}
}
