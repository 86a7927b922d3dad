package com.peldaria.qummute.controller;

import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Member;
import com.peldaria.qummute.model.Trip;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseClickableSpan;
import com.peldaria.qummute.view.BaseSpans;
import com.peldaria.qummute.view.BaseSubscriptSpan;
import com.peldaria.qummute.view.BaseURLSpan;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import java.util.List;

/**
 * Fragment for recording a trip. Its dialogs and bottom sheet are built on first use, then reused
 * for every later show.
 */
public class RecordTripFragment extends BaseFragment {
	private Trip mTrip;
	private Member mSelectedMember; // Used when viewing member options
	private List<Member> mSelectedMembers;

	private RecyclerView mRecyclerView;
	private RideshareMembersViewHolder mMembersView;

	private AlertDialog mBenefitDetailsDialog;
	private TextView mBenefitDetailsTextView;
	
	private BottomSheetDialog mMemberOptionsDialog;
	private TextView mMemberOptionsTitleTextView;
	
	private AlertDialog mRouteDisclaimerDialog;
	private AlertDialog mRecordWeeklyInfoDialog;

	private void explainMiles() {
		String details;
		
		// Any trip with more than one mode gets the default text before single-mode values are
		// checked.
		if(mTrip.getModes().size() > 1) {
			details = getString(R.string.record_trip_benefit_details_miles_traveled_default);
		}
		else if(mTrip.getMode() == 16) {
			details = getString(R.string.record_trip_benefit_details_miles_traveled_default);
		}
		else {
			// Reaching this switch takes exactly one mode; an empty mode list would make get(0)
			// throw.
			switch(mTrip.getModes().get(0)) {
				case 4:
				case 5:
					if(mTrip.isYouDrove()) {
						details = getString(R.string.record_trip_benefit_details_miles_traveled_default);
					}
					else {
						details = getString(R.string.record_trip_benefit_details_miles_traveled_other);
					}
					break;
				case 8:
					details = getString(R.string.record_trip_benefit_details_miles_traveled_include_carpool_vanpool);
					break;
				case 12:
					details = getString(R.string.record_trip_benefit_details_miles_traveled_include_bip);
					break;
				case 15:
					details = getString(R.string.record_trip_benefit_details_miles_traveled_include_other);
					break;
				default:
					details = getString(R.string.record_trip_benefit_details_miles_traveled_other);
					break;
			}
		}
		explainBenefit(getString(R.string.record_trip_benefit_miles), new SpannableString(details));
	}

	private void explainGas() {
		String title = getString(R.string.record_trip_benefit_gas_saved);
		String details;
		SpannableString ss;
		
		// Any nonzero gas figure, negative included, wins over every mode-based branch below.
		if(mTrip.getGas() != 0) {
			String benefitGotoVehiclesLink = getString(R.string.record_trip_view_vehicles);
			details = getString(R.string.record_trip_benefit_details_gas_saved_n_gallons, benefitGotoVehiclesLink);
			ss = new SpannableString(details);
			// The tab-stop span covers the whole text; the link and underline spans are layered
			// over part of it.
			ss.setSpan(BaseSpans.BenefitTabStopSpan(), 0, details.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Link "View vehicles" text to the vehicle editor
			int benefitGotoVehiclesIdx = details.indexOf(benefitGotoVehiclesLink);
			int benefitGotoVehiclesLength = benefitGotoVehiclesLink.length();
			// The formatted string must hold the link text verbatim. If indexOf returns -1,
			// setSpan throws on the negative start.
			ss.setSpan(benefitGotoVehiclesClickableSpan(), benefitGotoVehiclesIdx, benefitGotoVehiclesIdx + benefitGotoVehiclesLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Underline "View vehicles" text
			ss.setSpan(new UnderlineSpan(), benefitGotoVehiclesIdx, benefitGotoVehiclesIdx + benefitGotoVehiclesLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		else if((mTrip.getMode() == 16) || (driveAloneMultiMode())) {
			details = getString(R.string.record_trip_benefit_details_gas_saved_bicycle);
			ss = new SpannableString(details);
		}
		else if(mTrip.isYouDrove()) {
			details = getString(R.string.record_trip_benefit_details_gas_saved_default);
			ss = new SpannableString(details);
		}
		else {
			String benefitGotoVehiclesLink = getString(R.string.record_trip_benefit_details_gas_saved_vehicles);
			details = getString(R.string.record_trip_benefit_details_gas_saved_other, benefitGotoVehiclesLink);
			ss = new SpannableString(details);

			int benefitGotoVehiclesIdx = details.indexOf(benefitGotoVehiclesLink);
			int benefitGotoVehiclesLength = benefitGotoVehiclesLink.length();

			ss.setSpan(benefitGotoVehiclesClickableSpan(), benefitGotoVehiclesIdx, benefitGotoVehiclesIdx + benefitGotoVehiclesLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		explainBenefit(title, new SpannableString(ss));
	}
	
	private void explainSavings() {
		String title = getString(R.string.record_trip_benefit_savings);
		String details;
		SpannableString ss;

		// Unfinished trips always get the default text, whatever their mode or savings.
		if(!mTrip.isCompleted()) {
			details = getString(R.string.record_trip_benefit_details_savings_default);
			ss = new SpannableString(details);
		}
		else if((mTrip.getMode() == 16) || (driveAloneMultiMode())) {
			details = getString(R.string.record_trip_benefit_details_savings_bicycle);
			ss = new SpannableString(details);
		}
		else if(mTrip.getSavings() > 0) {
			String benefitSavingsLink = getString(R.string.record_trip_savings_learn_more);
			details = getString(R.string.record_trip_benefit_details_savings_positive, benefitSavingsLink);
			ss = new SpannableString(details);
			ss.setSpan(BaseSpans.BenefitTabStopSpan(), 0, details.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			int benefitSavingsIdx = details.indexOf(benefitSavingsLink);
			int benefitSavingsLength = benefitSavingsLink.length();

			ss.setSpan(new BaseURLSpan("https://www.gsa.gov/travel/plan-book/transportation-airfare-rates-pov-rates-etc/privately-owned-vehicle-pov-mileage-reimbursement-rates"), benefitSavingsIdx, benefitSavingsIdx + benefitSavingsLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new UnderlineSpan(), benefitSavingsIdx, benefitSavingsIdx + benefitSavingsLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		else if(mTrip.isYouDrove()) {
			details = getString(R.string.record_trip_benefit_details_savings_negative);
			ss = new SpannableString(details);
		}
		else {
			String benefitGotoVehiclesLink = getString(R.string.record_trip_benefit_details_savings_vehicles);
			details = getString(R.string.record_trip_benefit_details_savings_negative_other, benefitGotoVehiclesLink);
			ss = new SpannableString(details);

			int benefitGotoVehiclesIdx = details.indexOf(benefitGotoVehiclesLink);
			int benefitGotoVehiclesLength = benefitGotoVehiclesLink.length();

			ss.setSpan(benefitGotoVehiclesClickableSpan(), benefitGotoVehiclesIdx, benefitGotoVehiclesIdx + benefitGotoVehiclesLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		explainBenefit(title, new SpannableString(ss));
	}

	private void explainCalories() {
		String title = getString(R.string.record_trip_benefit_calories_burned);
		String details;
		SpannableString ss = null;
		String item1 = null;
		String item2 = null;
		boolean hasBiking = false;
		boolean hasWalking = false;

		if(!mTrip.isCompleted()) {
			details = getString(R.string.record_trip_benefit_details_calories_burned_default);
			ss = new SpannableString(details);
		}
		else {
			for(int mode : mTrip.getModes()) {
				if(mode == 6) {
					hasWalking = true;
				}
				if(mode == 7) {
					hasBiking = true;
				}
			}
			// Any gender value other than 2 or 3, unset included, takes the third set of figures.
			boolean isFemale = User.get(getActivity()).getGender() == 2;
			boolean isMale = User.get(getActivity()).getGender() == 3;

			// If the trip has neither walking nor biking, the body stays empty and only the
			// zero-length tab-stop span is set.
			details = "";
			if(hasBiking) {
				if(isFemale) {
					item1 = getString(R.string.record_trip_benefit_details_calories_female, String.valueOf(255));
				}
				else if(isMale) {
					item1 = getString(R.string.record_trip_benefit_details_calories_male, String.valueOf(204));
				}
				else {
					item1 = getString(R.string.record_trip_benefit_details_calories_other, String.valueOf(230));
				}
				details = details + getString(R.string.record_trip_benefit_details_calories_burned_item_bike, String.valueOf(2), item1);
			}
			if(hasWalking) {
				if(isFemale) {
					item2 = getString(R.string.record_trip_benefit_details_calories_female, String.valueOf(364));
				}
				else if(isMale) {
					item2 = getString(R.string.record_trip_benefit_details_calories_male, String.valueOf(292));
				}
				else {
					item2 = getString(R.string.record_trip_benefit_details_calories_other, String.valueOf(328));
				}
				// The blank-line separator is added only when a biking paragraph comes before this
				// one.
				if(!details.isEmpty()) {
					details = details + "\n\n";
				}
				details = details + getString(R.string.record_trip_benefit_details_calories_burned_item_walk, String.valueOf(10), item2);
			}
			ss = new SpannableString(details);
			ss.setSpan(BaseSpans.BenefitTabStopSpan(), 0, details.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if(item1 != null) {
				// Link the calorie text to the exercise reference page
				int idx = details.indexOf(item1);
				int length = item1.length();
				ss.setSpan(new BaseURLSpan("https://www.mayoclinic.com/health/exercise/SM00109"), idx, idx + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				// Underline the calorie text
				ss.setSpan(new UnderlineSpan(), idx, idx + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			if(item2 != null) {
				// Link the calorie text to the exercise reference page
				int idx = details.lastIndexOf(item2);
				int length = item2.length();
				ss.setSpan(new BaseURLSpan("https://www.mayoclinic.com/health/exercise/SM00109"), idx, idx + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				// Underline the calorie text
				ss.setSpan(new UnderlineSpan(), idx, idx + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		explainBenefit(title, new SpannableString(ss));
	}
	
	private void explainEmissions() {
		String title = getString(R.string.record_trip_benefit_emissions_saved);
		String details;
		SpannableString ss;

		if(!mTrip.isCompleted()) {
			details = getString(R.string.record_trip_benefit_details_emissions_saved_default);
			ss = new SpannableString(details);
		}
		else if((mTrip.getMode() == 16) || (driveAloneMultiMode())) {
			details = getString(R.string.record_trip_benefit_details_emissions_saved_bicycle);
			ss = new SpannableString(details);
		}
		else if(mTrip.getEmissions() > 0) {
			// The link text is formatted with the value first, then embedded in the full message.
			// The underline is found by searching for it.
			String benefitEmissionsLink = getString(R.string.record_trip_benefit_details_emissions_saved_n_pounds, String.valueOf(19.6));
			details = getString(R.string.record_trip_benefit_details_emissions_saved_positive, benefitEmissionsLink);
			ss = new SpannableString(details);
			ss.setSpan(BaseSpans.BenefitTabStopSpan(), 0, details.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Underline emission text
			int idx = details.indexOf(benefitEmissionsLink);
			int length = benefitEmissionsLink.length();
			ss.setSpan(new UnderlineSpan(), idx, idx + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Subscript the first "2" in emission text
			idx = details.indexOf("2");
			length = String.valueOf(2).length();
			ss.setSpan(BaseSpans.SubscriptSizeSpan(), idx, idx + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new BaseSubscriptSpan(), idx, idx + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Subscript the last "2" in emission text
			idx = details.lastIndexOf("2");
			length = String.valueOf(2).length();
			ss.setSpan(BaseSpans.SubscriptSizeSpan(), idx, idx + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new BaseSubscriptSpan(), idx, idx + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		else if(mTrip.isYouDrove()) {
			details = getString(R.string.record_trip_benefit_details_emissions_saved_negative);
			ss = new SpannableString(details);
		}
		else {
			String benefitGotoVehiclesLink = getString(R.string.record_trip_benefit_details_emissions_saved_vehicles);
			details = getString(R.string.record_trip_benefit_details_emissions_saved_negative_other, benefitGotoVehiclesLink);
			ss = new SpannableString(details);

			int benefitGotoVehiclesIdx = details.indexOf(benefitGotoVehiclesLink);
			int benefitGotoVehiclesLength = benefitGotoVehiclesLink.length();

			ss.setSpan(benefitGotoVehiclesClickableSpan(), benefitGotoVehiclesIdx, benefitGotoVehiclesIdx + benefitGotoVehiclesLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		explainBenefit(title, new SpannableString(ss));
	}
	
	private void explainRecordWeekly() {
		if(getActivity() != null) {
			// The dialog is built once, so later calls only show it again.
			if(mRecordWeeklyInfoDialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.record_weekly_dialog_title));
				builder.setMessage(getString(R.string.record_weekly_explanation));
				builder.setPositiveButton(android.R.string.ok, null);
				mRecordWeeklyInfoDialog = builder.create();
			}
			mRecordWeeklyInfoDialog.show();
		}
	}

	private void explainBenefit(String title, SpannableString message) {
		// One dialog serves every benefit explanation. Only the title and text are replaced on
		// each call.
		if((mBenefitDetailsDialog == null) && (getActivity() != null)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			View layout = getActivity().getLayoutInflater().inflate(R.layout.view_progress, mRecyclerView, false);
			mBenefitDetailsTextView = layout.findViewById(R.id.text_view_progress_details);
			// Without LinkMovementMethod, the clickable and URL spans in the message would not
			// respond to taps.
			mBenefitDetailsTextView.setMovementMethod(LinkMovementMethod.getInstance());
			
			builder.setView(layout);
			builder.setPositiveButton(android.R.string.ok, null);
			mBenefitDetailsDialog = builder.create();
		}
		mBenefitDetailsDialog.setTitle(title);
		mBenefitDetailsTextView.setText(message);
		mBenefitDetailsDialog.show();
	}

	private BaseClickableSpan benefitGotoVehiclesClickableSpan() {
		return new BaseClickableSpan() {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				// The dialog is hidden, not dismissed, so the same instance can be shown again
				// later.
				mBenefitDetailsDialog.hide();
				showVehicles();
			}
		};
	}

	private BaseClickableSpan explainRouteClickableSpan() {
		return new BaseClickableSpan() {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				// The disclaimer dialog is built on the first tap and reused on later taps.
				if((mRouteDisclaimerDialog == null) && (getActivity() != null)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(getString(R.string.record_trip_route_title));
					builder.setMessage(getString(R.string.record_trip_route_disclaimer));
					builder.setPositiveButton(android.R.string.ok, null);
					mRouteDisclaimerDialog = builder.create();
				}
				mRouteDisclaimerDialog.show();
			}
		};
	}

	private void viewMemberDetails() {
		if(mSelectedMember != null) {
			// Member details open only when a member is currently selected.
			showFragment(MemberFragment.newInstance(mSelectedMember, true, 0, 0, false, false, false, false), true);
		}
	}

	private void showMemberOptionsDialog() {
		if(mSelectedMember != null) {
			// The sheet is built once. The listeners read mSelectedMember when clicked, so they
			// act on the member selected at that moment.
			if(mMemberOptionsDialog == null) {
				View layout = getLayoutInflater().inflate(R.layout.view_before_trip_reminder_dialog_options, mRecyclerView, false);
				LinearLayout viewDetailsRow = layout.findViewById(R.id.idr_member_options_details_row);
				LinearLayout removeRow = layout.findViewById(R.id.idr_member_options_remove_row);
				LinearLayout reminderRow = layout.findViewById(R.id.idr_member_options_reminder_row);
				TextView viewDetailsTextView = layout.findViewById(R.id.text_view_member_options_details);
				TextView reminderTextView = layout.findViewById(R.id.text_view_member_options_reminder);

				// The reminder row is hidden, although its text and icon are still set below.
				reminderRow.setVisibility(View.GONE);
				viewDetailsRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mMemberOptionsDialog.hide();
						viewMemberDetails();
					}
				});

				removeRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mMemberOptionsDialog.hide();
						if(mSelectedMember != null) {
							Member matchingMember = null;
							// Members are matched by id, not by reference. Only the first list
							// entry with that id is removed.
							for(Member member : mSelectedMembers) {
								if(member.getMemberId() == mSelectedMember.getMemberId()) {
									matchingMember = member;
									break;
								}
							}
							if(matchingMember != null) {
								// Removal happens after the loop ends, so the list is never
								// changed while it is being iterated.
								mSelectedMembers.remove(matchingMember);
								if(mMembersView != null) {
									mMembersView.updateLayout();
								}
							}
						}
					}
				});

				mMemberOptionsTitleTextView = layout.findViewById(R.id.text_view_before_trip_reminder_options_title);

				viewDetailsTextView.setText(getString(R.string.object_details));
				reminderTextView.setText(getString(R.string.record_trip_member_option_before_trip_reminder));

				// Set icon colors
				ImageView viewDetailsImageView = layout.findViewById(R.id.image_view_member_options_details);
				ImageView reminderImageView = layout.findViewById(R.id.image_view_member_options_reminder);
				int brandColor = ResourcesCompat.getColor(getResources(), R.color.tertiary, null);
				viewDetailsImageView.setImageResource(R.drawable.ic_info_24dp);
				viewDetailsImageView.setColorFilter(brandColor, PorterDuff.Mode.SRC_IN);
				reminderImageView.setImageResource(R.drawable.ic_reminders_24dp);
				reminderImageView.setColorFilter(brandColor, PorterDuff.Mode.SRC_IN);

				if(getActivity() != null) {
					mMemberOptionsDialog = new BottomSheetDialog(getActivity());
					mMemberOptionsDialog.setContentView(layout);
					// design_bottom_sheet is the container the Material bottom sheet dialog
					// creates. It is null until setContentView has run.
					FrameLayout bottomSheet = mMemberOptionsDialog.findViewById(R.id.design_bottom_sheet);
					if(bottomSheet != null) {
						BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
						// Expanding at once shows every option row instead of the collapsed peek
						// height.
						bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
					}
				}
			}
			// The title is refreshed on every show, so the reused sheet names the current member.
			mMemberOptionsTitleTextView.setText(mSelectedMember.getFullname());
			mMemberOptionsDialog.show();
		}
	}
}
