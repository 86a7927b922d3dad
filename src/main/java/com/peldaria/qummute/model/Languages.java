/*
 * Lazily built singleton holding a fixed, ordered list of 17 languages. Each entry pairs a display
 * name taken from string resources with a plain id string such as "French". The display names are
 * resolved once, with the first caller's Context, and the cached instance keeps them for the life
 * of the process. languageWithId finds an entry by id with a linear scan of the same list.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import com.peldaria.qummute.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Languages {

    /**
     * Created on first use without synchronization. Later calls reuse it, whatever context they
     * pass.
     */
    private static Languages sLanguages;

    private final List<Language> mLanguages;

    /**
     * Matches the id given to the English entry built below, so it can be passed straight to
     * languageWithId.
     */
    private final String mEnglishLanguageId;
    public String getEnglishLanguageId() {
        return mEnglishLanguageId;
    }

    public static Languages get(Context context) {
        if(sLanguages == null) {
            sLanguages = new Languages(context);
        }

        return sLanguages;
    }

    private Languages(Context context) {
        mEnglishLanguageId = "English";

        // Insertion order is the order that getLanguages returns.
        mLanguages = new ArrayList<Language>();
        mLanguages.add(new Language(context.getString(R.string.language_name_asl), "ASL"));
        mLanguages.add(new Language(context.getString(R.string.language_name_arabic), "Arabic"));
        mLanguages.add(new Language(context.getString(R.string.language_name_chinese), "Chinese"));
        mLanguages.add(new Language(context.getString(R.string.language_name_english), "English"));
        mLanguages.add(new Language(context.getString(R.string.language_name_french), "French"));
        mLanguages.add(new Language(context.getString(R.string.language_name_german), "German"));
        mLanguages.add(new Language(context.getString(R.string.language_name_greek), "Greek"));
        mLanguages.add(new Language(context.getString(R.string.language_name_hindi), "Hindi"));
        mLanguages.add(new Language(context.getString(R.string.language_name_italian), "Italian"));
        mLanguages.add(new Language(context.getString(R.string.language_name_japanese), "Japanese"));
        mLanguages.add(new Language(context.getString(R.string.language_name_korean), "Korean"));
        mLanguages.add(new Language(context.getString(R.string.language_name_polish), "Polish"));
        mLanguages.add(new Language(context.getString(R.string.language_name_portuguese), "Portuguese"));
        mLanguages.add(new Language(context.getString(R.string.language_name_russian), "Russian"));
        mLanguages.add(new Language(context.getString(R.string.language_name_spanish), "Spanish"));
        mLanguages.add(new Language(context.getString(R.string.language_name_tagalog), "Tagalog"));
        mLanguages.add(new Language(context.getString(R.string.language_name_vietnamese), "Vietnamese"));
    }

    /**
     * Returns the first entry whose id is equal under String.equals, so the match is
     * case-sensitive. An id that is not in the list gives null.
     */
    public Language languageWithId(String languageId) {
        Language language;
        for(Iterator<Language> iterator = mLanguages.iterator(); iterator.hasNext(); ) {
            language = iterator.next();

            if(language.getLanguageId().equals(languageId)) {
                return language;
            }
        }

        return null;
    }

    public List<Language> getLanguages() {
        // Returns the singleton's own list, so any change a caller makes alters it for every other
        // user.
        return mLanguages;
    }
}
