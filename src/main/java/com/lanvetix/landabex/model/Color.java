/*
 * Stores a colour as four integer channels, scaled by 255 from fractional strings, and implements
 * Parcelable so it can be written to and rebuilt from a Parcel.
 */
package com.lanvetix.landabex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Color implements Parcelable {

    public int red;
    public int blue;
    public int green;
    public int alpha;

    /**
     * Reads the channels in red, blue, green, alpha order, which has to match writeToParcel.
     */
    private Color(Parcel in) {
        int[] rgba = new int[4];
        in.readIntArray(rgba);
        red = rgba[0];
        blue = rgba[1];
        green = rgba[2];
        alpha = rgba[3];
    }

    public Color(String red, String blue, String green, String alpha) {
        // An empty string counts as zero; a non-numeric string makes Float.valueOf throw
        // NumberFormatException, and null throws NullPointerException here.
        red = red.isEmpty() ? "0" : red;
        blue = blue.isEmpty() ? "0" : blue;
        green = green.isEmpty() ? "0" : green;
        alpha = alpha.isEmpty() ? "0" : alpha;

        float redValue = Float.valueOf(red).floatValue();
        float greenValue = Float.valueOf(green).floatValue();
        float blueValue = Float.valueOf(blue).floatValue();
        float alphaValue = Float.valueOf(alpha).floatValue();

        // Fractions are scaled and truncated toward zero, e.g. "0.5" gives 127.5, stored as 127,
        // and "1" gives 255.
        this.red = (int)(redValue * 255);
        this.blue = (int)(blueValue * 255);
        this.green = (int)(greenValue * 255);
        this.alpha = (int)(alphaValue * 255);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Array order is red, blue, green, alpha; the Parcel constructor reads it back in that
        // same order.
        out.writeIntArray(new int[] {red, blue, green, alpha});
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Color createFromParcel(Parcel in) {
            return new Color(in);
        }

        public Color[] newArray(int size) {
            return new Color[size];
        }
    };
}
