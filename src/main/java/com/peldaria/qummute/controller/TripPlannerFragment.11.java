package com.peldaria.qummute.controller;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Matches;
import com.peldaria.qummute.model.TripPosts;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.model.VanpoolProvider;
import com.peldaria.qummute.model.VanpoolProviders;
import com.peldaria.qummute.model.VolunteerProvider;
import com.peldaria.qummute.view.BaseClickableSpan;
import com.peldaria.qummute.view.BaseURLSpan;
import com.google.android.gms.maps.OnMapReadyCallback;

public class TripPlannerFragment extends BaseFragment
        implements OnMapReadyCallback
{
    /**
     * Carpool filter value; 20 counts all carpoolers in the footer.
     */
    private int mCarpoolerFilter = 20;
    private boolean mGettingUsersTransitRoutes;
    /**
     * Route and buddy mode values; the footer switches to buddy lists only when one equals 11.
     */
    private int mTransitRoutesBuddies = 10;
    private int mBikeRoutesBuddies = 10;
    private int mWalkRoutesBuddies = 10;
    /**
     * Selected card, which picks the footer branch in bind: 1 carpool, 2 vanpool, 3 transit, 4
     * bicycle, 5 walking, 7 volunteer.
     */
    private int mSelectedCardItem;

    private class VolunteerProviderWebsiteURLSpan extends BaseURLSpan
    {
        public VolunteerProviderWebsiteURLSpan(String url)
        {
            super(url);
        }

        @Override
        public void onClick(View v)
        {
            // The base class handles the click first; analytics are logged after it.
            super.onClick(v);

            // Analytics:
            if (!Matches.get().getVolunteerProvidersInformational().isEmpty()) {
                // The list is checked again at click time because it may have changed since the
                // footer was bound. Both events are logged for the first informational provider
                // only.
                VolunteerProvider provider =
                        Matches.get().getVolunteerProvidersInformational().get(0);
                Matches.get().logVolunteerProviderViewed(getActivity(), provider);
                Matches.get().logVolunteerProviderWebsiteViewed(getActivity(), provider);
            }
        }
    }

    /**
     * Base holder for the match list rows. Every row's whole item view is clickable, and
     * subclasses supply the click behaviour by overriding onClick.
     */
    private abstract static class MatchHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener
    {
        public MatchHolder mMatchHolder;

        public TextView mMoreTextView;

        public ProgressBar mMoreProgressBar;

        public TextView getMoreTextView()
        {
            return mMoreTextView;
        }

        public ProgressBar getMoreProgressBar()
        {
            return mMoreProgressBar;
        }

        private MatchHolder(LayoutInflater inflater, ViewGroup parent, int matchCardView)
        {
            // attachToRoot must stay false because RecyclerView attaches item views itself.
            // Attaching here gives the view a parent twice and fails.
            super(inflater.inflate(matchCardView, parent, false));

            itemView.setOnClickListener(this);

            // Self-reference kept on every holder.
            mMatchHolder = this;
        }

        @Override
        public void onClick(View view) {

        }
    }

    /* Recycler View Holder for the message shown below the matches. */
    private class MatchesFooterViewHolder extends MatchHolder
    {

        private final TextView mTextView;

        MatchesFooterViewHolder(LayoutInflater inflater, ViewGroup parent, int layout)
        {
            super(inflater, parent, layout);

            mTextView = itemView.findViewById(R.id.match_info_text_view);
        }

        /**
         * Reads the outer fragment's card and mode fields at bind time, so it must be re-bound
         * after any of them change.
         */
        private void bind(int index)
        {
            // Clear any text left over from a previous bind.
            mTextView.setText("");

            switch (mSelectedCardItem) {
                case 1: // Carpoolers.
                    int numberMatches = 0;
                    // The filter chooses which list the displayed count comes from: 20 counts all
                    // carpoolers, 21 drivers and 22 riders. Any other value leaves the count at 0,
                    // so the footer always proceeds.
                    switch (mCarpoolerFilter) {
                        case 20:
                            numberMatches = Matches.get().getCarpoolers().size();
                            break;
                        case 21:
                            numberMatches = Matches.get().getCarpoolDrivers().size();
                            break;
                        case 22:
                            numberMatches = Matches.get().getCarpoolRiders().size();
                            break;
                        default:
                            break;
                    }

                    // The footer text is only filled in when this row sits at or past the end of
                    // the filtered list. An earlier index leaves the cleared, empty text.
                    if (index < numberMatches) {
                        break;
                    }

                    // The empty and "more" checks below look at the full carpooler list and total,
                    // not the filtered one; only numberMatches follows the filter. Trip types
                    // other than 1, 2 and 3 leave the footer blank.
                    if (Matches.get().getCriteria().getTripType() == 1)
                    {
                        if (Matches.get().getCarpoolers().isEmpty()) {
                            // No matches.
                            mTextView.setText(matchesFooterText(
                                    Matches.get().getTotalCarpoolers(), 0, 4, false,
                                    User.get(getActivity()).getOrganization().isClosed()));
                        } else if (!Matches.get().getCarpoolers().isEmpty() &&
                                Matches.get().getTotalCarpoolers() > Matches.get().getCarpoolers()
                                        .size()) {
                            mTextView.setText(moreMatchesFooterText(numberMatches));
                        } else if (User.get(getActivity()).getOrganization().isClosed()) {
                            // At this point if the org is closed, clicking the links
                            // should provide an explanation as to
                            // why the user can not select from these matches.
                            mTextView.setText(
                                    closedOrgFooterText(numberMatches,
                                            Matches.get().getTotalCarpoolers(),
                                            4));
                        }
                    } else if (Matches.get().getCriteria().getTripType() == 3 ||
                            Matches.get().getCriteria().getTripType() == 2) {
                        // If the user has posted a ride with the same origin and destination
                        // instruct the user to select his/her trip posts.
                        if (TripPosts.get().postWithOriginDestination(
                                Matches.get().getCriteria().getOrigin(),
                                Matches.get().getCriteria().getDestination()) != null) {
                            mTextView.setText(showTripPostFooterText(numberMatches, 4));
                        } else {
                            mTextView.setText(matchesFooterText(
                                    Matches.get().getTotalCarpoolers(), numberMatches,
                                    4,
                                    true,
                                    false));
                        }
                    }
                    break;
                case 2: // Vanpool.
                    // The footer is blank only when there are vanpools and no providers. With no
                    // vanpools and no providers it shows just the empty-list message.
                    if (!VanpoolProviders.get().getProviders().isEmpty()
                            || Matches.get().getVanpools().isEmpty()) {

                        SpannableStringBuilder builder = new SpannableStringBuilder();
                        if (Matches.get().getVanpools().isEmpty()) {
                            String s = getString(2132020586);
                            builder.append(s);
                        }
                        if (VanpoolProviders.get().getProviders().size() > 1) {
                            // A space is added only when there is earlier text, so the message
                            // never starts with a space.
                            if (builder.length() > 0) {
                                builder.append(" ");
                            }
                            String s = getString(2132020592);
                            builder.append(s);
                            s = getString(2132020595);
                            builder.append(" ");
                            builder.append(s);
                            // The link is found by its text, so the formatted message must contain
                            // s exactly as appended.
                            addSpannable(builder, s, showVanpoolProviders());
                        } else if (!VanpoolProviders.get().getProviders().isEmpty()) {
                            for (int providerIndex = 0;
                                    providerIndex < VanpoolProviders.get().getProviders().size();
                                    providerIndex++) {
                                VanpoolProvider provider = VanpoolProviders.get()
                                        .getProviders().get(providerIndex);
                                if (providerIndex == 0) {
                                    if (builder.length() > 0) {
                                        builder.append(" ");
                                    }
                                    builder.append(getString(2132020592));
                                    builder.append(" ");
                                    builder.append(getString(2132020576));
                                    if (VanpoolProviders.get().getProviders().size() == 1) {
                                        builder.append(" ");
                                        builder.append(provider.getName());
                                        builder.append(".");
                                    } else {
                                        builder.append("\n\n\u2022 ");
                                        builder.append(provider.getName());
                                    }
                                } else {
                                    builder.append("\n\u2022 ");
                                    builder.append(provider.getName());
                                }
                            }
                            // Link each provider's name to its website or e-mail address.
                            for (int providerIndex = 0;
                                    providerIndex < VanpoolProviders.get().getProviders().size();
                                    providerIndex++) {
                                VanpoolProvider provider = VanpoolProviders.get()
                                        .getProviders().get(providerIndex);
                                if (provider.getUrl() != null &&
                                        !provider.getUrl().isEmpty()) {
                                    // A mailto: URL, matched in any letter case, gets the e-mail
                                    // span only while the fragment has an activity. Otherwise it
                                    // falls back to a plain URL span.
                                    if (provider.getUrl().toLowerCase().startsWith("mailto:") &&
                                            getActivity() != null) {
                                        addSpannable(builder, provider.getName(),
                                                sendEmailToVanpoolPartner(provider.getUrl()));
                                    } else {
                                        addSpannable(builder, provider.getName(),
                                                new BaseURLSpan(provider.getUrl()));
                                    }
                                }
                            }
                        }

                        mTextView.setText(builder);
                    }
                    break;
                case 3: // Transit.
                    // Buddy lists are used only when the mode is 11. The default of 10 takes the
                    // route-prompt branch below.
                    if (mTransitRoutesBuddies == 11) {
                        // numberMatches is declared under case 1 but shares the whole switch
                        // block's scope, so every case that reads it must assign it first, as
                        // here.
                        numberMatches = Matches.get().getTransitBuddies().size();
                        if (index < numberMatches) {
                            break;
                        }
                        if (Matches.get().getCriteria().getTripType() == 1) {
                            if (Matches.get().getTransitBuddies().isEmpty()) {
                                // No matches.
                                mTextView.setText(matchesFooterText(
                                        Matches.get().getTotalTransitBuddies(), 0,
                                        13, false,
                                        User.get(getActivity()).getOrganization().isClosed()));
                            } else if (!Matches.get().getTransitBuddies().isEmpty() &&
                                    Matches.get().getTotalTransitBuddies() > Matches.get()
                                            .getTransitBuddies().size()) {
                                mTextView.setText(moreMatchesFooterText(numberMatches));

                            } else if (User.get(getActivity()).getOrganization().isClosed()) {
                                // At this point if the org is closed, clicking the links
                                // should provide an explanation as to
                                // why the user can not select from these matches.
                                mTextView.setText(
                                        closedOrgFooterText(numberMatches,
                                                Matches.get().getTotalTransitBuddies(),
                                                13));
                            }
                        } else if (Matches.get().getCriteria().getTripType() == 3 ||
                                Matches.get().getCriteria().getTripType() == 2) {
                            // If the user has posted a ride with the same origin and destination
                            // instruct the user to select his/her trip posts.
                            if (TripPosts.get().postWithOriginDestination(
                                    Matches.get().getCriteria().getOrigin(),
                                    Matches.get().getCriteria().getDestination()) != null) {
                                mTextView.setText(showTripPostFooterText(numberMatches, 13));
                            } else {
                                mTextView.setText(matchesFooterText(
                                        Matches.get().getTotalTransitBuddies(), numberMatches,
                                        13, true, false));
                            }
                        }
                    } else if (Matches.get().getUsersTransitRoutes().isEmpty() &&
                            !mGettingUsersTransitRoutes) {
                        SpannableStringBuilder builder = new SpannableStringBuilder();
                        String s = getString(2132020565);
                        // The format must reproduce s verbatim so addSpannable can find and link
                        // it.
                        builder.append(getString(2132020585, s));
                        addSpannable(builder, s, showTransitRouteOptionsClickableSpan());
                        mTextView.setText(builder);
                    }
                    break;
                case 4: // Bicycle alternatives.
                    // As with transit, 11 selects the buddy list. Otherwise a message shows only
                    // when the user has no bike route.
                    if (mBikeRoutesBuddies == 11) {
                        numberMatches = Matches.get().getBikeBuddies().size();
                        if (index < numberMatches) {
                            break;
                        }
                        if (Matches.get().getCriteria().getTripType() == 1) {
                            if (Matches.get().getBikeBuddies().isEmpty()) {
                                // No matches.
                                mTextView.setText(matchesFooterText(
                                        Matches.get().getTotalBikeBuddies(), 0,
                                        6, false,
                                        User.get(getActivity()).getOrganization().isClosed()));
                            } else if (!Matches.get().getBikeBuddies().isEmpty() &&
                                    Matches.get().getTotalBikeBuddies() > Matches.get()
                                            .getBikeBuddies().size()) {
                                mTextView.setText(moreMatchesFooterText(numberMatches));
                            } else if (User.get(getActivity()).getOrganization().isClosed()) {
                                // At this point if the org is closed, clicking the links
                                // should provide an explanation as to
                                // why the user can not select from these matches.
                                mTextView.setText(
                                        closedOrgFooterText(numberMatches,
                                                Matches.get().getTotalBikeBuddies(),
                                                6));
                            }
                        } else if (Matches.get().getCriteria().getTripType() == 3 ||
                                Matches.get().getCriteria().getTripType() == 2) {
                            // If the user has posted a ride with the same origin and destination
                            // instruct the user to select his/her trip posts.
                            if (TripPosts.get().postWithOriginDestination(
                                    Matches.get().getCriteria().getOrigin(),
                                    Matches.get().getCriteria().getDestination()) != null) {
                                mTextView.setText(showTripPostFooterText(numberMatches, 6));
                            } else {
                                mTextView.setText(matchesFooterText(
                                        Matches.get().getTotalBikeBuddies(), numberMatches,
                                        6,
                                        true,
                                        false));
                            }
                        }
                    } else if (Matches.get().getUsersBikeRoute() == null) {
                        String s = getString(2132020582);
                        mTextView.setText(s);
                    }
                    break;
                case 5: // Walking alternatives.
                    // As with transit, 11 selects the buddy list. Otherwise a message shows only
                    // when the user has no walking route.
                    if (mWalkRoutesBuddies == 11) {
                        numberMatches = Matches.get().getWalkBuddies().size();
                        if (index < numberMatches) {
                            break;
                        }
                        if (Matches.get().getCriteria().getTripType() == 1) {
                            if (Matches.get().getWalkBuddies().isEmpty()) {
                                // No matches.
                                mTextView.setText(
                                        matchesFooterText(Matches.get().getTotalWalkBuddies(), 0,
                                                7, false,
                                                User.get(getActivity()).getOrganization()
                                                        .isClosed()));
                            } else if (!Matches.get().getWalkBuddies().isEmpty() &&
                                    Matches.get().getTotalWalkBuddies() > Matches.get()
                                            .getWalkBuddies().size()) {
                                mTextView.setText(moreMatchesFooterText(numberMatches));
                            } else if (User.get(getActivity()).getOrganization().isClosed()) {
                                // At this point if the org is closed, clicking the links
                                // should provide an explanation as to
                                // why the user can not select from these matches.
                                mTextView.setText(
                                        closedOrgFooterText(numberMatches,
                                                Matches.get().getTotalWalkBuddies(),
                                                7));
                            }
                        } else if (Matches.get().getCriteria().getTripType() == 3 ||
                                Matches.get().getCriteria().getTripType() == 2) {
                            // If the user has posted a ride with the same origin and destination
                            // instruct the user to select his/her trip posts.
                            if (TripPosts.get().postWithOriginDestination(
                                    Matches.get().getCriteria().getOrigin(),
                                    Matches.get().getCriteria().getDestination()) != null) {
                                mTextView.setText(showTripPostFooterText(numberMatches, 7));
                            } else {
                                mTextView.setText(matchesFooterText(
                                        Matches.get().getTotalWalkBuddies(), numberMatches,
                                        7,
                                        true,
                                        false));
                            }
                        }
                    } else if (Matches.get().getUsersWalkRoute() == null) {
                        String s = getString(2132020588);
                        mTextView.setText(s);
                    }
                    break;
                case 7: // Volunteer provider.
                    // With no informational providers but some filtered matches, the footer stays
                    // blank. In every other case a message is built.
                    if (Matches.get().getVolunteerProvidersInformational().isEmpty() &&
                            !Matches.get().getVolunteerProvidersFiltered().isEmpty()) {
                        break;
                    }

                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    if (Matches.get().getVolunteerProvidersFiltered().isEmpty()) {
                        String s;
                        // The wording depends on whether the volunteer criteria were changed, so
                        // an empty result after refining reads differently from an initial empty
                        // result.
                        if (Matches.get().getVolunteerProviderCriteria().criteriaChanged()) {
                            s = getString(2132020580);
                        } else {
                            s = getString(2132020579);
                        }
                        builder.append(s);
                    }
                    if (!Matches.get().getVolunteerProvidersInformational().isEmpty()) {
                        if (builder.length() > 0) {
                            builder.append(" ");
                        }
                        String s = getString(2132020573);
                        builder.append(s);
                        // Several providers get one link to the provider list. A single provider
                        // has its own name linked to its website, and clicking it also logs
                        // analytics.
                        if (Matches.get().getVolunteerProvidersInformational()
                                .size() > 1) {
                            s = getString(2132020574);
                            builder.append(" ");
                            builder.append(s);
                            addSpannable(builder, s, showVolunteerProvidersInformational());
                        } else {
                            VolunteerProvider vp = Matches.get()
                                    .getVolunteerProvidersInformational().get(0);

                            s = getString(2132020572, vp.getName());
                            builder.append(" ");
                            builder.append(s);
                            addSpannable(builder, vp.getName(), new
                                    VolunteerProviderWebsiteURLSpan(vp.getLinkURL()));
                        }
                    }

                    mTextView.setText(builder);
                    break;
                default:
                    break;
            }
        }

        /**
         * Builds the no-matches or count footer. Posting links are added when allowPosting is
         * true; otherwise, if allowExplanation is set, a non-empty clickHereText links to the
         * closed-organization explanation.
         */
        private SpannableString matchesFooterText(int totalMatches, int displayCount,
                int footerType, boolean allowPosting, boolean allowExplanation)
        {
            SpannableStringBuilder builder = new SpannableStringBuilder();

            String linkText = getString(2132020568);
            String clickHereText = "";
            // A zero count shows the per-type no-matches text; types 4 and 5 share it. With shown
            // matches, the count message appears only when the total exceeds 20. From 1 to 20 this
            // part adds nothing, e.g. 15 shown of 18 total gives only the posting text.
            if (displayCount == 0) {
                String noMatchesText;
                switch (footerType) {
                    case 4: // Carpool.
                    case 5:
                        noMatchesText = getString(2132020583);
                        break;

                    case 6: // Bicycle.
                        noMatchesText = getString(2132020581);
                        break;

                    case 7: // Walk.
                        noMatchesText = getString(2132020587);
                        break;

                    case 13: // Transit.
                        noMatchesText = getString(2132020584);
                        break;

                    default:
                        noMatchesText = null;
                        break;
                }

                if (noMatchesText != null && !noMatchesText.isEmpty()) {
                    builder.append(noMatchesText);
                    // This text becomes the link to the closed organization explanation.
                    if (allowExplanation) {
                        clickHereText = noMatchesText;
                    }
                }

            } else if (totalMatches > 20) {
                clickHereText = getString(2132020575, String.valueOf(displayCount));
                builder.append(getString(2132020589, clickHereText, linkText));
            }

            if (allowPosting) {
                if (builder.length() > 0) {
                    builder.append("\n\n");
                }

                // Logged-in users get post-trip and refine links. Others get join and sign-in
                // links instead.
                if (User.get(getActivity()).isLoggedIn()) {
                    String s = getString(2132020567);
                    builder.append(getString(2132020591, s));
                    addSpannable(builder, s, postTripClickableSpan());
                    addSpannable(builder, linkText, refineMatchesClickableSpan());
                } else {
                    // Ask the user to join or sign in.
                    String s = getString(2132020566);
                    String signIn = getString(2132020569);
                    // The connecting format is picked by whether a count message precedes it.
                    // After the no-matches text, displayCount is 0, so the second format is used.
                    if (builder.length() != 0 && displayCount != 0) {
                        builder.append(getString(2132020577,
                                s, signIn));
                    } else {
                        builder.append(getString(2132020578,
                                s, signIn));
                    }
                    addSpannable(builder, s, joinClickableSpan());
                    addSpannable(builder, signIn, signInClickableSpan());
                    addSpannable(builder, linkText, refineMatchesClickableSpan());
                }
            } else if (allowExplanation && !clickHereText.isEmpty()) {
                addSpannable(builder, clickHereText, explainClosedOrgClickableSpan());
            }

            // The returned SpannableString carries the builder's spans, so the links survive into
            // the TextView.
            return new SpannableString(builder);
        }

        private SpannableString moreMatchesFooterText(int displayCount)
        {
            SpannableStringBuilder dialogText = new SpannableStringBuilder();
            String matchesText = getString(2132020568);

            // matchesText must appear verbatim in the formatted result for the refine link to
            // attach.
            String more = getString(2132020590,
                    String.valueOf(displayCount),
                    matchesText);
            dialogText.append(more);
            addSpannable(dialogText, matchesText, refineMatchesClickableSpan());

            return new SpannableString(dialogText);
        }

        /**
         * Footer for a closed organization. The buddy-count text links to the explanation, and a
         * refine link is added when matches remain hidden.
         */
        private SpannableString closedOrgFooterText(int numberOfBuddies, int totalMatches,
                int viewType)
        {
            SpannableStringBuilder builder = new SpannableStringBuilder();

            String stats =
                    numberOfMatchesString(numberOfBuddies);
            String refineText = "";
            String clickHereText;

            // Exactly one buddy takes the singular wording; 0 and 2 or more take the plural. An
            // unknown viewType leaves the text empty.
            switch (viewType) {
                case 4: // Carpoolers.
                case 5:
                    if (numberOfBuddies == 1) {
                        clickHereText = getString(2132020597, stats);
                    } else {
                        clickHereText = getString(2132020601, stats);
                    }
                    break;

                case 6: // Bike Buddies.
                    if (numberOfBuddies == 1) {
                        clickHereText = getString(2132020596, stats);
                    } else {
                        clickHereText = getString(2132020600, stats);
                    }
                    break;

                case 7: // Walk Buddies.
                    if (numberOfBuddies == 1) {
                        clickHereText = getString(2132020599, stats);
                    } else {
                        clickHereText = getString(2132020603, stats);
                    }
                    break;

                case 13: // Transit.
                    if (numberOfBuddies == 1) {
                        clickHereText = getString(2132020598, stats);
                    } else {
                        clickHereText = getString(2132020602, stats);
                    }
                    break;

                default:
                    clickHereText = "";
                    break;
            }

            builder.append(clickHereText);

            // The refine prompt is offered only when more matches exist than are shown, e.g. 3
            // shown of 8 total.
            if (totalMatches > numberOfBuddies) {
                if (builder.length() > 0) {
                    builder.append("\n\n");
                }
                refineText = getString(2132020571);
                builder.append(getString(2132020593, refineText));
            }

            addSpannable(builder, clickHereText, explainClosedOrgClickableSpan());
            addSpannable(builder, refineText, refineMatchesClickableSpan());

            return new SpannableString(builder);
        }

        private SpannableString showTripPostFooterText(int displayCount, int footerType)
        {
            SpannableStringBuilder builder = new SpannableStringBuilder();

            // The no-matches line is added only when nothing is shown. The trip-post link below is
            // always appended after a blank line when text precedes it.
            if (displayCount == 0) {
                String s;

                switch (footerType) {
                    case 4: // Carpool.
                    case 5:
                        s = getString(2132020583);
                        builder.append(s);
                        break;

                    case 6: // Bicycle.
                        s = getString(2132020581);
                        builder.append(s);
                        break;

                    case 7: // Walk.
                        s = getString(2132020587);
                        builder.append(s);
                        break;

                    case 13: // Transit.
                        s = getString(2132020584);
                        builder.append(s);
                        break;

                    default:
                        break;
                }
            }

            if (builder.length() > 0) {
                builder.append("\n\n");
            }
            String s = getString(2132020570);
            String more = getString(2132020594, s);
            builder.append(more);
            addSpannable(builder, s, showTripPostClickableSpan());

            return new SpannableString(builder);
        }

        /**
         * Each call returns a fresh span because setting the same span object twice in a Spannable
         * moves it instead of adding a second linked range. Every link in a footer therefore needs
         * its own instance.
         */
        private BaseClickableSpan postTripClickableSpan()
        {
            return new BaseClickableSpan()
            {
                @Override
                public void onClick(View widget) {
                    super.onClick(widget);

                    postTrip();
                }
            };
        }

        private BaseClickableSpan showTransitRouteOptionsClickableSpan()
        {
            return new BaseClickableSpan()
            {
                @Override
                public void onClick(View widget) {
                    super.onClick(widget);

                    showTransitRouteOptions();
                }
            };
        }

        private BaseClickableSpan refineMatchesClickableSpan()
        {
            return new BaseClickableSpan()
            {
                @Override
                public void onClick(View widget) {
                    super.onClick(widget);

                    showRefineOptions();
                }
            };
        }

        private BaseClickableSpan showTripPostClickableSpan()
        {
            return new BaseClickableSpan()
            {
                @Override
                public void onClick(View widget) {
                    super.onClick(widget);

                    selectTripPosts();
                }
            };
        }

        private BaseClickableSpan joinClickableSpan()
        {
            return new BaseClickableSpan()
            {
                @Override
                public void onClick(View widget) {
                    super.onClick(widget);

                    showJoin();
                }
            };
        }

        private BaseClickableSpan signInClickableSpan()
        {
            return new BaseClickableSpan()
            {
                @Override
                public void onClick(View widget) {
                    super.onClick(widget);

                    showSignIn();
                }
            };
        }

    }
}
