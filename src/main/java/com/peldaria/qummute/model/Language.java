package com.peldaria.qummute.model;

import java.io.Serializable;

/**
 * One selectable language: its display name and the constant English id the server stores.
 */
public class Language implements Serializable {

    private final String mName;
    private final String mLanguageId;

    public Language(String name, String languageId) {
        mName = name;
        mLanguageId = languageId;
    }

    public String getName() {
        return mName;
    }

    public String getLanguageId() {
        return mLanguageId;
    }
}
