package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Match;
import com.peldaria.qummute.model.Matches;
import com.peldaria.qummute.model.Member;
import com.peldaria.qummute.model.Route;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.model.Vanpool;
import com.peldaria.qummute.model.VanpoolStop;
import com.peldaria.qummute.model.VolunteerProvider;
import com.peldaria.qummute.view.Format;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TripPlannerFragment extends BaseFragment implements OnMapReadyCallback {

  /**
   * Set true only when navigating to member or vanpool details, and only if a host activity was
   * present.
   */
  private boolean mDontRefreshTripPlanner = false;
  private Match mSelectedMatch;
  private Route mSelectedTransitRoute;
  private AlertDialog mJoinSignInAlert;
  private int mSelectedCardItem; // id of the 'card'
  private ImageButton mCardItemOptionImageButton1;
  private ImageButton mCardItemOptionImageButton2; // next to text2 (optional)
  private TextView mCardItemOptionTextView1; // e.g. number of routes or matches
  private TextView mCardItemOptionTextView2; // 'leave by', 'arrive at', bike or walk info
  /**
   * No other values are handled. Anything else leaves the option text empty but still shows the
   * filter icon.
   */
  private int mCarpoolerFilter = 20; // 20 all, 21 drivers, 22 riders
  private boolean mGettingUsersTransitRoutes; // (waiting for updated list of transit routes)
  /**
   * Option 2 is hidden unless the mode is 10.
   */
  private int mTransitRoutesBuddies = 10; // 10 means routes, otherwise buddies
  private int mBikeRoutesBuddies = 10;
  private int mWalkRoutesBuddies = 10;
  /**
   * SimpleDateFormat is not thread-safe, so both formatters must only be used from one thread.
   * Both follow the device locale.
   */
  private final SimpleDateFormat mTransitDateFormatter = new SimpleDateFormat("M/d @ h:mm a", Locale.getDefault());
  private final SimpleDateFormat mTransitTodayDateFormatter = new SimpleDateFormat("h:mm a", Locale.getDefault());

  /**
   * Each holder registers itself as the click listener for its whole row. onClick does nothing
   * here, so subclasses supply the tap behaviour.
   */
  private abstract static class MatchHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public TextView mMoreTextView;
    public ProgressBar mMoreProgressBar;
    public MatchHolder mMatchHolder;

    public TextView getMoreTextView() {
      return mMoreTextView;
    }

    public ProgressBar getMoreProgressBar() {
      return mMoreProgressBar;
    }

    /**
     * With a private constructor, subclasses must be nested in TripPlannerFragment. The view is
     * inflated unattached because the RecyclerView attaches it.
     */
    private MatchHolder(LayoutInflater layoutInflater, final ViewGroup parent, int resId) {

      super(layoutInflater.inflate(resId, parent, false));

      itemView.setOnClickListener(this);
      mMatchHolder = this;
    }

    @Override
    public void onClick(View view) {
    }
  }

  /**
   * Shows the number of carpoolers for the current carpool filter.
   */
  private void updateCarpoolButton() {

    int totalMatches;
    String optionText = "";

    // The singular string is used only for exactly 1; zero takes the plural form.
    switch (mCarpoolerFilter) {
      case 20:
        totalMatches = Matches.get().getTotalCarpoolers();
        final String numberOfMatches = numberOfMatchesString(totalMatches);
        if (totalMatches == 1) {
          optionText = getString(R.string.bt_triplayout_opt_carpooler, numberOfMatches);
        } else {
          optionText = getString(R.string.bt_triplayout_opt_carpoolers, numberOfMatches);
        }
        break;

      case 21:
        totalMatches = Matches.get().getCarpoolDrivers().size();
        final String numberOfDrivers = numberOfMatchesString(totalMatches);
        if (totalMatches == 1) {
          optionText = getString(R.string.bt_triplayout_opt_driver, numberOfDrivers);
        } else {
          optionText = getString(R.string.bt_triplayout_opt_drivers, numberOfDrivers);
        }
        break;

      case 22:
        totalMatches = Matches.get().getCarpoolRiders().size();
        final String numberOfRiders = numberOfMatchesString(totalMatches);
        if (totalMatches == 1) {
          optionText = getString(R.string.bt_triplayout_opt_rider, numberOfRiders);
        } else {
          optionText = getString(R.string.bt_triplayout_opt_riders, numberOfRiders);
        }
        break;
    }

    updateOptionsButton1(optionText, R.drawable.ic_filter);
  }

  private void updateVanpoolButton() {

    final String numberOfVanpools =
       numberOfMatchesString(Matches.get().getTotalVanpools());
    if (Matches.get().getTotalVanpools() == 1) {
      updateOptionsButton1(
         getString(R.string.bt_triplayout_opt_vanpool, numberOfVanpools), 0);
    } else {
      updateOptionsButton1(
         getString(R.string.bt_triplayout_opt_vanpools, numberOfVanpools), 0);
    }
  }

  private void updateVolunteerProvidersButton() {

    int filterResId = 0;
    final String numberOfVolunteers =
       numberOfMatchesString(Matches.get().getVolunteerProviders().size());
    // The filter icon shows only when branding allows provider filtering. Image resource 0 leaves
    // the button without an image.
    if (Branding.get(getActivity()).isVolunteerProviderFiltering()) {
      filterResId = R.drawable.ic_filter;
    }
    if (Matches.get().getVolunteerProviders().size() == 1) {
      updateOptionsButton1(
         getString(R.string.bt_triplayout_opt_volunteer_provider, numberOfVolunteers),
         filterResId);
    } else {
      updateOptionsButton1(
         getString(R.string.bt_triplayout_opt_volunteer_providers, numberOfVolunteers),
         filterResId);
    }
  }

  /**
   * Updates both option buttons of the transit card.
   */
  private void updateTransitButtons() {

    // While routes are loading, the count is replaced by the lowercased "connecting" text.
    if (mGettingUsersTransitRoutes) {
      updateOptionsButton1(getString(R.string.connecting).toLowerCase(Locale.getDefault()), 0);
    }
    else if (Matches.get().getUsersTransitRoutes().isEmpty()) { // no routes
      // With no routes, routes mode shows zero routes and buddies mode shows zero buddies.
      updateOptionsButton1(mTransitRoutesBuddies, 0, 0);
    }
    else { // show # of transit routes and # of buddies
      updateOptionsButton1(mTransitRoutesBuddies, Matches.get().getUsersTransitRoutes().size(),
                           Matches.get().getTotalTransitBuddies());
    }

    // Option 2 (drop-down arrow) shows time
    updateOptionsButton2(mSelectedCardItem, mTransitRoutesBuddies);
  }

  /**
   * Updates both option buttons of the bike card.
   */
  private void updateBikeButtons() {

    // Option 1 shows '# of routes' or '# of buddies' info
    updateOptionsButton1(mBikeRoutesBuddies,
                         (Matches.get().getUsersBikeRoute() != null) ? 1 : 0,
                         Matches.get().getTotalBikeBuddies());

    // Option 2 shows duration and distance info
    updateOptionsButton2(mSelectedCardItem, mBikeRoutesBuddies);
  }

  /**
   * Updates both option buttons of the walk card.
   */
  private void updateWalkButtons() {

    // Option 1 shows '# of routes' or '# of buddies' info
    updateOptionsButton1(mWalkRoutesBuddies,
                         (Matches.get().getUsersWalkRoute() != null) ? 1 : 0,
                         Matches.get().getTotalWalkBuddies());

    // Option 2 shows duration and distance info
    updateOptionsButton2(mSelectedCardItem, mWalkRoutesBuddies);
  }

  /**
   * @param routesOrBuddiesText    10 for the '# of routes' text, otherwise '# of buddies'
   * @param userTripsCount         # of trips the user has (if routesOrBuddiesText == 10)
   * @param userBuddiesCount       # of buddies for the user (otherwise)
   */
  private void updateOptionsButton1(int routesOrBuddiesText, int userTripsCount, int userBuddiesCount) {

    String optionText = "";

    // Route counts go through Format.integer, while buddy counts use numberOfMatchesString like
    // the other match counts.
    if (routesOrBuddiesText == 10) { // '# of routes' text
      if (userTripsCount == 1) {
        optionText = getString(R.string.bt_triplayout_opt_route, Format.get().integer(userTripsCount));
      } else {
        optionText = getString(R.string.bt_triplayout_opt_routes, Format.get().integer(userTripsCount));
      }
      updateOptionsButton1(optionText, R.drawable.ic_filter);
    } else { // '# of buddies' text
      final String numberOfBuddies = numberOfMatchesString(userBuddiesCount);
      if (userBuddiesCount == 1) {
        optionText = getString(R.string.bt_triplayout_opt_buddy, numberOfBuddies);
      } else {
        optionText = getString(R.string.bt_triplayout_opt_buddies, numberOfBuddies);
      }
      updateOptionsButton1(optionText, R.drawable.ic_filter);
    }
  }

  /**
   * An imageRes of 0 clears the button image.
   */
  private void updateOptionsButton1(String optionText, int imageRes) {

    mCardItemOptionTextView1.setText(optionText);
    mCardItemOptionImageButton1.setImageResource(imageRes);
  }

  /**
   * Shows option 2 for the transit (3), bike (4) and walk (5) cards in routes mode (10).
   */
  private void updateOptionsButton2(int cardItem, int routesBuddies) {

    String optionText = "";

    // Cards other than 3, 4 and 5 fall through with no case. Option 2 views then keep whatever
    // text and visibility they last had.
    switch (cardItem) {
      case 3:
        // Drop down arrow means leave by or arrive by
        if (routesBuddies != 10 || mGettingUsersTransitRoutes) {
          mCardItemOptionTextView2.setVisibility(View.GONE);
          mCardItemOptionImageButton2.setVisibility(View.GONE);
        } else { // leave by or arrive by info
          // A trip today shows the time only, e.g. "4:05 PM". Any other day adds the date, e.g.
          // "3/7 @ 4:05 PM".
          if (Calendar.get().dateSameAsDate(new Date(),
             Matches.get().getTransitCriteria().getDateTime())) {
            if (Matches.get().getTransitCriteria().isArriveBy()) {
              optionText = getString(R.string.bt_triplayout_opt_arrive,
                                     mTransitTodayDateFormatter.format(
                                        Matches.get().getTransitCriteria().getDateTime()));
            } else {
              optionText = getString(R.string.bt_triplayout_opt_leave,
                                     mTransitTodayDateFormatter.format(
                                        Matches.get().getTransitCriteria().getDateTime()));
            }
          } else {
            if (Matches.get().getTransitCriteria().isArriveBy()) {
              optionText = getString(R.string.bt_triplayout_opt_arrive,
                                     mTransitDateFormatter.format(
                                        Matches.get().getTransitCriteria().getDateTime()));
            } else {
              optionText = getString(R.string.bt_triplayout_opt_leave,
                                     mTransitDateFormatter.format(
                                        Matches.get().getTransitCriteria().getDateTime()));
            }
          }

          updateOptionsButton2(optionText, R.drawable.ic_filter);
          mCardItemOptionTextView2.setVisibility(View.VISIBLE);
          mCardItemOptionImageButton2.setVisibility(View.VISIBLE);
        }
        break;

      case 4:
        // show duration and distance of the user's bike route
        if (routesBuddies != 10 || Matches.get().getUsersBikeRoute() == null) {
          mCardItemOptionTextView2.setVisibility(View.GONE);
          mCardItemOptionImageButton2.setVisibility(View.GONE);
        } else { // duration and distance info
          optionText = durationText(Matches.get().getUsersBikeRoute().getDuration())
             + " (" + distanceTextFromMeters(
             Matches.get().getUsersBikeRoute().getDistance()) + ")";
          updateOptionsButton2(optionText, 0);
          mCardItemOptionTextView2.setVisibility(View.VISIBLE);
          // Bike and walk show duration and distance only, so the image button stays hidden.
          mCardItemOptionImageButton2.setVisibility(View.GONE);
        }
        break;

      case 5:
        // show duration and distance of the user's walk route
        if (routesBuddies != 10 || Matches.get().getUsersWalkRoute() == null) {
          mCardItemOptionTextView2.setVisibility(View.GONE);
          mCardItemOptionImageButton2.setVisibility(View.GONE);
        } else { // duration and distance info
          optionText = durationText(Matches.get().getUsersWalkRoute().getDuration())
             + " (" + distanceTextFromMeters(Matches.get().getUsersWalkRoute().getDistance()) + ")";
          updateOptionsButton2(optionText, 0);
          mCardItemOptionTextView2.setVisibility(View.VISIBLE);
          mCardItemOptionImageButton2.setVisibility(View.GONE);
        }
        break;
    }
  }

  /**
   * @param optionText  text of button
   */
  private void updateOptionsButton2(String optionText, int imageRes) {

    mCardItemOptionTextView2.setText(optionText);
    mCardItemOptionImageButton2.setImageResource(imageRes);
  }

  /**
   * Called when match card is tapped
   */
  private void selectMember(
     final Match match,
     final MatchHolder matchHolder) {

    // An invalid match clears the selection and stops the row spinner without marking it selected.
    if (match == null || match.getMember() == null
       || match.getMember().getMemberId() <= 0) {
      mSelectedMatch = null;
      stopLoadingInMatchHolder(matchHolder, false);
      return;
    }

    // The row's "more" text is swapped for a spinner until loading stops.
    if (matchHolder != null) {
      matchHolder.getMoreTextView().setVisibility(View.INVISIBLE);
      matchHolder.getMoreProgressBar().setVisibility(View.VISIBLE);
    }

    // card type selected
    boolean driving = (mSelectedCardItem == 1);
    boolean transit = (mSelectedCardItem == 3);
    boolean bike = (mSelectedCardItem == 4);
    boolean walk = (mSelectedCardItem == 5);

    // Signed-out users skip all fetching and go straight to saving the selection.
    if (User.get(getActivity()).isLoggedIn()) {
      final boolean isTransitRoute = transit;
      final boolean isBikeRoute = bike;
      final boolean isWalkRoute = walk;
      final boolean isMemberRoute = driving;
      match.getMember().fetchMember(getActivity(), Matches.get().getSearchId(),
         isMemberRoute,
         isTransitRoute, isBikeRoute, isWalkRoute, false,
         new Member.MemberCallbackInterface()
         {
           @Override
           public void doneUpdatingMember(final Exception exception)
           {
             // Server callbacks can arrive after the fragment has left its activity. The null
             // check drops the result in that case, and runOnUiThread keeps all view changes on
             // the UI thread.
             if (getActivity() != null) {
               getActivity().runOnUiThread(new Runnable() {
                 public void run() {
                   if (exception == null) {
                     // The volunteer profile is checked before the trip post, so at most one extra
                     // fetch runs. It is skipped when the member already holds that profile or
                     // post, and either success ends in saveMemberDetails.
                     if (match.getMatchVolunteer() > 0
                        && match.getMember().getVolunteerProfile() == null) {
                       match.getMember().fetchVolunteerTripProfile(
                          getActivity(), match.getMatchVolunteer(),
                          new Member.MemberCallbackInterface() {
                            @Override
                            public void doneUpdatingMember(final Exception volunteerException) {
                              if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                  public void run() {
                                    if (volunteerException == null) {
                                      saveMemberDetails(match, matchHolder);
                                    } else {
                                      errorFetchingMemberDetails();
                                    }
                                  }
                                });
                              }
                            }
                          });
                     } else if (match.getMatchTripPost() > 0
                        && match.getMember().getTripPost() == null) {
                       match.getMember().fetchTripPost(
                          getActivity(), match.getMatchTripPost(),
                          new Member.MemberCallbackInterface() {
                            @Override
                            public void doneUpdatingMember(final Exception tripPostException) {
                              if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                  public void run() {
                                    if (tripPostException == null) {
                                      saveMemberDetails(match, matchHolder);
                                    } else {
                                      errorFetchingMemberDetails();
                                    }
                                  }
                                });
                              }
                            }
                          });
                     } else {
                       saveMemberDetails(match, matchHolder);
                     }
                   } else {
                     errorFetchingMemberDetails();
                   }
                 }
               });
             }
           }
         });
    } else {
      saveMemberDetails(match, matchHolder);
    }
  }

  /**
   * Alert shown when the member details could not be fetched.
   */
  private void errorFetchingMemberDetails() {

    showOKAlert(getString(R.string.call_failed),
       getString(R.string.location_not_matched_no_distance));
  }

  /**
   * Stores the selected match and fetches its route for the selected card.
   */
  private void saveMemberDetails(Match match, MatchHolder matchHolder) {

    // The selection is stored and the row spinner stopped before any route is requested.
    mSelectedMatch = match;
    stopLoadingInMatchHolder(matchHolder, true);

    if (User.get(getActivity()).isLoggedIn()) {
      // get details of route to match
      Location origin = null;
      Location destination = null;
      if (match.getMember() != null) {
        // Trip type 1 routes from home to the organization. Types 2 and 3 use the volunteer pickup
        // and dropoff first, then the trip post ends, and finally home to organization. Any other
        // type leaves origin null, so no route is fetched.
        switch (Matches.get().getCriteria().getTripType()) {
          case 1: // home to organization
            origin = match.getMember().getHome();
            if (match.getMember().getOrganization() != null) {
              destination = match.getMember().getOrganization().getSelectedLocation();
            }
            break;
          case 2:
          case 3:
            // volunteer profile?
            if (match.getMember().getVolunteerProfile() != null
               && match.getMember().getVolunteerProfile().getPickup() != null
               && match.getMember().getVolunteerProfile().getDropoff() != null) {
              origin = match.getMember().getVolunteerProfile().getPickup();
              destination = match.getMember().getVolunteerProfile().getDropoff();
            } else
            // trip post?
            if (match.getMember().getTripPost() != null
               && match.getMember().getTripPost().getOrigin() != null
               && match.getMember().getTripPost().getDestination() != null) {
              origin = match.getMember().getTripPost().getOrigin();
              destination = match.getMember().getTripPost().getDestination();
            } else { // use defaults
              origin = match.getMember().getHome();
              if (match.getMember().getOrganization() != null) {
                destination = match.getMember().getOrganization().getSelectedLocation();
              }
            }
            break;
        }
      }

      // if found origin and destination
      if (origin != null && destination != null
         && origin.haveLatitudeAndLongitude() && destination.haveLatitudeAndLongitude()) {
        // Only the drive (1), transit (3), bike (4) and walk (5) cards fetch a route. In each case
        // showMatchRoute runs whether or not the fetch reported an exception.
        switch (mSelectedCardItem) {
          case 1: // drive
            match.getMember().fetchDrivingRoute(getActivity(), origin, destination,
                                          new Member.MemberCallbackInterface() {
              @Override
              public void doneUpdatingMember(Exception exception)
              {
                if (getActivity() != null) {
                  getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                      showMatchRoute();
                    }
                  });
                }
              }
            });
            break;

          case 3: // transit
            match.getMember().fetchTransitRoute(getActivity(), origin, destination,
                                          new Member.MemberCallbackInterface() {
              @Override
              public void doneUpdatingMember(Exception exception)
              {
                if (getActivity() != null) {
                  getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                      showMatchRoute();
                    }
                  });
                }
              }
            });
            break;

          case 4: // bike
            match.getMember().fetchBikeRoute(getActivity(), origin, destination,
                    new Member.MemberCallbackInterface() {
              @Override
              public void doneUpdatingMember(Exception exception)
              {
                if (getActivity() != null) {
                  getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                      showMatchRoute();
                    }
                  });
                }
              }
            });
            break;

          case 5: // walk
            match.getMember().fetchWalkRoute(getActivity(), origin, destination,
                    new Member.MemberCallbackInterface() {
              @Override
              public void doneUpdatingMember(Exception exception)
              {
                if (getActivity() != null) {
                  getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                      showMatchRoute();
                    }
                  });
                }
              }
            });
            break;
        }
      }
    }
  }

  /**
   * Opens the member's details, or asks the user to join or sign in.
   */
  private void showMemberDetails(Match match) {

    // Taps on matches without a valid member id are ignored.
    if (match == null || match.getMember() == null
       || match.getMember().getMemberId() <= 0) {
      return;
    }

    if (User.get(getActivity()).isLoggedIn()) {

      // Info windows are hidden before leaving the map.
      hideInfoWindows(true);

      MemberFragment fragment = null;
      final Member member = match.getMember();
      final int tripType = Matches.get().getCriteria().getTripType();
      final int searchId = Matches.get().getSearchId();
      final boolean isTransitRoute = (mSelectedCardItem == 3);
      final boolean isBikeRoute = (mSelectedCardItem == 4);
      final boolean isWalkRoute = (mSelectedCardItem == 5);
      final boolean isMemberRoute = (mSelectedCardItem == 1);
      // Always false from the trip planner.
      final boolean showNoDriverContactInfo = false;
      fragment = MemberFragment.newInstance(member, showNoDriverContactInfo,
         tripType, searchId, isMemberRoute, isTransitRoute, isBikeRoute, isWalkRoute);

      // The host activity must be a BottomNavActivity. The refresh flag is set only if navigation
      // actually happened.
      BottomNavActivity activity = (BottomNavActivity) getActivity();
      if (activity != null) {
        activity.changeFragment(fragment);
        mDontRefreshTripPlanner = true;
      }
    } else {
      // createJoinSignInAlert must run first so that mJoinSignInAlert exists before its message is
      // set.
      createJoinSignInAlert();
      mJoinSignInAlert.setMessage(getString(R.string.free_to_join));

      // show the alert
      mJoinSignInAlert.show();
    }
  }

  /**
   * Shows the volunteer provider's overview, with a link button if it has a link.
   */
  private void showVolunteerProvider(final VolunteerProvider provider) {

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    builder.setTitle(provider.getName());
    builder.setMessage(provider.getOverview());
    builder.setNegativeButton(android.R.string.cancel, null);

    // if volunteer provider link included
    if (provider.getLinkURL() != null && !provider.getLinkURL().isEmpty()) {
      String buttonTitle = provider.getLinkTitle();
      if (buttonTitle == null || buttonTitle.isEmpty()) {
        buttonTitle = getString(R.string.learn_more);
      }

      builder.setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface whichbutton, int arg1) {
          Uri website = Uri.parse(provider.getLinkURL());
          if (website != null) {
            // The view is logged before the browser intent starts.
            Matches.get().logVolunteerProviderWebsiteViewed(getActivity(), provider);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(website);
            startActivity(intent);
          }
        }
      });
    }

    builder.create().show();
  }

  private void selectVanpool(final Match match, final MatchHolder matchHolder) {

    // A vanpool match needs both a vanpool object and a positive vanpool id.
    if (match == null || match.getVanpool() == null
       || match.getVanpoolId() <= 0) {
      mSelectedMatch = null;
      stopLoadingInMatchHolder(matchHolder, false);
      return;
    }

    if (matchHolder != null) {
      matchHolder.getMoreTextView().setVisibility(View.INVISIBLE);
      matchHolder.getMoreProgressBar().setVisibility(View.VISIBLE);
    }

    final int searchId = Matches.get().getSearchId();
    final boolean showRouteDetails = false;
    match.getVanpool().fetchVanpool(getActivity(), searchId, showRouteDetails,
       new Vanpool.VanpoolCallbackInterface()
       {
         @Override
         public void doneUpdatingVanpool(final Exception exception)
         {
           if (getActivity() != null) {
             getActivity().runOnUiThread(new Runnable() {
               public void run() {
                 // The selection is recorded and loading stopped even when the vanpool fetch
                 // returned an exception. The road route that follows is drawn only if its own
                 // fetch succeeds.
                 mSelectedMatch = match;
                 stopLoadingInMatchHolder(matchHolder, true);
                 // show the road route
                 match.getVanpool().fetchDrivingRoute(getActivity(),
                    new Vanpool.VanpoolCallbackInterface() {
                      @Override
                      public void doneUpdatingVanpool(final Exception routeException) {
                        if (getActivity() != null) {
                          getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                              if (routeException == null) {
                                showMatchRoute();
                              }
                            }
                          });
                        }
                      }
                    });
               }
             });
           }
         }
       });
  }

  /**
   * Shows the details of a tapped vanpool stop.
   */
  private void showVanpoolStopDetails(VanpoolStop stop) {

    if (stop != null) {
      // The stop number is inserted unformatted through String.valueOf.
      showOKAlert(getString(R.string.directions_stop_x, String.valueOf(stop.getNumber())),
         stop.getDetails());
    }
  }

  /**
   * Opens the details of the match's vanpool.
   *
   * @param match  the selected vanpool match
   */
  private void showVanpoolDetails(Match match) {

    // Matches without a vanpool or with a non-positive vanpool id are ignored.
    if (match == null || match.getVanpool() == null
       || match.getVanpool().getVanpoolId() <= 0) {
      return;
    }

    hideInfoWindows(true);
    VanpoolFragment fragment = null;
    Vanpool vanpool = match.getVanpool();
    fragment = VanpoolFragment.newInstance(vanpool);

    BottomNavActivity activity = (BottomNavActivity) getActivity();
    if (activity != null) {
      activity.changeFragment(fragment);
      mDontRefreshTripPlanner = true;
    }
  }

  /**
   * Handles showing the directions to make it from start to end on a transit trip
   */
  private void showTransitDirections() {

    if (mSelectedTransitRoute == null) {
      return;
    }

    // Unlike member and vanpool details, opening transit directions does not set
    // mDontRefreshTripPlanner.
    hideInfoWindows(true);
    TransitDirectionsFragment fragment = null;
    fragment = TransitDirectionsFragment.newInstance(mSelectedTransitRoute);

    BottomNavActivity activity = (BottomNavActivity) getActivity();
    if (activity != null) {
      activity.changeFragment(fragment);
    }
  }
}
