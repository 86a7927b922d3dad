package com.peldaria.qummute.controller;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.TripMode;
import com.peldaria.qummute.model.TripModes;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.Format;
import java.util.List;

public class RecordTripFragment extends BaseFragment {

    private RecyclerView mRecyclerView;
    private TripMode mSelectedMode;
    private List<TripMode> mSelectedMultimodeModes;
    private List<Location> mSelectedLocations;
    private boolean mCanEdit;
    private AlertDialog mSelectMultiModeForAddressDialog;
    /**
     * This is the row the multimode picker edits. It indexes both mSelectedLocations and
     * mSelectedMultimodeModes.
     */
    private int mSelectedAddressIndex;
    /**
     * This is compared with address indexes 2 and 3 to decide which row takes the final "at"
     * label.
     */
    private int mSelectedModes;

    private abstract static class RecordTripViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private RecordTripViewHolder(LayoutInflater layoutInflater, ViewGroup parent, int layoutId) {
            // Not attached here, because the RecyclerView adds item views itself.
            super(layoutInflater.inflate(layoutId, parent, false));
            this.itemView.setOnClickListener(this);
        }

        private void bind(int listItem) {
            // The list item is stored on the row view so a click can tell which row it came from.
            this.itemView.setTag(listItem);
        }

        /**
         * This does nothing by default; subclasses that react to taps override it.
         */
        @Override
        public void onClick(View view) {

        }
    }

    private class TitleTextButtonViewHolder extends RecordTripViewHolder {
        private void selectAddressMode() {
            // The picker opens only when the selected mode's code is 14 and editing is allowed.
            // Otherwise a tap does nothing.
            if (RecordTripFragment.this.mSelectedMode.getMode() == 14 && RecordTripFragment.this.mCanEdit) {
                if (RecordTripFragment.this.mSelectMultiModeForAddressDialog == null) {
                    if (RecordTripFragment.this.getActivity() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(RecordTripFragment.this.getActivity());
                        // The view is inflated against the list for layout parameters but not
                        // attached, since the dialog takes it as its content.
                        View dialogTitle = RecordTripFragment.this.getActivity().getLayoutInflater().inflate(2131623996, RecordTripFragment.this.mRecyclerView, false);
                        TextView walkTextView = dialogTitle.findViewById(R.id.walkTextView);
                        TextView bikeTextView = dialogTitle.findViewById(R.id.bikeTextView);
                        TextView transitTextView = dialogTitle.findViewById(R.id.transitTextView);
                        TextView rideshareTextView = dialogTitle.findViewById(R.id.rideshareTextView);
                        TextView scooterTextView = dialogTitle.findViewById(R.id.scooterTextView);
                        TextView driveAloneTextView = dialogTitle.findViewById(R.id.driveAloneTextView);
                        ImageView walkImageView = dialogTitle.findViewById(R.id.walkImageView);
                        ImageView bikeImageView = dialogTitle.findViewById(R.id.bikeImageView);
                        ImageView transitImageView = dialogTitle.findViewById(R.id.transitImageView);
                        ImageView rideshareImageView = dialogTitle.findViewById(R.id.rideshareImageView);
                        ImageView scooterImageView = dialogTitle.findViewById(R.id.scooterImageView);
                        ImageView driveAloneImageView = dialogTitle.findViewById(R.id.driveAloneImageView);
                        walkTextView.setText(TripModes.get().getWalk(RecordTripFragment.this.getActivity()).getShortName());
                        bikeTextView.setText(TripModes.get().getBike(RecordTripFragment.this.getActivity()).getShortName());
                        transitTextView.setText(TripModes.get().getTransit(RecordTripFragment.this.getActivity()).getShortName());
                        rideshareTextView.setText(TripModes.get().getRideshare(RecordTripFragment.this.getActivity()).getShortName());
                        scooterTextView.setText(TripModes.get().getScooter(RecordTripFragment.this.getActivity()).getShortName());
                        driveAloneTextView.setText(TripModes.get().getDriveAlone(RecordTripFragment.this.getActivity()).getShortName());
                        walkTextView.setTag(TripModes.get().getWalk(RecordTripFragment.this.getActivity()));
                        bikeTextView.setTag(TripModes.get().getBike(RecordTripFragment.this.getActivity()));
                        transitTextView.setTag(TripModes.get().getTransit(RecordTripFragment.this.getActivity()));
                        rideshareTextView.setTag(TripModes.get().getRideshare(RecordTripFragment.this.getActivity()));
                        scooterTextView.setTag(TripModes.get().getScooter(RecordTripFragment.this.getActivity()));
                        driveAloneTextView.setTag(TripModes.get().getDriveAlone(RecordTripFragment.this.getActivity()));
                        walkImageView.setTag(TripModes.get().getWalk(RecordTripFragment.this.getActivity()));
                        bikeImageView.setTag(TripModes.get().getBike(RecordTripFragment.this.getActivity()));
                        transitImageView.setTag(TripModes.get().getTransit(RecordTripFragment.this.getActivity()));
                        rideshareImageView.setTag(TripModes.get().getRideshare(RecordTripFragment.this.getActivity()));
                        scooterImageView.setTag(TripModes.get().getScooter(RecordTripFragment.this.getActivity()));
                        driveAloneImageView.setTag(TripModes.get().getDriveAlone(RecordTripFragment.this.getActivity()));
                        View.OnClickListener onClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Object object = view.getTag();
                                if (object instanceof TripMode) {
                                    TripMode tripMode = (TripMode)object;
                                    // The guard keeps set() from throwing when the chosen address
                                    // has no matching multimode entry. In that case the map is
                                    // still refreshed, but no mode changes.
                                    if (RecordTripFragment.this.mSelectedAddressIndex < RecordTripFragment.this.mSelectedMultimodeModes.size()) {
                                        RecordTripFragment.this.mSelectedMultimodeModes.set(RecordTripFragment.this.mSelectedAddressIndex, tripMode);
                                    }
                                    RecordTripFragment.this.updateMap();
                                }
                                // hide() rather than dismiss() keeps the cached dialog for the
                                // next show(). The sections are refreshed on every tap, including
                                // taps whose tag is not a TripMode.
                                RecordTripFragment.this.mSelectMultiModeForAddressDialog.hide();
                                RecordTripFragment.this.updateSectionsAndTitlesAndAnimate();
                            }
                        };
                        walkTextView.setOnClickListener(onClickListener);
                        bikeTextView.setOnClickListener(onClickListener);
                        transitTextView.setOnClickListener(onClickListener);
                        rideshareTextView.setOnClickListener(onClickListener);
                        scooterTextView.setOnClickListener(onClickListener);
                        driveAloneTextView.setOnClickListener(onClickListener);
                        walkImageView.setOnClickListener(onClickListener);
                        bikeImageView.setOnClickListener(onClickListener);
                        transitImageView.setOnClickListener(onClickListener);
                        rideshareImageView.setOnClickListener(onClickListener);
                        scooterImageView.setOnClickListener(onClickListener);
                        driveAloneImageView.setOnClickListener(onClickListener);
                        // Scooter and drive-alone choices are shown only when the branding turns
                        // them on. The other four choices are always listed.
                        if (!Branding.get(RecordTripFragment.this.getActivity()).isScooter()) {
                            scooterTextView.setVisibility(View.GONE);
                            scooterImageView.setVisibility(View.GONE);
                        }
                        if (!Branding.get(RecordTripFragment.this.getActivity()).isDriveAlone()) {
                            driveAloneTextView.setVisibility(View.GONE);
                            driveAloneImageView.setVisibility(View.GONE);
                        }
                        builder.setTitle(RecordTripFragment.this.getString(2132019904));
                        builder.setView(dialogTitle);
                        builder.setPositiveButton(android.R.string.cancel, null);
                        // The dialog is built once and cached. Later taps reuse it, and the
                        // listener reads mSelectedAddressIndex at click time, so each show edits
                        // whichever address row is current.
                        RecordTripFragment.this.mSelectMultiModeForAddressDialog = builder.create();
                    }
                }
                RecordTripFragment.this.mSelectMultiModeForAddressDialog.show();
            }
        }

        private void updateAddressButton(int addressIndex) {
            // An index past the end of mSelectedLocations leaves the row untouched, and so does a
            // detached fragment.
            if (addressIndex < RecordTripFragment.this.mSelectedLocations.size()) {
                if (RecordTripFragment.this.getActivity() != null) {
                    Location selectedLocation = RecordTripFragment.this.mSelectedLocations.get(addressIndex);
                    // A null location passes a null address along with the fallback string.
                    String address = selectedLocation != null ? RecordTripFragment.this.mSelectedLocations.get(addressIndex).formattedDescription() : null;
                    RecordTripFragment.this.updateTextViewButton(this.getTextViewButton(), address, RecordTripFragment.this.getString(2132018896));
                    String titleEmpty = RecordTripFragment.this.getString(2132019939);
                    String at = RecordTripFragment.this.getString(2132019938) + "  @:";
                    boolean enabled = false;
                    // In mode 14, every row below the last one reads mSelectedMultimodeModes at
                    // addressIndex. That list must be at least as long as the index in use, or
                    // get() throws.
                    if (RecordTripFragment.this.mSelectedMode.getMode() == 14) {
                        switch (addressIndex) {
                            case 0:
                                this.getTitleTextView().setText(this.addressModeLabel(RecordTripFragment.this.getString(2132019937), RecordTripFragment.this.mSelectedMultimodeModes.get(addressIndex).getIcon()), TextView.BufferType.SPANNABLE);
                                enabled = true;
                                break;
                            case 1:
                                this.getTitleTextView().setText(this.addressModeLabel(titleEmpty, RecordTripFragment.this.mSelectedMultimodeModes.get(addressIndex).getIcon()), TextView.BufferType.SPANNABLE);
                                enabled = true;
                                break;
                            case 2:
                            case 3:
                                // At index 2 or 3, the row whose index equals mSelectedModes gets
                                // the plain "at" label and stays disabled. Earlier rows keep their
                                // mode icon and stay tappable.
                                if (RecordTripFragment.this.mSelectedModes == addressIndex) {
                                    this.getTitleTextView().setText(at);
                                } else {
                                    this.getTitleTextView().setText(this.addressModeLabel(titleEmpty, RecordTripFragment.this.mSelectedMultimodeModes.get(addressIndex).getIcon()), TextView.BufferType.SPANNABLE);
                                    enabled = true;
                                }
                                break;
                            // Index 4 always gets the plain "at" label and is never tappable.
                            case 4:
                                this.getTitleTextView().setText(at);
                                break;
                            // Indexes above 4 are tappable but keep whatever title text they
                            // already had.
                            default:
                                enabled = true;
                                break;
                        }
                    } else {
                        // Outside mode 14, only rows 0 and 1 get titles. enabled stays false, so
                        // these titles are never clickable.
                        switch (addressIndex) {
                            case 0:
                                this.getTitleTextView().setText(Format.label(RecordTripFragment.this.getString(2132019009)));
                                break;

                            case 1:
                                this.getTitleTextView().setText(Format.label(RecordTripFragment.this.getString(2132018964)));
                                break;
                        }
                    }
                    // Title colour and clickability both follow enabled, so a tappable title
                    // always looks different from a fixed one.
                    this.getTitleTextView().setTextColor(RecordTripFragment.this.getActivity().getColor(enabled ? 2131099734 : 2131099703));
                    this.getTitleTextView().setClickable(enabled);
                }
            }
        }

        // Builds the title followed by the mode icon drawn as an image span
        private SpannableStringBuilder addressModeLabel(String title, Drawable modeDrawable) {
            String titleModified = title + "     @:";
            int titleLen = title.length();
            int side = (int)Device.scaledDimension(20.0F);
            // The drawable has to have bounds before it is wrapped, because the image span draws
            // it at its bounds. The side is 20 scaled units.
            modeDrawable.setBounds(0, 0, side, side);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(titleModified);
            ImageSpan imageSpan = new ImageSpan(modeDrawable, ImageSpan.ALIGN_BOTTOM);
            // The string is the title, five spaces, then "@:", and the span covers only the third
            // space. For "To" (length 2) that is index 4 of "To     @:", so the icon sits two
            // spaces after the title and two spaces before "@:".
            spannableStringBuilder.setSpan(imageSpan, titleLen + 2, titleLen + 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            return spannableStringBuilder;
        }
    }

    /**
     * This row holds a title with a spinner. Its getters expose the views for binding from the
     * fragment.
     */
    private class TitleSpinnerViewHolder extends RecordTripViewHolder {
        private final ConstraintLayout mConstraintLayout;
        private final BaseSpinner mSpinner;
        private final TextView mTitleTextView;
        private final ImageView mImageView;
        private final TextView mStatusTextView;
        private ModesSpinnerAdapter mModesSpinnerAdapter;
        private int mListItem;

        public BaseSpinner getSpinner() {
            return mSpinner;
        }

        public TextView getTitleTextView() {
            return mTitleTextView;
        }

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }
    }
}
