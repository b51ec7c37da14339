package com.mb.android.media;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Test host part: Robolectric's MediaMetadataRetriever reads no files. This one reads the duration
 * of a WAV file (the stand-in server's audio), as the device's retriever does.
 */
@Implements(MediaMetadataRetriever.class)
public class WavRetrieverShadow {
    private String path;

    @Implementation
    protected void setDataSource(String path) {
        this.path = path;
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        if (keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION) {
            return null;
        }
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(path))) {
            return String.valueOf(Math.round(in.getFrameLength() * 1000.0 / in.getFormat().getFrameRate()));
        } catch (Exception e) {
            return null;
        }
    }
}
