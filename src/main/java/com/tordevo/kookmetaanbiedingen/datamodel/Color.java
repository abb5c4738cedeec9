package com.tordevo.kookmetaanbiedingen.datamodel;

/**
 * An ARGB colour. Gson reads and writes it through ColorSerializer as a "#" hex string.
 */
public class Color {
    private final int color;

    public Color(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
