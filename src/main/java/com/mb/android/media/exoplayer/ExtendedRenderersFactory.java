/*
 * Chained setters configure the factory before the player builds its renderers; the values they
 * store are read when the base class calls the overridden build methods. One MIME type list is
 * shared by the codec selector and the FFmpeg subtitle renderer. The audio and video overrides
 * only strip the subtitle flag and delegate. buildAudioSink assembles the sink, and
 * buildTextRenderers adjusts the stock text renderers and may append one more.
 */
package com.mb.android.media.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.ChannelMixingAudioProcessor;
import androidx.media3.common.audio.ChannelMixingMatrix;
import androidx.media3.decoder.ffmpeg.FfmpegLibrary;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.TrueHdMatAudioOutputProvider;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.exoplayer.text.TextRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import androidx.media3.ui.CaptionStyleCompat;

import com.google.android.exoplayer2.ext.ffmpegsubtitles.FfmpegSubtitleRenderer;
import com.mb.android.media.LocalPlaybackExoPlayer;
import com.mb.android.sync.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The player's renderers: media3's own, with TrueHD sent as MAT (TrueHdMatAudioOutputProvider),
 * audio mixed down to stereo on request, MediaCodec left out for MIME types that should go to an
 * extension (software) decoder, subtitle files decoded as they are side-loaded, and the FFmpeg
 * subtitle renderer when flag 8 is added to the extension renderer mode (the audio and video
 * renderers get the mode without it).
 */
public class ExtendedRenderersFactory extends DefaultRenderersFactory {
    /**
     * media3's own modes are 0, 1 and 2, so this bit can be OR-ed into the mode without clashing
     * with them.
     */
    private static final int EXTENSION_RENDERER_FLAG_SUBTITLES = 8;

    private boolean enableTrueHdMatOutput;
    private String defaultFontFilePath;
    /**
     * Starts empty, so until it is set every type gets MediaCodec decoders; the setter keeps the
     * caller's list object itself, not a copy.
     */
    private List<String> preferredExtensionRendererMimeTypes = new ArrayList<>();
    private boolean forceStereoAudioOutput;

    /**
     * For a preferred type, the selector returns no MediaCodec decoders only when the FFmpeg
     * library is loaded, so the extension renderer is left to decode it; without FFmpeg the type
     * gets the default MediaCodec list.
     */
    public ExtendedRenderersFactory(Context context) {
        super(context);
        // Read on every track selection, so MIME types added to the list later apply at the next
        // prepare.
        setMediaCodecSelector((mimeType, secure, tunneling) ->
                FfmpegLibrary.isAvailable() && preferredExtensionRendererMimeTypes.contains(mimeType)
                        ? Collections.emptyList()
                        : MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, secure, tunneling));
    }

    /**
     * Each setter returns this for chaining; a value has to be set before renderers are built,
     * because it is read at build time.
     */
    public ExtendedRenderersFactory setEnableTrueHdMatOutput(boolean enableTrueHdMatOutput) {
        this.enableTrueHdMatOutput = enableTrueHdMatOutput;
        return this;
    }

    public ExtendedRenderersFactory setDefaultFontFilePath(String defaultFontFilePath) {
        this.defaultFontFilePath = defaultFontFilePath;
        return this;
    }

    public ExtendedRenderersFactory setPreferredExtensionRendererMimeTypes(List<String> mimeTypes) {
        this.preferredExtensionRendererMimeTypes = mimeTypes;
        return this;
    }

    public ExtendedRenderersFactory setForceStereoAudioOutput(boolean forceStereoAudioOutput) {
        this.forceStereoAudioOutput = forceStereoAudioOutput;
        return this;
    }

    @Override
    protected void buildVideoRenderers(Context context, int extensionRendererMode, MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, Handler eventHandler, VideoRendererEventListener eventListener, long allowedVideoJoiningTimeMs, ArrayList<Renderer> out) {
        // Clears the subtitle bit so the base class sees only a standard mode; for example, 9 (on
        // plus subtitles) becomes 1.
        super.buildVideoRenderers(context, extensionRendererMode & ~EXTENSION_RENDERER_FLAG_SUBTITLES, mediaCodecSelector, enableDecoderFallback, eventHandler, eventListener, allowedVideoJoiningTimeMs, out);
    }

    @Override
    protected void buildAudioRenderers(Context context, int extensionRendererMode, MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, AudioSink audioSink, Handler eventHandler, AudioRendererEventListener eventListener, ArrayList<Renderer> out) {
        // Same masking as for video; for example, 10 (prefer plus subtitles) becomes 2.
        super.buildAudioRenderers(context, extensionRendererMode & ~EXTENSION_RENDERER_FLAG_SUBTITLES, mediaCodecSelector, enableDecoderFallback, audioSink, eventHandler, eventListener, out);
    }

    @Override
    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
        DefaultAudioSink.Builder builder = new DefaultAudioSink.Builder(context)
                .setEnableFloatOutput(enableFloatOutput)
                .setEnableAudioOutputPlaybackParameters(enableAudioTrackPlaybackParams);
        // The MAT provider is added only when enabled; otherwise the sink keeps its default
        // output.
        if (enableTrueHdMatOutput) {
            builder.setAudioOutputProvider(new TrueHdMatAudioOutputProvider(context));
        }
        if (forceStereoAudioOutput) {
            // PCM of up to eight channels is mixed down to two; stereo passes unchanged.
            ChannelMixingAudioProcessor stereoMixer = new ChannelMixingAudioProcessor();
            // Adds one matrix for each input channel count from 1 to 8, each with 2 outputs; a
            // count for which no constant-gain matrix can be made throws and is skipped, so it has
            // no matrix in the mixer.
            for (int channels = 1; channels <= 8; channels++) {
                try {
                    stereoMixer.putChannelMixingMatrix(ChannelMixingMatrix.createForConstantGain(channels, 2));
                } catch (UnsupportedOperationException ignored) {
                }
            }
            // The mixer is handed to the sink as its audio processors, so it works on PCM before
            // output.
            builder.setAudioProcessors(new AudioProcessor[]{stereoMixer});
        }
        return builder.build();
    }

    @Override
    protected void buildTextRenderers(Context context, TextOutput output, Looper outputLooper, int extensionRendererMode, ArrayList<Renderer> out) {
        // Records where the base class starts appending, so only the text renderers it adds here
        // are changed and earlier entries in out are left alone.
        int first = out.size();
        super.buildTextRenderers(context, output, outputLooper, extensionRendererMode, out);
        for (int i = first; i < out.size(); i++) {
            // With legacy decoding, the renderer decodes raw subtitle samples itself rather than
            // needing cues parsed during extraction.
            if (out.get(i) instanceof TextRenderer) {
                ((TextRenderer) out.get(i)).experimentalSetLegacyDecodingEnabled(true);
            }
        }
        // Appended after the stock text renderers. Its screen size, text size, colours, edge type,
        // bottom position and font are read from display metrics and user settings each time
        // renderers are built.
        if ((extensionRendererMode & EXTENSION_RENDERER_FLAG_SUBTITLES) != 0) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            CaptionStyleCompat style = LocalPlaybackExoPlayer.getUserCaptionStyle(context);
            out.add(new FfmpegSubtitleRenderer(metrics.widthPixels, metrics.heightPixels,
                    LocalPlaybackExoPlayer.getUserSubtitleTextSize(context),
                    style.foregroundColor, style.backgroundColor, style.edgeType,
                    new AppSettings(context).getSubtitleStyles().getPositionBottom(),
                    defaultFontFilePath, preferredExtensionRendererMimeTypes));
        }
    }
}
