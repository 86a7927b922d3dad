/*
 * Holds one leaderboard race of a special event, read from JSON, and turns its criterion metric
 * into display text, a color and an icon. A race is built blank, from a JSON object, or from a
 * known metric, and each constructor first runs init, so the leader list and the subscript marker
 * exist before any parsing or formatting. Parsing fills the fields and appends SpecialEventLeader
 * objects built from the leaders array. formattedLeaderNameString matches a leader's id against
 * organization, team and individual lists passed in by the caller. formattedLeaderValueString,
 * getColor and getIcon all branch on mCriterionMetric, so that one field decides how a value is
 * shown.
 */
package com.peldaria.qummute.model;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;

import com.peldaria.qummute.view.BaseSpans;
import com.peldaria.qummute.view.BaseSubscriptSpan;
import com.peldaria.qummute.view.Format;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpecialEventRace implements Serializable {

    /**
     * These values are compared with mLeaderNameDisplayType (read from address_type_id) in
     * formattedLeaderNameString; any other value, including the -1 default, adds no location text.
     */
    private static final int LEADERBOARD_ORG_LOC_DISPLAY_STREET = 1; // show street only
    private static final int LEADERBOARD_ORG_LOC_DISPLAY_STREET_CITY = 2; // show street + city only
    private static final int LEADERBOARD_ORG_LOC_DISPLAY_STREET_CITY_STATE = 3; // show street + city + state only
    private static final int LEADERBOARD_ORG_LOC_DISPLAY_NAME = 4; // show location name, or street + city + state when it has none
    private static final int LEADERBOARD_ORG_LOC_DISPLAY_NAME_ONLY = 5;
    
    
    /**
     * mIcon and mColor start at 0, which getIcon and getColor treat as not yet computed.
     */
    private int mRaceId, mCriterionMetric, mCriterionParticipants, mRank,
        mLeaderNameDisplayType, mIcon, mColor;
    private double mResult;
    private String mLabel, mName;
    private Date mUpdatedDate;
    private List<SpecialEventLeader> mLeaders;
    /**
     * Lowercase marker searched for in the formatted value text; init sets it, so all three
     * constructors have it.
     */
    private String mCO2subscript;
    
    /**
     * Blank constructor
     */
    public SpecialEventRace() {
    	init();
    }
    
    
    /**
     * Constructor from the race's JSON object.
     * @param o
     */
    public SpecialEventRace(JSONObject o) {
    	init();
        saveSpecialEventRaceFromJSONObject(o);
    }
    
    /**
     * Constructor when the criterion metric is known
     * @param criterionMetric
     */
    public SpecialEventRace(int criterionMetric) {
    	init();
        mCriterionMetric = criterionMetric;
    }
    
    /**
     * Every constructor calls this first; parsing appends to mLeaders, so the list must exist
     * before saveSpecialEventRaceFromJSONObject runs.
     */
    private void init() {
    	mLeaders = new ArrayList<SpecialEventLeader>();
    	mCO2subscript = "<sub>2</sub>";
    }
    
    /**
     * Store the JSON Object's data into this object.
     * @param o
     */
    public void saveSpecialEventRaceFromJSONObject(JSONObject o) {
        // A null object leaves every field as it was. Missing keys take the optInt/optDouble
        // defaults: -1 for id and display type, 0 for rank and result.
        if (o != null) {
            mRaceId = o.optInt("id", -1);
            mLeaderNameDisplayType = o.optInt("address_type_id", -1);
            // When criteria is missing, the metric and participant count keep earlier values, such
            // as a metric given to the int constructor; when criteria is present but lacks metric,
            // the metric becomes -1.
            JSONObject criteria = o.optJSONObject("criteria");
            if (criteria != null) {
                mCriterionMetric = criteria.optInt("metric", -1);
                mCriterionParticipants = criteria.optInt("participants", -1);
            }
            
            // Only a positive timestamp is kept, and Date reads it as milliseconds since the
            // epoch; 0 or a negative value leaves mUpdatedDate unchanged, which is null on a fresh
            // object.
            if (o.has("updated_date")) {
                long time = o.optLong("updated_date", 0);
                if (time > 0) {
                    mUpdatedDate = new Date(time);
                }
            }
            
            mLabel = WebService.optString(o, "label");
            mName = WebService.optString(o, "name");
            mRank = o.optInt("rank", 0);
            mResult = o.optDouble("result", 0.0);
            
            // Leaders are appended to the existing list, so parsing into the same object twice
            // yields each leader twice.
            JSONArray jsonLeaders = o.optJSONArray("leaders");
            JSONObject leaderObject;
            if (jsonLeaders != null && jsonLeaders.length() > 0) {
                for (int i=0; i < jsonLeaders.length(); i++) {
                	try {
                		// An entry that is not a JSON object fails the cast and the catch drops
                		// it, as it does any exception from the SpecialEventLeader constructor;
                		// the rest of the array is still read.
                		leaderObject = (JSONObject) jsonLeaders.get(i);
                		if (leaderObject != null) {
                	        SpecialEventLeader leader = new SpecialEventLeader(leaderObject);
                	        mLeaders.add(leader);
                		}
                	} catch (Exception err) {
                		// skip entries that are not valid leader objects
                	}
                }
            }
            
            // PROGRAMMING DEFENSIVE
            // fall back to the race id when no metric was set
            if (mCriterionMetric == 0 && mRaceId > 0) {
                // This fires only for an exact 0, so a -1 from a criteria object without metric is
                // not replaced. Example: a blank object parsing id 1005 with no criteria ends with
                // metric 1005.
                mCriterionMetric = mRaceId;
            }
        }
    }
    
    /**
     * This uses the organizations, teams and individuals, so that leader name can display.
     * @param leader
     * @param organizations
     * @param teams
     * @param individuals
     * @return the leader's display name
     */
    public String formattedLeaderNameString(SpecialEventLeader leader, List<Organization> organizations, List<SpecialEventTeam> teams, List<SpecialEventIndividual> individuals) {
    	Organization org;
    	SpecialEventIndividual indiv;
    	SpecialEventTeam team;
    	StringBuilder sb = new StringBuilder();
    	
    	// Only one kind of id is used, checked in the order organization, team, individual; a
    	// leader whose org id is above 0 is never looked up as a team. The leader must be
    	// non-null; null or empty lists, or an id with no match, give an empty string.
    	if (leader.getOrgId() > 0) {
    		// PROGRAMMING DEFENSIVE
    		if (organizations != null && !organizations.isEmpty()) {
	    		// The break at the end of the match stops the scan at the first organization with
	    		// this id, so later duplicates are ignored.
	    		for (Organization o : organizations) {
		            if (leader.getOrgId() == o.getOrganizationId()) {
		            	org = o;
		            	sb.append(org.getName());
		            	
		            	// PROGRAMMING DEFENSIVE
		            	if (org.getLocations() != null && !org.getLocations().isEmpty()) {
			            	for (Location l : org.getLocations()) {
			                    // Only the first location with the leader's location id is used,
			                    // because the break after the switch ends the loop. Example with
			                    // type 2: name Parks, street Main St and city Springfield give
			                    // Parks (Main St, Springfield); type 3 adds a space and the state
			                    // after the city.
			                    if (l.getLocationId() == leader.getLocationId()) {
				                    switch (mLeaderNameDisplayType) {
				                        case LEADERBOARD_ORG_LOC_DISPLAY_STREET:
				                            sb.append(" (").append(l.getAddress().getStreet()).append(")");
				                            break;
				                        case LEADERBOARD_ORG_LOC_DISPLAY_STREET_CITY:
				                            sb.append(" (").append(l.getAddress().getStreet()).append(", ").append(l.getAddress().getCity()).append(")");
				                            break;
				                        case LEADERBOARD_ORG_LOC_DISPLAY_STREET_CITY_STATE:
				                            sb.append(" (").append(l.getAddress().getStreet()).append(", ").append(l.getAddress().getCity()).append(" ").append(l.getAddress().getState()).append(")");
				                            break;
				                        case LEADERBOARD_ORG_LOC_DISPLAY_NAME:
				                            if (l.getName() != null && !l.getName().isEmpty()) {
				                                sb.append(" (").append(l.getName()).append(")");
				                            } else { 
				                                sb.append(" (").append(l.getAddress().getStreet()).append(", ").append(l.getAddress().getCity()).append(" ").append(l.getAddress().getState()).append(")");
				                            }
				                            break;
				                        case LEADERBOARD_ORG_LOC_DISPLAY_NAME_ONLY:
				                            if (l.getName() != null && !l.getName().isEmpty()) {
				                                // the location name replaces the organization name
				                                sb = new StringBuilder();
				                                sb.append(l.getName());
				                            } else { 
				                                // no place name: show address
				                                sb.append(" (").append(l.getAddress().getStreet()).append(", ").append(l.getAddress().getCity()).append(" ").append(l.getAddress().getState()).append(")");
				                            }
				                            break;
				                    }
			                        
			                        break;
			                    }
			                }
		                }
		            	
		            	break;
		            }
		        }
    		}
        } else if (leader.getTeamId() > 0) {
        	// PROGRAMMING DEFENSIVE
        	if (teams != null && !teams.isEmpty()) {
	        	for (SpecialEventTeam t : teams) {
	                // The team and individual branches append only the matched name, with no
	                // location part.
	                if (leader.getTeamId() == t.getTeamId()) {
	                	team = t;
	                	sb.append(team.getName());
	                	break;
	                }
	        	}
        	}
        } else if (leader.getIndividualId() > 0) {
        	// PROGRAMMING DEFENSIVE
        	if (individuals != null && !individuals.isEmpty()) {
	        	for (SpecialEventIndividual i : individuals) {
	                if (leader.getIndividualId() == i.getIndividualId()) {
	                	indiv = i;
	                	sb.append(indiv.getName());
	                	break;
	                }
	        	}
        	}
        }
    	
    	
    	return sb.toString();
    }
    
    /**
     * This constructs the result label that displays alongside the value.
     * For example:  15  miles
     * & ALSO percent  %
     * Also "2" in the CO2 should be made subscript
     */
    public SpannableString formattedLeaderValueString(double value) {
    	// The metric picks one of four layouts; a metric not listed, 1001 for example, leaves the
    	// builder empty, and the method returns an empty SpannableString.
    	StringBuilder sb = new StringBuilder();
    	switch (mCriterionMetric) {
    		case 1020:
    		case 1102:
    		case 1103:
    		case 1104:
    		case 1105:
    		case 1106:
    		case 1107:
    		case 1108:
    		case 1109:
    		case 1110:
    		case 1111:
    		case 1113:
    		case 1115:
    			// percentString multiplies by 100 itself, so 0.153 is formatted as 15.3; the label
    			// follows the number with no space.
    			sb.append(percentString(value));
    			sb.append(mLabel);
    			break;
    		case 1002:
    		case 1003:
    		case 1004:
    		case 1005:
    		case 1006:
    		case 1007:
    		case 1008:
    		case 1009:
    		case 1010:
    		case 1011:
    		case 1012:
    		case 1013:
    		case 1015:
    		case 1016:
    		case 1018:
    		case 1019:
    		case 1021:
    		case 1112:
    		case 1114:
    		case 1116:
    			sb.append(Format.get().numberWithSignificantDigits(value, 0));
    			sb.append(" ");
    			sb.append(mLabel);
    			break;
    		case 1017:
    			// In this layout the label comes before the number, with no space between.
    			sb.append(mLabel);
    			sb.append(Format.get().numberWithSignificantDigits(value, 0));
    			break;
    		case 1014:
    			// more decimal places for small values
    			if (value < 0.1) {
    				sb.append(Format.get().numberWithSignificantDigits(value, 2));
    			} else if (value < 1.0) {
    				sb.append(Format.get().numberWithSignificantDigits(value, 1));
    			} else {
    				sb.append(Format.get().numberWithSignificantDigits(value, 0));
    			}
    			sb.append(" ");
    			sb.append(mLabel);
    			break;
    	}
    	
    	String s = sb.toString();
    	// The search runs on a lowercased copy, so the tag matches in any letter case, while the
    	// substrings are cut from the original text. Only the first tag is replaced. Example: 12
    	// kg CO<sub>2</sub> finds the tag at index 8, giving s1 = 12 kg CO and an empty s2.
    	int ixSub = s.toLowerCase().indexOf(mCO2subscript);
    	if (ixSub >= 0) {
    		// get string to left/right of subscript
    	    String s1 = s.substring(0, ixSub);
    	    String s2 = s.substring(ixSub + mCO2subscript.length());
    	    
    	    // Assemble the string to put subscript around
    	    ixSub = s1.length();
    	    int subHop = 1;
    	    StringBuilder f = new StringBuilder().append(s1).append("2").append(s2);
    	    
    	    // Both spans have exclusive bounds, so text inserted at either edge of the 2 does not
    	    // take the subscript style.
    	    SpannableString spannable = new SpannableString(f.toString());
    	    // this shrinks the subscript text
    	    spannable.setSpan(BaseSpans.SubscriptSizeSpan(), ixSub, ixSub + subHop, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    	    // this tells the OS to use subscript style
    	    spannable.setSpan(new BaseSubscriptSpan(), ixSub, ixSub + subHop, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    	    
    	    return spannable;
    	} else {
    		return new SpannableString(s);
    	}
    	
    }
    
    /**
     * Takes a fraction and multiplies it by 100. A result of at least 1 is formatted with 0
     * digits; a result above 0 but below 1, such as 0.004 becoming 0.4, shows as < 1; zero or a
     * negative result shows as 0.
     */
    private String percentString(double pct) {
    	double val = pct * 100;
    	if (val >= 1)  {
    		return Format.get().numberWithSignificantDigits(val, 0);
    	} else if (val > 0) {
    		return "< 1";
    	}
    	return "0";
    }
    
    public int getColor() {
        // mColor works as a lazily filled cache in which 0 means not computed. Every listed color
        // has alpha 0xFF, so a stored color is never 0 and is computed only once. An unlisted
        // metric keeps 0, so the switch runs again on each call.
        if (mColor == 0) {
            switch (mCriterionMetric) {
            case 1001:
                mColor = Color.argb(0xFF, 0xFF, 0xDD, 0x15); // yellow
                break;
            case 1002:
                mColor = Color.argb(0xFF, 0x1b, 0x88, 0x43); // green
                break;
            case 1003:
            case 1004:
            case 1019:
            case 1020:
            case 1111:
            case 1116:
                mColor = Color.argb(0xFF, 0x00, 0xCE, 0x0C); // green
                break;
            case 1005:
            case 1007:
            case 1102:
            case 1103:
                mColor = Color.argb(0xFF, 0x10, 0x4c, 0xcf); //blue
                break;
            case 1006:
            case 1104:
                mColor = Color.argb(0xFF, 0xa5, 0x7c, 0x55); // brown
                break;
            case 1008:
            case 1107:
                mColor = Color.argb(0xFF, 0xb8, 0x23, 0xce); // purple
                break;
            case 1009:
            case 1108:
                mColor = Color.argb(0xFF, 0xe8, 0x64, 0x0f); // dark orange
                break;
            case 1010:
            case 1110:
                mColor = Color.argb(0xFF, 0xC8, 0xC7, 0xCC); // light gray
                break;
            case 1011:
            case 1106:
                mColor = Color.argb(0xFF, 0xee, 0xa7, 0x00); // yellow
                break;
            case 1012:
            case 1109:
                mColor = Color.argb(0xFF, 0x8e, 0x0f, 0x03); // brick red
                break;
            case 1013:
                mColor = Color.argb(0xFF, 0x00, 0x00, 0x00); // black
                break;
            case 1014:
                mColor = Color.argb(0xFF, 0x0, 0xAF, 0xEC); // water
                break;
            case 1015:
                mColor = Color.argb(0xFF, 0xEB, 0x21, 0x2E); // red
                break;
            case 1016:
                mColor = Color.argb(0xFF, 0x18, 0xA7, 0x9D); // teal
                break;
            case 1017:
                mColor = Color.argb(0xFF, 0x46, 0x87, 0x2E); // bush
                break;
            case 1018:
            case 1105:
                mColor = Color.argb(0xFF, 0x00, 0xAF, 0x9E); // teal
                break;
            case 1021:
                mColor = Color.argb(0xFF, 0x8a, 0x8d, 0x8f); // gray
                break;
            case 1112:
            case 1113:
                mColor = Color.argb(0xFF, 0xC0, 0xE0, 0x3D); // green
                break;
            case 1114:
            case 1115:
                mColor = Color.argb(0xFF, 0xff, 0xd3, 0x99); // salmon 
                break;
            }
        }
        return mColor;
    }
    
    public int getIcon() {
        // Uses the same lazy caching as getColor and groups metrics exactly as getColor does. The
        // values are literal numbers, and an unlisted metric returns 0.
        if (mIcon == 0) {
            switch (mCriterionMetric) {
            case 1001:
                mIcon = 2131231036;
                break;
            case 1002:
                mIcon = 2131231000;
                break;
            case 1003:
            case 1004:
            case 1019:
            case 1020:
            case 1111:
            case 1116:
                mIcon = 2131231097;
                break;
            case 1005:
            case 1007:
            case 1102:
            case 1103:
                mIcon = 2131231089;
                break;
            case 1006:
            case 1104:
                mIcon = 2131231106;
                break;
            case 1008:
            case 1107:
                mIcon = 2131231085;
                break;
            case 1009:
            case 1108:
                mIcon = 2131231109;
                break;
            case 1010:
            case 1110:
                mIcon = 2131231095;
                break;
            case 1011:
            case 1106:
                mIcon = 2131231102;
                break;
            case 1012:
            case 1109:
                mIcon = 2131231091;
                break;
            case 1013:
                mIcon = 2131231011;
                break;
            case 1014:
                mIcon = 2131230991;
                break;
            case 1015:
                mIcon = 2131230978;
                break;
            case 1016:
                mIcon = 2131230998;
                break;
            case 1017:
                mIcon = 2131231012;
                break;
            case 1018:
            case 1105:
                mIcon = 2131231104;
                break;
            case 1021:
                mIcon = 2131231022;
                break;
            case 1112:
            case 1113:
                mIcon = 2131231099;
                break;
            case 1114:
            case 1115:
                mIcon = 2131231087;
                break;
            }
        }
        return mIcon;
    }
    
    
    public int getRaceId() {
        return mRaceId;
    }
    
    public int getCriterionMetric() {
        return mCriterionMetric;
    }
    /**
     * A new metric changes later value formatting, but not a color or icon that was already
     * cached.
     */
    public void setCriterionMetric(int criterionMetric) {
        mCriterionMetric = criterionMetric;
    }
    
    public int getCriterionParticipants() {
        return mCriterionParticipants;
    }
    public int getLeaderNameDisplayType() {
        return mLeaderNameDisplayType;
    }
    
    public Date getUpdatedDate() {
        return mUpdatedDate;
    }
    
    public String getLabel() {
        return mLabel;
    }
    public void setLabel(String label) {
        mLabel = label;
    }
    
    public String getName() {
        return mName;
    }

    public int getRank() {
        return mRank;
    }
    
    public double getResult() {
        return mResult;
    }
    
    /**
     * Returns the live list, not a copy, so a caller that adds to it changes this race's leaders.
     */
    public List <SpecialEventLeader> getLeaders() {
        return mLeaders;
    }
    /**
     * This replaces the list that parsing appends to, so a later parse needs it to be non-null.
     */
    public void setLeaders(List <SpecialEventLeader> leaders) {
        mLeaders = leaders;
    }
}
