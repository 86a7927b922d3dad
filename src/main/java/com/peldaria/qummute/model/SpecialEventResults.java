/*
 * Turns a JSON payload of aggregated special-event results into a sorted list of
 * SpecialEventResult objects, each carrying a localized description. The constructor hands the
 * payload to saveResultsFromJSONObject, which reads three source names from the top level, walks
 * the agg_results array, chooses a string resource for each numeric event id, and formats it with
 * the most specific non-empty source name. Each item is wrapped together with that text and added
 * to the list. An optional updated_date becomes the update time, and the list is sorted before the
 * constructor returns. Nothing is fetched here: the object is built once from the JSON it is
 * given.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import com.peldaria.qummute.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
Wrapper for a list of special event results.
 */
public class SpecialEventResults implements Serializable {

    /**
     * Results in display order after parsing. Only saveResultsFromJSONObject fills this list, and
     * getResults hands out this same list object.
     */
    private final List<SpecialEventResult> mResults;
    /**
     * Time the results were last updated, taken from updated_date. It stays null when the key is
     * absent or its value is not positive.
     */
    private Date mUpdatedDate;

    /**
     * The list is created before parsing, so a null payload or an empty agg_results still leaves
     * getResults returning an empty list rather than null.
     */
    public SpecialEventResults(Context context, JSONObject jsonObject) {
        mResults = new ArrayList<>();
        saveResultsFromJSONObject(context, jsonObject);
    }

    /**
     * Parses the payload into mResults and mUpdatedDate. The context is used to look up localized
     * strings for each event id and is also passed on to each SpecialEventResult. A null payload
     * leaves the list empty and the date null.
     */
    private void saveResultsFromJSONObject(Context context, JSONObject jsonObject) {

        // All parsing, including the final sort, happens only for a non-null payload.
        if (jsonObject != null) {
            // The three source names are read once for the whole payload and apply to every
            // result. optString with an empty default makes a missing key and an empty value
            // behave the same, which the isEmpty checks below rely on.
            String organizationName = jsonObject.optString("org_name", "");
            String name = jsonObject.optString("name", "");
            String individualName = jsonObject.optString("ind_name", "");

            // Limits the list to this payload's results, even if the list already held items when
            // parsing began.
            mResults.clear();

            //create results
            JSONArray resultsJsonArray = jsonObject.optJSONArray("agg_results");

            // A missing or empty agg_results leaves the list empty, while the date and sort steps
            // below still run.
            if (resultsJsonArray != null && resultsJsonArray.length() > 0) {
                for (int i = 0; i < resultsJsonArray.length(); i++) {
                    // Each item has its own try, so a failure on one item drops only that item and
                    // the loop goes on with the next index. Such failures include an element that
                    // is not a JSON object, which makes the cast throw, or an exception while
                    // building the result.
                    try {
                        //get next result -- if items fail, they get skipped
                        JSONObject resultJsonObject = (JSONObject) resultsJsonArray.get(i);

                        // A missing id becomes 0, which matches no case, so the item is still
                        // added but with empty text.
                        int eventId = resultJsonObject.optInt("id", 0);
                        // Stays empty for any id without a case below; such results are kept with
                        // empty text rather than skipped.
                        String eventText = "";

                        // Every case uses the same precedence: organization name first, then name,
                        // then individual name, then a generic string with no source. For example,
                        // with org_name empty, name "Transit Office" and ind_name "Unit 7", id
                        // 1005 uses event_basketball_from_name formatted with "Transit Office".
                        // The individual name is ignored because an earlier branch already
                        // matched.
                        switch (eventId) {
                            // Accident: the source-specific sentence is followed by preparation
                            // advice from event_accident_prepare.
                            case 1002:
                                if (!organizationName.isEmpty()) {
                                    // getString with a format argument inserts the organization
                                    // name into the resource's placeholder; the other branches do
                                    // the same with their own name.
                                    eventText = context.getString(R.string.event_accident_from_org, organizationName);
                                } else if (!name.isEmpty()) {
                                    eventText = context.getString(R.string.event_accident_from_name, name);
                                } else if (!individualName.isEmpty()) {
                                    eventText = context.getString(R.string.event_accident_from_ind, individualName);
                                } else {
                                    eventText = context.getString(R.string.event_accident);
                                }
                                // Two newlines leave a blank line between the sentence and the
                                // advice. This happens even when the first part is the generic
                                // text, so the result always reads as first part, blank line,
                                // preparation text.
                                eventText = eventText + "\n\n";
                                eventText = eventText + context.getString(R.string.event_accident_prepare);
                                break;
                            // Air quality has no individual-name string. When only ind_name is set
                            // the text is empty, while an org_name or name still take precedence
                            // over it.
                            case 1003:
                                if (!organizationName.isEmpty()) {
                                    eventText = context.getString(R.string.event_air_quality_from_org, organizationName);
                                } else if (!name.isEmpty()) {
                                    eventText = context.getString(R.string.event_air_quality_from_name, name);
                                } else if (!individualName.isEmpty()) {
                                    eventText = "";
                                } else {
                                    eventText = context.getString(R.string.event_air_quality);
                                }
                                break;
                            // As with 1003, a source given only as an individual name yields empty
                            // text for this event.
                            case 1004:
                                if (!organizationName.isEmpty()) {
                                    eventText = context.getString(R.string.event_animals_walking_from_org, organizationName);
                                } else if (!name.isEmpty()) {
                                    eventText = context.getString(R.string.event_animals_walking_from_name, name);
                                } else if (!individualName.isEmpty()) {
                                    eventText = "";
                                } else {
                                    eventText = context.getString(R.string.event_animals_walking);
                                }
                                break;
                            // Cases without a preparation suffix leave eventText exactly as
                            // getString returned it.
                            case 1005:
                                if (!organizationName.isEmpty()) {
                                    eventText = context.getString(R.string.event_basketball_from_org, organizationName);
                                } else if (!name.isEmpty()) {
                                    eventText = context.getString(R.string.event_basketball_from_name, name);
                                } else if (!individualName.isEmpty()) {
                                    eventText = context.getString(R.string.event_basketball_from_ind, individualName);
                                } else {
                                    eventText = context.getString(R.string.event_basketball);
                                }
                                break;
                            case 1006:
                                if (!organizationName.isEmpty()) {
                                    eventText = context.getString(R.string.event_cycling_from_org, organizationName);
                                } else if (!name.isEmpty()) {
                                    eventText = context.getString(R.string.event_cycling_from_name, name);
                                } else if (!individualName.isEmpty()) {
                                    eventText = context.getString(R.string.event_cycling_from_ind, individualName);
                                } else {
                                    eventText = context.getString(R.string.event_cycling);
                                }
                                break;
                            // Fire appends event_fire_prepare after a blank line; 1102 below
                            // appends the same preparation text.
                            case 1007:
                                if (!organizationName.isEmpty()) {
                                    eventText = context.getString(R.string.event_fire_from_org, organizationName);
                                } else if (!name.isEmpty()) {
                                    eventText = context.getString(R.string.event_fire_from_name, name);
                                } else if (!individualName.isEmpty()) {
                                    eventText = context.getString(R.string.event_fire_from_ind, individualName);
                                } else {
                                    eventText = context.getString(R.string.event_fire);
                                }
                                eventText = eventText + "\n\n";
                                eventText = eventText + context.getString(R.string.event_fire_prepare);
                                break;
                            case 1008:
                                if (!organizationName.isEmpty()) {
                                    eventText = context.getString(R.string.event_flood_from_org, organizationName);
                                } else if (!name.isEmpty()) {
                                    eventText = context.getString(R.string.event_flood_from_name, name);
                                } else if (!individualName.isEmpty()) {
                                    eventText = context.getString(R.string.event_flood_from_ind, individualName);
                                } else {
                                    eventText = context.getString(R.string.event_flood);
                                }
                                break;
                            case 1009:
                                if (!organizationName.isEmpty()) {
                                    eventText = context.getString(R.string.event_heavy_rain_from_org, organizationName);
                                } else if (!name.isEmpty()) {
                                    eventText = context.getString(R.string.event_heavy_rain_from_name, name);
                                } else if (!individualName.isEmpty()) {
                                    eventText = context.getString(R.string.event_heavy_rain_from_ind, individualName);
                                } else {
                                    eventText = context.getString(R.string.event_heavy_rain);
                                }
                                break;
                            // Hurricane appends event_hurricane_prepare after a blank line; 1110
                            // below appends the same text.
                            case 1010:
                                if (!organizationName.isEmpty()) {
                                    eventText = context.getString(R.string.event_hurricane_from_org, organizationName);
                                } else if (!name.isEmpty()) {
                                    eventText = context.getString(R.string.event_hurricane_from_name, name);
                                } else if (!individualName.isEmpty()) {
                                    eventText = context.getString(R.string.event_hurricane_from_ind, individualName);
                                } else {
                                    eventText = context.getString(R.string.event_hurricane);
                                }
                                eventText = eventText + "\n\n";
                                eventText = eventText + context.getString(R.string.event_hurricane_prepare);
                                break;
                            case 1011:
                                if (!organizationName.isEmpty()) {
                                    eventText = context.getString(R.string.event_runners_from_org, organizationName);
                                } else if (!name.isEmpty()) {
                                    eventText = context.getString(R.string.event_runners_from_name, name);
                                } else if (!individualName.isEmpty()) {
                                    eventText = context.getString(R.string.event_runners_from_ind, individualName);
                                } else {
                                    eventText = context.getString(R.string.event_runners);
                                }
                                break;
                            // Snow and ice appends event_snow_ice_prepare after a blank line; 1109
                            // below appends the same text.
                            case 1012:
                                if (!organizationName.isEmpty()) {
                                    eventText = context.getString(R.string.event_snow_ice_from_org, organizationName);
                                } else if (!name.isEmpty()) {
                                    eventText = context.getString(R.string.event_snow_ice_from_name, name);
                                } else if (!individualName.isEmpty()) {
                                    eventText = context.getString(R.string.event_snow_ice_from_ind, individualName);
                                } else {
                                    eventText = context.getString(R.string.event_snow_ice);
                                }
                                eventText = eventText + "\n\n";
                                eventText = eventText + context.getString(R.string.event_snow_ice_prepare);
                                break;
                            case 1013:
                                if (!organizationName.isEmpty()) {
                                    eventText = context.getString(R.string.event_soccer_from_org, organizationName);
                                } else if (!name.isEmpty()) {
                                    eventText = context.getString(R.string.event_soccer_from_name, name);
                                } else if (!individualName.isEmpty()) {
                                    eventText = context.getString(R.string.event_soccer_from_ind, individualName);
                                } else {
                                    eventText = context.getString(R.string.event_soccer);
                                }
                                break;
                            case 1014:
                                if (!organizationName.isEmpty()) {
                                    eventText = context.getString(R.string.event_street_work_from_org, organizationName);
                                } else if (!name.isEmpty()) {
                                    eventText = context.getString(R.string.event_street_work_from_name, name);
                                } else if (!individualName.isEmpty()) {
                                    eventText = context.getString(R.string.event_street_work_from_ind, individualName);
                                } else {
                                    eventText = context.getString(R.string.event_street_work);
                                }
                                break;
                            // The air quality advisory has an individual-name string, unlike the
                            // plain air quality event 1003.
                            case 1015:
                                if (!organizationName.isEmpty()) {
                                    eventText = context.getString(R.string.event_air_quality_advisory_from_org, organizationName);
                                } else if (!name.isEmpty()) {
                                    eventText = context.getString(R.string.event_air_quality_advisory_from_name, name);
                                } else if (!individualName.isEmpty()) {
                                    eventText = context.getString(R.string.event_air_quality_advisory_from_ind, individualName);
                                } else {
                                    eventText = context.getString(R.string.event_air_quality_advisory);
                                }
                                break;
                            // 1016 and 1018 use separate tornado watch and tornado warning
                            // strings, and 1111 below has its own tornado strings.
                            case 1016:
                                if (!organizationName.isEmpty()) {
                                    eventText = context.getString(R.string.event_tornado_watch_from_org, organizationName);
                                } else if (!name.isEmpty()) {
                                    eventText = context.getString(R.string.event_tornado_watch_from_name, name);
                                } else if (!individualName.isEmpty()) {
                                    eventText = context.getString(R.string.event_tornado_watch_from_ind, individualName);
                                } else {
                                    eventText = context.getString(R.string.event_tornado_watch);
                                }
                                break;
                            case 1017:
                                if (!organizationName.isEmpty()) {
                                    eventText = context.getString(R.string.event_tsunami_advisory_from_org, organizationName);
                                } else if (!name.isEmpty()) {
                                    eventText = context.getString(R.string.event_tsunami_advisory_from_name, name);
                                } else if (!individualName.isEmpty()) {
                                    eventText = context.getString(R.string.event_tsunami_advisory_from_ind, individualName);
                                } else {
                                    eventText = context.getString(R.string.event_tsunami_advisory);
                                }
                                break;
                            case 1018:
                                if (!organizationName.isEmpty()) {
                                    eventText = context.getString(R.string.event_tornado_warning_from_org, organizationName);
                                } else if (!name.isEmpty()) {
                                    eventText = context.getString(R.string.event_tornado_warning_from_name, name);
                                } else if (!individualName.isEmpty()) {
                                    eventText = context.getString(R.string.event_tornado_warning_from_ind, individualName);
                                } else {
                                    eventText = context.getString(R.string.event_tornado_warning);
                                }
                                break;
                            // With only an individual name set, this event gets empty text, as do
                            // 1003, 1004, 1111 and 1116.
                            case 1019:
                                if (!organizationName.isEmpty()) {
                                    eventText = context.getString(R.string.event_tsunami_listen_from_org, organizationName);
                                } else if (!name.isEmpty()) {
                                    eventText = context.getString(R.string.event_tsunami_listen_from_name, name);
                                } else if (!individualName.isEmpty()) {
                                    eventText = "";
                                } else {
                                    eventText = context.getString(R.string.event_tsunami_listen);
                                }
                                break;
                            // Only an organization name produces a sourced message here. A
                            // non-empty name or individual name without an organization gives
                            // empty text, and the generic tsunami watch text appears only when all
                            // three names are empty.
                            case 1020:
                                if (!organizationName.isEmpty()) {
                                    eventText = context.getString(R.string.event_tsunami_watch_from_org, organizationName);
                                } else if (!name.isEmpty()) {
                                    eventText = "";
                                } else if (!individualName.isEmpty()) {
                                    eventText = "";
                                } else {
                                    eventText = context.getString(R.string.event_tsunami_watch);
                                }
                                break;
                            // Tsunami warning has all four variants, unlike 1019 and 1020 above.
                            case 1021:
                                if (!organizationName.isEmpty()) {
                                    eventText = context.getString(R.string.event_tsunami_warning_from_org, organizationName);
                                } else if (!name.isEmpty()) {
                                    eventText = context.getString(R.string.event_tsunami_warning_from_name, name);
                                } else if (!individualName.isEmpty()) {
                                    eventText = context.getString(R.string.event_tsunami_warning_from_ind, individualName);
                                } else {
                                    eventText = context.getString(R.string.event_tsunami_warning);
                                }
                                break;
                            // Ids are matched exactly, and ids between 1021 and 1102 have no case,
                            // so they keep empty text.
                            case 1102:
                                if (!organizationName.isEmpty()) {
                                    eventText = context.getString(R.string.event_fire_in_area_from_org, organizationName);
                                } else if (!name.isEmpty()) {
                                    eventText = context.getString(R.string.event_fire_in_area_from_name, name);
                                } else if (!individualName.isEmpty()) {
                                    eventText = context.getString(R.string.event_fire_in_area_from_ind, individualName);
                                } else {
                                    eventText = context.getString(R.string.event_fire_in_area);
                                }
                                // Fire in area appends the same event_fire_prepare text as 1007.
                                eventText = eventText + "\n\n";
                                eventText = eventText + context.getString(R.string.event_fire_prepare);
                                break;
                            case 1103:
                                if (!organizationName.isEmpty()) {
                                    eventText = context.getString(R.string.event_avalanche_from_org, organizationName);
                                } else if (!name.isEmpty()) {
                                    eventText = context.getString(R.string.event_avalanche_from_name, name);
                                } else if (!individualName.isEmpty()) {
                                    eventText = context.getString(R.string.event_avalanche_from_ind, individualName);
                                } else {
                                    eventText = context.getString(R.string.event_avalanche);
                                }
                                break;
                            case 1104:
                                if (!organizationName.isEmpty()) {
                                    eventText = context.getString(R.string.event_drought_from_org, organizationName);
                                } else if (!name.isEmpty()) {
                                    eventText = context.getString(R.string.event_drought_from_name, name);
                                } else if (!individualName.isEmpty()) {
                                    eventText = context.getString(R.string.event_drought_from_ind, individualName);
                                } else {
                                    eventText = context.getString(R.string.event_drought);
                                }
                                break;
                            case 1105:
                                if (!organizationName.isEmpty()) {
                                    eventText = context.getString(R.string.event_dust_storm_from_org, organizationName);
                                } else if (!name.isEmpty()) {
                                    eventText = context.getString(R.string.event_dust_storm_from_name, name);
                                } else if (!individualName.isEmpty()) {
                                    eventText = context.getString(R.string.event_dust_storm_from_ind, individualName);
                                } else {
                                    eventText = context.getString(R.string.event_dust_storm);
                                }
                                break;
                            case 1106:
                                if (!organizationName.isEmpty()) {
                                    eventText = context.getString(R.string.event_debris_flow_from_org, organizationName);
                                } else if (!name.isEmpty()) {
                                    eventText = context.getString(R.string.event_debris_flow_from_name, name);
                                } else if (!individualName.isEmpty()) {
                                    eventText = context.getString(R.string.event_debris_flow_from_ind, individualName);
                                } else {
                                    eventText = context.getString(R.string.event_debris_flow);
                                }
                                break;
                            case 1107:
                                if (!organizationName.isEmpty()) {
                                    eventText = context.getString(R.string.event_earthquake_from_org, organizationName);
                                } else if (!name.isEmpty()) {
                                    eventText = context.getString(R.string.event_earthquake_from_name, name);
                                } else if (!individualName.isEmpty()) {
                                    eventText = context.getString(R.string.event_earthquake_from_ind, individualName);
                                } else {
                                    eventText = context.getString(R.string.event_earthquake);
                                }
                                break;
                            case 1108:
                                if (!organizationName.isEmpty()) {
                                    eventText = context.getString(R.string.event_famine_from_org, organizationName);
                                } else if (!name.isEmpty()) {
                                    eventText = context.getString(R.string.event_famine_from_name, name);
                                } else if (!individualName.isEmpty()) {
                                    eventText = context.getString(R.string.event_famine_from_ind, individualName);
                                } else {
                                    eventText = context.getString(R.string.event_famine);
                                }
                                break;
                            case 1109:
                                if (!organizationName.isEmpty()) {
                                    eventText = context.getString(R.string.event_flood_watch_from_org, organizationName);
                                } else if (!name.isEmpty()) {
                                    eventText = context.getString(R.string.event_flood_watch_from_name, name);
                                } else if (!individualName.isEmpty()) {
                                    eventText = context.getString(R.string.event_flood_watch_from_ind, individualName);
                                } else {
                                    eventText = context.getString(R.string.event_flood_watch);
                                }
                                // Flood watch appends event_snow_ice_prepare, the same text as
                                // 1012, after the blank line.
                                eventText = eventText + "\n\n";
                                eventText = eventText + context.getString(R.string.event_snow_ice_prepare);
                                break;
                            case 1110:
                                if (!organizationName.isEmpty()) {
                                    eventText = context.getString(R.string.event_flash_flood_from_org, organizationName);
                                } else if (!name.isEmpty()) {
                                    eventText = context.getString(R.string.event_flash_flood_from_name, name);
                                } else if (!individualName.isEmpty()) {
                                    eventText = context.getString(R.string.event_flash_flood_from_ind, individualName);
                                } else {
                                    eventText = context.getString(R.string.event_flash_flood);
                                }
                                // Flash flood appends event_hurricane_prepare, the same text as
                                // 1010, after the blank line.
                                eventText = eventText + "\n\n";
                                eventText = eventText + context.getString(R.string.event_hurricane_prepare);
                                break;
                            // Tornado, like 1003, gives empty text when only ind_name is set.
                            case 1111:
                                if (!organizationName.isEmpty()) {
                                    eventText = context.getString(R.string.event_tornado_from_org, organizationName);
                                } else if (!name.isEmpty()) {
                                    eventText = context.getString(R.string.event_tornado_from_name, name);
                                } else if (!individualName.isEmpty()) {
                                    eventText = "";
                                } else {
                                    eventText = context.getString(R.string.event_tornado);
                                }
                                break;
                            case 1112:
                                if (!organizationName.isEmpty()) {
                                    eventText = context.getString(R.string.event_heat_wave_from_org, organizationName);
                                } else if (!name.isEmpty()) {
                                    eventText = context.getString(R.string.event_heat_wave_from_name, name);
                                } else if (!individualName.isEmpty()) {
                                    eventText = context.getString(R.string.event_heat_wave_from_ind, individualName);
                                } else {
                                    eventText = context.getString(R.string.event_heat_wave);
                                }
                                break;
                            case 1113:
                                if (!organizationName.isEmpty()) {
                                    eventText = context.getString(R.string.event_hail_from_org, organizationName);
                                } else if (!name.isEmpty()) {
                                    eventText = context.getString(R.string.event_hail_from_name, name);
                                } else if (!individualName.isEmpty()) {
                                    eventText = context.getString(R.string.event_hail_from_ind, individualName);
                                } else {
                                    eventText = context.getString(R.string.event_hail);
                                }
                                break;
                            case 1114:
                                if (!organizationName.isEmpty()) {
                                    eventText = context.getString(R.string.event_hurricane_watch_from_org, organizationName);
                                } else if (!name.isEmpty()) {
                                    eventText = context.getString(R.string.event_hurricane_watch_from_name, name);
                                } else if (!individualName.isEmpty()) {
                                    eventText = context.getString(R.string.event_hurricane_watch_from_ind, individualName);
                                } else {
                                    eventText = context.getString(R.string.event_hurricane_watch);
                                }
                                // Hurricane watch and hurricane warning (1115) both append
                                // event_hurricane_watch_prepare rather than the
                                // event_hurricane_prepare used by 1010.
                                eventText = eventText + "\n\n";
                                eventText = eventText + context.getString(R.string.event_hurricane_watch_prepare);
                                break;
                            case 1115:
                                if (!organizationName.isEmpty()) {
                                    eventText = context.getString(R.string.event_hurricane_warning_from_org, organizationName);
                                } else if (!name.isEmpty()) {
                                    eventText = context.getString(R.string.event_hurricane_warning_from_name, name);
                                } else if (!individualName.isEmpty()) {
                                    eventText = context.getString(R.string.event_hurricane_warning_from_ind, individualName);
                                } else {
                                    eventText = context.getString(R.string.event_hurricane_warning);
                                }
                                eventText = eventText + "\n\n";
                                eventText = eventText + context.getString(R.string.event_hurricane_watch_prepare);
                                break;
                            // Wildfire strings take a second format argument, the app name from
                            // Branding, after the source name. The generic variant takes only the
                            // app name.
                            case 1116:
                                if (!organizationName.isEmpty()) {
                                    eventText = context.getString(R.string.event_wildfires_from_org, organizationName, Branding.get(context).getAppName());
                                } else if (!name.isEmpty()) {
                                    eventText = context.getString(R.string.event_wildfires_from_name, name, Branding.get(context).getAppName());
                                } else if (!individualName.isEmpty()) {
                                    eventText = "";
                                } else {
                                    eventText = context.getString(R.string.event_wildfires, Branding.get(context).getAppName());
                                }
                                break;
                        }

                        // Each result is built from its own item JSON plus the chosen text. If
                        // this throws, the catch skips the item and nothing is added for it.
                        SpecialEventResult result = new SpecialEventResult(context, resultJsonObject, eventText);
                        mResults.add(result);
                    } catch (Exception ignored) {
                    }
                }
            }

            //date (only if non-zero)
            if (jsonObject.has("updated_date")) {
                // optLong with a 0 default turns a missing or non-numeric value into 0, which the
                // next check rejects.
                long unixTime = jsonObject.optLong("updated_date", 0L);
                if (unixTime > 0) {
                    // Date takes milliseconds since the epoch, so updated_date is read as
                    // milliseconds; for example, 86400000 gives one day after the epoch.
                    mUpdatedDate = new Date(unixTime);
                }
            }

            // Sorting runs after every item has been added, and also when the list is empty. The
            // order comes from Comparators.SpecialEventResultOrderComparator, not from the order
            // of agg_results.
            mResults.sort(Comparators.SpecialEventResultOrderComparator);
        }
    }

    /**
     * Returns the list itself, already sorted. It is empty when the payload was null or had no
     * usable items.
     */
    public List<SpecialEventResult> getResults() {
        return mResults;
    }

    /**
     * Null when the payload had no positive updated_date; see mUpdatedDate.
     */
    public Date getUpdatedDate() {
        return mUpdatedDate;
    }
}
