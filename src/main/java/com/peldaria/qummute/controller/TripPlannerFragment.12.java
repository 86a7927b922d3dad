package com.peldaria.qummute.controller;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.core.app.ShareCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Match;
import com.peldaria.qummute.model.Matches;
import com.peldaria.qummute.model.Route;
import com.peldaria.qummute.model.TripPosts;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.model.VanpoolProviders;
import com.peldaria.qummute.model.VolunteerProvider;
import com.peldaria.qummute.view.BaseClickableSpan;
import com.google.android.gms.maps.OnMapReadyCallback;

public class TripPlannerFragment extends BaseFragment implements OnMapReadyCallback {

  // carpooler filter: 20 all carpoolers, 21 drivers, 22 riders
  private int mCarpoolerFilter = 20;
  // routes/buddies mode: 10 routes, 11 buddies
  private int mTransitRoutesBuddies = 10;
  /**
   * Bike and walk use the same codes as transit: 10 routes, 11 buddies.
   */
  private int mBikeRoutesBuddies = 10;
  private int mWalkRoutesBuddies = 10;
  /**
   * Selected card: 1 carpool, 2 vanpool, 3 transit, 4 bike, 5 walk, 7 volunteer providers. The
   * adapter uses it to choose which list to show.
   */
  private int mSelectedCardItem;
  private boolean mDontRefreshTripPlanner = false;

  //
  // MATCH HOLDERS
  //

  private abstract static class MatchHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public ProgressBar getMoreProgressBar() {
      return mMoreProgressBar;
    }

    public ProgressBar mMoreProgressBar;

    public TextView getMoreTextView() {
      return mMoreTextView;
    }

    public TextView mMoreTextView;

    /**
     * Holds a reference to this same holder.
     */
    public MatchHolder mMatchHolder;
    private MatchHolder(LayoutInflater inflater, ViewGroup parent, int id) {
      super(inflater.inflate(id, parent, false));
      itemView.setOnClickListener(this);
      mMatchHolder = this;
    }

    @Override public void onClick(View v) {
    }
  }

  private class MatchesFooterViewHolder extends MatchHolder {
    /**
     * Only the first match of findStr is styled. If the text does not contain it, the builder is
     * left unchanged.
     */
    private void addSpannable(SpannableStringBuilder spannableStringBuilder, String findStr, ClickableSpan clickableSpan) {

      int startIndexOfLink = spannableStringBuilder.toString().indexOf(findStr);

      if(startIndexOfLink != -1) {
        int endIndexOfLink = startIndexOfLink + findStr.length();
        // This is false only for an empty findStr, so no zero-length span is set.
        if(endIndexOfLink > startIndexOfLink) {

          spannableStringBuilder.setSpan(clickableSpan, startIndexOfLink, endIndexOfLink,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

          // The link color needs an attached activity. When detached, the span stays clickable but
          // keeps the default color.
          if (getActivity() != null) {
            int color = getActivity().getColor(2131099744);
            spannableStringBuilder.setSpan(new ForegroundColorSpan(color),
              startIndexOfLink, endIndexOfLink, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          }
        }
      }
    }

    private BaseClickableSpan explainClosedOrgClickableSpan() {

      return new BaseClickableSpan() {
        @Override public void onClick(View widget) {
          super.onClick(widget);
          showOKAlert(getString(2132020514),
            User.get(getActivity()).getOrganization().closedDescription(getActivity(), true));
        }
      };
    }

    private BaseClickableSpan showVanpoolProviders() {

      return new BaseClickableSpan() {
        @Override public void onClick(View widget) {
          super.onClick(widget);
          // Info windows are hidden before the fragment changes.
          hideInfoWindows(true);

          // go to the vanpool providers fragment
          VanpoolProvidersFragment vanpoolProvidersFragment = VanpoolProvidersFragment.newInstance();
          BottomNavActivity bottomNavigationActivity = (BottomNavActivity)getActivity();
          if(bottomNavigationActivity != null) {
            bottomNavigationActivity.changeFragment(vanpoolProvidersFragment);
            // The flag is set only when navigation actually happened, not when the activity is
            // gone.
            mDontRefreshTripPlanner = true;
          }
        }
      };
    }

    private BaseClickableSpan showVolunteerProvidersInformational() {

      return new BaseClickableSpan() {
        @Override public void onClick(View widget) {
          super.onClick(widget);
          hideInfoWindows(true);

          // go to the informational volunteer providers fragment
          VolunteerProvidersInformationalFragment volunteerProvidersFragment = VolunteerProvidersInformationalFragment.newInstance();
          BottomNavActivity bottomNavigationActivity = (BottomNavActivity)getActivity();
          if(bottomNavigationActivity != null) {
            bottomNavigationActivity.changeFragment(volunteerProvidersFragment);
            mDontRefreshTripPlanner = true;
          }
        }
      };
    }

    private BaseClickableSpan sendEmailToVanpoolPartner(String email) {
      return new BaseClickableSpan() {
        @Override public void onClick(View widget) {
          super.onClick(widget);
          // The check ignores case, so "MAILTO:" also matches. Any other value makes the click do
          // nothing.
          if(email.toLowerCase().startsWith("mailto:")) {
            if (getActivity() != null) {
              String subject = getString(2132020716, Branding.get(getActivity()).getAppName());
              String body = getString(2132020715, Branding.get(getActivity()).getAppName());
              Intent shareIntent = new ShareCompat.IntentBuilder(getActivity())
                .setSubject(subject)
                .setType("message/rfc822")
                .setText(body).getIntent();
              // If no app can handle the mail intent, the click does nothing.
              try {
                startActivity(shareIntent);
              } catch (ActivityNotFoundException ex) {
                return;
              }
            }
          }
        }
      };
    }
  }

  //
  // MATCH ADAPTER
  //

  private class MatchesAdapter extends RecyclerView.Adapter<MatchHolder> {
    @NonNull
    @Override public MatchHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

      LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

      MatchHolder matchHolder;
      switch(viewType) {
        case 90: matchHolder = new MatchViewHolder(layoutInflater, parent); break;
        case 92: matchHolder = new VolunteerProviderViewHolder(layoutInflater, parent); break;
        case 93: matchHolder = new TransitRouteViewHolder(layoutInflater, parent); break;
        // Footer type 94 and any unknown type both get the footer holder, so an unexpected code
        // still inflates a row.
        case 94:
        default: matchHolder = new MatchesFooterViewHolder(layoutInflater, parent); break;
      }
      return matchHolder;
    }

    /**
     * Binding must match getItemCount and getItemViewType: positions inside the active list bind
     * as data, and every later position binds as the footer.
     */
    @Override public void onBindViewHolder(@NonNull MatchHolder holder, int position) {

      switch (mSelectedCardItem) {
        case 1:
          // carpool
          switch(mCarpoolerFilter) {
            case 20:
              // Positions past the loaded carpoolers are the footer that getItemCount appended.
              if(position < Matches.get().getCarpoolers().size()) {
                Match match = Matches.get().getCarpoolers().get(position);
                ((MatchViewHolder) holder).bind(match, position);
              } else {
                ((MatchesFooterViewHolder) holder).bind(position);
              }
              break;
            case 21:
              // Drivers holds indexes into the carpoolers list, not matches, so both the position
              // and the stored index are bounds-checked. With 5 carpoolers and drivers [0, 3, 7],
              // position 2 points at index 7 and binds as the footer.
              if(position < Matches.get().getCarpoolDrivers().size() &&
                Matches.get().getCarpoolDrivers().get(position) <
                  Matches.get().getCarpoolers().size()) {
                int carpoolerIndex = Matches.get().getCarpoolDrivers().get(position);
                Match driver = Matches.get().getCarpoolers().get(carpoolerIndex);
                ((MatchViewHolder) holder).bind(driver, position);
              } else {
                ((MatchesFooterViewHolder) holder).bind(position);
              }
              break;
            case 22:
              // Riders works like drivers: each entry is an index into the carpoolers list, and an
              // index past its end binds as the footer.
              if(position < Matches.get().getCarpoolRiders().size() &&
                Matches.get().getCarpoolRiders().get(position) <
                  Matches.get().getCarpoolers().size()) {
                int carpoolerIndex = Matches.get().getCarpoolRiders().get(position);
                Match rider = Matches.get().getCarpoolers().get(carpoolerIndex);
                ((MatchViewHolder) holder).bind(rider, position);
              } else {
                ((MatchesFooterViewHolder) holder).bind(position);
              }
              break;
          }
          break;
        case 2:
          // vanpool
          if(position < Matches.get().getVanpools().size()) {
            Match vanpool = Matches.get().getVanpools().get(position);
            ((MatchViewHolder) holder).bind(vanpool, position);
          } else {
            ((MatchesFooterViewHolder) holder).bind(position);
          }
          break;
        case 3:
          // transit
          if(mTransitRoutesBuddies == 11) {
            if(position  < Matches.get().getTransitBuddies().size()) {
              Match routeBuddy = Matches.get().getTransitBuddies().get(position);
              ((MatchViewHolder) holder).bind(routeBuddy, position);
            } else {
              ((MatchesFooterViewHolder) holder).bind(position);
            }
          } else {
            if(position < Matches.get().getUsersTransitRoutes().size()) {
              Route transitRoute = Matches.get().getUsersTransitRoutes().get(position);
              ((TransitRouteViewHolder) holder).bind(transitRoute, position);
            } else {
              ((MatchesFooterViewHolder) holder).bind(position);
            }
          }
          break;
        case 5:
          // walk
          if(mWalkRoutesBuddies == 11) {
            if(position  < Matches.get().getWalkBuddies().size()) {
              Match routeBuddy = Matches.get().getWalkBuddies().get(position);
              ((MatchViewHolder) holder).bind(routeBuddy, position);
            } else {
              ((MatchesFooterViewHolder) holder).bind(position);
            }
          } else {
            ((MatchesFooterViewHolder) holder).bind(position);
          }
          break;
        case 4:
          // bike
          if(mBikeRoutesBuddies == 11) {
            if(position  < Matches.get().getBikeBuddies().size()) {
              Match routeBuddy = Matches.get().getBikeBuddies().get(position);
              ((MatchViewHolder) holder).bind(routeBuddy, position);
            } else {
              ((MatchesFooterViewHolder) holder).bind(position);
            }
          } else {
            ((MatchesFooterViewHolder) holder).bind(position);
          }
          break;
        case 7:
          // volunteer providers
          if(position < Matches.get().getVolunteerProvidersFiltered().size()) {
            VolunteerProvider volunteerProvider = Matches.get().getVolunteerProvidersFiltered().get(position);
            ((VolunteerProviderViewHolder) holder).bind(volunteerProvider, position);
          } else {
            ((MatchesFooterViewHolder) holder).bind(position);
          }
          break;
      }
    }

    /**
     * The count is the active list plus at most one footer row. The footer rules differ per card
     * and trip type, so binding and view types depend on this order.
     */
    @Override public int getItemCount() {

      int itemCount = 0;
      switch (mSelectedCardItem) {
        case 1:

          switch(mCarpoolerFilter) {
            case 20:
              itemCount = Matches.get().getCarpoolers().size();
              break;
            case 21:
              itemCount = Matches.get().getCarpoolDrivers().size();
              break;
            case 22:
              itemCount = Matches.get().getCarpoolRiders().size();
              break;
          }

          // For trip type 1 at most one footer row is added: when nothing is loaded, when more
          // exist than are loaded, or when the organization is closed. With 10 loaded of 25 total
          // the count is 11, and position 10 is the footer.
          if(Matches.get().getCriteria().getTripType() == 1) {
            if (Matches.get().getCarpoolers().isEmpty()) {
              itemCount += 1;
            } else if (!Matches.get().getCarpoolers().isEmpty() &&
              Matches.get().getTotalCarpoolers() > Matches.get().getCarpoolers().size()) {
              itemCount += 1;
            } else if (User.get(getActivity()).getOrganization().isClosed()) {
              itemCount += 1;
            }
          } else if(Matches.get().getCriteria().getTripType() == 3 ||
            Matches.get().getCriteria().getTripType() == 2) {
            if (TripPosts.get().postWithOriginDestination(
              Matches.get().getCriteria().getOrigin(),
              Matches.get().getCriteria().getDestination()) != null) {
              itemCount += 1;
            } else {
              itemCount += 1;
            }
          }

          break;
        case 2:
          itemCount = Matches.get().getVanpools().size();
          // The vanpool footer appears when vanpool providers exist or when there are no vanpools,
          // so the list is never empty.
          if(!VanpoolProviders.get().getProviders().isEmpty() || itemCount == 0) {
            itemCount += 1;
          }
          break;
        case 3:

          // Buddies mode adds a footer by the same rules as carpool.
          if(mTransitRoutesBuddies == 11) {
            itemCount = Matches.get().getTransitBuddies().size();
            if(Matches.get().getCriteria().getTripType() == 1) {
              if (Matches.get().getTransitBuddies().isEmpty()) {
                itemCount += 1;
              } else if (!Matches.get().getTransitBuddies().isEmpty() &&
                Matches.get().getTotalTransitBuddies() > Matches.get().getTransitBuddies().size()) {
                itemCount += 1;
              } else if (User.get(getActivity()).getOrganization().isClosed()) {
                itemCount += 1;
              }
            } else if(Matches.get().getCriteria().getTripType() == 3 ||
              Matches.get().getCriteria().getTripType() == 2) {
              if (TripPosts.get().postWithOriginDestination(
                Matches.get().getCriteria().getOrigin(),
                Matches.get().getCriteria().getDestination()) != null) {
                itemCount += 1;
              } else {
                itemCount += 1;
              }
            }
          } else {
            // In routes mode transit shows only the routes and no footer. An empty route list
            // becomes a single footer row.
            if(Matches.get().getUsersTransitRoutes().isEmpty()) {
              itemCount = 1;
            } else {
              itemCount = Matches.get().getUsersTransitRoutes().size();
            }
          }
          break;
        case 4:

          if(mBikeRoutesBuddies == 11) {
            itemCount = Matches.get().getBikeBuddies().size();
            if(Matches.get().getCriteria().getTripType() == 1) {
              if (Matches.get().getBikeBuddies().isEmpty()) {
                itemCount += 1;
              } else if (!Matches.get().getBikeBuddies().isEmpty() &&
                Matches.get().getTotalBikeBuddies() > Matches.get().getBikeBuddies().size()) {
                itemCount += 1;
              } else if (User.get(getActivity()).getOrganization().isClosed()) {
                itemCount += 1;
              }
            } else if(Matches.get().getCriteria().getTripType() == 3 ||
              Matches.get().getCriteria().getTripType() == 2) {
              if (TripPosts.get().postWithOriginDestination(
                Matches.get().getCriteria().getOrigin(),
                Matches.get().getCriteria().getDestination()) != null) {
                itemCount += 1;
              } else {
                itemCount += 1;
              }
            }
          } else {
            // In routes mode bike shows no route rows. It shows one footer row when the user has
            // no bike route and nothing otherwise.
            if(Matches.get().getUsersBikeRoute() == null) {
              itemCount = 1;
            } else {
              itemCount = 0;
            }
          }
          break;
        case 5:

          if(mWalkRoutesBuddies == 11) {
            itemCount = Matches.get().getWalkBuddies().size();
            if(Matches.get().getCriteria().getTripType() == 1) {
              if (Matches.get().getWalkBuddies().isEmpty()) {
                itemCount += 1;
              } else if (!Matches.get().getWalkBuddies().isEmpty() &&
                Matches.get().getTotalWalkBuddies() > Matches.get().getWalkBuddies().size()) {
                itemCount += 1;
              } else if (User.get(getActivity()).getOrganization().isClosed()) {
                itemCount += 1;
              }
            } else if(Matches.get().getCriteria().getTripType() == 3 ||
              Matches.get().getCriteria().getTripType() == 2) {
              if (TripPosts.get().postWithOriginDestination(
                Matches.get().getCriteria().getOrigin(),
                Matches.get().getCriteria().getDestination()) != null) {
                itemCount += 1;
              } else {
                itemCount += 1;
              }
            }
          } else {
            // Same rule as bike: one footer row only when the user has no walk route.
            if(Matches.get().getUsersWalkRoute() == null) {
              itemCount = 1;
            } else {
              itemCount = 0;
            }
          }
          break;
        case 7:
          itemCount = Matches.get().getVolunteerProvidersFiltered().size();
          // The footer appears when informational providers exist or no filtered providers remain,
          // so the list is never empty.
          if(!Matches.get().getVolunteerProvidersInformational().isEmpty() || itemCount == 0) {
            itemCount += 1;
          }
          break;
      }
      return itemCount;
    }

    /**
     * A position starts as a footer and becomes a data row only when it falls inside the active
     * list. Codes: 90 match, 92 volunteer provider, 93 transit route, 94 footer.
     */
    @Override
    public int getItemViewType(int position) {

      // 90 match, 92 volunteer provider, 93 transit route, 94 footer
      int viewItemType = 94;

      switch (mSelectedCardItem) {
        case 1:

          int totalSize = 0;

          switch(mCarpoolerFilter) {
            case 20:
              totalSize = Matches.get().getCarpoolers().size();
              break;
            case 21:
              totalSize = Matches.get().getCarpoolDrivers().size();
              break;
            case 22:
              totalSize = Matches.get().getCarpoolRiders().size();
              break;
          }

          // Carpool modes size the list by the drivers or riders index list, not by the carpoolers
          // themselves.
          if(position < totalSize) {
            viewItemType = 90;
          }
          break;
        case 2:
          if(position < Matches.get().getVanpools().size()) {
            viewItemType = 90;
          }
          break;
        case 3:

          if(mTransitRoutesBuddies == 10) {
            if(position < Matches.get().getUsersTransitRoutes().size()) {
              viewItemType = 93;
            }
          } else if(mTransitRoutesBuddies == 11) {
            if(position < Matches.get().getTransitBuddies().size()) {
              viewItemType = 90;
            }
          }
          break;
        case 5:
          if(position < Matches.get().getWalkBuddies().size()) {
            viewItemType = 90;
          }
          break;
        case 4:
          if(position < Matches.get().getBikeBuddies().size()) {
            viewItemType = 90;
          }
          break;
        case 7:
          if(position < Matches.get().getVolunteerProvidersFiltered().size()) {
            viewItemType = 92;
          }
          break;
      }

      return viewItemType;
    }
  }
}
