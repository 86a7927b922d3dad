package com.peldaria.qummute.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One legal document (terms of use, privacy policy ...) of /public/legal: its type, title and
 * HTML text.
 */
public class LegalDocument implements Serializable {

    private final int mType;
    private final String mTitle;
    private final String mText;

    public LegalDocument(JSONObject jsonObject) {
        mType = jsonObject.optInt("type", 0);
        mTitle = WebService.optString(jsonObject, "title");
        mText = WebService.optString(jsonObject, "text");
    }

    public int getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }
}
