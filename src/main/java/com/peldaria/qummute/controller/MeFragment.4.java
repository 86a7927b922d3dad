package com.peldaria.qummute.controller;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Benefits;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseSpans;
import com.peldaria.qummute.view.BaseURLSpan;

/**
 * Builds the explanation dialogs for the benefit figures. Each explain method picks exactly one
 * message by testing conditions in a fixed order, formats a label into a string resource, turns
 * that label into a link and passes title and message to explainBenefit.
 */
public class MeFragment extends BaseFragment {

    /**
     * Explains the money-saved figure. Checks run in this order: savings, any trips, account
     * setup, primary vehicle. The first that holds picks the message, so reordering changes what a
     * user sees when several hold at once.
     */
    private void explainMoneySaved() {
        // Until benefits carry an updated date, no dialog is shown at all.
        if (Benefits.get().getUpdatedDate() != null) {
            String dialogTitle = getString(R.string.label_money_saved);
            SpannableString dialogMessage = null;
            if (Benefits.get().getSavings() > 0) {
                String irs = getString(R.string.link_irs_external);
                String message = getString(R.string.help_benefit_money_saved, irs);
                dialogMessage = new SpannableString(message);
                // The tab stop span covers the whole message, from 0 to its length. Only some
                // branches add it, always before the link spans.
                dialogMessage.setSpan(BaseSpans.BenefitTabStopSpan(), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The link covers the first occurrence of the inserted label in the formatted
                // message. The resource must contain the label, otherwise indexOf returns -1 and
                // setSpan throws IndexOutOfBoundsException; if the template's own words contain
                // the label earlier, the link lands on that earlier copy.
                int index = message.indexOf(irs);
                dialogMessage.setSpan(new BaseURLSpan("https://www.gsa.gov/travel/plan-book/transportation-airfare-rates-pov-rates-etc/privately-owned-vehicle-pov-mileage-reimbursement-rates"),
                                      index, index + irs.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The underline is a separate span over the same range as the external link;
                // removing it drops that styling from this link.
                dialogMessage.setSpan(new UnderlineSpan(), index, index + irs.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (Benefits.get().getTotalTrips() > 0) {
                // A user who always drove gets the record-trip prompt even without a primary
                // vehicle, because this test comes first.
                if (Benefits.get().alwaysDrove()) {
                    String recordTrip = getString(R.string.button_record_trip);
                    String message = getString(R.string.help_benefit_money_recordtrip, recordTrip);
                    dialogMessage = new SpannableString(message);
                    int index = message.indexOf(recordTrip);
                    dialogMessage.setSpan(benefitGotoRecordTripClickableSpan(),
                                          index, index + recordTrip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (!Benefits.get().isPrimaryVehicle()) {
                    String vehicles = getString(R.string.label_vehicles);
                    String message = getString(R.string.help_benefit_money_vehicles, vehicles);
                    dialogMessage = new SpannableString(message);
                    int index = message.indexOf(vehicles);
                    dialogMessage.setSpan(benefitGotoVehiclesClickableSpan(),
                                          index, index + vehicles.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    // Plain text with no placeholder and no spans.
                    dialogMessage = new SpannableString(getString(R.string.help_benefit_money_notsaved));
                }
            } else if (User.get(getActivity()).isAccountSetup()) {
                if (!Benefits.get().isPrimaryVehicle()) {
                    String vehicles = getString(R.string.link_add_vehicle);
                    String message = getString(R.string.help_benefit_money_nodriving_addvehicle, vehicles);
                    dialogMessage = new SpannableString(message);
                    dialogMessage.setSpan(BaseSpans.BenefitTabStopSpan(), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    int index = message.indexOf(vehicles);
                    dialogMessage.setSpan(benefitGotoVehiclesClickableSpan(),
                                          index, index + vehicles.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    String recordTrip = getString(R.string.link_record_trip);
                    String message = getString(R.string.help_benefit_money_nodriving_recordtrip, recordTrip);
                    dialogMessage = new SpannableString(message);
                    int index = message.indexOf(recordTrip);
                    dialogMessage.setSpan(benefitGotoRecordTripClickableSpan(),
                                          index, index + recordTrip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else if (!Benefits.get().isPrimaryVehicle()) {
                String profile = getString(R.string.label_profile);
                String message = getString(R.string.help_benefit_money_incompleteprofile, profile);
                dialogMessage = new SpannableString(message);
                dialogMessage.setSpan(BaseSpans.BenefitTabStopSpan(), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int index = message.indexOf(profile);
                dialogMessage.setSpan(benefitGotoProfileClickableSpan(),
                                      index, index + profile.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                String profile = getString(R.string.label_profile);
                String message = getString(R.string.help_benefit_money_removevehicle_incompleteprofile, profile);
                dialogMessage = new SpannableString(message);
                dialogMessage.setSpan(BaseSpans.BenefitTabStopSpan(), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int index = message.indexOf(profile);
                dialogMessage.setSpan(benefitGotoProfileClickableSpan(),
                                      index, index + profile.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Every branch above assigns dialogMessage, so it is never null here. An empty message
            // shows no dialog.
            if (dialogMessage.length() > 0) {
                explainBenefit(dialogTitle, dialogMessage);
            }
        }
    }

    /**
     * Explains the rewards-redeemed figure. Order: rewards value, any trips, points balance, past
     * redemptions, account setup, profile. The first match wins.
     */
    private void explainRewardsRedeemed() {
        if (Benefits.get().getUpdatedDate() != null) {
            String dialogTitle = getString(R.string.label_rewards_redeemed);
            SpannableString dialogMessage = null;
            if (Benefits.get().getRewards() > 0) {
                String rewardsRedeemed = getString(R.string.link_rewards_redeemed);
                String message = getString(R.string.help_benefit_rewards_redeemed, rewardsRedeemed);
                dialogMessage = new SpannableString(message);
                int index = message.indexOf(rewardsRedeemed);
                dialogMessage.setSpan(benefitGotoRewardsRedeemedClickableSpan(),
                                      index, index + rewardsRedeemed.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (Benefits.get().getTotalTrips() > 0) {
                // With trips, a positive points balance outranks past redemptions.
                if (Benefits.get().getPointsBalance() > 0) {
                    String qummutePoints = getString(R.string.label_qummute_points);
                    String message = getString(R.string.help_benefit_rewards_input, qummutePoints);
                    dialogMessage = new SpannableString(message);
                    int index = message.indexOf(qummutePoints);
                    dialogMessage.setSpan(benefitGotoRewardsClickableSpan(),
                                          index, index + qummutePoints.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (Benefits.get().isRedemptions()) {
                    String rewardsRedeemed = getString(R.string.link_rewards_redeemed);
                    String message = getString(R.string.help_benefit_rewards_redeemed, rewardsRedeemed);
                    dialogMessage = new SpannableString(message);
                    int index = message.indexOf(rewardsRedeemed);
                    dialogMessage.setSpan(benefitGotoRewardsRedeemedClickableSpan(),
                                          index, index + rewardsRedeemed.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (User.get(getActivity()).isAccountSetup()) {
                    String rewards = getString(R.string.link_rewards);
                    String message = getString(R.string.help_benefit_rewards_notredeemed, rewards);
                    dialogMessage = new SpannableString(message);
                    dialogMessage.setSpan(BaseSpans.BenefitTabStopSpan(), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    int index = message.indexOf(rewards);
                    dialogMessage.setSpan(benefitGotoRecordTripClickableSpan(),
                                          index, index + rewards.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    String profile = getString(R.string.label_profile);
                    String message = getString(R.string.help_benefit_incompleteprofile_norewards, profile);
                    dialogMessage = new SpannableString(message);
                    dialogMessage.setSpan(BaseSpans.BenefitTabStopSpan(), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    int index = message.indexOf(profile);
                    dialogMessage.setSpan(benefitGotoProfileClickableSpan(),
                                          index, index + profile.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else if (Benefits.get().getPointsBalance() > 0) {
                String qummutePoints = getString(R.string.label_qummute_points);
                String message = getString(R.string.help_benefit_rewards_input, qummutePoints);
                dialogMessage = new SpannableString(message);
                int index = message.indexOf(qummutePoints);
                dialogMessage.setSpan(benefitGotoRewardsClickableSpan(),
                                      index, index + qummutePoints.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (User.get(getActivity()).isAccountSetup()) {
                String rewards = getString(R.string.link_rewards);
                String message = getString(R.string.help_benefit_rewards_notredeemed, rewards);
                dialogMessage = new SpannableString(message);
                dialogMessage.setSpan(BaseSpans.BenefitTabStopSpan(), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int index = message.indexOf(rewards);
                dialogMessage.setSpan(benefitGotoRecordTripClickableSpan(),
                                      index, index + rewards.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                String profile = getString(R.string.label_profile);
                String message = getString(R.string.help_benefit_incompleteprofile_norewards, profile);
                dialogMessage = new SpannableString(message);
                dialogMessage.setSpan(BaseSpans.BenefitTabStopSpan(), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int index = message.indexOf(profile);
                dialogMessage.setSpan(benefitGotoProfileClickableSpan(),
                                      index, index + profile.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Every branch assigns dialogMessage, so it is never null here; an empty message shows
            // nothing.
            if (dialogMessage.length() > 0) {
                explainBenefit(dialogTitle, dialogMessage);
            }
        }
    }

    /**
     * Explains the miles-not-driven figure with the same check order as the money dialog: miles,
     * trips, always-drove, primary vehicle, account setup, profile.
     */
    private void explainMilesNotDriven() {
        if (Benefits.get().getUpdatedDate() != null) {
            String dialogTitle = getString(R.string.label_miles_not_driven);
            SpannableString dialogMessage = null;
            // Any positive mileage links straight to the completed trips, whatever the account or
            // vehicle state.
            if (Benefits.get().getMiles() > 0) {
                String seeMyTrips = getString(R.string.link_see_my_trips);
                String message = getString(R.string.help_benefit_miles_completed_trip, seeMyTrips);
                dialogMessage = new SpannableString(message);
                int index = message.indexOf(seeMyTrips);
                dialogMessage.setSpan(benefitGotoCompletedTripsClickableSpan(),
                                      index, index + seeMyTrips.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (Benefits.get().getTotalTrips() > 0) {
                if (Benefits.get().alwaysDrove()) {
                    String recordTrip = getString(R.string.button_record_trip);
                    String message = getString(R.string.help_benefit_miles_recordtrip, recordTrip);
                    dialogMessage = new SpannableString(message);
                    int index = message.indexOf(recordTrip);
                    dialogMessage.setSpan(benefitGotoRecordTripClickableSpan(),
                                          index, index + recordTrip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (!Benefits.get().isPrimaryVehicle()) {
                    String vehicles = getString(R.string.label_vehicles);
                    String message = getString(R.string.help_benefit_miles_vehicles, vehicles);
                    dialogMessage = new SpannableString(message);
                    int index = message.indexOf(vehicles);
                    dialogMessage.setSpan(benefitGotoVehiclesClickableSpan(),
                                          index, index + vehicles.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    // Plain text with no link, shown when trips exist, not every trip was driven
                    // and a primary vehicle is set.
                    String noneDeclined = getString(R.string.help_benefit_miles_none);
                    dialogMessage = new SpannableString(noneDeclined);
                }
            } else if (User.get(getActivity()).isAccountSetup()) {
                if (!Benefits.get().isPrimaryVehicle()) {
                    String vehicles = getString(R.string.link_add_vehicle);
                    String message = getString(R.string.help_benefit_miles_nodriving_addvehicle, vehicles);
                    dialogMessage = new SpannableString(message);
                    dialogMessage.setSpan(BaseSpans.BenefitTabStopSpan(), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    int index = message.indexOf(vehicles);
                    dialogMessage.setSpan(benefitGotoVehiclesClickableSpan(),
                                          index, index + vehicles.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    String recordTrip = getString(R.string.link_record_trip);
                    String message = getString(R.string.help_benefit_miles_nodriving_recordtrip, recordTrip);
                    dialogMessage = new SpannableString(message);
                    int index = message.indexOf(recordTrip);
                    dialogMessage.setSpan(benefitGotoRecordTripClickableSpan(),
                                          index, index + recordTrip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else if (!Benefits.get().isPrimaryVehicle()) {
                String profile = getString(R.string.label_profile);
                String message = getString(R.string.help_benefit_miles_incompleteprofile, profile);
                dialogMessage = new SpannableString(message);
                dialogMessage.setSpan(BaseSpans.BenefitTabStopSpan(), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int index = message.indexOf(profile);
                dialogMessage.setSpan(benefitGotoProfileClickableSpan(),
                                      index, index + profile.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                String profile = getString(R.string.label_profile);
                String message = getString(R.string.help_benefit_miles_removevehicle_incompleteprofile, profile);
                dialogMessage = new SpannableString(message);
                dialogMessage.setSpan(BaseSpans.BenefitTabStopSpan(), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int index = message.indexOf(profile);
                dialogMessage.setSpan(benefitGotoProfileClickableSpan(),
                                      index, index + profile.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Every branch assigns dialogMessage, so it is never null here; an empty message shows
            // nothing.
            if (dialogMessage.length() > 0) {
                explainBenefit(dialogTitle, dialogMessage);
            }
        }
    }

    /**
     * Explains the gas-saved figure with the same check order as the miles dialog, starting from
     * the gas value.
     */
    private void explainGasSaved() {
        if (Benefits.get().getUpdatedDate() != null) {
            String dialogTitle = getString(R.string.label_gas_saved);
            SpannableString dialogMessage = null;
            if (Benefits.get().getGas() > 0) {
                String vehicles = getString(R.string.link_vehicles);
                String message = getString(R.string.help_benefit_gas_entries, vehicles);
                dialogMessage = new SpannableString(message);
                dialogMessage.setSpan(BaseSpans.BenefitTabStopSpan(), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int index = message.indexOf(vehicles);
                dialogMessage.setSpan(benefitGotoVehiclesClickableSpan(),
                                      index, index + vehicles.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The underline is a separate span over the same range as the vehicles link.
                dialogMessage.setSpan(new UnderlineSpan(), index, index + vehicles.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (Benefits.get().getTotalTrips() > 0) {
                if (Benefits.get().alwaysDrove()) {
                    String recordTrip = getString(R.string.button_record_trip);
                    String message = getString(R.string.help_benefit_gas_recordtrip, recordTrip);
                    dialogMessage = new SpannableString(message);
                    int index = message.indexOf(recordTrip);
                    dialogMessage.setSpan(benefitGotoRecordTripClickableSpan(),
                                          index, index + recordTrip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (!Benefits.get().isPrimaryVehicle()) {
                    String vehicles = getString(R.string.label_vehicles);
                    String message = getString(R.string.help_benefit_gas_vehicles, vehicles);
                    dialogMessage = new SpannableString(message);
                    int index = message.indexOf(vehicles);
                    dialogMessage.setSpan(benefitGotoVehiclesClickableSpan(),
                                          index, index + vehicles.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    // Plain text with no link or tab stop span.
                    String noneDriven = getString(R.string.help_benefit_gas_none);
                    dialogMessage = new SpannableString(noneDriven);
                }
            } else if (User.get(getActivity()).isAccountSetup()) {
                if (!Benefits.get().isPrimaryVehicle()) {
                    String vehicles = getString(R.string.link_add_vehicle);
                    String message = getString(R.string.help_benefit_gas_nodriving_addvehicle, vehicles);
                    dialogMessage = new SpannableString(message);
                    dialogMessage.setSpan(BaseSpans.BenefitTabStopSpan(), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    int index = message.indexOf(vehicles);
                    dialogMessage.setSpan(benefitGotoVehiclesClickableSpan(),
                                          index, index + vehicles.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    String recordTrip = getString(R.string.link_record_trip);
                    String message = getString(R.string.help_benefit_gas_nodriving_recordtrip, recordTrip);
                    dialogMessage = new SpannableString(message);
                    int index = message.indexOf(recordTrip);
                    dialogMessage.setSpan(benefitGotoRecordTripClickableSpan(),
                                          index, index + recordTrip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else if (!Benefits.get().isPrimaryVehicle()) {
                String profile = getString(R.string.label_profile);
                String message = getString(R.string.help_benefit_gas_incompleteprofile, profile);
                dialogMessage = new SpannableString(message);
                dialogMessage.setSpan(BaseSpans.BenefitTabStopSpan(), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int index = message.indexOf(profile);
                dialogMessage.setSpan(benefitGotoProfileClickableSpan(),
                                      index, index + profile.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                String profile = getString(R.string.label_profile);
                String message = getString(R.string.help_benefit_gas_removevehicle_incompleteprofile, profile);
                dialogMessage = new SpannableString(message);
                dialogMessage.setSpan(BaseSpans.BenefitTabStopSpan(), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int index = message.indexOf(profile);
                dialogMessage.setSpan(benefitGotoProfileClickableSpan(),
                                      index, index + profile.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Every branch assigns dialogMessage, so it is never null here; an empty message shows
            // nothing.
            if (dialogMessage.length() > 0) {
                explainBenefit(dialogTitle, dialogMessage);
            }
        }
    }

    /**
     * Explains the calories figure. With calories above zero it builds up to two paragraphs,
     * walking first and bicycling second; otherwise the walk and bike trip counts choose between a
     * setup prompt and a contact link.
     */
    private void explainCaloriesBurned() {
        if (Benefits.get().getUpdatedDate() != null) {
            String dialogTitle = getString(R.string.label_calories_burned);
            SpannableString dialogMessage = null;
            // Walk and bike trip counts decide which paragraphs appear, not the calorie value
            // itself.
            if (Benefits.get().getCalories() > 0) {
                // Gender codes 2 and 3 select their own calorie estimates; any other code uses the default one.
                boolean female = (Benefits.get().getGender() == 2);
                boolean transgender = (Benefits.get().getGender() == 3);

                // Starts empty so the separator below is added only after a walking paragraph.
                // With calories > 0 but no walk or bike trips, the message stays empty and the
                // length check skips the dialog.
                String message = "";
                String walkCalories = null;
                String bikeCalories = null;
                if (Benefits.get().getWalkTrips() > 0) {
                    if (female) {
                        // Each figure goes through String.valueOf into the per-gender calorie
                        // text, which the walking paragraph then embeds. Changing a number here
                        // changes only the displayed text.
                        walkCalories = getString(R.string.help_benefit_calories_calorie_female, String.valueOf(255));
                    } else if (transgender) {
                        walkCalories = getString(R.string.help_benefit_calories_calorie_transgender, String.valueOf(204));
                    } else {
                        walkCalories = getString(R.string.help_benefit_calories_calorie_male, String.valueOf(230));
                    }
                    // The walking paragraph takes 2 and the calorie text as its two arguments, in
                    // that order.
                    message = message + getString(R.string.help_benefit_calories_walking, String.valueOf(2), walkCalories);
                }

                if (Benefits.get().getBikeTrips() > 0) {
                    if (female) {
                        bikeCalories = getString(R.string.help_benefit_calories_calorie_female, String.valueOf(364));
                    } else if (transgender) {
                        bikeCalories = getString(R.string.help_benefit_calories_calorie_transgender, String.valueOf(292));
                    } else {
                        bikeCalories = getString(R.string.help_benefit_calories_calorie_male, String.valueOf(328));
                    }
                    // The blank line goes only between two paragraphs, so a bike-only message has
                    // no leading blank lines.
                    if (!message.isEmpty()) {
                        message += "\n\n";
                    }
                    // The bicycling paragraph takes 10 and the calorie text as its two arguments,
                    // in that order.
                    message = message + getString(R.string.help_benefit_calories_bicycling, String.valueOf(10), bikeCalories);
                }

                dialogMessage = new SpannableString(message);
                // One tab stop span covers the combined text of both paragraphs.
                dialogMessage.setSpan(BaseSpans.BenefitTabStopSpan(), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (walkCalories != null) {
                    // The walking paragraph comes first, so the first occurrence lies inside it.
                    int index = message.indexOf(walkCalories);
                    dialogMessage.setSpan(new BaseURLSpan("https://www.mayoclinic.com/health/exercise/SM00109"),
                                          index, index + walkCalories.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    dialogMessage.setSpan(new UnderlineSpan(), index, index + walkCalories.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                if (bikeCalories != null) {
                    // lastIndexOf targets the bicycling paragraph, which is always appended last.
                    // If the same calorie text also occurs in the walking paragraph, indexOf would
                    // put this link on the walking one instead.
                    int index = message.lastIndexOf(bikeCalories);
                    dialogMessage.setSpan(new BaseURLSpan("https://www.mayoclinic.com/health/exercise/SM00109"),
                                          index, index + bikeCalories.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    dialogMessage.setSpan(new UnderlineSpan(), index, index + bikeCalories.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else if (Benefits.get().getBikeTrips() == 0 && Benefits.get().getWalkTrips() == 0) {
                if (User.get(getActivity()).isAccountSetup()) {
                    String recordTrip = getString(R.string.link_record_trip_calories);
                    String message = getString(R.string.help_benefit_calories_nobiketrips, recordTrip);
                    dialogMessage = new SpannableString(message);
                    int index = message.indexOf(recordTrip);
                    dialogMessage.setSpan(benefitGotoRecordTripClickableSpan(),
                                          index, index + recordTrip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    String profile = getString(R.string.label_profile);
                    String message = getString(R.string.help_benefit_calories_incompleteprofile, profile);
                    dialogMessage = new SpannableString(message);
                    dialogMessage.setSpan(BaseSpans.BenefitTabStopSpan(), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    int index = message.indexOf(profile);
                    dialogMessage.setSpan(benefitGotoProfileClickableSpan(),
                                          index, index + profile.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                // Calories are zero even though walk or bike trips exist; the message links to the
                // contact screen.
                String team = getString(R.string.link_us);
                String message = getString(R.string.help_benefit_calories_noentries, team);
                dialogMessage = new SpannableString(message);
                int index = message.indexOf(team);
                dialogMessage.setSpan(benefitGotoContactUsClickableSpan(),
                                      index, index + team.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Every branch assigns dialogMessage, so it is never null here. The calories branch
            // can leave it empty, and then no dialog is shown.
            if (dialogMessage.length() > 0) {
                explainBenefit(dialogTitle, dialogMessage);
            }
        }
    }
}
