/*
 * Lists the four ways a subtitle stream is delivered; MediaStream holds one as DeliveryMethod.
 */
package com.mb.android.model.dlna;

public enum SubtitleDeliveryMethod {
    Embed,
    External,
    Hls,
    VideoSideData
}
