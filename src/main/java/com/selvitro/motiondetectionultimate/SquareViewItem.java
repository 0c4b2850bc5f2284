/*
 * Describes one media file: its name, size, length, path, location flags, an optional content Uri
 * and a modification date that drives ordering.
 */
package com.selvitro.motiondetectionultimate;

import android.net.Uri;

import java.util.Date;

public final class SquareViewItem implements Comparable {
    public String FileName;
    public String LastModDate;
    public String File_size;
    public String Length;
    public String AbsolutePath;
    public String Location;
    public boolean IsExternal = false;
    public boolean IsUri = false;
    public Date dateTime;
    public boolean IsInternalHidden = false;
    public Uri uri;
    public boolean IsMediaStoreQ;

    // Newest first; items without a date count as equal
    @Override
    public int compareTo(Object o) {
        if (dateTime == null || ((SquareViewItem) o).dateTime == null)
            return 0;
        // The arguments are reversed against natural Date order: if this item is later than o, the
        // result is negative, so this item sorts first. Any argument that is not a SquareViewItem
        // throws ClassCastException.
        return ((SquareViewItem) o).dateTime.compareTo(dateTime);
    }

}
