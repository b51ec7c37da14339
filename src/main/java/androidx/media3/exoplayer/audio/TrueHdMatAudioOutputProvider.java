/*
 * Sends TrueHD formats to TrueHdMatAudioOutput when the device reports TrueHD over IEC 61937, and
 * passes every other case to the wrapped provider. getFormatSupport and getOutputConfig use the
 * same support check; getOutputConfig marks the config with CHANNEL_MASK_IEC61937, and
 * getAudioOutput creates the MAT output only when it sees that marker with the TrueHD encoding.
 * The clock set here is kept for those outputs and also forwarded.
 */
package androidx.media3.exoplayer.audio;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioProfile;
import android.os.Build;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Clock;

import java.util.Objects;

public final class TrueHdMatAudioOutputProvider extends ForwardingAudioOutputProvider {
    /**
     * Buffer size in bytes used when the format config gives no preferred size.
     */
    private static final int DEFAULT_BUFFER_SIZE = 737280;
    /**
     * A marker rather than a real channel mask; getAudioOutput matches on it to pick the MAT
     * output.
     */
    static final int CHANNEL_MASK_IEC61937 = -1;
    private final AudioManager audioManager;
    private Clock clock;

    public TrueHdMatAudioOutputProvider(Context context) {
        this(context, new AudioTrackAudioOutputProvider.Builder(context).build());
    }

    public TrueHdMatAudioOutputProvider(Context context, AudioOutputProvider audioOutputProvider) {
        super(audioOutputProvider);
        // The manager may be null; the support check then reports no IEC 61937 TrueHD support.
        this.audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        this.clock = Clock.DEFAULT;
    }

    @Override
    public AudioOutputProvider.FormatSupport getFormatSupport(AudioOutputProvider.FormatConfig formatConfig) {
        if (isTrueHd(formatConfig.format) && isTrueHdIec61937Supported(formatConfig)) {
            return new AudioOutputProvider.FormatSupport.Builder().setFormatSupportLevel(AudioOutputProvider.FORMAT_SUPPORTED_DIRECTLY).build();
        }
        return super.getFormatSupport(formatConfig);
    }

    @Override
    public AudioOutputProvider.OutputConfig getOutputConfig(AudioOutputProvider.FormatConfig formatConfig) throws AudioOutputProvider.ConfigurationException {
        Format format = formatConfig.format;
        if (isTrueHd(format) && isTrueHdIec61937Supported(formatConfig)) {
            return new AudioOutputProvider.OutputConfig.Builder().setEncoding(C.ENCODING_DOLBY_TRUEHD).setSampleRate(format.sampleRate).setChannelMask(CHANNEL_MASK_IEC61937).setBufferSize(formatConfig.preferredBufferSize != C.LENGTH_UNSET ? formatConfig.preferredBufferSize : DEFAULT_BUFFER_SIZE).setAudioSessionId(formatConfig.audioSessionId).setAudioAttributes(formatConfig.audioAttributes).setVirtualDeviceId(formatConfig.virtualDeviceId).setIsTunneling(formatConfig.enableTunneling).setIsOffload(false).setUsePlaybackParameters(false).build();
        }
        return super.getOutputConfig(formatConfig);
    }

    @Override
    public AudioOutput getAudioOutput(AudioOutputProvider.OutputConfig outputConfig) throws AudioOutputProvider.InitializationException {
        // The API level test matches the support check, which returns false below N.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || outputConfig.encoding != C.ENCODING_DOLBY_TRUEHD || outputConfig.channelMask != CHANNEL_MASK_IEC61937) {
            return super.getAudioOutput(outputConfig);
        }
        // The output is created with no capability listener.
        return TrueHdMatAudioOutput.create(outputConfig, null, this.clock);
    }

    @Override
    public void setClock(Clock clock) {
        this.clock = clock;
        super.setClock(clock);
    }

    private boolean isTrueHdIec61937Supported(AudioOutputProvider.FormatConfig formatConfig) {
        if (audioManager == null) {
            return false;
        }
        // On API 33 and above, any direct profile for these attributes with TrueHD format and IEC
        // 61937 encapsulation counts as support.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            for (AudioProfile audioProfile : audioManager.getDirectProfilesForAttributes(formatConfig.audioAttributes.getPlatformAudioAttributes())) {
                boolean hasTrueHdIec61937 = audioProfile.getFormat() == AudioFormat.ENCODING_DOLBY_TRUEHD && audioProfile.getEncapsulationType() == AudioProfile.AUDIO_ENCAPSULATION_TYPE_IEC61937;
                if (hasTrueHdIec61937) {
                    return true;
                }
            }
            return false;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        } else {
            // Below API 33 the output devices' encoding lists are scanned instead.
            AudioDeviceInfo[] deviceInfos = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            if (deviceInfos != null) {
                // These flags are not reset per device, so TrueHD and IEC 61937 may be found on
                // different output devices.
                boolean hasTrueHd = false;
                boolean hasIec61937 = false;
                for (AudioDeviceInfo deviceInfo : deviceInfos) {
                    int[] encodings = deviceInfo.getEncodings();
                    for (int encoding : encodings) {
                        switch (encoding) {
                            case AudioFormat.ENCODING_IEC61937:
                                hasIec61937 = true;
                                break;
                            case AudioFormat.ENCODING_DOLBY_TRUEHD:
                                hasTrueHd = true;
                                break;
                        }
                    }
                    if (hasTrueHd && hasIec61937) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
    }

    private static boolean isTrueHd(Format format) {
        return Objects.equals(format.sampleMimeType, MimeTypes.AUDIO_TRUEHD);
    }
}
