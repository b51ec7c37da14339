/*
 * Collects the parameters of one image request in a plain object. Only ImageType, MaxWidth and Tag
 * have setters; the other fields have getters only. Boxed fields start null, EnableImageEnhancers
 * starts true, and AddPlayedIndicator starts false.
 */
package com.mb.android.model.dto;

import com.mb.android.model.entities.ImageType;

/**
 * What getScaledImageUrl asks the server for: image type and index, size limits and extras.
 */
public class ImageOptions {

    /**
     * The field and the enum share the name ImageType. Inside this class a bare name in an
     * expression, as in ImageType.Primary, resolves to the field, so the enum must be written
     * fully qualified there.
     */
    private ImageType ImageType;
    private Integer ImageIndex;
    private Integer Width;
    private Integer Height;
    private Integer MaxWidth;
    private Integer MaxHeight;
    private Integer Quality;
    private String Tag;
    private Boolean CropWhitespace;
    /**
     * Starts true, so enhancers stay on unless the value is changed; no setter in this class
     * changes it.
     */
    private boolean EnableImageEnhancers = true;
    private boolean AddPlayedIndicator;
    private Integer UnPlayedCount;
    private Double PercentPlayed;
    private String BackgroundColor;

    public ImageType getImageType() {
        return ImageType;
    }

    public void setImageType(ImageType value) {
        ImageType = value;
    }

    public Integer getImageIndex() {
        return ImageIndex;
    }

    public Integer getWidth() {
        return Width;
    }

    public Integer getHeight() {
        return Height;
    }

    public Integer getMaxWidth() {
        return MaxWidth;
    }

    public void setMaxWidth(Integer value) {
        MaxWidth = value;
    }

    public Integer getMaxHeight() {
        return MaxHeight;
    }

    public Integer getQuality() {
        return Quality;
    }

    public String getTag() {
        return Tag;
    }

    public void setTag(String value) {
        Tag = value;
    }

    public Boolean getCropWhitespace() {
        return CropWhitespace;
    }

    public boolean getEnableImageEnhancers() {
        return EnableImageEnhancers;
    }

    public boolean getAddPlayedIndicator() {
        return AddPlayedIndicator;
    }

    public Integer getUnPlayedCount() {
        return UnPlayedCount;
    }

    public Double getPercentPlayed() {
        return PercentPlayed;
    }

    public String getBackgroundColor() {
        return BackgroundColor;
    }
}
