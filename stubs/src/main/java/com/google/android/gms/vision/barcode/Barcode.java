/* Stand-in for Google Play services' vision API (play-services-vision): one barcode read. */
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int ALL_FORMATS = 0;

    public String displayValue;
}
