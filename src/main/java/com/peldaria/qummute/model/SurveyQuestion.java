package com.peldaria.qummute.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A question asked before a reward is redeemed, its answers and the answer the member picked.
 */
public class SurveyQuestion implements Serializable {
    private final int mQuestionId;
    private final String mQuestion;
    private final List<SurveyAnswer> mAnswers;
    private SurveyAnswer mSelectedAnswer;

    public SurveyQuestion(JSONObject o) {
        mQuestionId = o.optInt("id", -1);
        mQuestion = WebService.optString(o, "question");
        mAnswers = new ArrayList<>();
        JSONArray answers = o.optJSONArray("answers");
        if (answers != null) {
            for (int i = 0; i < answers.length(); i++) {
                JSONObject answer = answers.optJSONObject(i);
                if (answer != null) {
                    mAnswers.add(new SurveyAnswer(answer));
                }
            }
        }
    }

    /**
     * An id that none of the answers has leaves the selection as it was.
     */
    public void selectAnswerWithId(int answerId) {
        for (SurveyAnswer answer : mAnswers) {
            if (answer.getAnswerId() == answerId) {
                mSelectedAnswer = answer;
                return;
            }
        }
    }

    public int getQuestionId() {
        return mQuestionId;
    }

    public String getQuestion() {
        return mQuestion;
    }

    public List<SurveyAnswer> getAnswers() {
        return mAnswers;
    }

    public SurveyAnswer getSelectedAnswer() {
        return mSelectedAnswer;
    }
}
