/*
 * Holds one survey answer's id and text, fixed at construction, with a missing id read as -1.
 */
package com.peldaria.qummute.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One answer offered to a reward's survey question.
 */
public class SurveyAnswer implements Serializable {
    private final int mAnswerId;
    private final String mAnswerText;

    public SurveyAnswer(JSONObject o) {
        mAnswerId = o.optInt("id", -1);
        mAnswerText = WebService.optString(o, "text");
    }

    /**
     * Compares ids only, ignoring the text; null gives false, and two answers both lacking ids
     * compare equal.
     */
    public boolean isEqualToSurveyAnswer(SurveyAnswer answer) {
        return answer != null && answer.mAnswerId == mAnswerId;
    }

    public int getAnswerId() {
        return mAnswerId;
    }

    public String getAnswerText() {
        return mAnswerText;
    }
}
