/*
 * A dialog that estimates monthly commute savings from two sliders, distance and days, and a
 * mileage rate from CommuteMileageRate. Every slider change calls updateSavings, which rewrites
 * the distance, days and savings texts. The positive button only closes the dialog. The negative
 * button closes it and then opens a disclaimer dialog, whose second button opens a web page in a
 * browser.
 */
package com.peldaria.qummute.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.CommuteMileageRate;

public class CommuteCalculator extends AlertDialog implements DialogInterface.OnClickListener {


	private final Activity mActivity;
	private final TextView mDistanceTextView;
	private final TextView mDaysTextView;
	private final TextView mSavingsAmountTextView;
	private final SeekBar mDistanceSeekBar;
	private final SeekBar mDaysSeekBar;


	public CommuteCalculator(@NonNull Activity pActivity) {
		super(pActivity);
		mActivity = pActivity;

		ViewGroup rootView = (ViewGroup) mActivity.findViewById(android.R.id.content).getRootView();
		// The root is passed only so layout parameters resolve; attachToRoot is false, and setView
		// attaches the layout to the dialog.
		View dialogView = getLayoutInflater().inflate(R.layout.widget_commute_calculator, rootView, false);

		setView(dialogView);
		setButton(BUTTON_POSITIVE, mActivity.getString(R.string.good), this);
		setButton(BUTTON_NEGATIVE, mActivity.getString(R.string.cancel), this);

		mDistanceTextView = dialogView.findViewById(R.id.distanceInstructions);
		mDaysTextView = dialogView.findViewById(R.id.daysInstructions);
		mSavingsAmountTextView = dialogView.findViewById(R.id.savingsAmountValue);
		((TextView) dialogView.findViewById(R.id.savingsValueUnit)).setText(mActivity.getString(R.string.perMonth));

		mDistanceSeekBar = dialogView.findViewById(R.id.distanceSeekBar);
		// Distance runs from 0 to 100 and starts at 15; days run from 0 to 7 and start at 5.
		mDistanceSeekBar.setMax(100);
		// Progress is set before the listener is attached, so no update fires while mDaysSeekBar
		// is still unassigned.
		mDistanceSeekBar.setProgress(15);
		mDistanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateSavings();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		mDaysSeekBar = dialogView.findViewById(R.id.daysSeekBar);
		mDaysSeekBar.setMax(7);
		mDaysSeekBar.setProgress(5);
		mDaysSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateSavings();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		// No listener fired during setup, so this call fills in the texts for the starting values.
		updateSavings();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case BUTTON_POSITIVE:
			case BUTTON_NEUTRAL :
				dialog.dismiss();
				break;
			case BUTTON_NEGATIVE :
				dialog.dismiss();

				// The calculator is dismissed first, and the disclaimer is then built as a
				// separate dialog on the activity; its yes button only closes it.
				AlertDialog.Builder disclaimerDialog = new AlertDialog.Builder(mActivity);
				disclaimerDialog.setMessage(mActivity.getString(R.string.commuteCalculatorDisclaimer));
				disclaimerDialog.setPositiveButton(android.R.string.yes, (dialogInterface, i) -> {});
				disclaimerDialog.setNegativeButton(mActivity.getString(R.string.learnMore), (dialogInterface, i) -> {
					// Learn more link
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.gsa.gov/travel/plan-book/transportation-airfare-rates-pov-rates-etc/privately-owned-vehicle-pov-mileage-reimbursement-rates"));
					mActivity.startActivity(browserIntent);
				});
				disclaimerDialog.show();
				break;
		}
	}


	private void updateSavings() {
		double km = mDistanceSeekBar.getProgress();
		// 50 / 12 is about 4.17; the rate is read again on every call, so a changed rate shows on
		// the next slider move.
		double average = 50.0 / 12.0;
		double days = mDaysSeekBar.getProgress();
		// The 2s cancel, leaving km × days × 50 / 12 × rate. For example, 15 km, 5 days and a rate of
		// 0.5 give 156.25. A zero on either bar gives zero.
		double savings = (km * 2 * days * average * CommuteMileageRate.get().getRate()) / 2.0;

		mDistanceTextView.setText(mActivity.getString(R.string.commuteCalculatorDistance,
				Format.get().numberWithSignificantDigits(km, 0)));
		mDaysTextView.setText(mActivity.getString(R.string.commuteCalculatorDays,
				Format.get().numberWithSignificantDigits(days, 0)));
		// The savings are formatted as dollars; distance and days are shown through
		// numberWithSignificantDigits with 0.
		mSavingsAmountTextView.setText(Format.get().moneyDollars(savings));
	}
}
