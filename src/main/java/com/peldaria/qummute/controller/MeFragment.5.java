package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Benefits;
import com.peldaria.qummute.model.Dashboard;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseClickableSpan;
import com.peldaria.qummute.view.BaseSpans;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import com.peldaria.qummute.view.BaseSubscriptSpan;

public class MeFragment extends BaseFragment {
    private TextView mBenefitDetailsTextView;
    private RecyclerView mRecyclerView;

    private AlertDialog mCurrentAlertDialog;
    private AlertDialog mBenefitDetailsDialog;

    private void explainEmissionsPrevented() {
        if (Benefits.get().getUpdatedDate() == null) {
            // Nothing to explain until the benefits have been updated
            return;
        }

        // Declared final without a value, so every branch below must assign it exactly once; a new
        // branch that skips it will not compile.
        final SpannableString message;
        final String title = getString(R.string.me_mysubscriptiondetails_emissions_tag);

        // The branch order matters. Positive emissions win, then trips that produced no emissions,
        // then a set-up account with no trips, then no account. Each later branch assumes the
        // earlier tests failed.
        if (Benefits.get().getEmissions() > 0) {

            // The amount is always formatted from the fixed value 19.6, whatever getEmissions()
            // returns; only the branch choice depends on the stored benefits.
            final String carbonDioxideEmissions = getString(R.string.explain_benefit_emissions_amount, String.valueOf(19.6));
            {
                final String explainBenefit = getString(R.string.explain_benefit_emissions, carbonDioxideEmissions);
                message = new SpannableString(explainBenefit);

                // Format the paragraph tabs
                message.setSpan(BaseSpans.BenefitTabStopSpan(), 0, explainBenefit.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Underline the emissions amount
                {
                    // indexOf finds the first match in the whole message, so the amount must
                    // appear there verbatim. If it is missing, start is -1 and setSpan throws an
                    // IndexOutOfBoundsException.
                    final int start = explainBenefit.indexOf(carbonDioxideEmissions);
                    final int end = start + carbonDioxideEmissions.length();

                    message.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // Make subscript
                {
                    // Only the first and the last "2" in the message are subscripted, so the text
                    // should contain exactly the two characters meant to be subscripted. A "2"
                    // earlier in the text, or inside the amount, would take the first span
                    // instead. With a single "2", both blocks mark the same character. With none,
                    // setSpan throws.
                    final String targetTag = "2";

                    {
                        final int start = explainBenefit.indexOf(targetTag);
                        final int end = start + targetTag.length();

                        // The size span and the baseline span are applied as a pair; either one
                        // alone gives a full-size lowered digit or a shrunken digit on the
                        // baseline.
                        message.setSpan(BaseSpans.SubscriptSizeSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        message.setSpan(new BaseSubscriptSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    {
                        final int start = explainBenefit.lastIndexOf(targetTag);
                        final int end = start + targetTag.length();

                        message.setSpan(BaseSpans.SubscriptSizeSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        message.setSpan(new BaseSubscriptSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                explainBenefit(title, new SpannableString(message));
            }

        } else if (Benefits.get().getTotalTrips() > 0) {

            // Checked before the vehicle test, so a user who always drove is sent to record a trip
            // even without a primary vehicle.
            if (Benefits.get().alwaysDrove()) {

                final BaseClickableSpan urlSpan = benefitGotoRecordTripClickableSpan();
                {
                    final String rewardsTag = getString(R.string.qummute_recordtrip_tracktrip_tag);
                    final String explainBenefit = getString(R.string.explain_benefit_emissions_zeromiles, rewardsTag);

                    message = new SpannableString(explainBenefit);

                    // Same rule as above: the tag must occur verbatim in the formatted string, or
                    // start is -1 and setSpan throws. The first occurrence gets the link.
                    final int start = explainBenefit.indexOf(rewardsTag);
                    final int end = start + rewardsTag.length();

                    message.setSpan(urlSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

            } else if (Benefits.get().isPrimaryVehicle() == false) {

                final BaseClickableSpan urlSpan = benefitGotoVehiclesClickableSpan();
                {
                    final String vehiclesTag = getString(R.string.me_vehicles_link_tag);
                    final String explainBenefit = getString(R.string.explain_benefit_emissions_zeromiles_novehicle, vehiclesTag);

                    message = new SpannableString(explainBenefit);

                    final int start = explainBenefit.indexOf(vehiclesTag);
                    final int end = start + vehiclesTag.length();

                    message.setSpan(urlSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

            } else {

                message = new SpannableString(getString(R.string.explain_benefit_emissions_zeromiles_normal));

            }


        } else if (User.get(getActivity()).isAccountSetup() == true) {

            if (Benefits.get().isPrimaryVehicle() == false) {

                final BaseClickableSpan urlSpan = benefitGotoVehiclesClickableSpan();
                {
                    final String vehiclesTag = getString(R.string.me_vehicles_tag);
                    final String explainBenefit = getString(R.string.explain_benefit_emissions_notrips_novehicles, vehiclesTag);

                    message = new SpannableString(explainBenefit);

                    // Format the paragraph tabs
                    message.setSpan(BaseSpans.BenefitTabStopSpan(), 0, explainBenefit.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    final int start = explainBenefit.indexOf(vehiclesTag);
                    final int end = start + vehiclesTag.length();

                    message.setSpan(urlSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

            } else {

                final BaseClickableSpan urlSpan = benefitGotoRecordTripClickableSpan();
                {
                    final String profileTag = getString(R.string.qummute_recordtrip_tag);
                    final String explainBenefit = getString(R.string.explain_benefit_emissions_notrips_normal, profileTag);

                    message = new SpannableString(explainBenefit);

                    final int start = explainBenefit.indexOf(profileTag);
                    final int end = start + profileTag.length();

                    message.setSpan(urlSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

        } else {

            if (Benefits.get().isPrimaryVehicle() == false) {

                final BaseClickableSpan urlSpan = benefitGotoProfileClickableSpan();
                final String profileTag = getString(R.string.profile_tag);
                final String explainBenefit = getString(R.string.explain_benefit_emissions_notrips_noprofileorvehicle, profileTag);

                message = new SpannableString(explainBenefit);

                // Format the paragraph tabs
                message.setSpan(BaseSpans.BenefitTabStopSpan(), 0, explainBenefit.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                {
                    final int start = explainBenefit.indexOf(profileTag);
                    final int end = start + profileTag.length();

                    message.setSpan(urlSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

            } else {

                final BaseClickableSpan urlSpan = benefitGotoProfileClickableSpan();
                final String profileTag = getString(R.string.profile_tag);
                final String explainBenefit = getString(R.string.explain_benefit_emissions_notrips_noprofile, profileTag);

                message = new SpannableString(explainBenefit);

                // Format the paragraph tabs
                message.setSpan(BaseSpans.BenefitTabStopSpan(), 0, explainBenefit.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                {
                    final int start = explainBenefit.indexOf(profileTag);
                    final int end = start + profileTag.length();

                    message.setSpan(urlSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

        }

        // The message is empty only when the chosen string resource is empty; no dialog is shown
        // then.
        if (message.length() > 0) {
            explainBenefit(title, message);
        }
    }

    private void explainPointsEarned() {
        if (Benefits.get().getUpdatedDate() == null) {
            // Nothing to explain until the benefits have been updated
            return;
        }

        final SpannableString message;
        final String title = getString(R.string.nav_level_points_tag);

        // Points are tested before trips, so the contact link below is offered only when trips
        // exist but no points were earned.
        if (Benefits.get().getPoints() > 0) {

            if (Benefits.get().getTotalTrips() > 0) {

                final BaseClickableSpan urlSpan = benefitGotoRecordTripClickableSpan();
                {
                    final String tag = getString(R.string.qummute_recordtrip_tag);
                    final String explainBenefit = getString(R.string.explain_benefit_points_normal, tag);

                    message = new SpannableString(explainBenefit);

                    final int start = explainBenefit.indexOf(tag);
                    final int end = start + tag.length();

                    message.setSpan(urlSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

            } else {

                final BaseClickableSpan urlSpan = benefitGotoRecordTripClickableSpan();
                {
                    final String tag = getString(R.string.qummute_recordtrip_tag);
                    final String explainBenefit = getString(R.string.explain_benefit_points_zeropoints, tag);

                    message = new SpannableString(explainBenefit);

                    final int start = explainBenefit.indexOf(tag);
                    final int end = start + tag.length();

                    message.setSpan(urlSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

        } else if (Benefits.get().getTotalTrips() > 0) {

            final BaseClickableSpan urlSpan = benefitGotoContactUsClickableSpan();
            {
                final String tag = getString(R.string.contact_us_tag);
                final String explainBenefit = getString(R.string.explain_benefit_points_zeropointsmiles, tag);

                message = new SpannableString(explainBenefit);

                final int start = explainBenefit.indexOf(tag);
                final int end = start + tag.length();

                message.setSpan(urlSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        } else if (User.get(getActivity()).isAccountSetup() == true) {

            final BaseClickableSpan urlSpan = benefitGotoRecordTripClickableSpan();
            {
                final String tag = getString(R.string.qummute_recordtrip_tag);
                final String explainBenefit = getString(R.string.explain_benefit_points_noplan, tag);

                message = new SpannableString(explainBenefit);

                final int start = explainBenefit.indexOf(tag);
                final int end = start + tag.length();

                message.setSpan(urlSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        } else {

            final BaseClickableSpan urlSpan = benefitGotoProfileClickableSpan();
            {
                final String tag = getString(R.string.profile_tag);
                final String explainBenefit = getString(R.string.explain_benefit_points_noprofile, tag);

                message = new SpannableString(explainBenefit);

                // Format the paragraph tabs
                message.setSpan(BaseSpans.BenefitTabStopSpan(), 0, explainBenefit.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                final int start = explainBenefit.indexOf(tag);
                final int end = start + tag.length();

                message.setSpan(urlSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        if (message.length() > 0) {
            explainBenefit(title, message);
        }
    }

    /**
     * A single dialog is built lazily and reused for every explanation; each call only swaps its
     * title and text. The first call must happen while the fragment is attached. Otherwise the
     * dialog stays null and the lines after the if block throw. Later calls reuse it even when
     * detached.
     */
    private void explainBenefit(final String title, final SpannableString description) {
        if (mBenefitDetailsDialog == null && getActivity() != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final LayoutInflater inflater = getActivity().getLayoutInflater();

            // Passing the list as parent with attachToRoot false lets the layout parameters
            // resolve without adding the view to the list.
            final View view = inflater.inflate(R.layout.dialog_muted_text, mRecyclerView, false);
            mBenefitDetailsTextView = view.findViewById(R.id.text_view);
            // Without a LinkMovementMethod, taps on the clickable spans in the text are not
            // delivered.
            mBenefitDetailsTextView.setMovementMethod(LinkMovementMethod.getInstance());  // Make hyperlinks clickable

            builder.setView(view);
            // A null listener means OK only dismisses the dialog.
            builder.setPositiveButton(android.R.string.ok, null);

            mBenefitDetailsDialog = builder.create();
        }

        mBenefitDetailsDialog.setTitle(title);
        mBenefitDetailsTextView.setText(description);

        // The span click handlers hide whatever this field points to, so it must be set before the
        // dialog can receive a tap.
        mCurrentAlertDialog = mBenefitDetailsDialog;
        mCurrentAlertDialog.show();
    }

    private BaseClickableSpan benefitGotoVehiclesClickableSpan() {
        return new BaseClickableSpan() {
            @Override
            public void onClick(final View widget) {
                super.onClick(widget);

                // hide() keeps the dialog alive so explainBenefit can show it again; the handler
                // relies on mCurrentAlertDialog being set, which holds only after explainBenefit
                // ran.
                mCurrentAlertDialog.hide();
                showVehicles();
            }
        };
    }

    private BaseClickableSpan benefitGotoRecordTripClickableSpan() {
        return new BaseClickableSpan() {
            @Override
            public void onClick(final View widget) {
                super.onClick(widget);

                mCurrentAlertDialog.hide();
                showRecordTrip();
            }
        };
    }

    private BaseClickableSpan benefitGotoProfileClickableSpan() {
        return new BaseClickableSpan() {
            @Override
            public void onClick(final View widget) {
                super.onClick(widget);

                mCurrentAlertDialog.hide();
                showProfile();
            }
        };
    }

    private BaseClickableSpan benefitGotoRewardsClickableSpan() {
        return new BaseClickableSpan() {
            @Override
            public void onClick(final View widget) {
                super.onClick(widget);

                mCurrentAlertDialog.hide();
                showRewards();
            }
        };
    }

    private BaseClickableSpan benefitGotoRewardsRedeemedClickableSpan() {
        return new BaseClickableSpan() {
            @Override
            public void onClick(final View widget) {
                super.onClick(widget);

                mCurrentAlertDialog.hide();
                showRewardsRedeemed();
            }
        };
    }

    private BaseClickableSpan benefitGotoCompletedTripsClickableSpan() {
        return new BaseClickableSpan() {
            @Override
            public void onClick(final View widget) {
                super.onClick(widget);

                mCurrentAlertDialog.hide();
                showCompletedTrips();
            }
        };
    }

    private BaseClickableSpan benefitGotoContactUsClickableSpan() {
        return new BaseClickableSpan() {
            @Override
            public void onClick(final View widget) {
                super.onClick(widget);

                mCurrentAlertDialog.hide();
                showContactUs();
            }
        };
    }

    /**
     * Count and items are read from Dashboard on every call, so the spinner follows the current
     * metric list without its own copy.
     */
    private class StatusMetricSpinnerAdapter extends BaseSpinnerAdapter {
        private StatusMetricSpinnerAdapter() {
            super(MeFragment.this.getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            return Dashboard.get(getActivity()).getMetrics().size();
        }

        @Override
        public Object getItem(int position) {
            // A position past the end yields an empty label instead of throwing, which covers a
            // list that shrank while the spinner was open.
            if (position < Dashboard.get(getActivity()).getMetrics().size()) {
                return Dashboard.get(getActivity()).getMetrics().get(position).getLabel();
            }

            return "";
        }
    }

    private class StatusTimePeriodSpinnerAdapter extends BaseSpinnerAdapter {
        private StatusTimePeriodSpinnerAdapter() {
            super(MeFragment.this.getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            return Dashboard.get(getActivity()).getStatusTimePeriods().size();
        }

        @Override
        public Object getItem(int position) {
            if (position < Dashboard.get(getActivity()).getStatusTimePeriods().size()) {
                return Dashboard.get(getActivity()).getStatusTimePeriods().get(position).getLabel();
            }

            return "";
        }
    }

    private class StatusCompetitorOrgLocationSpinnerAdapter extends BaseSpinnerAdapter {
        private StatusCompetitorOrgLocationSpinnerAdapter() {
            super(MeFragment.this.getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            return Dashboard.get(getActivity()).getCompetitorOrgLocations().size();
        }

        @Override
        public Object getItem(int position) {
            if (position < Dashboard.get(getActivity()).getCompetitorOrgLocations().size()) {
                return Dashboard.get(getActivity()).getCompetitorOrgLocations().get(position).getLabel();
            }

            return "";
        }
    }

    private class StatusCompetitorSpinnerAdapter extends BaseSpinnerAdapter {
        private StatusCompetitorSpinnerAdapter() {
            super(MeFragment.this.getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            return Dashboard.get(getActivity()).getCompetitors().size();
        }

        @Override
        public Object getItem(int position) {
            if (position < Dashboard.get(getActivity()).getCompetitors().size()) {
                return Dashboard.get(getActivity()).getCompetitors().get(position).getLabel();
            }

            return "";
        }
    }

    @Override
    public String getTAG() {
        return "QM_MeFragment";
    }
    @Override
    public int getFragmentContainerType() {
        return 1;
    }

    /**
     * Each row's action is chosen from the integer tag that bind stores on the item view. A holder
     * must be bound before it can be clicked. An id with no case does nothing.
     */
    private abstract class MeHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private MeHolder(LayoutInflater inflater, ViewGroup parent, int layout) {
            super(inflater.inflate(layout, parent, false));

            itemView.setOnClickListener(this);
        }

        private void bind(int id) {
            itemView.setTag(id);

        }

        @Override
        public void onClick(View view) {
            // The tag unboxes from Integer. An unbound view has a null tag, and this cast throws a
            // NullPointerException.
            final int id = (int) view.getTag();

            switch (id) {
                case 1: {
                    explainMoneySaved();
                } break;

                case 2: {
                    explainRewardsRedeemed();
                } break;

                case 3: {
                    explainMilesNotDriven();
                } break;

                case 4: {
                    explainGasSaved();
                } break;

                case 5: {
                    explainCaloriesBurned();
                } break;

                case 6: {
                    explainEmissionsPrevented();
                } break;

                case 7: {
                    explainPointsEarned();
                } break;

                // Cases are matched by value, so their order here has no effect.
                case 33: {
                    showSignInWithEmail();
                } break;

                case 32: {
                    showJoinWithEmail();
                } break;

                case 12: {
                    showDoNotContact();
                } break;

                case 14: {
                    showContactInfo();
                } break;

                case 15: {
                    showEmails();
                } break;

                case 16: {
                    showLocations();
                } break;

                case 17: {
                    showPassword();
                } break;

                case 18: {
                    showPhoto();
                } break;

                case 19: {
                    showProfile();
                } break;

                case 20: {
                    showRace();
                } break;

                case 21: {
                    showSupervisor();
                } break;

                case 22: {
                    showVehicles();
                } break;

                case 23: {
                    showVolunteer();
                } break;

                case 24: {
                    showWallet();
                } break;
                case 25: {
                    signOut();
                } break;
                case 26: {
                    showDeleteAccount();
                } break;
            }
        }
    }

    private class TitleViewHolder extends MeHolder {
        private final TextView mTitleTextView;

        private TitleViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.view_me_title);

            mTitleTextView = itemView.findViewById(R.id.item_title_text_view);
        }

        /**
         * Calls the base bind first so the click tag matches the row being shown.
         */
        private void bind(final String title, final int id) {
            super.bind(id);

            mTitleTextView.setText(title);
        }
    }

    private class TitleIconDetailViewHolder extends MeHolder {
        private final ImageView mIconImageView;
        private final TextView mTitleTextView;
        private final TextView mDetailTextView;

        private TitleIconDetailViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.view_me_title_icon_detail);

            itemView.setOnClickListener(this);

            mIconImageView = itemView.findViewById(R.id.icon_image_view);
            mTitleTextView = itemView.findViewById(R.id.title_text_view);
            mDetailTextView = itemView.findViewById(R.id.detail_text_view);
        }

        private void bind(int iconDrawableId, final String title, final String detail, final int id) {
            super.bind(id);

            mIconImageView.setImageResource(iconDrawableId);
            // Holders are recycled, so the icon is reset to untinted on every bind rather than
            // keeping an earlier filter.
            mIconImageView.clearColorFilter();
            mTitleTextView.setText(title);
            mDetailTextView.setText(detail);
        }
    }

    private class TitleIconViewHolder extends MeHolder {
        private final ImageView mIconImageView;
        private final TextView mTitleTextView;

        private TitleIconViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.view_me_title_icon);

            itemView.setOnClickListener(this);

            mTitleTextView = itemView.findViewById(R.id.icon_title_text_view);
            mIconImageView = itemView.findViewById(R.id.me_icon_image_view);
        }

        /**
         * colorId is handed to setColorFilter as a color value, not a resource id, so callers must
         * resolve it first. -1 means no tint. Since -1 equals 0xFFFFFFFF, opaque white cannot be
         * used as a tint.
         */
        private void bind(int iconDrawableId, int colorId, final String title, final int id) {
            super.bind(id);

            mIconImageView.setImageResource(iconDrawableId);
            // Clearing in the else branch stops a recycled holder from keeping the tint of the row
            // it showed before.
            if (colorId != -1) {
                mIconImageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
            } else {
                mIconImageView.clearColorFilter();
            }

            mTitleTextView.setText(title);
        }
    }
}
