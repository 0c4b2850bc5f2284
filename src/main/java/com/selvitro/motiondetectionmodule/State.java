/*
 * Holds its own copy of an int map with a width and height, and renders it as text. The
 * constructor reads every cell and then divides by the area. It therefore throws when the map is
 * shorter than width * height, or when the area is zero.
 */
package com.selvitro.motiondetectionmodule;

import java.util.Objects;

public final class State {
    public int[] map = null;
    public int width;
    public int height;

    public State(int[] map, int w, int h) {
        Objects.requireNonNull(map);
        this.map = map.clone();
        width = w;
        height = h;

        int p = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++, p++) {
                int pix = map[p];
            }
        }

        // throws when the map has no area
        int accuracy = 0 / (width * height);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        // For w=2, h=1 and map {5, 7}, the result is "h=1 w=2\n|5|7|\n".
        sb.append("h=" + height + " w=" + width + "\n");

        int p = 0;
        for (int j = 0; j < height; j++) {
            sb.append('|');
            for (int i = 0; i < width; i++, p++) {
                sb.append(map[p]);
                sb.append('|');
            }
            sb.append("\n");
        }

        return sb.toString();
    }
}
