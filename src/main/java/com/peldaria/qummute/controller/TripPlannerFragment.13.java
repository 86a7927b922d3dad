package com.peldaria.qummute.controller;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Match;
import com.peldaria.qummute.model.Matches;
import com.peldaria.qummute.model.Step;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.squareup.picasso.Picasso;
import java.util.Locale;

public class TripPlannerFragment extends BaseFragment implements OnMapReadyCallback {
    private RecyclerView mRecyclerViewMatches;
    private int mSelectedTransitRouteViewHolderPosition;
    private int mSelectedCardItem;
    private Picasso mPicasso;
    private int mSelectedMatchViewHolderPosition;
    private MatchesAdapter mMatchesAdapter;
    private MaterialShapeDrawable mCardMoreButtonShapeDrawable;
    private int mTransitRoutesBuddies = 10;

    /**
     * Smooth scrolling here snaps the target card to the start edge with a fixed offset and a
     * speed given in milliseconds per inch.
     */
    private static class MatchesLayoutManager extends LinearLayoutManager {
        public MatchesLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
                private final static float MILLISECONDS_PER_INCH = 50f;

                @Override
                public int calculateDxToMakeVisible(View view, int snapPreference) {
                    // Shifting the distance the view must travel by 32 scaled units makes the card
                    // come to rest that far from the start edge rather than flush against it.
                    return super.calculateDxToMakeVisible(view, snapPreference) + (int) Device.scaledDimension(32);
                }

                @Override
                protected int getHorizontalSnapPreference() {
                    return SNAP_TO_START;
                }

                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    // This is the time per pixel. At 480 dpi it is 50 / 480 ≈ 0.104 ms, so a 1000
                    // px scroll takes about 104 ms. Raising the constant slows every scroll.
                    return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
                }
            };
            linearSmoothScroller.setTargetPosition(position);
            startSmoothScroll(linearSmoothScroller);
        }
    }

    private class MatchViewHolder extends MatchHolder {
        private final int mVanpoolIconPadding = (int) Device.scaledDimension(4f);
        private final ConstraintLayout mConstraintLayout = itemView.findViewById(R.id.layout);
        private final TextView mLabel1TextView = itemView.findViewById(R.id.user_label_1);
        private final TextView mLabel2TextView = itemView.findViewById(R.id.user_label_2);
        private final TextView mLabel3TextView = itemView.findViewById(R.id.user_label_3);
        private final ShapeableImageView mPhotoImageView = itemView.findViewById(R.id.photoImageView);
        private final ImageView mMatchStrokeImageView = itemView.findViewById(R.id.border_image_view);
        private final ProgressBar mPhotoProgressBar = itemView.findViewById(R.id.progressBar);
        public ShapeAppearanceModel mPhotoOriginalShapeAppearanceModel;
        public ShapeAppearanceModel mPhotoCircleShapeAppearanceModel;
        private Match mMatch;
        private int mPosition;

        private MatchViewHolder(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent) {
            super(inflater, parent, R.layout.cell_match);

            mMoreTextView = itemView.findViewById(R.id.moreTextView);
            mMoreProgressBar = itemView.findViewById(R.id.moreProgressBar);
            // The label is lowercased using the device's default locale.
            mMoreTextView.setText(getString(R.string.more).toLowerCase(Locale.getDefault()));

            if (mPhotoCircleShapeAppearanceModel == null) {
                mPhotoOriginalShapeAppearanceModel = mPhotoImageView.getShapeAppearanceModel();
                // The circle variant keeps the layout's shape but sets every corner to 30 scaled
                // units. The original model is kept so the vanpool fallback can restore it.
                mPhotoCircleShapeAppearanceModel = mPhotoImageView.getShapeAppearanceModel()
                        .toBuilder().setAllCornerSizes((int) Device.scaledDimension(30)).build();
            }

            if (getActivity() != null) {
                // One shared drawable instance is set as the background of every holder's "more"
                // button.
                mMoreTextView.setBackground(mCardMoreButtonShapeDrawable);
            }

            mConstraintLayout.setOnClickListener(view -> {
                if (mSelectedMatchViewHolderPosition == mPosition && getActivity() != null) {
                    // -1 means no card is selected. Tapping the selected card again clears the
                    // selection and its route.
                    mSelectedMatchViewHolderPosition = -1;

                    mMoreTextView.setVisibility(View.GONE);
                    mMoreProgressBar.setVisibility(View.GONE);
                    mConstraintLayout.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.card_unselected));

                    hideMatchRoute();
                } else {
                    if (getActivity() != null) {
                        if (mSelectedMatchViewHolderPosition >= 0) {
                            // The previously selected position is rebound so that its card redraws
                            // unselected. This must run before the stored position is overwritten
                            // below.
                            mMatchesAdapter.notifyItemChanged(mSelectedMatchViewHolderPosition);
                            hideMatchRoute();
                        }
                        mSelectedMatchViewHolderPosition = mPosition;

                        if (mSelectedCardItem == 2) {
                            selectVanpool(mMatch, mMatchHolder);
                        } else {
                            selectMember(mMatch, mMatchHolder);
                        }

                        if (mSelectedCardItem == 3 && mTransitRoutesBuddies == 11 &&
                                Matches.get().getTransitBuddies() != null && !Matches.get().getTransitBuddies().isEmpty() &&
                                Matches.get().getUsersTransitRoutes() != null && !Matches.get().getUsersTransitRoutes().isEmpty()) {
                            // The first transit route is picked only when none is selected yet, so
                            // an earlier choice of route survives switching cards. Both the buddy
                            // list and the route list must be non-null and non-empty.
                            if (mSelectedTransitRouteViewHolderPosition < 0) {
                                mSelectedTransitRouteViewHolderPosition = 0;
                                showUsersRoute();
                            }
                        }

                        switch (mSelectedCardItem) {
                            case 1:
                                mConstraintLayout.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.card_trip_match_selected));
                                break;

                            case 2:
                                mConstraintLayout.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.card_vanpool_match_selected));
                                break;

                            case 3:
                                mConstraintLayout.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.card_transit_match_selected));
                                break;

                            case 4:
                                mConstraintLayout.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.card_bike_match_selected));
                                break;

                            case 5:
                                mConstraintLayout.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.card_walk_match_selected));
                                break;
                        }

                        if (mRecyclerViewMatches.getLayoutManager() != null) {
                            // This cast assumes the list was given a MatchesLayoutManager. Any
                            // other manager throws here.
                            MatchesLayoutManager matchesLayoutManager = (MatchesLayoutManager) mRecyclerViewMatches.getLayoutManager();
                            int startPosition = matchesLayoutManager.findFirstCompletelyVisibleItemPosition();
                            int endPosition = matchesLayoutManager.findLastCompletelyVisibleItemPosition();
                            // The list scrolls only when the tapped card is not fully on screen.
                            // When no card is completely visible, both bounds are
                            // RecyclerView.NO_POSITION (-1), so any position triggers a scroll.
                            if (mPosition < startPosition || mPosition > endPosition) {
                                mRecyclerViewMatches.smoothScrollToPosition(mSelectedMatchViewHolderPosition);
                            }
                        }
                    }
                }
            });

            mMoreTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mSelectedCardItem == 2) {
                        // Card item 2 opens vanpool details. Every other card item opens member
                        // details.
                        showVanpoolDetails(mMatch);
                    } else {
                        showMemberDetails(mMatch);
                    }
                }
            });
        }

        private void bind(Match match, int position) {
            if (match == null) return;
            // Drawables below need the activity, so nothing is bound while the fragment is
            // detached.
            if (getActivity() == null) return;

            mMatch = match;
            mPosition = position;
            // Holders are recycled, so the photo, the stroke and the spinner are reset before the
            // new match decides what to show.
            mMatchStrokeImageView.setVisibility(View.INVISIBLE);
            mPhotoImageView.setVisibility(View.INVISIBLE);
            mPhotoProgressBar.setVisibility(View.GONE);

            adjustConstraintLayoutMarginsForPosition(mConstraintLayout, position);

            // The selected card shows a loading state plus the background for the current card
            // item. Other cards stop loading and use the unselected background.
            if (position == mSelectedMatchViewHolderPosition) {
                startLoadingInMatchHolder(this);
                // Card items 1–5 map to the trip, vanpool, transit, bike and walk backgrounds. Any
                // other value leaves the recycled background in place.
                switch (mSelectedCardItem) {
                    case 1:
                        mConstraintLayout.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.card_trip_match_selected));
                        break;

                    case 2:
                        mConstraintLayout.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.card_vanpool_match_selected));
                        break;

                    case 3:
                        mConstraintLayout.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.card_transit_match_selected));
                        break;

                    case 4:
                        mConstraintLayout.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.card_bike_match_selected));
                        break;

                    case 5:
                        mConstraintLayout.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.card_walk_match_selected));
                        break;
                }
            } else {
                stopLoadingInMatchHolder(mMatchHolder, false);
                mConstraintLayout.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.card_unselected));
            }

            // Card item 2 shows vanpool data. Items 1, 3, 4 and 5 show member data. A match that
            // lacks the matching member or vanpool keeps its previous labels and photo.
            switch (mSelectedCardItem) {
                case 1:
                case 3:
                case 4:
                case 5:
                    if (mMatch.getMember() != null) {
                        mLabel1TextView.setText(mMatch.getMember().getUsername());

                        mLabel2TextView.setText(distanceTextFromMiles(mMatch.getDistance()));

                        // Trip type 1 shows the member's organization, or an empty label when
                        // there is none. Other trip types show whether the match is a commuter or
                        // a volunteer.
                        if (Matches.get().getCriteria().getTripType() == 1) {
                            String organization = "";
                            if (mMatch.getMember().getOrganization() != null) {
                                organization = mMatch.getMember().getOrganization().getName();
                            }
                            mLabel3TextView.setText(organization);
                        } else {
                            if (mMatch.isMatchCommute()) {
                                mLabel3TextView.setText(getString(R.string.commuter));
                            } else if (mMatch.getMatchVolunteer() > 0) {
                                mLabel3TextView.setText(getString(R.string.volunteer));
                            } else {
                                mLabel3TextView.setText("");
                            }
                        }

                        // getMemberPhoto() is assumed non-null here. Only its URL is checked.
                        if (mMatch.getMember().getMemberPhoto().getSmallURL() != null && !mMatch.getMember().getMemberPhoto().getSmallURL().isEmpty()) {
                            mPhotoProgressBar.setVisibility(View.VISIBLE);
                            mPicasso.load(mMatch.getMember().getMemberPhoto().getSmallURL()).into(mPhotoImageView, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    mPhotoImageView.setPadding(0, 0, 0, 0);
                                    mPhotoImageView.setShapeAppearanceModel(mPhotoCircleShapeAppearanceModel);
                                    mMatchStrokeImageView.setVisibility(View.INVISIBLE);
                                    mPhotoImageView.setVisibility(View.VISIBLE);
                                    mPhotoProgressBar.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onError(Exception e) {
                                    loadMemberDefaultPhoto();
                                }
                            });
                        } else {
                            loadMemberDefaultPhoto();
                        }

                        // Rebinding the selected card re-applies the selection, so the map state
                        // follows the card after it scrolls back into view.
                        if (mSelectedMatchViewHolderPosition == mPosition) {
                            selectMember(mMatch, mMatchHolder);
                        }
                    }
                    break;

                case 2:
                    if (mMatch.getVanpool() != null) {
                        mLabel1TextView.setText(mMatch.getVanpool().getOperatorName());
                        mLabel2TextView.setText(distanceTextFromMiles(mMatch.getDistance()));
                        mLabel3TextView.setText(getString(mMatch.getVanpool().getOpenSeats() > 0 ? R.string.openSeats : R.string.noOpenSeats));

                        if (mMatch.getVanpool().getOperatorIconString() != null && !mMatch.getVanpool().getOperatorIconString().isEmpty()) {
                            mPhotoProgressBar.setVisibility(View.VISIBLE);
                            mPicasso.load(mMatch.getVanpool().getOperatorIconString()).into(mPhotoImageView, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    mPhotoImageView.setPadding(0, 0, 0, 0);
                                    mPhotoImageView.setShapeAppearanceModel(mPhotoCircleShapeAppearanceModel);
                                    mMatchStrokeImageView.setVisibility(View.INVISIBLE);
                                    mPhotoImageView.setVisibility(View.VISIBLE);
                                    mPhotoProgressBar.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onError(Exception e) {
                                    loadVanpoolDefaultIcon();
                                }
                            });
                        } else {
                            loadVanpoolDefaultIcon();
                        }

                        if (mSelectedMatchViewHolderPosition == mPosition) {
                            selectVanpool(mMatch, mMatchHolder);
                        }
                    }
                    break;
            }
        }

        private void loadMemberDefaultPhoto() {
            // 0 means no placeholder has been chosen for this match yet. The choice is stored on
            // the Match, so the same icon returns on every rebind.
            if (mMatch.getPlaceholderPhoto() == 0) {
                // Gender 2 gets the female icon and 3 the male icon. Every other value gets the
                // unknown icon.
                switch (mMatch.getMember().getGender()) {
                    case 2:
                        mMatch.setPlaceholderPhoto(R.drawable.icons_svg_female_2);
                        break;

                    case 3:
                        mMatch.setPlaceholderPhoto(R.drawable.icons_svg_male_2);
                        break;

                    default:
                        mMatch.setPlaceholderPhoto(R.drawable.icons_svg_unknown);
                        break;
                }
            }
            mPhotoImageView.setImageResource(mMatch.getPlaceholderPhoto());
            mPhotoImageView.setPadding(0, 0, 0, 0);
            mPhotoImageView.setShapeAppearanceModel(mPhotoCircleShapeAppearanceModel);
            // Only the placeholder shows the stroke ring. A loaded photo hides it.
            mMatchStrokeImageView.setVisibility(View.VISIBLE);
            mPhotoImageView.setVisibility(View.VISIBLE);
            mPhotoProgressBar.setVisibility(View.GONE);
        }

        private void loadVanpoolDefaultIcon() {
            mPhotoImageView.setImageResource(R.drawable.ic_vanpool);
            // The vanpool fallback keeps the original corner shape and is inset by 4 scaled units
            // on every side, unlike member photos, which are drawn circular with no padding.
            mPhotoImageView.setPadding(mVanpoolIconPadding, mVanpoolIconPadding, mVanpoolIconPadding, mVanpoolIconPadding);
            mPhotoImageView.setShapeAppearanceModel(mPhotoOriginalShapeAppearanceModel);
            mMatchStrokeImageView.setVisibility(View.INVISIBLE);
            mPhotoImageView.setVisibility(View.VISIBLE);
            mPhotoProgressBar.setVisibility(View.GONE);
        }
    }

    private abstract static class MatchHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * This always points to the holder itself. It is passed to selection and loading helpers
         * that expect a MatchHolder.
         */
        public MatchHolder mMatchHolder;
        public TextView mMoreTextView;
        public ProgressBar mMoreProgressBar;

        public TextView getMoreTextView() {
            return mMoreTextView;
        }

        public ProgressBar getMoreProgressBar() {
            return mMoreProgressBar;
        }

        private MatchHolder(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @LayoutRes int layoutResource) {
            super(inflater.inflate(layoutResource, parent, false));
            // Item clicks reach the empty onClick below. Match selection is handled by the
            // listener on the inner layout instead.
            itemView.setOnClickListener(this);

            mMatchHolder = this;
        }

        @Override
        public void onClick(View view) {
        }
    }

    private class DirectionsStepViewHolder extends DirectionsHolder {
        private final TextView mTitleTextView = itemView.findViewById(R.id.title4TextView);
        private final TextView mSubtitleTextView = itemView.findViewById(R.id.subTitleTextView);
        private final ImageView mIconImageView = itemView.findViewById(R.id.iconImageView);

        private DirectionsStepViewHolder(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent) {
            super(inflater, parent, R.layout.cell_direction_step);
        }

        private void bind(Step step, boolean isLast) {
            mTitleTextView.setText(step.getInstructions());

            if (isLast) {
                // The last step shows no distance subtitle.
                mSubtitleTextView.setText("");
            } else {
                mSubtitleTextView.setText(distanceTextFromMeters(step.getDistance()));
            }

            if (step.getManeuverIcon(getActivity()) != null) {
                mIconImageView.setImageDrawable(step.getManeuverIcon(getActivity()));
            } else {
                // Resource 0 clears any icon left over from a recycled row.
                mIconImageView.setImageResource(0);
            }

        }
    }

    private abstract static class DirectionsHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private DirectionsHolder(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @LayoutRes int layoutResource) {
            super(inflater.inflate(layoutResource, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
        }
    }

    private class DirectionsAdapter extends RecyclerView.Adapter<DirectionsHolder> {
        @NonNull
        @Override
        public DirectionsHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            // 80 is a route step, anything else is the footer
            if (viewType == 80) {
                return new DirectionsStepViewHolder(layoutInflater, parent);
            }

            return new DirectionFooterViewHolder(layoutInflater, parent);
        }

        @Override
        public void onBindViewHolder(@NonNull DirectionsHolder holder, int position) {
            if (mSelectedCardItem == 4) {
                // The route is read without a null check. This relies on getItemCount having
                // returned nonzero for the same card item, which already required the route to
                // exist.
                if (position < Matches.get().getUsersBikeRoute().getSteps().size()) {
                    ((DirectionsStepViewHolder)holder).bind(Matches.get().getUsersBikeRoute().getSteps().get(position), position == Matches.get().getUsersBikeRoute().getSteps().size() - 1);
                } else {
                    ((DirectionFooterViewHolder) holder).bind();
                }
            } else if (mSelectedCardItem == 5) {
                if (position < Matches.get().getUsersWalkRoute().getSteps().size()) {
                    ((DirectionsStepViewHolder)holder).bind(Matches.get().getUsersWalkRoute().getSteps().get(position), position == Matches.get().getUsersWalkRoute().getSteps().size() - 1);
                } else {
                    ((DirectionFooterViewHolder) holder).bind();
                }
            }
        }

        @Override
        public int getItemCount() {
            if (mSelectedCardItem == 4) {
                if (Matches.get().getUsersBikeRoute() == null) return 0;

                // One extra row holds the footer after the steps. For example, 3 steps give 4
                // items: positions 0–2 are steps and 3 is the footer. A null route gives an empty
                // list.
                return Matches.get().getUsersBikeRoute().getSteps().size() + 1;
            } else if (mSelectedCardItem == 5) {
                if (Matches.get().getUsersWalkRoute() == null) return 0;

                return Matches.get().getUsersWalkRoute().getSteps().size() + 1;
            }

            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // 80 marks a step row and 81 the footer. This must agree with onCreateViewHolder and
            // with the split in onBindViewHolder, or the casts there fail.
            int viewType = 81;

            if (mSelectedCardItem == 4) {
                if (position < Matches.get().getUsersBikeRoute().getSteps().size()) viewType = 80;
            } else if (mSelectedCardItem == 5) {
                if (position < Matches.get().getUsersWalkRoute().getSteps().size()) viewType = 80;
            }

            return viewType;
        }
    }

    private class DirectionFooterViewHolder extends DirectionsHolder {

        private DirectionFooterViewHolder(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent) {
            super(inflater, parent, R.layout.cell_direction_footer);

            // The footer row ignores taps.
            itemView.setClickable(false);
        }

        private void bind() {
        }
    }
}
