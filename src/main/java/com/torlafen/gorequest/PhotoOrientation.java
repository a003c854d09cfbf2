package com.torlafen.gorequest;

import android.media.ExifInterface;

public class PhotoOrientation {
    private GORequestApp ad;
    private String filename;

    public PhotoOrientation(GORequestApp theAd, String filename) {
        this.ad = theAd;
        this.filename = filename;
    }

    public int getOrientation() {
        int photoExifOrientation = ExifInterface.ORIENTATION_UNDEFINED;
        // read in the .exif data about the phone and photo orientation
        try {
            ExifInterface exif = new ExifInterface(filename);
            // ORIENTATION_UNDEFINED comes back when the tag is absent or the file can't be read;
            // callers then apply no rotation or width/height swap.
            photoExifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            // photoExifOrientation == (8 or 6 = ROTATED) => need to swap width and height
            // photoExifOrientation == (1 = No Angle) => leave width and height alone
        } catch (Exception ex) {
            ad.GOLog("NewIssue: onActivityResult: Exif exception: " + ex.toString());
        }
        return photoExifOrientation;
    }
}
