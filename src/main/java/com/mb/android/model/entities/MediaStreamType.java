/*
 * Three stream kinds; MediaSourceInfo.getVideoStream looks for Video.
 */
package com.mb.android.model.entities;

public enum MediaStreamType {
    Audio,
    Video,
    Subtitle
}
