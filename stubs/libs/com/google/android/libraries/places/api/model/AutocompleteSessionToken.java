// Stand-in for the Google Places SDK (com.google.android.libraries.places), whose service needs a
// Google key: autocomplete asks the stub server (the base URL in the "qummute.server" setting, as
// the app's Server reads it), which matches the query against its own address data.
package com.google.android.libraries.places.api.model;

import java.util.UUID;

public final class AutocompleteSessionToken {
    private final String mId;

    private AutocompleteSessionToken(String id) {
        mId = id;
    }

    public static AutocompleteSessionToken newInstance() {
        return new AutocompleteSessionToken(UUID.randomUUID().toString());
    }

    @Override
    public String toString() {
        return mId;
    }
}
