/*
 * Turns one result entry from JSON into a displayable row: the entry's id selects an icon number,
 * a localized label and the metric that decides how the value is formatted. The constructor passes
 * everything to saveResult, which stores the fields and then calls setValue, and setValue builds
 * the value text from the stored metric. A team race can be attached afterward through
 * setTeamRace.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import com.peldaria.qummute.view.Format;

import java.io.Serializable;

import org.json.JSONObject;

public class SpecialEventResult implements Serializable {

    private String mLabel;
    private String mExplanation;
    private String mValueString;
    private int mIcon, mOrder, mMetric;
    private double mValue;
    private SpecialEventRace mTeamRace;
    
    /**
     * A null result, or an id not in the switch, leaves all fields at their defaults: metric 0,
     * value 0, and a null label, explanation and value string. The context is read only for listed
     * ids, to look up the label by its string resource number. Some ids pass the same numbers;
     * 1005 and 1103, for example, differ only in the metric stored.
     */
    public SpecialEventResult(Context context, JSONObject result, String criteriaExplanation) {
        
        if (result != null) {
            // Missing keys default to 0, and an id of 0 matches no case.
            int metric = result.optInt("id", 0);
            double value = result.optDouble("value", 0);
            int orderInt = result.optInt("order", 0);
            switch (metric) {
                case 1002:
                    saveResult(2131231000, value, context.getString(2132020162), criteriaExplanation, orderInt, 1002);
                    break;
                case 1003:
                    saveResult(2131231098, value, context.getString(2132020166), criteriaExplanation, orderInt, 1003);
                    break;
                case 1004:
                    saveResult(2131231098, value, context.getString(2132020174), criteriaExplanation, orderInt, 1004);
                    break;
                case 1005:
                    saveResult(2131231090, value, context.getString(2132020158), criteriaExplanation, orderInt, 1005);
                    break;
                case 1006:
                    saveResult(2131231107, value, context.getString(2132020176), criteriaExplanation, orderInt, 1006);
                    break;
                case 1007:
                    saveResult(2131231090, value, context.getString(2132020171), criteriaExplanation, orderInt, 1007);
                    break;
                case 1008:
                    saveResult(2131231086, value, context.getString(2132020155), criteriaExplanation, orderInt, 1008);
                    break;
                case 1009:
                    saveResult(2131231110, value, context.getString(2132020177), criteriaExplanation, orderInt, 1009);
                    break;
                case 1010:
                    saveResult(2131231096, value, context.getString(2132020165), criteriaExplanation, orderInt, 1010);
                    break;
                case 1011:
                    saveResult(2131231103, value, context.getString(2132020173), criteriaExplanation, orderInt, 1011);
                    break;
                case 1012:
                    saveResult(2131231092, value, context.getString(2132020159), criteriaExplanation, orderInt, 1012);
                    break;
                case 1013:
                    saveResult(2131231011, value, context.getString(2132020163), criteriaExplanation, orderInt, 1013);
                    break;
                case 1014:
                    saveResult(2131230991, value, context.getString(2132020160), criteriaExplanation, orderInt, 1014);
                    break;
                case 1015:
                    saveResult(2131230978, value, context.getString(2132020157), criteriaExplanation, orderInt, 1015);
                    break;
                case 1016:
                    saveResult(2131230998, value, context.getString(2132020161), criteriaExplanation, orderInt, 1016);
                    break;
                case 1017:
                    saveResult(2131231012, value, context.getString(2132020164), criteriaExplanation, orderInt, 1017);
                    break;
                case 1018:
                    saveResult(2131231105, value, context.getString(2132020175), criteriaExplanation, orderInt, 1018);
                    break;
                case 1019:
                    saveResult(2131231098, value, context.getString(2132020167), criteriaExplanation, orderInt, 1019);
                    break;
                case 1020:
                    saveResult(2131231098, value, context.getString(2132020169), criteriaExplanation, orderInt, 1020);
                    break;
                case 1021:
                    saveResult(2131231022, value, context.getString(2132020170), criteriaExplanation, orderInt, 1021);
                    break;
                case 1102:
                    saveResult(2131231090, value, context.getString(2132020171), criteriaExplanation, orderInt, 1102);
                    break;
                case 1103:
                    saveResult(2131231090, value, context.getString(2132020158), criteriaExplanation, orderInt, 1103);
                    break;
                case 1104:
                    saveResult(2131231107, value, context.getString(2132020176), criteriaExplanation, orderInt, 1104);
                    break;
                case 1105:
                    saveResult(2131231105, value, context.getString(2132020175), criteriaExplanation, orderInt, 1105);
                    break;
                case 1106:
                    saveResult(2131231103, value, context.getString(2132020173), criteriaExplanation, orderInt, 1106);
                    break;
                case 1107:
                    saveResult(2131231086, value, context.getString(2132020155), criteriaExplanation, orderInt, 1107);
                    break;
                case 1108:
                    saveResult(2131231110, value, context.getString(2132020177), criteriaExplanation, orderInt, 1108);
                    break;
                case 1109:
                    saveResult(2131231092, value, context.getString(2132020159), criteriaExplanation, orderInt, 1109);
                    break;
                case 1110:
                    saveResult(2131231096, value, context.getString(2132020165), criteriaExplanation, orderInt, 1110);
                    break;
                case 1111:
                    saveResult(2131231098, value, context.getString(2132020168), criteriaExplanation, orderInt, 1111);
                    break;
                case 1112:
                    saveResult(2131231100, value, context.getString(2132020172), criteriaExplanation, orderInt, 1112);
                    break;
                case 1113:
                    saveResult(2131231100, value, context.getString(2132020172), criteriaExplanation, orderInt, 1113);
                    break;
                case 1114:
                    saveResult(2131231088, value, context.getString(2132020156), criteriaExplanation, orderInt, 1114);
                    break;
                case 1115:
                    saveResult(2131231088, value, context.getString(2132020156), criteriaExplanation, orderInt, 1115);
                    break;
                case 1116:
                    saveResult(2131231098, value, context.getString(2132020154), criteriaExplanation, orderInt, 1116);
                    break;
            }
        }
        
    }
    
    /**
     * mMetric must be stored before setValue is called, since setValue formats by the current
     * metric; in the other order the text would follow the previous metric, which on a new object
     * is 0 and so gets the default layout.
     */
    public void saveResult(int icon, double value, String label, String explanation, int order, int metric) {
        mIcon = icon;
        mLabel = label;
        mExplanation = explanation;
        mOrder = order;
        mMetric = metric;
        setValue(value);
    }

    public int getMetric() {
        return mMetric;
    }
    public int getIcon() {
        return mIcon;
    }
    
    public double getValue() {
        return mValue;
    }
    /**
     * Runs on every call, so a later setValue reformats using the metric already stored.
     */
    public void setValue(double value) {
        mValue = value;

        // create value string
        switch (mMetric) {
            // Examples: metric 1017 with 42 gives $ followed by the 0-digit form of 42; metric
            // 1014 uses 2 digits for 0.05, 1 for 0.5 and 0 for 3.2; any metric not listed,
            // including 0, uses 0 digits.
            case 1017:
                mValueString = "$" + Format.get().numberWithSignificantDigits(mValue, 0);
                break;
            case 1014:
                if (mValue < 0.1) {
                    mValueString = Format.get().numberWithSignificantDigits(mValue, 2);
                } else if (mValue < 1.0) {
                    mValueString = Format.get().numberWithSignificantDigits(mValue, 1);
                } else {
                    mValueString = Format.get().numberWithSignificantDigits(mValue, 0);
                }
                break;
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
                // The raw value goes to Format.percentString without scaling, whereas
                // SpecialEventRace multiplies by 100 in its own percentString before formatting.
                mValueString = Format.get().percentString(mValue);
                break;
            default:
                mValueString = Format.get().numberWithSignificantDigits(mValue, 0);
                break;
        }
        
        
    }

    /**
     * This is null when the constructor matched no id, because setValue was never reached.
     */
    public String getValueString() {
        return mValueString;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getExplanation() {
        return mExplanation;
    }

    
    public int getOrder() {
        return mOrder;
    }

    /**
     * The constructor never sets this, so it stays null until setTeamRace is called.
     */
    public SpecialEventRace getTeamRace() {
        return mTeamRace;
    }
    public void setTeamRace(SpecialEventRace teamRace) {
        mTeamRace = teamRace;
    }
    
}
