// Stand-in for the Google Places SDK (com.google.android.libraries.places), whose service needs a
// Google key: autocomplete asks the stub server (the base URL in the "qummute.server" setting, as
// the app's Server reads it), which matches the query against its own address data.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;

import java.util.Arrays;
import java.util.List;

public final class FindAutocompletePredictionsRequest {
    final String mQuery;
    final List<String> mCountries;
    final RectangularBounds mLocationBias;
    final AutocompleteSessionToken mSessionToken;

    private FindAutocompletePredictionsRequest(Builder builder) {
        mQuery = builder.mQuery;
        mCountries = builder.mCountries;
        mLocationBias = builder.mLocationBias;
        mSessionToken = builder.mSessionToken;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String mQuery;
        private List<String> mCountries = Arrays.asList();
        private RectangularBounds mLocationBias;
        private AutocompleteSessionToken mSessionToken;

        public Builder setQuery(String query) {
            mQuery = query;
            return this;
        }

        public Builder setCountries(String... countries) {
            mCountries = Arrays.asList(countries);
            return this;
        }

        public Builder setLocationBias(RectangularBounds locationBias) {
            mLocationBias = locationBias;
            return this;
        }

        public Builder setSessionToken(AutocompleteSessionToken sessionToken) {
            mSessionToken = sessionToken;
            return this;
        }

        public FindAutocompletePredictionsRequest build() {
            return new FindAutocompletePredictionsRequest(this);
        }
    }
}
