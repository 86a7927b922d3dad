package com.peldaria.qummute.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.peldaria.qummute.R;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.GraphicUtilities;
import com.peldaria.qummute.view.HTML;
import com.google.maps.internal.PolylineEncoding;
import com.google.maps.model.LatLng;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A trip with steps, polylines, totals, fare and departure time, built from a Google, OTP or
 * provider route JSON. Mode numbers used throughout: 1 drive, 2 walk, 3 bicycle, 4 transit, 5 call
 * and ride.
 */
public class Route implements Serializable
{
    public static final String TAG = "QM_Route";
    /**
     * Matches the first unsigned number in a duration string. It is transient, so it is not
     * written with the route.
     */
    private final transient Pattern durationPattern = Pattern.compile("\\d+(\\.\\d+)?");

    private List<RoutePolyline> mRoutePolylines;
    private List<Step> mSteps;
    private Location mOrigin;
    private Location mDestination;
    private double mDistance;
    private double mDuration;
    private TransitFare mFare;
    private TransitProvider mProvider;
    private Date mDepartTime;
    private String mSource;
    private transient SimpleDateFormat mDateFormat;

    public Route()
    {
        init();
    }

    /**
     * init() must run first, because saveRouteFromJSON clears the lists it creates.
     */
    public Route(Context context, JSONObject routeJSON, Location origin, Location destination)
    {
        this.init();

        saveRouteFromJSON(context, routeJSON, origin, destination);
    }

    /**
     * Resets every field to empty, with "google" as the default source. It also recreates the
     * transient date format, which is not serialized.
     */
    @SuppressLint("SimpleDateFormat")
    public void init()
    {
        mRoutePolylines = new ArrayList<>();
        mSteps = new ArrayList<>();
        mOrigin = null;
        mDestination = null;
        mDistance = 0;
        mDuration = 0;
        mFare = null;
        mProvider = null;
        mDepartTime = null;

        // Set default source to Google
        mSource = "google";

        // Initialize reusable SimpleDateFormat for ISO 8601 parsing
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        // The 'Z' in the pattern is matched as a literal, not parsed as a zone. Setting UTC here
        // is what makes the parsed Date correct.
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Replaces the route's data from one JSON route. Its "source" value, compared without case,
     * selects the OTP or Google parser or a provider route; any other value marks the source as
     * "unknown". Without a "source" key nothing is parsed and mSource keeps its previous value.
     * Fare, provider and source are not reset here, so they keep earlier values unless a branch
     * replaces them. Provider and unknown routes end with no steps, zero totals and no polylines.
     */
    public void saveRouteFromJSON(Context context, JSONObject routeJSON, Location origin, Location destination)
    {
        // Here, we clear the data before adding more data
        mRoutePolylines.clear();
        mSteps.clear();
        mOrigin = null;
        mDestination = null;
        mDistance = 0;
        mDuration = 0;

        // Reset the route depart time
        mDepartTime = null;

        // Parse step data into an object that we can pass back
        ParsedRoute parsedRoute = new ParsedRoute();

        // Set the route source, identify the JSON object then
        // parse accordingly.
        if (routeJSON.has("source"))
        {
            String routeSource = routeJSON.optString("source");
            if (routeSource.equalsIgnoreCase("otp"))
            {
                parsedRoute = parseOTPRoute(context, routeJSON);
            }
            else if (routeSource.equalsIgnoreCase("google"))
            {
                parsedRoute = parseGoogleRoute(context, routeJSON);
            }
            else if (routeSource.equalsIgnoreCase("provider"))
            {
                // Provider routes produce no steps, so everything below leaves them empty.
                mSource = "provider";

                // Create a new TransitProvider object
                TransitProvider provider = new TransitProvider();
                provider.saveTransitProviderFromJSONObject(routeJSON);
                mProvider = provider;
            }
            else
            {
                mSource = "unknown";
            }
        }

        // Only overwrite this data if we have steps
        if (!parsedRoute.getSteps().isEmpty())
        {
            if (origin != null)
            {
                mOrigin = origin;
                // The origin text goes in front of the first step's existing instructions,
                // separated by a space.
                parsedRoute.getSteps().get(0).setInstructions(context.getString(R.string.route_origin_instructions, origin.displayName()) + " " + parsedRoute.getSteps().get(0).getInstructions());
            }

            if (destination != null)
            {
                // Set the route's destination
                mDestination = destination;

                // Create and add the end of route step to the steps list
                Step step = new Step(context);
                step.setInstructions(context.getString(R.string.route_destination_instructions, destination.displayName()));
                step.setManeuver("end");
                parsedRoute.getSteps().add(step);
            }
        }

        // Change the step instructions on transit to indicate the stop then arrive
        if (parsedRoute.getSteps().size() > 2)
        {
            int stepSize = parsedRoute.getSteps().size();
            // The loop covers indices 1 to size - 2. It skips the first step, which carries the
            // origin text, and the last step, which is the end step whenever a destination was
            // given. With 5 steps, steps 1, 2 and 3 are updated.
            for (int i = 1; i < stepSize - 1; i++)
            {
                String stop;
                // The prefix names the stop where the previous step arrives, so it is added only
                // when that step recorded an arrival stop.
                if (!parsedRoute.getSteps().get(i - 1).getTransitLineArrivalStopName().isEmpty())
                {
                    stop = context.getString(R.string.route_step_instruction_transit_arrive, parsedRoute.getSteps().get(i - 1).getTransitLineArrivalStopName());

                    // Add the step instruction to a string and replace the step's instruction
                    String stepNewInstructions = stop + " " + parsedRoute.getSteps().get(i).getInstructions();
                    parsedRoute.getSteps().get(i).setInstructions(stepNewInstructions);
                }

                // If this is a transit step (mode 4), add the number of stops to the instruction
                if (parsedRoute.getSteps().get(i).getMode() == 4
                    && parsedRoute.getSteps().get(i).getTransitLineNumberOfStops() > 0)
                {
                    // Determine whether the step should indicate stops or stop for singular or plural
                    String numberStopsInstruction;
                    // The stop-count format wraps the instruction, which may already carry the
                    // arrival prefix, so the prefix must be applied first. One stop uses the
                    // singular string; two or more use the count string.
                    if (parsedRoute.getSteps().get(i).getTransitLineNumberOfStops() == 1)
                    {
                        numberStopsInstruction = context.getString(R.string.route_step_instruction_transit_line_one_stop,
                                parsedRoute.getSteps().get(i).getInstructions());
                        parsedRoute.getSteps().get(i).setInstructions(numberStopsInstruction);
                    }
                    else
                    {
                        numberStopsInstruction = context.getString(R.string.route_step_instruction_transit_line_num_stops,
                                parsedRoute.getSteps().get(i).getInstructions(),
                                String.valueOf(parsedRoute.getSteps().get(i).getTransitLineNumberOfStops()));

                        parsedRoute.getSteps().get(i).setInstructions(numberStopsInstruction);
                    }
                }
            }
        }

        // Set the route polylines only if the route length is less than
        // 500 miles, otherwise don't display anything in the map view as
        // this really only helps with route tracking.
        double distanceInMiles = parsedRoute.getTotalDistance() * 0.000621371;
        // Distances are in meters, and 0.000621371 converts to miles. The 500 mile limit is about
        // 804,672 m. Longer routes keep their steps and totals but get no polylines.
        if (distanceInMiles < 500)
        {
            mRoutePolylines = parsedRoute.getRoutePolylines();
        }
        else
        {
            // This clears the Route's own list, which was already emptied above, so a long route
            // ends with an empty list rather than the parsed one.
            mRoutePolylines.clear();
        }

        mSteps = parsedRoute.getSteps();
        mDistance = parsedRoute.getTotalDistance();
        mDuration = parsedRoute.getTotalDuration();
        mDepartTime = parsedRoute.getDepartTime();
    }

    /**
     * Parses the route JSON with camelCase keys such as distanceMeters and staticDuration into a
     * ParsedRoute. It also sets mSource and, when localized text exists, mFare on this Route. A
     * failing step is logged and dropped alone; a failure outside the step loop skips the rest of
     * that leg.
     */
    public ParsedRoute parseGoogleRoute(Context context, JSONObject routeJSON)
    {
        ParsedRoute parsedRoute = new ParsedRoute();

        // Parse the next JSONArray as a route
        mSource = "google";

        // Retrieve transitFare from localizedValues
        JSONObject localizedValues = routeJSON.optJSONObject("localizedValues");
        if (localizedValues != null)
        {
            String transitFareText = WebService.optString(localizedValues, "transitFare");
            if (transitFareText != null && !transitFareText.isEmpty())
            {
                // Only localized text is available in this format, so the numeric value is 0.
                mFare = new TransitFare(transitFareText, 0);
            }
        }

        // Get legs array
        JSONArray legsArray = routeJSON.optJSONArray("legs");

        // Make sure we have legs
        if (legsArray != null && legsArray.length() > 0)
        {
            // Iterate through the legs
            for (int legCount = 0; legCount < legsArray.length(); legCount++)
            {
                try
                {
                    // Get this leg
                    JSONObject leg = legsArray.getJSONObject(legCount);

                    // Update the route distance
                    double meters = leg.optDouble("distanceMeters", 0);
                    // Leg distances are summed across legs, and a missing distanceMeters adds 0.
                    double newDistanceTotal = parsedRoute.getTotalDistance() + meters;
                    parsedRoute.setTotalDistance(newDistanceTotal);

                    // Update route duration using regex to extract seconds from format like "2325s"
                    String duration = WebService.optString(leg, "staticDuration");
                    // find() takes the first number in the text: "2325s" gives 2325 and "12.5s"
                    // gives 12.5. Without a number, the leg adds no duration.
                    Matcher m = durationPattern.matcher(duration);
                    if (m.find())
                    {
                        double totalSeconds = Double.parseDouble(m.group());
                        parsedRoute.setTotalDuration(parsedRoute.getTotalDuration() + totalSeconds);
                    }

                    // Steps of earlier legs already sit at the front of the list
                    int legStepOffset = parsedRoute.getSteps().size();

                    // Get route steps for this leg
                    JSONArray stepsArray = leg.optJSONArray("steps");
                    if (stepsArray != null && stepsArray.length() > 0)
                    {
                        // Set once a step's transit line colors have been adjusted
                        boolean transitLineTextColorUpdated = false;

                        // Loop through leg's steps
                        for (int i = 0; i < stepsArray.length(); i++)
                        {
                            try
                            {
                                // Get this step
                                JSONObject stepTemp = stepsArray.getJSONObject(i);

                                // This is our step object for each route step
                                Step step = new Step(context);

                                // Get the navigationInstruction object
                                JSONObject navInstruction = stepTemp.optJSONObject("navigationInstruction");
                                if (navInstruction != null)
                                {
                                    // Get the instruction
                                    String instructions = WebService.optString(navInstruction, "instructions");
                                    if (instructions != null && !instructions.isEmpty())
                                    {
                                        // Remove extra HTML from web API response
                                        instructions = cleanGoogleHTMLInstructions(instructions);
                                        step.setInstructions(instructions);

                                        // Get the maneuver
                                        String maneuver = WebService.optString(navInstruction, "maneuver");
                                        if (maneuver != null && !maneuver.isEmpty())
                                        {
                                            // Replace underscore(s) with hyphens and lowercase
                                            maneuver = maneuver.replace("_", "-").toLowerCase();
                                            step.setManeuver(maneuver);
                                        }
                                    }
                                }

                                // Get this distance
                                step.setDistance(stepTemp.optDouble("distanceMeters", 0));

                                // De-serialize duration
                                String stringDuration = WebService.optString(stepTemp, "staticDuration");
                                // Same extraction as for the leg. A step without a number keeps
                                // its default duration.
                                Matcher matcher = durationPattern.matcher(stringDuration);
                                if (matcher.find())
                                {
                                    step.setDuration(Double.parseDouble(matcher.group()));
                                }

                                String travelModeText = WebService.optString(stepTemp, "travelMode");
                                if (travelModeText != null)
                                {
                                    if (!travelModeText.isEmpty())
                                    {
                                        // Determine what travel mode this step uses
                                        switch (travelModeText.toUpperCase())
                                        {
                                            case "BICYCLE":
                                                step.setMode(3);
                                                break;
                                            case "WALK":
                                                step.setMode(2);
                                                break;
                                            case "DRIVE":
                                                step.setMode(1);
                                                break;
                                            case "TRANSIT":
                                                step.setMode(4);

                                                JSONObject transitDetails = stepTemp.optJSONObject("transitDetails");
                                                if (transitDetails != null)
                                                {
                                                    // Get transit trip's short name (number)
                                                    String tripShortName = WebService.optString(transitDetails, "tripShortText");
                                                    if (tripShortName != null && !tripShortName.isEmpty())
                                                    {
                                                        step.setTransitTripShortName(tripShortName);
                                                    }

                                                    // Get the transit line
                                                    JSONObject transitLine = transitDetails.optJSONObject("transitLine");
                                                    if (transitLine != null)
                                                    {
                                                        // Get the transit line's short name
                                                        String nameShort = WebService.optString(transitLine, "nameShort");
                                                        if (nameShort != null && !nameShort.isEmpty())
                                                        {
                                                            step.setTransitLineName(nameShort);
                                                        }

                                                        // Get the name which represents the transit line's long name
                                                        String nameLong = WebService.optString(transitLine, "name");
                                                        if (nameLong != null && !nameLong.isEmpty())
                                                        {
                                                            // Include the name if a short name actually exists else just set the name
                                                            if (step.getTransitLineName() != null && !step.getTransitLineName().isEmpty())
                                                            {
                                                                // A short name of "42" with a name of "Downtown"
                                                                // gives "42 - Downtown".
                                                                nameLong = step.getTransitLineName() + " - " + nameLong;
                                                            }
                                                            step.setTransitLineLongName(nameLong);
                                                        }

                                                        // Make sure we have populated the transit names
                                                        if (step.getTransitLineLongName().isEmpty() && !step.getTransitLineName().isEmpty())
                                                        {
                                                            // Set the transit line long name
                                                            step.setTransitLineLongName(step.getTransitLineName());
                                                        }
                                                        else if (step.getTransitLineName().isEmpty() && !step.getTransitLineLongName().isEmpty())
                                                        {
                                                            // Set the transit line short name
                                                            step.setTransitLineName(step.getTransitLineLongName());
                                                        }

                                                        // Set the transit line's text color
                                                        String transitLineColorString = WebService.optString(transitLine, "textColor");
                                                        if (transitLineColorString != null && !transitLineColorString.isEmpty())
                                                        {
                                                            // Parsed before the line color because the
                                                            // adjustment takes the current text color as input.
                                                            step.setTransitLineTextColor(Color.parseColor(transitLineColorString));
                                                        }

                                                        // Get the transit line's color
                                                        String transitLineColor = WebService.optString(transitLine, "color");
                                                        if (transitLineColor != null && !transitLineColor.isEmpty())
                                                        {
                                                            int color = Color.parseColor(transitLineColor);
                                                            TransitLineColors transitLineColors = adjustTransitLineColor(
                                                                    context, new TransitLineColors(color, step.getTransitLineTextColor()));

                                                            // Update the transit line's text and fill colors
                                                            step.setTransitLineTextColor(transitLineColors.getTextColor());
                                                            step.setTransitLineColor(transitLineColors.getLineColor());

                                                            // Set a flag indicating we have updated the colors so we don't
                                                            // have to do it again
                                                            transitLineTextColorUpdated = true;
                                                        }

                                                        // Transit Line Agency Name
                                                        JSONArray agenciesArray = transitLine.optJSONArray("agencies");
                                                        if (agenciesArray != null && agenciesArray.length() > 0)
                                                        {
                                                            try
                                                            {
                                                                // Only the first agency is used.
                                                                JSONObject agency = agenciesArray.getJSONObject(0);
                                                                String agencyName = WebService.optString(agency, "name");
                                                                if (agencyName != null && !agencyName.isEmpty())
                                                                {
                                                                    step.setTransitLineAgencyName(agencyName);

                                                                    // Let's record the agency's website URL
                                                                    String agencyUrl = WebService.optString(agency, "uri");
                                                                    if (agencyUrl != null && !agencyUrl.isEmpty())
                                                                    {
                                                                        step.setTransitLineAgencyWebsite(agencyUrl);
                                                                    }
                                                                }
                                                            }
                                                            catch (Exception e)
                                                            {
                                                                Log.e(TAG, "saveRouteFromJSON: Error parsing Google transit agencies");
                                                            }
                                                        }

                                                        // Get the number of transit stops
                                                        int numberOfStops = transitDetails.optInt("stopCount", 0);
                                                        // A zero or missing stopCount leaves the step's
                                                        // count untouched.
                                                        if (numberOfStops > 0)
                                                        {
                                                            step.setTransitLineNumberOfStops(numberOfStops);
                                                        }

                                                        // Get stop details for departure time and arrival stop
                                                        JSONObject stopDetails = transitDetails.optJSONObject("stopDetails");
                                                        if (stopDetails != null)
                                                        {
                                                            // Get the departure time
                                                            String departTimeString = WebService.optString(stopDetails, "departureTime");
                                                            if (departTimeString != null && !departTimeString.isEmpty())
                                                            {
                                                                // Parse the ISO 8601 timestamp
                                                                Date departureTime = mDateFormat.parse(departTimeString);
                                                                step.setDepartTime(departureTime);
                                                            }

                                                            // Get the arrival stop
                                                            JSONObject arrivalStop = stopDetails.optJSONObject("arrivalStop");
                                                            if (arrivalStop != null)
                                                            {
                                                                String arrivalStopName = WebService.optString(arrivalStop, "name");
                                                                if (arrivalStopName != null && !arrivalStopName.isEmpty())
                                                                {
                                                                    step.setTransitLineArrivalStopName(arrivalStopName);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                                if (!step.getTransitLineAgencyName().isEmpty())
                                                {
                                                    // Update the step's instructions at fetch time so that we don't
                                                    // do this over and over when simply displaying the route data
                                                    if (!step.getTransitLineLongName().isEmpty())
                                                    {
                                                        if (step.getTransitLineAgencyName().equals(step.getTransitLineLongName()))
                                                            step.setTransitLineLongName("" + ((char) 0x02) + step.getTransitLineLongName() + ((char) 0x03));

                                                        // Picks one of three formats: agency with long name
                                                        // and trip, agency with long name, or agency alone.
                                                        // The original instruction is passed with its first
                                                        // letter lowercased. Steps without an agency name
                                                        // keep their cleaned instruction.
                                                        if (!step.getTransitTripShortName().isEmpty())
                                                            step.setInstructions(context.getString(R.string.route_step_instruction_transit_line_long_agency_trip,
                                                                    step.getTransitLineAgencyName(), step.getTransitLineLongName(),
                                                                    step.getTransitTripShortName(), Format.get().lowercaseFirstLetter(step.getInstructions())));
                                                        else
                                                            step.setInstructions(context.getString(R.string.route_step_instruction_transit_line_long_agency,
                                                                    step.getTransitLineAgencyName(), step.getTransitLineLongName(),
                                                                    Format.get().lowercaseFirstLetter(step.getInstructions())));
                                                    }
                                                    else
                                                    {
                                                        step.setInstructions(context.getString(R.string.route_step_instruction_transit_line_agency,
                                                                step.getTransitLineAgencyName(), Format.get().lowercaseFirstLetter(step.getInstructions())));
                                                    }
                                                }
                                                break;
                                        }
                                    }
                                }

                                // Add this step to the route's steps
                                parsedRoute.getSteps().add(step);

                                // Get this route polyline
                                JSONObject polyline = stepTemp.optJSONObject("polyline");
                                if (polyline != null)
                                {
                                    String encodedPolyline = WebService.optString(polyline, "encodedPolyline");
                                    if (encodedPolyline != null && !encodedPolyline.isEmpty())
                                    {
                                        // Use Google's library to decode the polyline
                                        List<LatLng> polylines = PolylineEncoding.decode(encodedPolyline);
                                        if (!polylines.isEmpty())
                                        {
                                            // If we don't use a new ArrayList, we get a bunch of duplicates but use all the same data
                                            // instead of the associated values
                                            List<com.google.android.gms.maps.model.LatLng> mapViewLatLngs = new ArrayList<>();
                                            for (LatLng latitudeLongitude : polylines)
                                            {
                                                // Polylines require com.google.android.gms.maps.model.LatLng (not the same as just LatLng)
                                                mapViewLatLngs.add(new com.google.android.gms.maps.model.LatLng(
                                                        latitudeLongitude.lat, latitudeLongitude.lng));
                                            }

                                            // Only create a polyline if the step has a travel mode
                                            if (travelModeText != null && !travelModeText.isEmpty())
                                            {
                                                // Create a RoutePolyline object and populate it with relevant data
                                                RoutePolyline routePolyline = new RoutePolyline();
                                                routePolyline.setLatLngs(mapViewLatLngs);
                                                parsedRoute.setRoutePolyline(routePolyline);

                                                // Add this RoutePolyline to the route
                                                parsedRoute.getRoutePolylines().add(parsedRoute.getRoutePolyline());

                                                // Check if the walking step and set as such
                                                if (travelModeText.toUpperCase().equals("WALK"))
                                                {
                                                    parsedRoute.getRoutePolyline().setWalking(true);
                                                }
                                                else
                                                {
                                                    // Set the color of this step's route polyline
                                                    // using the transitDetails structure
                                                    JSONObject transitDetails = stepTemp.optJSONObject("transitDetails");
                                                    if (transitDetails != null)
                                                    {
                                                        JSONObject transitLine = transitDetails.optJSONObject("transitLine");
                                                        if (transitLine != null)
                                                        {
                                                            if (transitLineTextColorUpdated)
                                                            {
                                                                // Set the route line color
                                                                Step stepOfInterest = parsedRoute.getSteps().get(parsedRoute.getSteps().size() - 1);
                                                                parsedRoute.getRoutePolyline().setRouteFillColor(stepOfInterest.getTransitLineColor());
                                                                parsedRoute.getRoutePolyline().setRouteStrokeColor(GraphicUtilities.darkerColor(stepOfInterest.getTransitLineColor()));
                                                            }
                                                            else
                                                            {
                                                                String colorString = WebService.optString(transitLine, "color");
                                                                if (colorString != null && !colorString.isEmpty())
                                                                {
                                                                    int color = Color.parseColor(colorString);
                                                                    parsedRoute.getRoutePolyline().setRouteFillColor(color);
                                                                    parsedRoute.getRoutePolyline().setRouteStrokeColor(GraphicUtilities.darkerColor(color));
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                Log.e(TAG, "saveRouteFromJSON: Error parsing Google step");
                            }
                        }
                    }

                    // Parse stepsOverview for multiModalSegments to combine walking steps
                    try
                    {
                        JSONObject stepsOverview = leg.optJSONObject("stepsOverview");
                        if (stepsOverview != null)
                        {
                            JSONArray multiModalSegments = stepsOverview.optJSONArray("multiModalSegments");
                            if (multiModalSegments != null && multiModalSegments.length() > 0)
                            {
                                // Process multiModalSegments to identify walking segments that span multiple steps
                                List<Integer> stepsToRemove = new ArrayList<>();

                                for (int i = 0; i < multiModalSegments.length(); i++)
                                {
                                    JSONObject segment = multiModalSegments.optJSONObject(i);
                                    if (segment == null) continue;

                                    // Get step indices
                                    int stepStartIndex = segment.optInt("stepStartIndex");
                                    int stepEndIndex = segment.optInt("stepEndIndex");

                                    if (stepStartIndex < 0 || stepEndIndex < 0) continue;

                                    stepStartIndex += legStepOffset;
                                    stepEndIndex += legStepOffset;

                                    // Get the travel mode directly from the segment
                                    String segmentTravelMode = WebService.optString(segment, "travelMode");
                                    // Only walking segments are merged, and only the start index
                                    // is checked against the list size. Segments of any other mode
                                    // leave their steps untouched.
                                    if (stepStartIndex < parsedRoute.getSteps().size()
                                        && segmentTravelMode.equalsIgnoreCase("WALK"))
                                    {
                                        // Combine all steps within this walking segment
                                        Step firstStep = parsedRoute.getSteps().get(stepStartIndex);
                                        double totalDistance = 0;
                                        double totalDuration = 0;

                                        // First, collect all step data from stepStartIndex to stepEndIndex (inclusive)
                                        for (int j = stepStartIndex; j <= stepEndIndex; j++)
                                        {
                                            Step currentStep = parsedRoute.getSteps().get(j);
                                            totalDistance += currentStep.getDistance();
                                            totalDuration += currentStep.getDuration();
                                        }

                                        // Then update the first step with the totals
                                        firstStep.setDistance(totalDistance);
                                        firstStep.setDuration(totalDuration);

                                        // Get navigation instruction for the walking segment
                                        JSONObject navInstruction = segment.optJSONObject("navigationInstruction");
                                        if (navInstruction != null)
                                        {
                                            String instruction = WebService.optString(navInstruction, "instructions");
                                            // The segment's instruction replaces the merged step's
                                            // instruction as given, without
                                            // cleanGoogleHTMLInstructions.
                                            if (instruction != null && !instruction.isEmpty())
                                            {
                                                firstStep.setInstructions(instruction);
                                            }
                                        }

                                        // Mark steps 1-(stepEndIndex-stepStartIndex) for removal
                                        // Only mark steps after the first if there are any
                                        int stepsSpan = stepEndIndex - stepStartIndex;
                                        // A single-step segment has a span of 0. Nothing is
                                        // removed, and its totals equal its own values.
                                        if (stepsSpan > 0)
                                        {
                                            for (int j = stepStartIndex + 1; j <= stepEndIndex; j++)
                                            {
                                                stepsToRemove.add(j);
                                            }
                                        }
                                    }
                                }

                                // Remove steps in reverse order to maintain indices
                                if (!stepsToRemove.isEmpty())
                                {
                                    // Removal waits until every segment has been read, because
                                    // segment indices refer to positions before any merge. Sorting
                                    // from high to low keeps the lower indices valid while
                                    // removing. For a segment spanning steps 2 to 4, index 4 goes
                                    // before 3, and step 2 stays as the merged step.
                                    Collections.sort(stepsToRemove, Collections.reverseOrder());
                                    for (int index : stepsToRemove)
                                    {
                                        // Indices outside the current list are skipped instead of
                                        // throwing.
                                        if (index >= 0 && index < parsedRoute.getSteps().size())
                                        {
                                            parsedRoute.getSteps().remove(index);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "saveRouteFromJSON: Error parsing Google leg");
                    }
                }
                catch (Exception e)
                {
                    Log.e(TAG, "saveRouteFromJSON: Error parsing Google leg");
                }
            }
        }

        // Get the departure time of this route if we have steps with it and update the other step departures
        double stepDuration = 0.00;
        Date departTime = null;
        // The route's departure is the first dated transit departure moved back by the time spent
        // on the non-transit steps before it. Walks of 300 s and 120 s followed by a transit step
        // departing at T give a route departure of T minus 420 s. A transit step without a depart
        // time adds nothing to the sum and does not stop the search. Without any dated transit
        // step, departTime stays null and no step times are filled in.
        for (Step step : parsedRoute.getSteps())
        {
            // Mode 4 is transit
            if (step.getMode() != 4)
            {
                stepDuration = stepDuration + step.getDuration();
            }
            else
            {
                // Google does not include a departure time for the walking directions so if we have a transit step
                // We calculate based on where the step's departure before the duration of that step occurs
                if (step.getDepartTime() != null)
                {
                    departTime = Calendar.get().dateSecondsBefore((long)stepDuration, step.getDepartTime());
                    break;
                }
            }
        }

        // As long as we have a departure time, update the remaining steps accordingly
        if (departTime != null)
        {
            long nextStepDepartTime = departTime.getTime();
            for (Step step : parsedRoute.getSteps())
            {
                if (step.getDepartTime() == null)
                {
                    // Mode 2 is walking
                    if (step.getMode() == 2)
                    {
                        step.setDepartTime(new Date(nextStepDepartTime));
                    }
                }
                else
                {
                    nextStepDepartTime = step.getDepartTime().getTime();
                }
                // Every step advances the running clock by its duration with the fraction dropped,
                // so a 90.7 s step adds 90,000 ms. A step with its own depart time first resets
                // the clock to that time. Only walking steps without a time receive the running
                // value; other undated steps are skipped but still add their duration.
                nextStepDepartTime = nextStepDepartTime + (((long)step.getDuration()) * 1000);
            }

            // Make sure we set this route's depart time
            parsedRoute.setDepartTime(departTime);
        }

        // Return the route object
        return parsedRoute;
    }

    /**
     * Parses the older JSON format with snake_case keys, where distances and durations are objects
     * holding a numeric "value". It also sets mSource and, when fare text exists, mFare on this
     * Route. Only the first leg supplies the route departure time. Steps without html_instructions
     * are not appended, but their polyline is still drawn.
     */
    public ParsedRoute parseGoogleDirections(Context context, JSONObject routeJSON)
    {
        ParsedRoute parsedRoute = new ParsedRoute();

        // Parse the next JSONArray as a route
        mSource = "google";

        // Retrieve fare
        JSONObject fare = routeJSON.optJSONObject("fare");
        if (fare != null)
        {
            String fareString = WebService.optString(fare, "text");
            if (fareString != null && !fareString.isEmpty())
            {
                double value = fare.optDouble("value", 0);
                // A negative fare value is clamped to 0.
                value = value < 0 ? 0 : value;
                mFare = new TransitFare(fareString, value);
            }
        }

        JSONArray legsArray = routeJSON.optJSONArray("legs");

        // Make sure we have legs
        if (legsArray != null && legsArray.length() > 0)
        {
            // Iterate through the legs
            for (int legCount = 0; legCount < legsArray.length(); legCount++)
            {
                try
                {
                    JSONObject legTemp = legsArray.getJSONObject(legCount);

                    // Update the route distance
                    JSONObject legDistance = legTemp.optJSONObject("distance");
                    if (legDistance != null)
                    {
                        double meters = legDistance.optDouble("value", 0);
                        // Non-positive leg distances and durations are ignored rather than
                        // subtracted.
                        if (meters > 0)
                        {
                            double newDistanceTotal = parsedRoute.getTotalDistance() + meters;
                            parsedRoute.setTotalDistance(newDistanceTotal);
                        }
                    }

                    // Update route duration
                    JSONObject duration = legTemp.optJSONObject("duration");
                    if (duration != null)
                    {
                        double totalSeconds = duration.optDouble("value", 0);
                        if (totalSeconds > 0)
                        {
                            double newDurationTotal = parsedRoute.getTotalDuration() + totalSeconds;
                            parsedRoute.setTotalDuration(newDurationTotal);
                        }
                    }

                    // Get the departure time of the first leg of the route
                    if (legCount == 0)
                    {
                        JSONObject departTimeJSON = legTemp.optJSONObject("departure_time");
                        if (departTimeJSON != null)
                        {
                            // Google Directions times are epoch seconds, so multiplying by 1000
                            // gives Date milliseconds.
                            long departTime = departTimeJSON.optLong("value") * 1000;

                            // Save the route's departure time
                            if (departTime > 0)
                            {
                                parsedRoute.setDepartTime(new Date(departTime));
                            }
                        }
                    }

                    // Get route steps
                    JSONArray stepsArray = legTemp.optJSONArray("steps");

                    // Make sure we have steps
                    if (stepsArray != null && stepsArray.length() > 0)
                    {
                        boolean transitLineTextColorUpdated = false;

                        // Iterate through the steps JSONArray
                        for (int i = 0; i < stepsArray.length(); i++)
                        {
                            // Catch any JSON parsing errors so that we can let the world know what we are up to
                            try
                            {
                                JSONObject stepTemp = stepsArray.getJSONObject(i);
                                String htmlInstructions = WebService.optString(stepTemp, "html_instructions");
                                if (htmlInstructions != null && !htmlInstructions.isEmpty())
                                {
                                    // Create new step
                                    Step step = new Step(context);

                                    // The Google Maps API gives HTML within the instructions that we need to remove
                                    htmlInstructions = cleanGoogleHTMLInstructions(htmlInstructions);

                                    // Assign this instruction
                                    step.setInstructions(htmlInstructions);

                                    // Maneuver info (if it exists)
                                    String maneuver = WebService.optString(stepTemp, "maneuver");
                                    if (maneuver != null && !maneuver.isEmpty())
                                    {
                                        step.setManeuver(maneuver);
                                    }

                                    // Get this distance
                                    JSONObject distance = stepTemp.optJSONObject("distance");
                                    if (distance != null)
                                    {
                                        double meters = distance.optDouble("value", 0);
                                        if (meters > 0)
                                        {
                                            step.setDistance(meters);
                                        }
                                    }

                                    // Get this duration
                                    JSONObject stepDuration = stepTemp.optJSONObject("duration");
                                    if (stepDuration != null)
                                    {
                                        double totalSeconds = stepDuration.optDouble("value", 0);

                                        if (totalSeconds > 0)
                                        {
                                            step.setDuration(totalSeconds);
                                        }
                                    }

                                    // Update step depart time
                                    if (parsedRoute.getDepartTime() != null)
                                    {
                                        // Step times chain from the route departure. The first
                                        // step takes it, and each later step takes the previous
                                        // step's time plus its duration: a step at T lasting 90 s
                                        // makes the next one start at T + 90,000 ms. Nothing is
                                        // set if the previous step has no time.
                                        if (parsedRoute.getSteps().isEmpty())
                                        {
                                            step.setDepartTime(parsedRoute.getDepartTime());
                                        }
                                        else
                                        {
                                            Step previousStep = parsedRoute.getSteps().get(parsedRoute.getSteps().size() - 1);
                                            if (previousStep.getDepartTime() != null)
                                            {
                                                long departTimeMS = previousStep.getDepartTime().getTime() + (long)(previousStep.getDuration() * 1000);
                                                step.setDepartTime(new Date(departTimeMS));
                                            }
                                        }
                                    }

                                    // Get steps within steps
                                    JSONArray innerStepsArray = stepTemp.optJSONArray("steps");

                                    // Make sure we have steps
                                    if (innerStepsArray != null && innerStepsArray.length() > 0)
                                    {
                                        // Iterate through the inner steps JSONArray
                                        for (int j = 0; j < innerStepsArray.length(); j++)
                                        {
                                            // Catch any JSON parsing errors so that we can let the world know what we are up to
                                            try
                                            {
                                                JSONObject innerStepTemp = innerStepsArray.getJSONObject(j);
                                                if (innerStepTemp != null)
                                                {
                                                    String innerHTMLInstructions = WebService.optString(innerStepTemp, "html_instructions");
                                                    // Inner steps keep only their cleaned instruction,
                                                    // with no distance, duration or mode.
                                                    if (innerHTMLInstructions != null && !innerHTMLInstructions.isEmpty())
                                                    {
                                                        // Create new inner step
                                                        Step innerStep = new Step(context);

                                                        // The Google Maps API gives HTML within the instructions that we need to remove
                                                        innerHTMLInstructions = cleanGoogleHTMLInstructions(innerHTMLInstructions);

                                                        // Assign this instruction
                                                        innerStep.setInstructions(innerHTMLInstructions);

                                                        // Add this step to the route's steps
                                                        step.getSteps().add(innerStep);
                                                    }
                                                }
                                            }
                                            catch (Exception e)
                                            {
                                                // Log info then continue analyzing the Google Maps API JSON
                                                Log.e(TAG, "saveRouteFromJSON: Error parsing Google inner step");
                                            }
                                        }
                                    }

                                    // Did we get a travel mode string
                                    String travelMode = WebService.optString(stepTemp, "travel_mode");
                                    if (travelMode != null && !travelMode.isEmpty())
                                    {
                                        // Determine what travel mode this step uses
                                        switch (travelMode.toUpperCase())
                                        {
                                            case "WALKING":
                                                step.setMode(2);
                                                break;
                                            case "BICYCLING":
                                                step.setMode(3);
                                                break;
                                            case "DRIVING":
                                                step.setMode(1);
                                                break;
                                            case "TRANSIT":
                                                step.setMode(4);

                                                // Get the step's transit details (sub object)
                                                JSONObject transitDetails = stepTemp.optJSONObject("transit_details");
                                                if (transitDetails != null)
                                                {
                                                    // Get transit trip's short name (number)
                                                    String tripShortName = WebService.optString(transitDetails, "trip_short_name");
                                                    if (tripShortName != null && !tripShortName.isEmpty())
                                                    {
                                                        step.setTransitTripShortName(tripShortName);
                                                    }

                                                    // Get the transit line (sub object)
                                                    JSONObject transitLine = transitDetails.optJSONObject("line");
                                                    if (transitLine != null)
                                                    {
                                                        // Get the transit line's short name
                                                        String shortName = WebService.optString(transitLine, "short_name");
                                                        if (shortName != null && !shortName.isEmpty())
                                                        {
                                                            step.setTransitLineName(shortName);
                                                        }

                                                        // Get the name which represents the transit line's long name
                                                        String name = WebService.optString(transitLine, "name");
                                                        if (name != null && !name.isEmpty())
                                                        {
                                                            // Include the name if a short name actually exists else just set the name
                                                            if (step.getTransitLineName() != null && !step.getTransitLineName().isEmpty())
                                                            {
                                                                name = step.getTransitLineName() + " - " + name;
                                                            }
                                                            step.setTransitLineLongName(name);
                                                        }

                                                        // Make sure we have populated the transit names
                                                        if (step.getTransitLineLongName().isEmpty() && !step.getTransitLineName().isEmpty())
                                                        {
                                                            // Set the transit line long name
                                                            step.setTransitLineLongName(step.getTransitLineName());
                                                        }
                                                        else if (step.getTransitLineName().isEmpty() && !step.getTransitLineLongName().isEmpty())
                                                        {
                                                            // Set the transit line short name
                                                            step.setTransitLineName(step.getTransitLineLongName());
                                                        }

                                                        // Set the transit line's text color
                                                        String transitLineColorString = WebService.optString(transitLine, "text_color");
                                                        if (transitLineColorString != null && !transitLineColorString.isEmpty())
                                                        {
                                                            step.setTransitLineTextColor(Color.parseColor(transitLineColorString));
                                                        }

                                                        // Get the transit line's color
                                                        String transitLineColor = WebService.optString(transitLine, "color");
                                                        if (transitLineColor != null && !transitLineColor.isEmpty())
                                                        {
                                                            int color = Color.parseColor(transitLineColor);
                                                            TransitLineColors transitLineColors = adjustTransitLineColor(
                                                                    context, new TransitLineColors(color, step.getTransitLineTextColor()));

                                                            // Update the transit line's text and fill colors
                                                            step.setTransitLineTextColor(transitLineColors.getTextColor());
                                                            step.setTransitLineColor(transitLineColors.getLineColor());

                                                            // Set a flag indicating we have updated the colors so we don't
                                                            // have to do it again
                                                            transitLineTextColorUpdated = true;
                                                        }

                                                        // Transit Line Agency Name
                                                        JSONArray agenciesArray = transitLine.optJSONArray("agencies");
                                                        if (agenciesArray != null && agenciesArray.length() > 0)
                                                        {
                                                            // Catch any JSON parsing errors so that we can let the world know what we are up to
                                                            try
                                                            {
                                                                JSONObject agency = agenciesArray.getJSONObject(0);
                                                                String agencyName = WebService.optString(agency, "name");
                                                                if (agencyName != null && !agencyName.isEmpty())
                                                                {
                                                                    step.setTransitLineAgencyName(agencyName);

                                                                    // Let's record the agency's website URL
                                                                    String agencyUrl = WebService.optString(agency, "url");
                                                                    if (agencyUrl != null && !agencyUrl.isEmpty())
                                                                    {
                                                                        step.setTransitLineAgencyWebsite(agencyUrl);
                                                                    }
                                                                }
                                                            }
                                                            catch (Exception e)
                                                            {
                                                                // Log info then continue analyzing the Google Maps API JSON
                                                                Log.e(TAG, "saveRouteFromJSON: Error parsing Google transit agencies");
                                                            }
                                                        }

                                                        // Get the transit's arrival stop (sub object)
                                                        JSONObject arrivalStop = transitDetails.optJSONObject("arrival_stop");
                                                        if (arrivalStop != null)
                                                        {
                                                            // Get the arrival stop name
                                                            String arrivalStopName = WebService.optString(arrivalStop, "name");
                                                            if (arrivalStopName != null && !arrivalStopName.isEmpty())
                                                            {
                                                                step.setTransitLineArrivalStopName(arrivalStopName);
                                                            }
                                                        }

                                                        // Get the number of transit stops
                                                        int numberOfStops = transitDetails.optInt("num_stops", 0);
                                                        if (numberOfStops > 0)
                                                        {
                                                            step.setTransitLineNumberOfStops(numberOfStops);
                                                        }

                                                        // Get the transit's departure time (sub object)
                                                        JSONObject departureTime = transitDetails.optJSONObject("departure_time");
                                                        if (departureTime != null)
                                                        {
                                                            // Get the transit's departure time if it exists
                                                            long departureTimeLong = departureTime.optLong("value", 0);
                                                            if (departureTimeLong > 0)
                                                            {
                                                                // Seconds to milliseconds, as for the leg departure.
                                                                step.setDepartTime(new Date(departureTimeLong * 1000));
                                                            }
                                                        }
                                                    }
                                                }

                                                if (!step.getTransitLineAgencyName().isEmpty())
                                                {
                                                    // Update the step's instructions at fetch time so that we don't
                                                    // do this over and over when simply displaying the route data
                                                    if (!step.getTransitLineLongName().isEmpty())
                                                    {
                                                        // Mark the long name when the transit line's long name and agency name are the same
                                                        if (step.getTransitLineAgencyName().equals(step.getTransitLineLongName()))
                                                            step.setTransitLineLongName("" + ((char)0x02) + step.getTransitLineLongName() + ((char)0x03));

                                                        if (!step.getTransitTripShortName().isEmpty())
                                                            step.setInstructions(context.getString(R.string.route_step_instruction_transit_line_long_agency_trip,
                                                                    step.getTransitLineAgencyName(), step.getTransitLineLongName(),
                                                                    step.getTransitTripShortName(), Format.get().lowercaseFirstLetter(step.getInstructions())));
                                                        else
                                                            step.setInstructions(context.getString(R.string.route_step_instruction_transit_line_long_agency,
                                                                    step.getTransitLineAgencyName(), step.getTransitLineLongName(),
                                                                    Format.get().lowercaseFirstLetter(step.getInstructions())));
                                                    }
                                                    else
                                                    {
                                                        step.setInstructions(context.getString(R.string.route_step_instruction_transit_line_agency,
                                                                step.getTransitLineAgencyName(), Format.get().lowercaseFirstLetter(step.getInstructions())));
                                                    }
                                                }
                                                break;
                                        }
                                    }

                                    // Add this step to the route's steps
                                    parsedRoute.getSteps().add(step);
                                }

                                // Get this route polyline
                                JSONObject overviewPolyline = stepTemp.optJSONObject("polyline");
                                if (overviewPolyline != null)
                                {
                                    String points = WebService.optString(overviewPolyline, "points");
                                    if (points != null && !points.isEmpty())
                                    {
                                        // Use Google's library to decode the polyline
                                        List<LatLng> polylines = PolylineEncoding.decode(points);
                                        if (!polylines.isEmpty())
                                        {
                                            // If we don't use a new ArrayList, we get a bunch of duplicates but use all the same data
                                            // instead of the associated values
                                            List<com.google.android.gms.maps.model.LatLng> mapViewLatLngs = new ArrayList<>();
                                            for (LatLng latitudeLongitude : polylines)
                                            {
                                                // Polylines require com.google.android.gms.maps.model.LatLng (not the same as just LatLng)
                                                mapViewLatLngs.add(new com.google.android.gms.maps.model.LatLng(
                                                        latitudeLongitude.lat, latitudeLongitude.lng));
                                            }

                                            // Get the step's travel mode
                                            String travelMode = WebService.optString(stepTemp, "travel_mode");
                                            // Without a travel mode the step gets no polyline.
                                            if (travelMode != null && !travelMode.isEmpty())
                                            {
                                                // Create a RoutePolyline object and populate it with relevant data
                                                RoutePolyline routePolyline = new RoutePolyline();
                                                routePolyline.setLatLngs(mapViewLatLngs);
                                                parsedRoute.setRoutePolyline(routePolyline);

                                                // Add this RoutePolyline to the route
                                                parsedRoute.getRoutePolylines().add(parsedRoute.getRoutePolyline());

                                                // Check if the walking step and set as such
                                                if (travelMode.toUpperCase().equals("WALKING"))
                                                {
                                                    parsedRoute.getRoutePolyline().setWalking(true);
                                                }
                                                else
                                                {
                                                    // Set the color of this step's route polyline
                                                    JSONObject transitDetails = stepTemp.optJSONObject("transit_details");
                                                    if (transitDetails != null)
                                                    {
                                                        JSONObject transitLine = transitDetails.optJSONObject("line");
                                                        if (transitLine != null)
                                                        {
                                                            if (transitLineTextColorUpdated)
                                                            {
                                                                // Set the route line color
                                                                Step stepOfInterest = parsedRoute.getSteps().get(parsedRoute.getSteps().size() - 1);
                                                                parsedRoute.getRoutePolyline().setRouteFillColor(stepOfInterest.getTransitLineColor());
                                                                parsedRoute.getRoutePolyline().setRouteStrokeColor(GraphicUtilities.darkerColor(stepOfInterest.getTransitLineColor()));
                                                            }
                                                            else
                                                            {
                                                                String colorString = WebService.optString(transitLine, "color");
                                                                if (colorString != null && !colorString.isEmpty())
                                                                {
                                                                    int color = Color.parseColor(colorString);
                                                                    parsedRoute.getRoutePolyline().setRouteFillColor(color);
                                                                    parsedRoute.getRoutePolyline().setRouteStrokeColor(GraphicUtilities.darkerColor(color));
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                // Log info then continue analyzing the Google Maps API JSON
                                Log.e(TAG, "saveRouteFromJSON: Error parsing Google step");
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // Log info then continue analyzing the Google Maps API JSON
                    Log.e(TAG, "saveRouteFromJSON: Error parsing Google leg");
                }
            }
        }
        return parsedRoute;
    }

    /**
     * Parses an OTP itinerary, building one step per leg unless a leg is merged into the previous
     * one. It also sets mSource and, for USD fares, mFare on this Route. OTP gives no
     * instructions, so they are built from agency, line, headsign and stop names. A failing leg is
     * logged and dropped alone.
     */
    public ParsedRoute parseOTPRoute(Context context, JSONObject routeJSON)
    {
        ParsedRoute parsedRoute = new ParsedRoute();

        // Set the route source and parse
        mSource = "otp";

        // Retrieve fare
        JSONObject fare = routeJSON.optJSONObject("fare");
        if (fare != null)
        {
            JSONObject innerFare = fare.optJSONObject("fare");
            if (innerFare != null)
            {
                JSONObject regular = innerFare.optJSONObject("regular");
                if (regular != null)
                {
                    JSONObject currency = regular.optJSONObject("currency");
                    if (currency != null)
                    {
                        String currencyCode = WebService.optString(currency, "currency");
                        if (currencyCode != null && currencyCode.equalsIgnoreCase("USD"))
                        {
                            if (regular.has("cents"))
                            {
                                // Fares are read only for USD with a "cents" key. 275 cents gives
                                // 2.75 dollars, and a negative amount is clamped to 0 before
                                // formatting.
                                double cents = regular.optDouble("cents", 0);
                                cents = cents < 0 ? 0 : cents;
                                double dollarAmount = cents / 100;
                                String fareString = Format.get().moneyDollarsCents(dollarAmount);
                                mFare = new TransitFare(fareString, dollarAmount);
                            }
                        }
                    }
                }
            }
        }

        // Get the departure time of the first leg of the route
        long startTime = routeJSON.optLong("startTime", 0);

        if (startTime > 0)
        {
            // Set the route departure time
            parsedRoute.setDepartTime(new Date(startTime));

            // Get the route end time
            long endTime = routeJSON.optLong("endTime", 0);
            if (endTime > 0)
            {
                // Update route duration using end and start times from OTP (unix epochs), divide by one thousand
                // to convert to seconds
                double totalSeconds = ((double)(endTime - startTime)) / 1000.000;
                parsedRoute.setTotalDuration(totalSeconds);
            }
        }

        // Get route legs
        JSONArray legsArray = routeJSON.optJSONArray("legs");

        // Make sure we have legs
        if (legsArray != null && legsArray.length() > 0)
        {
            // Iterate through the legs
            for (int legCount = 0; legCount < legsArray.length(); legCount++)
            {
                // Catch any JSON parsing errors so that we can let the world know what we are up to
                try
                {
                    JSONObject legTemp = legsArray.getJSONObject(legCount);

                    // Create new step
                    Step step = new Step(context);

                    // The OTP APIs do not include the instructions so we'll just build something up
                    String instructions = "";

                    // Determine if the OTP route includes interlining / transfer
                    boolean interlinesWithPreviousLeg = legTemp.optBoolean("interlineWithPreviousLeg", false);

                    // Get the length of this step
                    double distance = legTemp.optDouble("distance", 0);
                    // A non-positive distance is neither stored on the step nor added to the route
                    // total.
                    if (distance > 0)
                    {
                        step.setDistance(distance);

                        // Update the route distance
                        distance = parsedRoute.getTotalDistance() + distance;
                        parsedRoute.setTotalDistance(distance);
                    }

                    // Get this duration
                    double duration = legTemp.optDouble("duration", 0);
                    if (duration > 0)
                    {
                        step.setDuration(duration);
                    }

                    long departTime = legTemp.optLong("startTime", 0);
                    if (departTime > 0)
                    {
                        step.setDepartTime(new Date(departTime));
                    }

                    // Get this leg's mode of travel
                    boolean validOTPStep;
                    String travel = WebService.optString(legTemp, "mode");
                    if (travel == null || travel.isEmpty())
                    {
                        // A leg without a mode is still appended. It skips geometry, merging and
                        // instruction building, so it keeps the Step's own default instructions.
                        validOTPStep = true;
                    }
                    else
                    {
                        // The step is added unless it gets combined with the previous one below
                        validOTPStep = true;

                        // Flags indicating the transit line's colors were provided
                        boolean transitLineTextColorUpdated = false;
                        boolean transitLineColorUpdated = false;

                        switch (travel.toUpperCase())
                        {
                            case "BICYCLE":
                            case "BICYCLE_RENT":
                                step.setMode(3);
                                break;
                            case "WALK":
                                step.setMode(2);
                                break;
                            case "FLEX":
                            case "BUS":
                            case "RAIL":
                            case "TRAM":
                            case "FERRY":
                            case "SUBWAY":
                            case "GONDOLA":
                            case "CABLE_CAR":
                            case "TRANSIT":
                            case "FUNICULAR":
                                // Valid transit mode occurred, let's update this step's mode
                                step.setMode(4);

                                // Get the agency identifier
                                int agencyID = legTemp.optInt("agencyId", 0);
                                // A missing agencyId reads as 0, and such legs are never merged
                                // because merging requires a positive id.
                                step.setTransitLineAgencyId(agencyID);

                                // Get the transit line's agency name
                                String agencyName = WebService.optString(legTemp, "agencyName");
                                if (agencyName != null && !agencyName.isEmpty())
                                {
                                    step.setTransitLineAgencyName(agencyName);

                                    // If we have the agency name, we can check for the website
                                    String agencyWebsite = WebService.optString(legTemp, "agencyUrl");
                                    if (agencyWebsite != null && !agencyWebsite.isEmpty())
                                    {
                                        step.setTransitLineAgencyWebsite(agencyWebsite);
                                    }
                                }

                                // Get the transit's long name of the line if available
                                String longName = WebService.optString(legTemp, "routeLongName");
                                if (longName != null && !longName.isEmpty())
                                {
                                    // OTP long names are always wrapped in the 0x02/0x03 markers,
                                    // unlike the Google parsers. If a leg has only routeLongName,
                                    // the fallback below copies the wrapped value into the short
                                    // name, markers included.
                                    step.setTransitLineLongName("" + ((char)0x02) + longName + ((char)0x03));
                                }

                                // Get the transit's short name of the line or the above route short name, prefer to use the short name over the longer one
                                String shortName = WebService.optString(legTemp, "route");
                                // "route" is preferred over "routeShortName" when both are
                                // present.
                                if (shortName != null && !shortName.isEmpty())
                                {
                                    step.setTransitLineName(shortName);
                                }
                                else
                                {
                                    shortName = WebService.optString(legTemp, "routeShortName");
                                    if (shortName != null && !shortName.isEmpty())
                                    {
                                        step.setTransitLineName(shortName);
                                    }
                                }

                                // Make sure we have populated the transit line's long and short names
                                if (step.getTransitLineLongName().isEmpty() && !step.getTransitLineName().isEmpty())
                                {
                                    // Set the transit line long name
                                    step.setTransitLineLongName(step.getTransitLineName());
                                }
                                else if (step.getTransitLineName().isEmpty() && !step.getTransitLineLongName().isEmpty())
                                {
                                    // Set the transit line short name
                                    step.setTransitLineName(step.getTransitLineLongName());
                                }

                                // Get the transit line's optional text color (hex w/o #)
                                String routeTextColor = WebService.optString(legTemp, "routeTextColor");
                                if (routeTextColor != null && !routeTextColor.isEmpty())
                                {
                                    // OTP sends hex colors without the leading '#', so "FF0000"
                                    // becomes "#FF0000" for Color.parseColor. An invalid value
                                    // throws and drops the whole leg through the outer catch.
                                    step.setTransitLineTextColor(Color.parseColor("#" + routeTextColor));
                                    transitLineTextColorUpdated = true;
                                }

                                // Get the transit line's optional color (hex w/o #)
                                String routeColor = WebService.optString(legTemp, "routeColor");
                                if (routeColor != null && !routeColor.isEmpty())
                                {
                                    int color = Color.parseColor("#" + routeColor);
                                    // The text color must be parsed before this call.
                                    // adjustTransitLineColor receives both colors and may swap
                                    // them, so the step's text color can end up as the route
                                    // color.
                                    TransitLineColors transitLineColors = adjustTransitLineColor(
                                            context, new TransitLineColors(color, step.getTransitLineTextColor()));

                                    // Update the transit line's text and fill colors
                                    step.setTransitLineTextColor(transitLineColors.getTextColor());
                                    step.setTransitLineColor(transitLineColors.getLineColor());

                                    // Set a flag indicating we have updated the colors so we don't
                                    // have to do it again
                                    transitLineColorUpdated = true;
                                }

                                // Get the transit's arrival stop (sub object)
                                JSONObject arrivalStop = legTemp.optJSONObject("to");
                                if (arrivalStop != null)
                                {
                                    // Get the arrival stop name
                                    String arrivalStopName = WebService.optString(arrivalStop, "name");
                                    if (arrivalStopName != null && !arrivalStopName.isEmpty())
                                    {
                                        step.setTransitLineArrivalStopName(arrivalStopName);
                                    }

                                    // Get the departure stop
                                    JSONObject departStop = legTemp.optJSONObject("from");
                                    if (departStop != null)
                                    {
                                        // Get the number of stops
                                        if (arrivalStop.has("stopIndex") &&
                                            departStop.has("stopIndex"))
                                        {
                                            int arrivalStopIndex = arrivalStop.optInt("stopIndex", -1);
                                            int departStopIndex = departStop.optInt("stopIndex", -1);

                                            // Only update the number of stops if we have them
                                            if (departStopIndex >= 0 && arrivalStopIndex > departStopIndex)
                                            {
                                                // Stop count is the difference between stop indices:
                                                // from 3 to 7 gives 4 stops. It is set only when
                                                // both keys exist, the departure index is not
                                                // negative, and the arrival index is greater.
                                                step.setTransitLineNumberOfStops(arrivalStopIndex - departStopIndex);
                                            }
                                        }
                                    }
                                }
                                break;
                        }

                        // Call and ride legs use mode 5
                        boolean callAndRide = legTemp.optBoolean("callAndRide", false);
                        // callAndRide overrides whatever mode the switch set, even a walking or
                        // unrecognised mode, and selects the straight-line polyline and pickup
                        // text below.
                        if (callAndRide)
                        {
                            step.setMode(5);
                        }

                        // Get the leg geometry
                        JSONObject geometry = legTemp.optJSONObject("legGeometry");
                        if (geometry != null)
                        {
                            String points = WebService.optString(geometry, "points");
                            if (points != null && !points.isEmpty())
                            {
                                // Use Google's library to decode the polyline
                                List<LatLng> polylines = PolylineEncoding.decode(points);
                                if (!polylines.isEmpty())
                                {
                                    // If we don't use a new ArrayList, we get a bunch of duplicates but use all the same data
                                    // instead of the associated values
                                    List<com.google.android.gms.maps.model.LatLng> mapViewLatLngs = new ArrayList<>();
                                    for (LatLng latitudeLongitude : polylines)
                                    {
                                        // Polylines require com.google.android.gms.maps.model.LatLng (not the same as just LatLng)
                                        mapViewLatLngs.add(new com.google.android.gms.maps.model.LatLng(
                                                latitudeLongitude.lat, latitudeLongitude.lng));
                                    }

                                    // Create a RoutePolyline object and populate it with relevant data
                                    if (step.getMode() == 5)
                                    {
                                        // Call and Ride should show a flat line from start to end
                                        if (mapViewLatLngs.size() >= 2)
                                        {
                                            // Keep just the first and last polyline
                                            com.google.android.gms.maps.model.LatLng start = mapViewLatLngs.get(0);
                                            // polylines and mapViewLatLngs have the same length
                                            // because one was built point for point from the
                                            // other, so either size gives the last index.
                                            com.google.android.gms.maps.model.LatLng end = mapViewLatLngs.get(polylines.size() - 1);

                                            // Create the call and ride polylines for display
                                            mapViewLatLngs = new ArrayList<>();
                                            mapViewLatLngs.add(start);
                                            mapViewLatLngs.add(end);
                                            parsedRoute.setRoutePolyline(new RoutePolyline());
                                            parsedRoute.getRoutePolyline().setLatLngs(mapViewLatLngs);
                                            parsedRoute.getRoutePolyline().setWalking(false);
                                            parsedRoute.getRoutePolyline().setCallAndRide(true);

                                            // Add this RoutePolyline to the route
                                            parsedRoute.getRoutePolylines().add(parsedRoute.getRoutePolyline());
                                        }
                                    }
                                    else
                                    {
                                        parsedRoute.setRoutePolyline(new RoutePolyline());
                                        parsedRoute.getRoutePolyline().setLatLngs(mapViewLatLngs);
                                        parsedRoute.getRoutePolyline().setWalking(step.getMode() == 2);

                                        // Set the polyline line color if we have updated it
                                        if (transitLineColorUpdated)
                                            parsedRoute.getRoutePolyline().setRouteFillColor(step.getTransitLineColor());
                                        if (transitLineColorUpdated)
                                            parsedRoute.getRoutePolyline().setRouteStrokeColor(GraphicUtilities.darkerColor(step.getTransitLineColor()));

                                        // Add this RoutePolyline to the route
                                        parsedRoute.getRoutePolylines().add(parsedRoute.getRoutePolyline());
                                    }
                                }
                            }
                        }

                        // If we have the step number that is greater than 0, we are continuing a parsed step, let's check
                        if (validOTPStep && legCount > 0 && interlinesWithPreviousLeg)
                        {
                            // The following code combines steps that interline transit to show one transit stage
                            // on the route's details screen.
                            int previousStepIndex = parsedRoute.getSteps().size() - 1;
                            // The previous step is the last one appended, so the bounds check
                            // prevents an exception when no step has been appended yet.
                            if (previousStepIndex >= 0)
                            {
                                // Let's grab the previous step and check it out
                                Step previousStep = parsedRoute.getSteps().get(previousStepIndex);
                                if (step.getMode() == previousStep.getMode()
                                    && step.getTransitLineAgencyId() > 0
                                    && step.getTransitLineAgencyId() == previousStep.getTransitLineAgencyId()
                                    && step.getTransitLineName() != null
                                    && step.getTransitLineName().equals(previousStep.getTransitLineName()))
                                {
                                    // The previous step and this one have the same mode and transit agency id
                                    // We add the number of stops together and update the arrival stop name
                                    // and change the flag from adding the new step into the end of the list
                                    previousStep.setTransitLineNumberOfStops(previousStep.getTransitLineNumberOfStops() + step.getTransitLineNumberOfStops());
                                    previousStep.setTransitLineArrivalStopName(step.getTransitLineArrivalStopName());

                                    // Update the previous step's duration
                                    previousStep.setDuration(previousStep.getDuration() + step.getDuration());

                                    // Update the flag to indicate we are combining steps
                                    validOTPStep = false;
                                }
                            }
                        }

                        // This should be the norm; only explicitly set steps to false
                        // when we want to skip updating the view
                        if (validOTPStep)
                        {
                            // OTP doesn't give us the instructions so we build them
                            String stop;

                            // The name of the stop this leg travels towards, if any
                            String walkTowards = "";
                            JSONObject toStop = legTemp.optJSONObject("to");
                            if (toStop != null)
                            {
                                String toStopName = WebService.optString(toStop, "name");
                                if (toStopName != null && !toStopName.isEmpty())
                                {
                                    walkTowards = toStopName;
                                }
                            }

                            // Get the head sign
                            String headSign = WebService.optString(legTemp, "headsign");

                            // Without an agency, only a "towards" instruction is built, and only
                            // when the leg names its destination stop. The wording follows the
                            // mode: walk for 2, bike for 3, ride for anything else.
                            if (step.getTransitLineAgencyName().isEmpty())
                            {
                                // Without an agency name we only describe where the step goes
                                if (!walkTowards.isEmpty())
                                {
                                    // Check the travel mode to determine which set of instruction strings to use
                                    if (step.getMode() == 2)
                                    {
                                        stop = context.getString(R.string.route_step_instruction_transit_otp_walk_towards, walkTowards);
                                    }
                                    else if (step.getMode() == 3)
                                    {
                                        stop = context.getString(R.string.route_step_instruction_transit_otp_bike_towards, walkTowards);
                                    }
                                    else
                                    {
                                        stop = context.getString(R.string.route_step_instruction_transit_otp_ride_towards, walkTowards);
                                    }
                                    instructions = instructions + stop;
                                }
                            }
                            else if (!step.getTransitLineName().isEmpty())
                            {
                                // We have both the agency name and the transit line name
                                if (headSign != null && !headSign.isEmpty())
                                {
                                    // The mode is passed in lowercase, so "BUS" appears as "bus".
                                    instructions = instructions + context.getString(R.string.route_step_instruction_transit_line_agency_otp_sign,
                                            step.getTransitLineAgencyName(), step.getTransitLineName(), travel.toLowerCase(), headSign);
                                }
                                else
                                {
                                    // Without a headsign, walkTowards is passed even if it is
                                    // empty.
                                    instructions = instructions + context.getString(R.string.route_step_instruction_transit_line_agency_otp,
                                            step.getTransitLineAgencyName(), step.getTransitLineName(), walkTowards);
                                }
                            }
                            else
                            {
                                // We have the agency name but no transit line name
                                if (headSign != null && !headSign.isEmpty())
                                {
                                    instructions = instructions + context.getString(R.string.route_step_instruction_transit_agency_otp_sign,
                                            step.getTransitLineAgencyName(), travel.toLowerCase(), headSign);
                                }
                                else
                                {
                                    instructions = instructions + context.getString(R.string.route_step_instruction_transit_agency_otp,
                                            step.getTransitLineAgencyName(), walkTowards);
                                }
                            }

                            // Add pickup information to instructions for call and ride.
                            if (step.getMode() == 5)
                            {
                                JSONObject pickupBookingInfo = legTemp.optJSONObject("pickupBookingInfo");
                                String pickupInfo;
                                // When pickupBookingInfo exists but has no message, the
                                // flexDrtPickupMessage fallback is not used.
                                if (pickupBookingInfo != null)
                                {
                                    // Get the pickup message
                                    pickupInfo = WebService.optString(pickupBookingInfo, "message");
                                }
                                else
                                {
                                    // Fall back to direct field
                                    pickupInfo = WebService.optString(legTemp, "flexDrtPickupMessage");
                                }

                                if (pickupInfo != null && !pickupInfo.isEmpty())
                                {
                                    // The blank line is added only when there is earlier text to
                                    // separate.
                                    if (!instructions.isEmpty())
                                    {
                                        // Add extra vertical space
                                        instructions += "\n\n";
                                    }
                                    instructions += pickupInfo;
                                }
                            }

                            // All of that work above is only useful if we simply set the instructions
                            step.setInstructions(instructions);

                            // Get the steps for this leg
                            JSONArray stepsArray = legTemp.optJSONArray("steps");
                            if (stepsArray != null && stepsArray.length() > 0)
                            {
                                // Clear any steps that may exist in the step we created
                                step.getSteps().clear();

                                // Loop through the steps to fill up the values
                                for (int j = 0; j < stepsArray.length(); j++)
                                {
                                    // Catch any JSON parsing errors, maybe our OTP JSON is invalid so
                                    // skip this one
                                    try
                                    {
                                        // Get this step
                                        JSONObject legStep = stepsArray.getJSONObject(j);
                                        if (legStep != null)
                                        {
                                            // Use any and all values we have on hand
                                            String stepInstructions = "";

                                            // Build the instruction from fields available
                                            String stepTemp = WebService.optString(legStep, "relativeDirection");
                                            if (stepTemp != null && !stepTemp.isEmpty())
                                            {
                                                stepInstructions = stepInstructions + stepTemp;
                                            }

                                            stepTemp = WebService.optString(legStep, "streetName");
                                            if (stepTemp != null && !stepTemp.isEmpty())
                                            {
                                                if (!stepInstructions.isEmpty())
                                                {
                                                    stepInstructions = stepInstructions + " ";
                                                }
                                                stepInstructions = stepInstructions + stepTemp;
                                            }

                                            stepTemp = WebService.optString(legStep, "absoluteDirection");
                                            if (stepTemp != null && !stepTemp.isEmpty())
                                            {
                                                if (!stepInstructions.isEmpty())
                                                {
                                                    stepInstructions = stepInstructions + " ";
                                                }
                                                stepInstructions = stepInstructions + stepTemp;
                                            }

                                            // Make sure we have an instruction available
                                            if (!stepInstructions.isEmpty())
                                            {
                                                Step subStep = new Step(context);
                                                subStep.setInstructions(stepInstructions);
                                                step.getSteps().add(subStep);
                                            }
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        // Log info then continue analyzing the OTP JSON
                                        Log.e(TAG, "saveRouteFromJSON: Error parsing OTP step");
                                    }
                                }
                            }
                        }
                    }

                    // If validOTPStep was set to false, this step should not be added to the list, only executed when true (or if never set to false at all)
                    if (validOTPStep)
                    {
                        // Add this step to the route's steps
                        parsedRoute.getSteps().add(step);
                    }
                }
                catch (Exception e)
                {
                    // Log info then continue analyzing the OTP JSON
                    Log.e(TAG, "saveRouteFromJSON: Error parsing OTP leg");
                }
            }
        }

        return parsedRoute;
    }

    /**
     * In dark mode a dark line color is swapped with the text color; in light mode a light line
     * color is. A swap returns a new object, and otherwise the same instance is returned.
     */
    public TransitLineColors adjustTransitLineColor(Context context, TransitLineColors transitLineColors)
    {
        // Swap the line and text colors when the line color would not stand out against the background
        if (Device.darkMode(context))
        {
            if (GraphicUtilities.colorDark(transitLineColors.lineColor))
            {
                // Switch the colors since we want the line color to show against the dark background
                return new TransitLineColors(transitLineColors.getTextColor(), transitLineColors.getLineColor());
            }
        }
        else
        {
            if (GraphicUtilities.colorLight(transitLineColors.lineColor))
            {
                // Switch the colors since we want the line color to show against the light background
                return new TransitLineColors(transitLineColors.getTextColor(), transitLineColors.getLineColor());
            }
        }
        return transitLineColors;
    }

    /**
     * Removes everything from the first "<div" through the last "</div>", for example "Turn
     * left<div>Toll road</div>" becomes "Turn left". The remaining tags are then stripped and the
     * result trimmed.
     */
    public String cleanGoogleHTMLInstructions(String instructions)
    {
        // Get info with everything in lower case
        String instructionsLowerCase = instructions.toLowerCase(Locale.getDefault());

        // The Google Maps API gives HTML within the instructions that we need to remove
        int divLocation = instructionsLowerCase.indexOf("<div");
        if (divLocation >= 0)
        {
            // Remove this div tag and the text within
            int divEndLocation = instructionsLowerCase.lastIndexOf("</div>");
            // The end must lie more than one character past "<div". "<div></div>" directly after
            // the text is therefore not cut here and is left to removeHTMLFromString.
            if (divEndLocation >= 0 && divEndLocation > (divLocation + "<div".length() + 1))
            {
                // We found the beginning and end of this div tag, let's parse this out
                String preDiv = instructions.substring(0, divLocation);
                String postDiv = instructions.substring(divEndLocation + "</div>".length());
                instructions = preDiv + postDiv;
            }
        }

        // Quick but not perfectly accurate method to remove HTML in string
        return HTML.removeHTMLFromString(instructions).trim();
    }

    /**
     * Returns the given transit apps, in their given order, that match an agency name on a transit
     * or call and ride step and cover the origin or destination. Each app is returned at most
     * once. Routes from any source other than google or otp, or with no steps, return an empty
     * list.
     */
    public List<TransitApp> transitApps(Context context, List<TransitApp> transitApps)
    {
        // Create a list to be returned
        List<TransitApp> foundTransitApps = new ArrayList<>();

        // Only Google and OTP routes with steps can be matched against transit apps
        if (("google".equals(mSource) || "otp".equals(mSource)) && !mSteps.isEmpty())
        {
            // Loop through the given transit apps to see which one matches what we have in this route
            transitAppsLoop:
            for (TransitApp transitApp : transitApps)
            {
                // Matching one step is enough, and the labelled continue moves straight to the
                // next app.
                for (Step step : mSteps)
                {
                    // Only use transit (mode 4) and call and ride (mode 5) steps
                    if (step.getMode() == 4 || step.getMode() == 5)
                    {
                        // Iterate through agency names
                        if ("google".equals(mSource))
                        {
                            // Use the google agency regex
                            for (String regex : transitApp.getGoogleAgencyRegex())
                            {
                                // Check the agency name
                                if (step.matchesTransitAgencyName(regex) && transitApp.originOrDestinationInState(mOrigin, mDestination))
                                {
                                    // Add the transit app that matched the agency name
                                    foundTransitApps.add(transitApp);

                                    // Move on to the next transit app as we have added this one
                                    continue transitAppsLoop;
                                }
                            }
                        }
                        else if ("otp".equals(mSource))
                        {
                            // Use the OTP agency regex
                            for (String regex : transitApp.getOTPAgencyRegex())
                            {
                                // Check the agency name
                                if (step.matchesTransitAgencyName(regex) && transitApp.originOrDestinationInState(mOrigin, mDestination))
                                {
                                    // Add the transit app that matched the agency name
                                    foundTransitApps.add(transitApp);

                                    // Move on to the next transit app as we have added this one
                                    continue transitAppsLoop;
                                }
                            }
                        }
                    }
                }
            }
        }

        return foundTransitApps;
    }

    /**
     * Tracking time is the route duration plus 1.5 times itself, capped at 90 extra minutes, then
     * rounded up to the next 15 minutes. 40 minutes gives 40 + 60 = 100, rounded to 105, which is
     * 6300 s. 120 minutes gives 120 + 90 = 210, already a multiple of 15, which is 12600 s.
     * Fractional minutes are dropped before rounding.
     */
    public double minTrackingTimeInSeconds()
    {
        // Using the total duration of the route, get the equivalent in minutes
        double durationInMinutes = mDuration / 60;

        // Since the given route's duration does not take everything into consideration and trip planners often underestimate
        // the travel time, let's give an additional buffer to arrive at the destination, adding one and a half times the
        // duration but maxing out at an additional hour and a half.
        double extraMinutesForTrip = durationInMinutes * 1.5;
        int totalMinutes = (int)(durationInMinutes + (extraMinutesForTrip > 90 ? 90 : extraMinutesForTrip));

        // Now we get a remainder when we divide by 15 minutes
        int minutesRemainder = totalMinutes % 15;
        if (minutesRemainder > 0)
        {
            // Increase the duration by the number of minutes needed to equal the next 15 minute increment
            totalMinutes = totalMinutes + (15 - minutesRemainder);

            // If this extra amount in minutes caused our total duration to
            // exceed 24 hours, reduce the total by 24 hours.
            if (totalMinutes > 1440)
            {
                totalMinutes = totalMinutes - 1440;
            }
        }

        // Convert the minutes back to seconds
        return totalMinutes * 60.0;
    }

    /**
     * Line and text colors of a transit line, kept together so adjustTransitLineColor can swap
     * them as a pair.
     */
    public static class TransitLineColors
    {
        private int lineColor;
        private int textColor;

        public TransitLineColors(int lineColor, int textColor)
        {
            this.lineColor = lineColor;
            this.textColor = textColor;
        }

        public int getLineColor()
        {
            return lineColor;
        }

        public void setLineColor(int lineColor)
        {
            this.lineColor = lineColor;
        }

        public int getTextColor()
        {
            return textColor;
        }

        public void setTextColor(int textColor)
        {
            this.textColor = textColor;
        }
    }

    /**
     * Parsing result returned by the parsers and copied into the Route by saveRouteFromJSON.
     * Distance is in meters and duration in seconds.
     */
    public static class ParsedRoute implements Serializable
    {
        private List<RoutePolyline> mRoutePolylines = new ArrayList<>();
        private List<Step> mSteps = new ArrayList<>();
        private double mTotalDistance = 0.00;
        private double mTotalDuration = 0.00;
        private Date mDepartTime;

        // A holder for the current route polyline being parsed
        private RoutePolyline mRoutePolyline = new RoutePolyline();

        public ParsedRoute()
        {

        }

        public List<RoutePolyline> getRoutePolylines()
        {
            return mRoutePolylines;
        }

        public void setRoutePolylines(List<RoutePolyline> routePolylines)
        {
            mRoutePolylines = routePolylines;
        }

        public List<Step> getSteps()
        {
            return mSteps;
        }

        public void setSteps(List<Step> steps)
        {
            mSteps = steps;
        }

        public double getTotalDistance()
        {
            return mTotalDistance;
        }

        public void setTotalDistance(double totalDistance)
        {
            mTotalDistance = totalDistance;
        }

        public double getTotalDuration()
        {
            return mTotalDuration;
        }

        public void setTotalDuration(double totalDuration)
        {
            mTotalDuration = totalDuration;
        }

        public Date getDepartTime()
        {
            return mDepartTime;
        }

        public void setDepartTime(Date departTime)
        {
            mDepartTime = departTime;
        }

        public RoutePolyline getRoutePolyline()
        {
            return mRoutePolyline;
        }

        public void setRoutePolyline(RoutePolyline routePolyline)
        {
            mRoutePolyline = routePolyline;
        }
    }

    /**
     * A fare's display text and numeric value. The value is 0 when only text is known.
     */
    public static class TransitFare implements Serializable
    {
        private String mText;
        private double mValue;

        public TransitFare(String text, double value)
        {
            mText = text;
            mValue = value;
        }

        public String getText()
        {
            return mText;
        }

        public void setText(String text)
        {
            mText = text;
        }

        public double getValue()
        {
            return mValue;
        }

        public void setValue(double value)
        {
            mValue = value;
        }
    }

    public List<RoutePolyline> getRoutePolylines()
    {
        return mRoutePolylines;
    }

    public void setRoutePolylines(List<RoutePolyline> routePolylines)
    {
        mRoutePolylines = routePolylines;
    }

    public List<Step> getSteps()
    {
        return mSteps;
    }

    public void setSteps(List<Step> steps)
    {
        mSteps = steps;
    }

    public Location getOrigin()
    {
        return mOrigin;
    }

    public Location getDestination()
    {
        return mDestination;
    }

    public double getDistance()
    {
        return mDistance;
    }

    public void setDistance(double distance)
    {
        mDistance = distance;
    }

    public double getDuration()
    {
        return mDuration;
    }

    public void setDuration(double duration)
    {
        mDuration = duration;
    }

    public TransitFare getFare()
    {
        return mFare;
    }

    public void setFare(TransitFare fare)
    {
        mFare = fare;
    }

    public TransitProvider getProvider()
    {
        return mProvider;
    }

    public void setProvider(TransitProvider provider)
    {
        mProvider = provider;
    }

    public Date getDepartTime()
    {
        return mDepartTime;
    }

    public void setDepartTime(Date departTime)
    {
        mDepartTime = departTime;
    }

    public String getSource()
    {
        return mSource;
    }

    public void setSource(String source)
    {
        mSource = source;
    }
}
