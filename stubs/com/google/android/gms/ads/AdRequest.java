/*
 * Stand-in for the ad service's request: there is no ad service here, so a request carries
 * nothing and loads nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
