package com.selvitro.motiondetectionultimate.Editor;

/**
 * List entry: the shown name and the filter type code that VideoEditorActivity switches on.
 */
public final class videoeditor_item {

    public String name;
    public int mFilter;

    public videoeditor_item(String name, int mFilter) {
        this.name = name;
        this.mFilter = mFilter;
    }
}
