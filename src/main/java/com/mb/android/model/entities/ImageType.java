/*
 * Lists six image kinds; BaseItemDto keys its ImageTags map by them.
 */
package com.mb.android.model.entities;

public enum ImageType {
    Primary,
    Art,
    Backdrop,
    Banner,
    Logo,
    Thumb
}
