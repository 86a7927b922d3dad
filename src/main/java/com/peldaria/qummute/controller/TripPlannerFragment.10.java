package com.peldaria.qummute.controller;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Matches;
import com.peldaria.qummute.model.Route;
import com.peldaria.qummute.model.Step;
import com.peldaria.qummute.model.VolunteerProvider;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TripPlannerFragment extends BaseFragment
    implements OnMapReadyCallback {

  /**
   * Each mode icon is bounded to a square of this scaled size.
   */
  private static final int mModeIconPadding    = (int) Device.scaledDimension(20.0F);
  /**
   * Counts the placeholder appended for each mode icon; keep it equal to that string.
   */
  private static final int mModeIconLength     = "          ".length();
  /**
   * Must equal the length of the separator appended between steps.
   */
  private static final int mRightChevronLength = " > ".length();

  private MaterialShapeDrawable mCardMoreButtonShapeDrawable;
  private MatchesAdapter        mMatchesAdapter;
  private Picasso               mPicasso;
  private RecyclerView          mRecyclerViewMatches;
  private int                   mSelectedMatchViewHolderPosition;
  private Route                 mSelectedTransitRoute;
  private int                   mSelectedTransitRouteViewHolderPosition;

  /**
   * Both patterns take the default locale at construction.
   */
  private final SimpleDateFormat mTransitDateFormatter =
      new SimpleDateFormat("M/d @ h:mm a", Locale.getDefault());
  private final SimpleDateFormat mTransitTodayDateFormatter =
      new SimpleDateFormat("h:mm a", Locale.getDefault());

  private abstract static class MatchHolder extends RecyclerView.ViewHolder
                                            implements View.OnClickListener {

    public ProgressBar mMoreProgressBar;
    public TextView    mMoreTextView;
    public MatchHolder mMatchHolder;

    /**
     * getMoreTextView
     */
    public TextView getMoreTextView() {
      return mMoreTextView;
    }

    /**
     * getMoreProgressBar
     */
    public ProgressBar getMoreProgressBar() {
      return mMoreProgressBar;
    }

    /**
     * MatchHolder
     */
    private MatchHolder(LayoutInflater layoutInflater, ViewGroup parent, int layoutResId) {
      super(layoutInflater.inflate(layoutResId, parent, false));

      // Every card root sends taps to onClick, which does nothing unless a subclass overrides it.
      itemView.setOnClickListener(this);
      mMatchHolder = this;
    }

    /**
     * onClick
     */
    @Override
    public void onClick(View v) {}
  }

  private class TransitRouteViewHolder extends MatchHolder {

    private final ConstraintLayout mRouteConstraintLayout;
    private final LinearLayout     mRouteDirectionsLinearLayout;
    private final TextView         mRouteStepsTextView;
    private final TextView         mRouteDateTimeTextView;
    private final TextView         mRouteDirectionsTextView;
    private final ShapeableImageView mRouteImageView;
    private Route                  mRoute;
    private int                    mPosition;

    /**
     * TransitRouteViewHolder
     */
    private TransitRouteViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
      super(layoutInflater, parent, R.layout.item_construction_info);
      mRouteConstraintLayout       = itemView.findViewById(R.id.construction_info_layout);
      mRouteStepsTextView          = itemView.findViewById(R.id.title_text);
      mRouteDateTimeTextView       = itemView.findViewById(R.id.start_date_text);
      mRouteDirectionsLinearLayout = itemView.findViewById(R.id.buttons_layout);
      mRouteDirectionsTextView     = itemView.findViewById(R.id.outage_mention_text_view);
      TextView routeDescriptionTextView = itemView.findViewById(R.id.description_text);
      mRouteImageView              = itemView.findViewById(R.id.outage_mention_image_view);

      // The description line is not used by transit cards.
      routeDescriptionTextView.setVisibility(View.GONE);
      mRouteDirectionsTextView.setClickable(true);

      if (getActivity() != null) {
        mRouteDirectionsTextView.setBackground(mCardMoreButtonShapeDrawable);
      }

      mRouteDirectionsTextView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The directions button acts on the route this holder was last bound to.
          mSelectedTransitRoute = mRoute;
          showTransitDirections();
        }
      });

      // Tapping the card toggles its selection
      mRouteConstraintLayout.setOnClickListener(v -> {

        // Tapping the selected card again clears the selection, restores the plain card and hides
        // the route.
        if (mSelectedTransitRouteViewHolderPosition == mPosition) {
          mSelectedTransitRouteViewHolderPosition = -1;
          mRouteDirectionsLinearLayout.setVisibility(View.GONE);

          if (getActivity() != null) {
            mRouteConstraintLayout.setBackground(
                AppCompatResources.getDrawable(getActivity(), R.drawable.bg_card_single_match));
          }

          hideUsersRoute();
          return;
        }

        // Rebinding the old position lets bind draw it unselected, since bind compares against
        // mSelectedTransitRouteViewHolderPosition.
        if (mSelectedTransitRouteViewHolderPosition >= 0) {
          mMatchesAdapter.notifyItemChanged(mSelectedTransitRouteViewHolderPosition);
        }
        // The selection is stored before the range check, so showUsersRoute below runs even when
        // the position is out of range.
        mSelectedTransitRouteViewHolderPosition = mPosition;

        if (mPosition >= 0
            && mPosition < Matches.get().getUsersTransitRoutes().size()) {

          Route route = Matches.get().getUsersTransitRoutes().get(mPosition);

          if (mRecyclerViewMatches.getLayoutManager() != null) {
            MatchesLayoutManager linearLayoutManager =
                (MatchesLayoutManager) mRecyclerViewMatches.getLayoutManager();
            int firstVisibleItemPosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
            int lastVisibleItemPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();

            // Scrolls only when the card is not completely visible. The cast assumes the list uses
            // MatchesLayoutManager.
            if (mPosition < firstVisibleItemPosition || mPosition > lastVisibleItemPosition) {
              mRecyclerViewMatches.smoothScrollToPosition(mSelectedTransitRouteViewHolderPosition);
            }
          }

          // Provider routes open provider details and keep the plain card. Other routes get the
          // tapped background and the directions row.
          if (route.getSource().equalsIgnoreCase("provider")
              && route.getProvider() != null) {
            Matches.get().logTransitProviderViewed(getActivity(), route.getProvider());
            showTransitProvider(route.getProvider());

          } else {
            Matches.get().logTransitRouteViewed(getActivity(), route);

            if (getActivity() != null) {
              mRouteConstraintLayout.setBackground(
                  AppCompatResources.getDrawable(getActivity(), R.drawable.bg_card_single_match_tapped));
            }

            mRouteDirectionsLinearLayout.setVisibility(View.VISIBLE);
          }
        }

        showUsersRoute();
      });
    }

    /**
     * Bind
     */
    private void bind(Route route, int position) {

      // Returns before storing route and position, so a null route or detached fragment leaves the
      // holder's earlier route in place for the directions button.
      if (route == null              ||
          getActivity() == null) {
        return;
      }

      mRoute    = route;
      mPosition = position;

      adjustConstraintLayoutMarginsForPosition(mRouteConstraintLayout, mPosition);

      // Clears text and hides the logo before the range check, so a recycled card never keeps the
      // previous route's content.
      mRouteDateTimeTextView.setText("");
      mRouteStepsTextView.setText("");

      mRouteImageView.setVisibility(View.INVISIBLE);

      if (position < 0 || position >= Matches.get().getUsersTransitRoutes().size()) {
        return;
      }

      if (route.getSource().equalsIgnoreCase("provider")
          && route.getProvider() != null) {

        String title = route.getProvider().getName();
        mRouteDateTimeTextView.setText(title);
        mRouteImageView.setVisibility(View.VISIBLE);
        route.getProvider().loadLogo(getActivity(), mPicasso, mRouteImageView, null);

        mRouteConstraintLayout.setBackground(
            AppCompatResources.getDrawable(getActivity(), R.drawable.bg_card_single_match));
        mRouteDirectionsLinearLayout.setVisibility(View.GONE);

        if (position == mSelectedTransitRouteViewHolderPosition) {
          mSelectedMatchViewHolderPosition = -1;
        }

      } else {
        SpannableStringBuilder steps = new SpannableStringBuilder();
        boolean hasTransit = false;
        String dateTime = "";
        String description = "";
        int imageSpanStart = 0;
        int imageSpanEnd   = 0;

        // Each step: optional mode icon, then the line name in the line's colors
        for (Step step : route.getSteps()) {

          // Only modes 4 and 5 are drawn; other steps add nothing to the line. Only mode 4 sets
          // hasTransit, which decides whether the depart time is shown.
          if (step.getMode() == 4 ||
              step.getMode() == 5) {

            if (step.getMode() == 4) {
              hasTransit = true;
            }

            // The first step always appends at least a space and the padded line name, so a length
            // above one means a step is already present. The chevron therefore goes only between
            // steps, and both span cursors move past its three characters.
            if (steps.length() > 1) {
              steps.append(" > ");
              imageSpanStart += mRightChevronLength;
              imageSpanEnd   += mRightChevronLength;
            }

            if (step.getModeIcon(getActivity()) != null) {
              // Ten spaces reserve the text that the ImageSpan draws over. Their count must equal
              // mModeIconLength, or every later span shifts.
              steps.append("          ");
              step.getModeIcon(getActivity()).setBounds(0, 0, mModeIconPadding, mModeIconPadding);

              imageSpanEnd = imageSpanStart + mModeIconLength;

              steps.setSpan(
                  new ImageSpan(step.getModeIcon(getActivity()), ImageSpan.ALIGN_BOTTOM),
                  imageSpanStart, imageSpanEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
              imageSpanStart = imageSpanEnd;
            }

            steps.append(" ");
            imageSpanStart++;
            imageSpanEnd++;
            String transitLine = " " + step.getTransitLineName() + " ";
            steps.append(transitLine);
            imageSpanEnd += transitLine.length();

            steps.setSpan(
                new ForegroundColorSpan(step.getTransitLineTextColor()),
                imageSpanStart, imageSpanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            steps.setSpan(
                new BackgroundColorSpan(step.getTransitLineColor()),
                imageSpanStart, imageSpanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            imageSpanStart = imageSpanEnd;
          }
        }

        // A departure today shows only the time, for example "8:05 AM". Other days add month and
        // day, for example "3/14 @ 8:05 AM".
        if (hasTransit && route.getDepartTime() != null) {

          if (Calendar.get().dateSameAsDate(new Date(), route.getDepartTime())) {
            dateTime = mTransitTodayDateFormatter.format(route.getDepartTime());
          } else {
            dateTime = mTransitDateFormatter.format(route.getDepartTime());
          }
        }

        // The bullet follows the date only when a date was set.
        if (!dateTime.isEmpty()) {
          description = dateTime +
                        " \u2022 ";
        }

        description += durationText(route.getDuration());

        // The fare is added only when it has text and a positive value, after a bullet if anything
        // comes before it.
        if (route.getFare() != null                  &&
            !route.getFare().getText().isEmpty()     &&
            route.getFare().getValue() > 0.0) {

          if (!description.isEmpty()) {
            description += " \u2022 ";
          }

          description += route.getFare().getText();
        }

        mRouteStepsTextView.setText(steps);
        mRouteDateTimeTextView.setText(description);
        mRouteDirectionsTextView.setText(getString(R.string.construction_directions));
        mRouteImageView.setVisibility(View.INVISIBLE);

        if (position == mSelectedTransitRouteViewHolderPosition) {
          mRouteConstraintLayout.setBackground(
              AppCompatResources.getDrawable(getActivity(), R.drawable.bg_card_single_match_tapped));
          mRouteDirectionsLinearLayout.setVisibility(View.VISIBLE);

        } else {
          mRouteConstraintLayout.setBackground(
              AppCompatResources.getDrawable(getActivity(), R.drawable.bg_card_single_match));
          mRouteDirectionsLinearLayout.setVisibility(View.GONE);
        }
      }
    }
  }

  private class VolunteerProviderViewHolder extends MatchHolder {

    private final ConstraintLayout     mConstraintLayout;
    private final TextView             mNameTextView;
    private final ShapeableImageView   mProviderImageView;
    private VolunteerProvider          mVolunteerProvider;
    private int                        mPosition;

    /**
     * VolunteerProviderViewHolder
     */
    private VolunteerProviderViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
      super(layoutInflater, parent, R.layout.item_construction_info);
      mConstraintLayout = itemView.findViewById(R.id.construction_info_layout);

      final TextView             stepsTextView               = itemView.findViewById(R.id.title_text);
      mNameTextView                                          = itemView.findViewById(R.id.start_date_text);
      final LinearLayout         buttonsLayout               = itemView.findViewById(R.id.buttons_layout);
      mProviderImageView                                     = itemView.findViewById(R.id.outage_mention_image_view);

      // The volunteer card reuses the transit card layout. It hides the steps and buttons and
      // makes the inner views non-clickable.
      stepsTextView.setVisibility(View.INVISIBLE);
      mNameTextView.setVisibility(View.VISIBLE);
      mProviderImageView.setVisibility(View.VISIBLE);
      buttonsLayout.setVisibility(View.GONE);

      stepsTextView.setClickable(false);
      mNameTextView.setClickable(false);
      buttonsLayout.setClickable(false);
      mProviderImageView.setClickable(false);

      mNameTextView.setText("");
      mProviderImageView.setImageDrawable(null);
    }

    /**
     * Bind
     */
    private void bind(VolunteerProvider volunteerProvider, int position) {
      mVolunteerProvider = volunteerProvider;
      mPosition          = position;

      adjustConstraintLayoutMarginsForPosition(mConstraintLayout, mPosition);

      // A null provider leaves the previous name and logo on a recycled card.
      if (mVolunteerProvider != null) {
        mNameTextView.setText(mVolunteerProvider.getName());

        mVolunteerProvider.loadLogo(getActivity(), mPicasso, mProviderImageView);
      }
    }

    /**
     * onClick
     */
    @Override
    public void onClick(View v) {

      if (mVolunteerProvider == null) {
        return;
      }

      // Clears any earlier match selection and redraws that item before the provider opens.
      if (mSelectedMatchViewHolderPosition >= 0) {
        mMatchesAdapter.notifyItemChanged(mSelectedMatchViewHolderPosition);
        mSelectedMatchViewHolderPosition = -1;
      }

      if (mRecyclerViewMatches.getLayoutManager() != null) {
        MatchesLayoutManager linearLayoutManager =
            (MatchesLayoutManager) mRecyclerViewMatches.getLayoutManager();
        int firstVisibleItemPosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
        int lastVisibleItemPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();

        if (mPosition < firstVisibleItemPosition || mPosition > lastVisibleItemPosition) {
          mRecyclerViewMatches.smoothScrollToPosition(mPosition);
        }
      }

      Matches.get().logVolunteerProviderViewed(getActivity(), mVolunteerProvider);
      showVolunteerProvider(mVolunteerProvider);
    }
  }

  private class MatchesFooterViewHolder extends MatchHolder {

    private final TextView mTextView;

    /**
     * MatchesFooterViewHolder
     */
    private MatchesFooterViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
      super(layoutInflater, parent, R.layout.item_construction_update);
      mTextView = itemView.findViewById(R.id.eta_text);

      // Without LinkMovementMethod, link spans in the footer text cannot be tapped.
      mTextView.setMovementMethod(LinkMovementMethod.getInstance());

      // The footer ignores taps, unlike the other cards.
      itemView.setClickable(false);
    }
  }

  private static class MatchesLayoutManager extends LinearLayoutManager {

    /**
     * MatchesLayoutManager
     */
    public MatchesLayoutManager(Context context) {
      super(context);
    }

    /**
     * Smooth Scroll
     */
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
      LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
        // Milliseconds per inch: higher numbers are slower
        private static final float MILLISECONDS_PER_INCH = 50f;

        // Leave an extra offset before the target item
        @Override
        public int calculateDxToMakeVisible(View view, int snapPreference) {
          return super.calculateDxToMakeVisible(view, snapPreference) +
              (int) Device.scaledDimension(32f);
        }

        /**
         * Snap the target item to the start horizontally
         */
        @Override
        protected int getHorizontalSnapPreference() {
          return SNAP_TO_START;
        }

        /**
         * MILLISECONDS_PER_INCH smooth speed
         */
        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
          // Converts milliseconds per inch to milliseconds per pixel. At 480 dpi, 50 / 480 gives
          // about 0.104 ms per pixel.
          return MILLISECONDS_PER_INCH / (float) displayMetrics.densityDpi;
        }
      };

      smoothScroller.setTargetPosition(position);
      startSmoothScroll(smoothScroller);
    }
  }
}
