// Stand-in for Google Play services' Polygon (com.google.android.gms.maps.model): the code only
// declares fields of this type.
package com.google.android.gms.maps.model;

public final class Polygon {
}
