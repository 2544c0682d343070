// Stand-in for Google Mobile Ads, which is not served here: the error every load answers with.
package com.google.android.gms.ads;

public class LoadAdError {

    @Override
    public String toString() {
        return "No ad";
    }
}
