package com.peldaria.qummute.controller;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Benefits;
import com.peldaria.qummute.model.Dashboard;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.GraphicUtilities;
import com.google.android.material.imageview.ShapeableImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import java.util.List;

/**
 * Builds the rows of this screen from a list of integer item ids. MeAdapter turns each id into a
 * view type for inflating, and binds content by the id itself, so the two switches in the adapter
 * must agree on every id.
 */
public class MeFragment extends BaseFragment {
    private DashboardActivityViewHolder mDashboardActivityView;
    private DashboardBadgesViewHolder mDashboardBadgesView;
    /**
     * Resolved colour int, applied with setTextColor. mDashboardColorResource is the resource id
     * of the same colour for GraphicUtilities. Both are read only when the welcome holder is
     * built.
     */
    private int mDashboardColorInt;
    private int mDashboardColorResource;
    private DashboardImpactViewHolder mDashboardImpactView;
    private DashboardPointsViewHolder mDashboardPointsView;
    private DashboardStatusViewHolder mDashboardStatusView;
    private DashboardWelcomeViewHolder mDashboardWelcomeView;
    /**
     * Ordered item ids, one per row. The same id also picks the row's content when it is bound.
     */
    private List<Integer> mListItems;
    private ProgressBar mProgressBar;

    /**
     * Footer row where only the title text reacts to taps. The row itself is made non-clickable.
     */
    private class FooterTextViewHolder extends MeHolder {
        private final TextView mTitleTextView = (TextView) itemView.findViewById(R.id.textViewFooterTitle);

        private FooterTextViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.fragment_me_item_footer_text);

            itemView.setClickable(false);
        }

        private void bind(int position) {
            super.bind(position);

            mTitleTextView.setText(getString(R.string.title_me_footer_text));
            // The listener sits on the text view rather than itemView, so a tap elsewhere in the
            // footer row does nothing.
            mTitleTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showLegalDocuments();
                }
            });
        }
    }

    /**
     * Footer row with no bound content. The layout alone is shown.
     */
    private class FooterViewHolder extends MeHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.fragment_me_item_footer);

            itemView.setClickable(false);
        }

        private void bind(int position) {
            super.bind(position);
        }
    }

    /**
     * Header row with three check marks, tinted in the app green on every bind.
     */
    private class HeaderMemberBenefitsViewHolder extends MeHolder {
        private final ImageView mImageViewCheck1 = (ImageView) itemView.findViewById(R.id.imageViewCheck1);
        private final ImageView mImageViewCheck2 = (ImageView) itemView.findViewById(R.id.imageViewCheck2);
        private final ImageView mImageViewCheck3 = (ImageView) itemView.findViewById(R.id.imageViewCheck3);

        private HeaderMemberBenefitsViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.fragment_me_item_header_member_benefits);

            itemView.setClickable(false);
        }

        private void bind(int position) {
            super.bind(position);

            mImageViewCheck1.setImageResource(R.drawable.ic_check_circle);
            mImageViewCheck2.setImageResource(R.drawable.ic_check_circle);
            mImageViewCheck3.setImageResource(R.drawable.ic_check_circle);

            // SRC_IN keeps each drawable's alpha and replaces its colour, so only the check shape
            // turns green.
            int qummuteGreen = ResourcesCompat.getColor(getResources(), R.color.qummuteGreen, null);

            mImageViewCheck1.setColorFilter(qummuteGreen, PorterDuff.Mode.SRC_IN);
            mImageViewCheck2.setColorFilter(qummuteGreen, PorterDuff.Mode.SRC_IN);
            mImageViewCheck3.setColorFilter(qummuteGreen, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Section header. Neither the row nor its title reacts to taps.
     */
    private class HeaderViewHolder extends MeHolder {
        private final TextView mTitleTextView = (TextView) itemView.findViewById(R.id.textViewHeaderTitle);

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.fragment_me_item_header);

            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
        }

        private void bind(String title, int position) {
            super.bind(position);

            mTitleTextView.setText(title);
        }
    }

    /**
     * Plain text row, used for the demo-mode and offline-mode footers.
     */
    private class TitleViewHolder extends MeHolder {
        private final TextView mTitleTextView = (TextView) itemView.findViewById(R.id.textViewTitle);

        private TitleViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.fragment_me_item_title);
        }

        private void bind(String title, int position) {
            super.bind(position);

            mTitleTextView.setText(title);
        }
    }

    /**
     * Icon and title row. The holder itself is the click listener, so taps go through MeHolder.
     */
    private class TitleIconViewHolder extends MeHolder {
        private final TextView mTitleTextView;
        private final ImageView mIconImageView;

        private TitleIconViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.fragment_me_item_title_icon);

            itemView.setOnClickListener(this);

            mTitleTextView = (TextView) itemView.findViewById(R.id.textViewIconTitle);
            mIconImageView = (ImageView) itemView.findViewById(R.id.imageViewIcon);
        }

        /**
         * A color of -1 means "no tint". As an ARGB int, -1 is opaque white, so opaque white
         * cannot be asked for as a tint here.
         */
        private void bind(int drawableResource, int color, String title, int position) {
            super.bind(position);

            mIconImageView.setImageResource(drawableResource);
            if (color != -1) {
                mIconImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            } else {
                mIconImageView.clearColorFilter();
            }

            mTitleTextView.setText(title);
        }
    }

    /**
     * Icon, title and value row for the dashboard figures, items 1 to 7.
     */
    private class TitleIconDetailViewHolder extends MeHolder {
        private final ImageView mIconImageView;
        private final TextView mTitleTextView;
        private final TextView mDetailTextView;

        private TitleIconDetailViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.fragment_me_item_title_icon_detail);

            itemView.setOnClickListener(this);

            mIconImageView = (ImageView) itemView.findViewById(R.id.imageViewDetailIcon);
            mTitleTextView = (TextView) itemView.findViewById(R.id.textViewDetailTitle);
            mDetailTextView = (TextView) itemView.findViewById(R.id.textViewDetail);
        }

        private void bind(int drawableResource, String title, String detail, int position) {
            super.bind(position);

            mIconImageView.setImageResource(drawableResource);
            // These icons are always shown in their own colours, so any earlier filter is dropped.
            mIconImageView.clearColorFilter();

            mTitleTextView.setText(title);
            mDetailTextView.setText(detail);
        }
    }

    /**
     * Adapter over the item-id list. getItemViewType maps ids to layouts, and onBindViewHolder
     * maps ids to content.
     */
    private class MeAdapter extends RecyclerView.Adapter<MeHolder> {
        private List<Integer> mListItems;

        /**
         * The list is kept by reference, not copied. Changes the caller makes to it show up here
         * once the adapter is notified.
         */
        private MeAdapter(List<Integer> arrayList) {
            mListItems = arrayList;
        }

        @Override
        public MeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            // View types come from getItemViewType: 1 title, 2 icon (default), 3 icon with detail,
            // 5 header, 6 benefits header, 7 footer text, 8 footer, and 100 to 105 dashboard
            // cards.
            switch (viewType) {
                case 1:
                    return new TitleViewHolder(layoutInflater, parent);
                case 3:
                    return new TitleIconDetailViewHolder(layoutInflater, parent);
                case 5:
                    return new HeaderViewHolder(layoutInflater, parent);
                case 6:
                    return new HeaderMemberBenefitsViewHolder(layoutInflater, parent);
                case 7:
                    return new FooterTextViewHolder(layoutInflater, parent);
                case 8:
                    return new FooterViewHolder(layoutInflater, parent);
                // Each dashboard card is created once per fragment and handed back on later calls.
                // A card id should therefore appear at most once in the list, since one holder can
                // show only one position.
                case 100:
                    if (mDashboardWelcomeView == null) {
                        mDashboardWelcomeView = new DashboardWelcomeViewHolder(layoutInflater, parent);
                    }

                    return mDashboardWelcomeView;
                case 101:
                    if (mDashboardActivityView == null) {
                        mDashboardActivityView = new DashboardActivityViewHolder(layoutInflater, parent);
                    }

                    return mDashboardActivityView;
                case 102:
                    if (mDashboardStatusView == null) {
                        mDashboardStatusView = new DashboardStatusViewHolder(layoutInflater, parent);
                    }

                    return mDashboardStatusView;
                case 103:
                    if (mDashboardImpactView == null) {
                        mDashboardImpactView = new DashboardImpactViewHolder(layoutInflater, parent);
                    }

                    return mDashboardImpactView;
                case 104:
                    if (mDashboardBadgesView == null) {
                        mDashboardBadgesView = new DashboardBadgesViewHolder(layoutInflater, parent);
                    }

                    return mDashboardBadgesView;
                case 105:
                    if (mDashboardPointsView == null) {
                        mDashboardPointsView = new DashboardPointsViewHolder(layoutInflater, parent);
                    }

                    return mDashboardPointsView;
                default:
                    // View type 2 and any type not listed above get the icon row.
                    return new TitleIconViewHolder(layoutInflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(MeHolder holder, int position) {
            // The stored value is an item id, not a view type. The cast in each case must match
            // the holder that getItemViewType picked for that id.
            int itemViewType = mListItems.get(position);

            switch (itemViewType) {
                case 1:
                    ((TitleIconDetailViewHolder) holder).bind(R.drawable.ic_money_savings, getString(R.string.title_me_dashboard_savings), Format.get().moneyDollars(Benefits.get().getSavings()), itemViewType);
                    return;
                case 2:
                    ((TitleIconDetailViewHolder) holder).bind(R.drawable.ic_money_rewards, getString(R.string.title_me_dashboard_rewards), Format.get().moneyDollars(Benefits.get().getRewards()), itemViewType);
                    return;
                case 3:
                    ((TitleIconDetailViewHolder) holder).bind(R.drawable.ic_metrics_miles, getString(R.string.title_me_dashboard_miles), Format.get().miles(getActivity(), Benefits.get().getMiles(), false), itemViewType);
                    return;
                case 4:
                    ((TitleIconDetailViewHolder) holder).bind(R.drawable.ic_metrics_fuel, getString(R.string.title_me_dashboard_gas), Format.get().gas(getActivity(), Benefits.get().getGas(), true), itemViewType);
                    return;
                case 5:
                    ((TitleIconDetailViewHolder) holder).bind(R.drawable.ic_metrics_calories, getString(R.string.title_me_dashboard_calories), Format.get().calories(Benefits.get().getCalories()), itemViewType);
                    return;
                case 6:
                    ((TitleIconDetailViewHolder) holder).bind(R.drawable.ic_metrics_emissions, getString(R.string.title_me_dashboard_emissions), Format.get().emissions(getActivity(), Benefits.get().getEmissions(), true), itemViewType);
                    return;
                case 7:
                    ((TitleIconDetailViewHolder) holder).bind(R.drawable.ic_metrics_points, getString(R.string.title_me_dashboard_points), Format.get().points(Benefits.get().getPoints()), itemViewType);
                    return;
                default:
                    // The nested switches only split the id ranges. An id that no case names ends
                    // at the innermost default, which treats the holder as a FooterViewHolder.
                    switch (itemViewType) {
                        case 12:
                            ((TitleIconViewHolder) holder).bind(R.drawable.ic_info_action, -1, getString(R.string.title_me_dashboard_points_help), itemViewType);
                            return;
                        case 14:
                            ((TitleIconViewHolder) holder).bind(R.drawable.ic_community_members, ResourcesCompat.getColor(getResources(), R.color.qummuteBlack, null), getString(R.string.title_me_community_members), itemViewType);
                            return;
                        case 15:
                            ((TitleIconViewHolder) holder).bind(R.drawable.ic_community_employers, ResourcesCompat.getColor(getResources(), R.color.qummuteBlack, null), getString(R.string.title_me_community_employers), itemViewType);
                            return;
                        case 16:
                            ((TitleIconViewHolder) holder).bind(R.drawable.ic_support_info, ResourcesCompat.getColor(getResources(), R.color.qummuteBlack, null), getString(R.string.title_me_support_info), itemViewType);
                            return;
                        case 17:
                            ((TitleIconViewHolder) holder).bind(R.drawable.ic_support_book, ResourcesCompat.getColor(getResources(), R.color.qummuteBlack, null), getString(R.string.title_me_support_book), itemViewType);
                            return;
                        case 18:
                            ((TitleIconViewHolder) holder).bind(R.drawable.ic_support_walk, ResourcesCompat.getColor(getResources(), R.color.qummuteBlack, null), getString(R.string.title_me_support_walk), itemViewType);
                            return;
                        case 19:
                            ((TitleIconViewHolder) holder).bind(R.drawable.ic_support_wrench, ResourcesCompat.getColor(getResources(), R.color.qummuteBlack, null), getString(R.string.title_me_support_wrench), itemViewType);
                            return;
                        case 20:
                            ((TitleIconViewHolder) holder).bind(R.drawable.ic_support_question, ResourcesCompat.getColor(getResources(), R.color.qummuteBlack, null), getString(R.string.title_me_support_question), itemViewType);
                            return;
                        case 21:
                            ((TitleIconViewHolder) holder).bind(R.drawable.ic_support_phone, ResourcesCompat.getColor(getResources(), R.color.qummuteBlack, null), getString(R.string.title_me_support_phone), itemViewType);
                            return;
                        case 22:
                            ((TitleIconViewHolder) holder).bind(R.drawable.ic_account_profile, ResourcesCompat.getColor(getResources(), R.color.qummuteBlack, null), getString(R.string.title_me_account_profile), itemViewType);
                            return;
                        case 23:
                            ((TitleIconViewHolder) holder).bind(R.drawable.ic_account_lock, ResourcesCompat.getColor(getResources(), R.color.qummuteBlack, null), getString(R.string.title_me_account_lock), itemViewType);
                            return;
                        case 24:
                            ((TitleIconViewHolder) holder).bind(R.drawable.ic_account_signout, ResourcesCompat.getColor(getResources(), R.color.qummuteBlack, null), getString(R.string.title_me_account_signout), itemViewType);
                            return;
                        case 25:
                            ((TitleIconViewHolder) holder).bind(R.drawable.ic_about_qummute, -1, getString(R.string.title_me_about_qummute), itemViewType);
                            return;
                        case 26:
                            ((TitleIconViewHolder) holder).bind(R.drawable.ic_about_legal, -1, getString(R.string.title_me_about_legal), itemViewType);
                            return;
                        case 27:
                            ((HeaderViewHolder) holder).bind(getString(R.string.header_me_account), itemViewType);
                            return;
                        default:
                            switch (itemViewType) {
                                case 29:
                                    ((HeaderViewHolder) holder).bind(getString(R.string.header_me_support), itemViewType);
                                    return;
                                case 30:
                                    ((HeaderViewHolder) holder).bind(getString(R.string.header_me_community), itemViewType);
                                    return;
                                case 31:
                                    ((HeaderViewHolder) holder).bind(getString(R.string.header_me_dashboard), itemViewType);
                                    return;
                                case 32:
                                    ((TitleViewHolder) holder).bind(getString(R.string.title_me_footer_demo_mode), itemViewType);
                                    return;
                                case 33:
                                    ((TitleViewHolder) holder).bind(getString(R.string.title_me_footer_offline_mode), itemViewType);
                                    return;
                                case 34:
                                    ((HeaderMemberBenefitsViewHolder) holder).bind(itemViewType);
                                    return;
                                case 35:
                                    ((HeaderViewHolder) holder).bind("", itemViewType);
                                    return;
                                case 36:
                                    ((FooterTextViewHolder) holder).bind(itemViewType);
                                    return;
                                default:
                                    // Dashboard cards bind the cached fields. These are the same
                                    // instances onCreateViewHolder returned, so the field is set
                                    // by the time binding happens.
                                    switch (itemViewType) {
                                        case 100:
                                            mDashboardWelcomeView.bind(itemViewType);
                                            return;
                                        case 101:
                                            mDashboardActivityView.bind(itemViewType);
                                            return;
                                        case 102:
                                            mDashboardStatusView.bind(itemViewType);
                                            return;
                                        case 103:
                                            mDashboardImpactView.bind(itemViewType);
                                            return;
                                        case 104:
                                            mDashboardBadgesView.bind(itemViewType);
                                            return;
                                        case 105:
                                            mDashboardPointsView.bind(itemViewType);
                                            return;
                                        default:
                                            ((FooterViewHolder) holder).bind(itemViewType);
                                            return;
                                    }
                            }
                    }
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        /**
         * Maps an item id to a layout type. For example, ids 1 to 7 all give 3, and ids 29, 30, 31
         * and 35 give 5.
         */
        @Override
        public int getItemViewType(int position) {
            int i = mListItems.get(position);
            // Item 27 skips the switch and falls through to the header type 5 at the end.
            if (i != 27) {
                switch (i) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        return 3;
                    default:
                        switch (i) {
                            case 29:
                            case 30:
                            case 31:
                            case 35:
                                // The break leaves the nested switches, so these ids also reach
                                // the header type 5.
                                break;
                            case 32:
                            case 33:
                                return 1;
                            case 34:
                                return 6;
                            case 36:
                                return 7;
                            case 37:
                                return 8;
                            default:
                                switch (i) {
                                    case 100:
                                        return 100;
                                    case 101:
                                        return 101;
                                    case 102:
                                        return 102;
                                    case 103:
                                        return 103;
                                    case 104:
                                        return 104;
                                    case 105:
                                        return 105;
                                    default:
                                        // Any id not named, such as 12 or 14 to 26, gets the icon
                                        // row type.
                                        return 2;
                                }
                        }
                }
            }

            return 5;
        }

        /**
         * Only the reference is swapped. The caller has to notify the adapter before RecyclerView
         * sees the new rows.
         */
        public void setListItems(List<Integer> newListItems) {
            mListItems = newListItems;
        }
    }

    /**
     * Welcome card with profile photo and links to rides, trips and rewards. Colours and listeners
     * are set once here, and bind only refreshes the photo.
     */
    private class DashboardWelcomeViewHolder extends MeHolder {
        private final ShapeableImageView mImageView = (ShapeableImageView) itemView.findViewById(R.id.imageView);
        private final ProgressBar mProgressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);

        private DashboardWelcomeViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.fragment_me_item_dashboard_welcome);
            TextView welcomeTextView = (TextView) itemView.findViewById(R.id.textViewWelcome);
            TextView rideCountTextView = (TextView) itemView.findViewById(R.id.textViewRideCount);
            TextView tripCountTextView = (TextView) itemView.findViewById(R.id.textViewTripCount);
            TextView pointsCountTextView = (TextView) itemView.findViewById(R.id.textViewPointsCount);
            ImageView imageViewRides = (ImageView) itemView.findViewById(R.id.imageViewRides);
            ImageView imageViewTrips = (ImageView) itemView.findViewById(R.id.imageViewTrips);
            ImageView imageViewRewards = (ImageView) itemView.findViewById(R.id.imageViewRewards);
            LinearLayout ridesLinearlayout = (LinearLayout) itemView.findViewById(R.id.linearlayoutRides);
            LinearLayout tripsLinearlayout = (LinearLayout) itemView.findViewById(R.id.linearlayoutTrips);
            LinearLayout pointsLinearlayout = (LinearLayout) itemView.findViewById(R.id.linearlayoutPoints);
            // Rounds all corners of the photo. The scaled size is truncated to whole pixels by the
            // int cast.
            mImageView.setShapeAppearanceModel(mImageView.getShapeAppearanceModel().toBuilder()
                    .setAllCornerSizes((int) Device.scaledDimension(30.0f)).build());
            // Without an activity the texts and icons keep their layout colours. The cached holder
            // is not recoloured later.
            if (getActivity() != null) {
                welcomeTextView.setTextColor(mDashboardColorInt);
                rideCountTextView.setTextColor(mDashboardColorInt);
                pointsCountTextView.setTextColor(mDashboardColorInt);
                tripCountTextView.setTextColor(mDashboardColorInt);
                GraphicUtilities.colorImageView(getActivity(), imageViewRides, mDashboardColorResource);
                GraphicUtilities.colorImageView(getActivity(), imageViewTrips, mDashboardColorResource);
                GraphicUtilities.colorImageView(getActivity(), imageViewRewards, mDashboardColorResource);
            }
            welcomeTextView.setText(getString(R.string.title_dashboard_welcome));
            ridesLinearlayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showRides();
                }
            });
            tripsLinearlayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTrips();
                }
            });
            pointsLinearlayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showRewards();
                }
            });
        }

        /**
         * The photo is reloaded on every bind, so a changed user photo URL shows once the row is
         * bound again.
         */
        private void bind(int itemViewType) {
            super.bind(itemViewType);

            updatePhoto();
        }

        /**
         * Loads the user's photo when a URL is set. Otherwise it picks a placeholder by gender.
         */
        public void updatePhoto() {
            if (getActivity() != null) {
                // A null or empty URL both count as "no photo".
                if (!(User.get(getActivity()).getPhotoURL() == null || User.get(getActivity()).getPhotoURL().isEmpty())) {
                    mImageView.setContentDescription(getString(R.string.title_profile_photo));
                    // The callback can run after the fragment has lost its activity. This is why
                    // onError checks getActivity before building a drawable.
                    Picasso.get().load(User.get(getActivity()).getPhotoURL()).into(mImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            // The progress bar is hidden on both outcomes of the load.
                            mProgressBar.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onError(Exception e) {
                            if (getActivity() != null) {
                                mImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.profile_photo));
                            }

                            mProgressBar.setVisibility(View.INVISIBLE);
                        }
                    });
                } else if (getActivity() != null) {
                    // Gender 2 gets the male placeholder, 3 the female one, and any other value
                    // the generic one.
                    switch (User.get(getActivity()).getGender()) {
                        case 2:
                            mImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.profile_photo_male));
                            return;
                        case 3:
                            mImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.profile_photo_female));
                            return;
                        default:
                            mImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.profile_photo));
                            return;
                    }
                }
            }
        }
    }

    /**
     * Spinner over the dashboard time periods. It reads Dashboard on every call, so its size and
     * labels follow the current data.
     */
    private class ImpactTimePeriodSpinnerAdapter extends BaseSpinnerAdapter {
        private ImpactTimePeriodSpinnerAdapter() {
            super(getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            return Dashboard.get(getActivity()).getTimePeriods().size();
        }

        @Override
        public Object getItem(int i) {
            // An index past the end returns an empty label instead of throwing.
            if (i < Dashboard.get(getActivity()).getTimePeriods().size()) {
                return Dashboard.get(getActivity()).getTimePeriods().get(i).getLabel();
            }
            return "";
        }
    }
}
