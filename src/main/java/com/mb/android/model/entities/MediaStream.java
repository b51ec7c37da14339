/*
 * Describes one stream of a media source: its type, index, codec and language, picture size and
 * rate, and how a subtitle is delivered. Every field has a getter and none has a setter. Width,
 * Height, RealFrameRate and Rotation are boxed and may be null, so unboxing them needs a null
 * check first.
 */
package com.mb.android.model.entities;

import com.mb.android.model.dlna.SubtitleDeliveryMethod;

/**
 * One audio, video or subtitle stream of a media source.
 */
public class MediaStream {

    private MediaStreamType Type;
    /**
     * Primitive, so an unset index reads 0, the same as a real first stream.
     */
    private int Index;
    private String Codec;
    private String Language;
    private String DisplayTitle;
    private Integer Width;
    private Integer Height;
    private Float RealFrameRate;
    private Integer Rotation;
    private boolean IsExternal;
    private boolean IsTextSubtitleStream;
    /**
     * One of the four SubtitleDeliveryMethod values, or null; DeliveryUrl and DeliveryFormat sit
     * alongside it.
     */
    private SubtitleDeliveryMethod DeliveryMethod;
    private String DeliveryUrl;
    private String DeliveryFormat;

    public MediaStreamType getType() {
        return Type;
    }

    public int getIndex() {
        return Index;
    }

    public String getCodec() {
        return Codec;
    }

    public String getLanguage() {
        return Language;
    }

    public String getDisplayTitle() {
        return DisplayTitle;
    }

    public Integer getWidth() {
        return Width;
    }

    public Integer getHeight() {
        return Height;
    }

    public Float getRealFrameRate() {
        return RealFrameRate;
    }

    public Integer getRotation() {
        return Rotation;
    }

    public boolean getIsExternal() {
        return IsExternal;
    }

    public boolean getIsTextSubtitleStream() {
        return IsTextSubtitleStream;
    }

    public SubtitleDeliveryMethod getDeliveryMethod() {
        return DeliveryMethod;
    }

    public String getDeliveryUrl() {
        return DeliveryUrl;
    }

    public String getDeliveryFormat() {
        return DeliveryFormat;
    }
}
