/*
 * Holds subtitle look fields with initial values, and three getters substitute a value when a
 * field has become null.
 */
package com.mb.android.model.media;

/**
 * The subtitle look the page sets (AppSettings "subtitleStyles", JSON); a missing value keeps its
 * default.
 */
public class SubtitleStyles {

    public enum TextSizes {
        Smaller, Small, Medium, Large, Larger, ExtraLarge
    }

    public enum EdgeStyle {
        None, DropShadow, Raised, Depressed, Uniform
    }

    private TextSizes TextSize = TextSizes.Medium;
    private EdgeStyle DropShadow = EdgeStyle.DropShadow;
    private String TextColor = "#FFFFFF";
    private String TextBackground = "transparent";
    private Float TextBackgroundOpacity;
    private int PositionBottom;

    public TextSizes getTextSize() {
        return TextSize == null ? TextSizes.Medium : TextSize;
    }

    /**
     * This fallback differs from the initial value: a field never touched reads DropShadow, but
     * one set to null reads None.
     */
    public EdgeStyle getDropShadow() {
        return DropShadow == null ? EdgeStyle.None : DropShadow;
    }

    /**
     * No fallback: a null TextColor is returned as null, unlike the getters before and after it.
     */
    public String getTextColor() {
        return TextColor;
    }

    public String getTextBackground() {
        return TextBackground == null ? "transparent" : TextBackground;
    }

    public Float getTextBackgroundOpacity() {
        return TextBackgroundOpacity;
    }

    /**
     * Primitive, so it reads 0 when not given.
     */
    public int getPositionBottom() {
        return PositionBottom;
    }
}
