// Stand-in for Play Services' ConnectionResult: the outcome of a connection or availability check.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
