/*
 * Demuxes media through native FFmpeg and passes each sample to the matching ExtractorOutput
 * track. sniff peeks at most 1 MiB of the input and asks native code for an input format handle;
 * init refuses to run unless that handle is nonzero, so sniff must succeed on the same instance
 * first. The native context reads from the uri, while the ExtractorInput is only peeked during
 * sniffing and skipped during reading. On its first call read publishes the tracks and then a seek
 * map. Each call then pulls one sample into the shared SampleHolder and writes it out, rewriting
 * H.264/H.265 length-prefixed NAL units into start-code form with counters reset after every
 * sample.
 */
package androidx.media3.decoder.ffmpeg;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.ParserException;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.container.NalUnitUtil;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.extractor.AvcConfig;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.HevcConfig;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.SeekPoint;
import androidx.media3.extractor.TrackOutput;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** Thin wrapper around FFmpeg extractor library. */
public class FfmpegExtractor implements Extractor {

  // Extractor configuration.
  private final Uri uri;

  // Track data received from the JNI.
  private FfmpegExtractorJni extractorJni;
  /**
   * Created once in init and refilled by every read, so only one sample is held at a time.
   */
  private SampleHolder outputSampleHolder;
  private ExtractorOutput extractorOutput;
  /**
   * Stays null until the first read; read indexes it by the stream index the native read reports,
   * so each array slot must match its stream index.
   */
  private Track[] tracks;
  private boolean hasOutputSeekMap;

  // Input format sniffed from the stream.
  private long pAVInputFormat;

  // Nal unit length field to Annex B conversion variables.
  private final ParsableByteArray nalStartCode;
  /**
   * Four-byte buffer whose leading bytes are zeroed, so a shorter length field copied into its
   * tail still parses as an unsigned 32-bit length.
   */
  private final ParsableByteArray nalLength;
  /**
   * Bytes consumed from the current sample, length fields included.
   */
  private int sampleBytesRead;
  /**
   * Bytes handed to the track output for the current sample, start codes included; this becomes
   * the sample size.
   */
  private int sampleBytesWritten;
  /**
   * Payload bytes of the current NAL unit still to copy; zero means a length field comes next.
   */
  private int sampleCurrentNalBytesRemaining;

  // Scratch variables.
  private ParsableByteArray scratch;

  public FfmpegExtractor(Uri uri) {
    this.uri = uri;
    this.nalStartCode = new ParsableByteArray(NalUnitUtil.NAL_START_CODE);
    this.nalLength = new ParsableByteArray(4);
  }

  @Override
  public boolean sniff(ExtractorInput input) throws IOException {
    // Without the native library no input format can be probed, so the input is rejected.
    if (!FfmpegLibrary.isAvailable()) {
      return false;
    }
    long inputLength = input.getLength();
    // Unknown or large inputs are capped: a 5 MB input peeks 1048576 bytes, a 300-byte input peeks
    // 300.
    int sniffBufferSize =
        (int)
            (inputLength == C.LENGTH_UNSET || inputLength > MAX_SEARCH_LENGTH
                ? MAX_SEARCH_LENGTH
                : inputLength);

    // The whole buffer goes to native code even if peeking stops early, in which case its unfilled
    // tail stays zero.
    scratch = new ParsableByteArray(sniffBufferSize);
    // An input of unknown length may end before the cap; only the bytes that exist are peeked.
    int peeked = 0;
    int n;
    while (peeked < sniffBufferSize
        && (n = input.peek(scratch.getData(), peeked, sniffBufferSize - peeked))
            != C.RESULT_END_OF_INPUT) {
      peeked += n;
    }

    // The handle is kept so init can check that sniffing succeeded.
    pAVInputFormat = FfmpegExtractorJni.ffmpegGetInputFormat(scratch.getData());
    return pAVInputFormat != 0L;
  }

  @Override
  public void init(ExtractorOutput extractorOutput) {
    // A zero handle means sniff was not called or found no format.
    if (pAVInputFormat == 0L) {
      throw new RuntimeException("pAVInputFormat cannot be null");
    }

    // Native code opens the source itself from the uri.
    this.extractorJni = new FfmpegExtractorJni(uri);
    this.outputSampleHolder = new SampleHolder();
    this.extractorOutput = extractorOutput;
  }

  @Override
  public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
    // Tracks must exist first because the seek map takes its duration from them.
    maybeOutputTracks();
    maybeOutputSeekMap();

    // Read and return the sample.
    int result = extractorJni.decodeSample(outputSampleHolder);
    // Zero is treated as the end too, not only negative results.
    if (result <= 0) {
      return RESULT_END_OF_INPUT;
    }

    // Skip ahead if necessary.
    int skip = (int) outputSampleHolder.bytesRead;
    // Advances the ExtractorInput by the byte count the native read left in the holder.
    if (skip > 0) {
      input.skipFully(skip);
    }

    // Write the sample to the track it belongs to.
    Track track = tracks[outputSampleHolder.currentStreamIndex];
    // Counters start at zero here because every earlier sample ended with a reset.
    writeSampleData(track, outputSampleHolder);

    return RESULT_CONTINUE;
  }

  @Override
  public void seek(long position, long timeUs) {
    // The byte position is ignored; native code seeks by time alone.
    extractorJni.seek(timeUs);
  }

  @Override
  public void release() {
    // extractorJni is null if init never ran.
    if (extractorJni != null) {
      extractorJni.release();
    }
  }

  /**
   * Slicing gives a buffer starting at position 0, so length is the sample size and reads do not
   * move the holder's own buffer.
   */
  private void writeSampleData(Track track, SampleHolder sampleHolder) {
    ByteBuffer data = sampleHolder.data.slice();
    int length = data.remaining();

    ParsableByteArray writeBuffer = new ParsableByteArray();

    // If H264 or H265.
    if (MimeTypes.VIDEO_H264.equals(track.mimeType) || MimeTypes.VIDEO_H265.equals(track.mimeType)) {

      // This is the nalLength array; only bytes 0-2 are zeroed because the length field always
      // fills the last byte. With a 2-byte field holding 01 2C the array becomes 00 00 01 2C and
      // reads as 300.
      byte[] startCodeData = nalLength.getData();
      startCodeData[0] = 0;
      startCodeData[1] = 0;
      startCodeData[2] = 0;
      int nalUnitLengthFieldLength = track.nalUnitLengthFieldLength;
      int nalUnitHeaderLengthFieldLengthDiff = 4 - track.nalUnitLengthFieldLength;
      // Each pass either reads a length field and writes a start code, or copies one whole NAL
      // payload. For a 7-byte sample 00 05 plus 5 payload bytes with a 2-byte field: pass one
      // gives read 2, written 4; pass two gives read 7, written 9. A zero-length NAL just writes a
      // start code.
      while (sampleBytesRead < length) {
        if (this.sampleCurrentNalBytesRemaining == 0) {
          // Read the NAL length so that we know where we find the next one.
          if (data.remaining() < nalUnitLengthFieldLength) {
            // Counters are reset before throwing so the next sample does not inherit a partial
            // state.
            resetWriteSampleData();
            throw new IllegalStateException("NAL unit length field exceeds sample size");
          }
          data.get(startCodeData, nalUnitHeaderLengthFieldLengthDiff, nalUnitLengthFieldLength);
          sampleBytesRead += nalUnitLengthFieldLength;
          nalLength.setPosition(0);
          long nalUnitLength = nalLength.readUnsignedInt();
          if (nalUnitLength > data.remaining()) {
            resetWriteSampleData();
            throw new IllegalStateException("NAL unit length exceeds sample size");
          }
          sampleCurrentNalBytesRemaining = (int) nalUnitLength;

          // Write a start code for the current NAL unit.
          nalStartCode.setPosition(0);
          // The four-byte start code replaces a length field that may be shorter, so the written
          // size can exceed the input size.
          track.output.sampleData(nalStartCode, 4);
          sampleBytesWritten += 4;
        } else {
          // Write the payload of the NAL unit.
          byte[] sampleDataBuffer = new byte[sampleCurrentNalBytesRemaining];
          data.get(sampleDataBuffer, 0, sampleCurrentNalBytesRemaining);

          writeBuffer.reset(sampleDataBuffer);
          track.output.sampleData(writeBuffer, sampleCurrentNalBytesRemaining);

          sampleBytesRead += sampleCurrentNalBytesRemaining;
          sampleBytesWritten += sampleCurrentNalBytesRemaining;
          sampleCurrentNalBytesRemaining -= sampleCurrentNalBytesRemaining;
        }
      }
    } else {
      byte[] sampleDataBuffer = new byte[data.remaining()];
      data.get(sampleDataBuffer);
      writeBuffer.reset(sampleDataBuffer);
      track.output.sampleData(writeBuffer, length);
      sampleBytesWritten += length;
    }

    // The size is what was written, which for H.264 and H.265 counts the start codes.
    track.output.sampleMetadata(
        sampleHolder.timeUs,
        sampleHolder.isKeyFrame() ? C.BUFFER_FLAG_KEY_FRAME : 0,
        sampleBytesWritten,
        0,
        null);
    // Clears the counters for the next sample.
    finishWriteSampleData();
  }

  /**
   * Returns the written byte count captured before the reset.
   */
  private int finishWriteSampleData() {
    int toReturn = sampleBytesWritten;
    resetWriteSampleData();
    return toReturn;
  }

  private void resetWriteSampleData() {
    sampleBytesRead = 0;
    sampleBytesWritten = 0;
    sampleCurrentNalBytesRemaining = 0;
  }

  /**
   * Runs once; each track builds its format before endTracks signals that no more tracks follow.
   */
  private void maybeOutputTracks() throws ParserException {
    if (tracks == null) {
      Track[] extractorTracks = extractorJni.getTracks();
      // Configure the output and set the track list.
      for (Track track : extractorTracks) {
        // The stream index doubles as the output track id.
        track.initializeOutput(extractorOutput, track.streamIndex);
      }

      tracks = extractorTracks;
      extractorOutput.endTracks();
    }
  }

  /**
   * Must run after maybeOutputTracks, since it reads tracks. C.TIME_UNSET is negative, so any
   * known duration replaces it and the longest one wins; if every track is unset the duration
   * stays unset.
   */
  private void maybeOutputSeekMap() {
    if (hasOutputSeekMap) {
      return;
    }

    long durationUs = C.TIME_UNSET;
    for (Track track : tracks) {
      if (track.duration > durationUs) {
        durationUs = track.duration;
      }
    }

    FfmpegSeekMap seekMap = new FfmpegSeekMap(durationUs);
    extractorOutput.seekMap(seekMap);
    hasOutputSeekMap = true;
  }

  /**
   * Every seek point sits at byte 0 because seek passes only the time to native code, which
   * handles the positioning.
   */
  private static final class FfmpegSeekMap implements SeekMap {

    private final long durationUs;

    public FfmpegSeekMap(long durationUs) {
      this.durationUs = durationUs;
    }

    @Override
    public SeekPoints getSeekPoints(long timeUs) {
      return new SeekPoints(new SeekPoint(timeUs, 0L));
    }

    @Override
    public long getDurationUs() {
      return durationUs;
    }

    @Override
    public boolean isSeekable() {
      // Reports seekable even when the duration is unset.
      return true;
    }
  }

  // Classes used to receive data back from JNI calls.

  /** Data common to all samples. */
  /* package */ static final class SampleHolder extends DecoderInputBuffer {

    /**
     * Set by the native read; read skips this many input bytes.
     */
    public long bytesRead;
    /**
     * Set by the native read; selects the entry in tracks.
     */
    public int currentStreamIndex;

    public SampleHolder() {
      super(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DIRECT);
    }

    /**
     * Grows the buffer to hold length bytes and clears the skip count.
     */
    public void reset(int length) {
      ensureSpaceForWrite(length);
      bytesRead = 0;
    }
  }

  /* package */ static final class Track {

    public TrackOutput output;

    /**
     * Starts at 4 and is replaced from the AVC or HEVC config in initializeOutput, which must run
     * before writeSampleData uses it.
     */
    public int nalUnitLengthFieldLength;

    // Identifiers.
    private final int streamIndex;

    // Format parameters.
    private final String mimeType;
    private final int trackType;
    private final long duration;
    private final long bitrate;
    private final byte[] initializationData;

    // Video specific parameters.
    private final int width;
    private final int height;
    private final float pixelWidthHeightRatio;
    private final float frameRate;

    // Audio specific parameters.
    private final int channels;
    private final int bitsPerCodedSample;
    private final int frameSize;
    private final int sampleRate;
    private final int blockAlign;
    private final int pcmEncoding;

    public Track(
        int streamIndex,
        int trackType,
        String mimeType,
        byte[] initializationData,
        long bitrate,
        long durationUs,
        int channelCount,
        int sampleRate,
        int frameSize,
        int blockAlign,
        int bitsPerCodedSample,
        int width,
        int height,
        float pixelWidthHeightRatio,
        float frameRate) {
      this.streamIndex = streamIndex;
      this.trackType = trackType;
      this.mimeType = resolveMimeType(mimeType);
      // Uses the raw mime type, before resolveMimeType rewrites it.
      this.pcmEncoding = FfmpegLibrary.getPcmEncoding(mimeType);
      this.initializationData = initializationData;

      // Zero or negative values become unset markers: bitrate 0 becomes C.LENGTH_UNSET and width
      // -1 becomes Format.NO_VALUE.
      this.bitrate = bitrate > 0 ? bitrate : C.LENGTH_UNSET;
      this.duration = durationUs > 0 ? durationUs : C.TIME_UNSET;

      this.channels = channelCount > 0 ? channelCount : Format.NO_VALUE;
      this.sampleRate = sampleRate > 0 ? sampleRate : Format.NO_VALUE;
      this.frameSize = frameSize > 0 ? frameSize : Format.NO_VALUE;
      this.blockAlign = blockAlign > 0 ? blockAlign : Format.NO_VALUE;
      this.bitsPerCodedSample = bitsPerCodedSample > 0 ? bitsPerCodedSample : Format.NO_VALUE;

      this.width = width > 0 ? width : Format.NO_VALUE;
      this.height = height > 0 ? height : Format.NO_VALUE;
      this.pixelWidthHeightRatio = validateFloat(pixelWidthHeightRatio);
      this.frameRate = validateFloat(frameRate);

      this.nalUnitLengthFieldLength = 4;
    }

    private float validateFloat(float value) {
      // NaN, infinite, zero and negative values all become Format.NO_VALUE.
      if (Float.isNaN(value) || Float.isInfinite(value) || value <= 0f) {
        return Format.NO_VALUE;
      }

      return value;
    }

    /**
     * Tries the normalized media type first, then the FFmpeg mapping, and otherwise keeps the
     * normalized raw string.
     */
    private String resolveMimeType(String rawMimeType) {
      rawMimeType = MimeTypes.normalizeMimeType(rawMimeType);
      String androidMimeType = MimeTypes.getMediaMimeType(rawMimeType);
      if (androidMimeType != null) {
        return androidMimeType;
      }
      String ffmpegMimeType = FfmpegLibrary.getMimeType(rawMimeType);
      return ffmpegMimeType != null ? ffmpegMimeType : rawMimeType;
    }

    /** Initializes the track output with a format suitable for the track type. */
    public void initializeOutput(ExtractorOutput output, int trackId) throws ParserException {
      this.output = output.track(trackId, this.trackType);
      List<byte[]> initializationData = null;
      String codecs = null;

      // Without extradata the format gets null initialization data and no codecs string.
      if (this.initializationData != null) {
        // Some formats need special handling to parse initialization data.
        switch (mimeType) {
          case MimeTypes.VIDEO_H264:
            {
              AvcConfig config = AvcConfig.parse(new ParsableByteArray(this.initializationData));
              initializationData = config.initializationData;
              nalUnitLengthFieldLength = config.nalUnitLengthFieldLength;
              codecs = config.codecs;
              break;
            }
          case MimeTypes.VIDEO_H265:
            {
              HevcConfig config = HevcConfig.parse(new ParsableByteArray(this.initializationData));
              initializationData = config.initializationData;
              nalUnitLengthFieldLength = config.nalUnitLengthFieldLength;
              codecs = config.codecs;
              break;
            }
          // Only the identification and setup headers are kept.
          case MimeTypes.AUDIO_VORBIS:
            {
              initializationData = parseVorbisCodecPrivate(this.initializationData);
              break;
            }
          default:
            {
              // Unknown formats pass the extradata through as a single entry.
              initializationData = ImmutableList.of(this.initializationData);
              break;
            }
        }
      }

      // Finally build an output format.
      Format.Builder formatBuilder =
          new Format.Builder()
              .setId(trackId)
              .setSampleMimeType(this.mimeType)
              .setInitializationData(initializationData)
              .setAverageBitrate((int) bitrate)
              .setCodecs(codecs);

      if (this.trackType == C.TRACK_TYPE_VIDEO) {
        formatBuilder
            .setWidth(this.width)
            .setHeight(this.height)
            .setFrameRate(this.frameRate)
            .setPixelWidthHeightRatio(this.pixelWidthHeightRatio);
      } else if (this.trackType == C.TRACK_TYPE_AUDIO) {
        // frameSize becomes the maximum input size; track types other than video and audio get
        // only the common fields.
        formatBuilder
            .setChannelCount(this.channels)
            .setSampleRate(this.sampleRate)
            .setMaxInputSize(this.frameSize)
            .setBlockAlign(this.blockAlign)
            .setBitsPerCodedSample(this.bitsPerCodedSample)
            .setPcmEncoding(this.pcmEncoding);
      }

      this.output.format(formatBuilder.build());
    }

    /**
     * Builds initialization data for a {@link Format} from FFmpeg {@code AVCodecContext.extradata}
     * for Vorbis audio. The extradata consists of the identification, comment and setup header
     * packets. The format of this data is defined by the Vorbis I Specification documentation.
     *
     * @return A list containing the initialization data for the {@link Format}.
     * @throws ParserException Thrown if the extradata cannot be parsed.
     */
    private static List<byte[]> parseVorbisCodecPrivate(byte[] extraData) throws ParserException {
      // Expects 02, two Xiph-laced lengths, then headers starting 01, 03 and 05, with the last
      // running to the end. With bytes 02 1E FF 2D the identification length is 30 and the comment
      // length 255+45=300, so header 01 starts at offset 4, 03 at 34 and 05 at 334.
      try {
        if (extraData[0] != 0x02) {
          throw ParserException.createForMalformedContainer(
              "Error parsing vorbis codec private", /* cause= */ null);
        }
        int offset = 1;
        int vorbisInfoLength = 0;
        while ((extraData[offset] & 0xFF) == 0xFF) {
          vorbisInfoLength += 0xFF;
          offset++;
        }
        vorbisInfoLength += extraData[offset++] & 0xFF;

        int vorbisSkipLength = 0;
        while ((extraData[offset] & 0xFF) == 0xFF) {
          vorbisSkipLength += 0xFF;
          offset++;
        }
        vorbisSkipLength += extraData[offset++] & 0xFF;

        if (extraData[offset] != 0x01) {
          throw ParserException.createForMalformedContainer(
              "Error parsing vorbis codec private", /* cause= */ null);
        }
        byte[] vorbisInfo = new byte[vorbisInfoLength];
        System.arraycopy(extraData, offset, vorbisInfo, 0, vorbisInfoLength);
        offset += vorbisInfoLength;
        if (extraData[offset] != 0x03) {
          throw ParserException.createForMalformedContainer(
              "Error parsing vorbis codec private", /* cause= */ null);
        }
        offset += vorbisSkipLength;
        if (extraData[offset] != 0x05) {
          throw ParserException.createForMalformedContainer(
              "Error parsing vorbis codec private", /* cause= */ null);
        }
        byte[] vorbisBooks = new byte[extraData.length - offset];
        System.arraycopy(extraData, offset, vorbisBooks, 0, extraData.length - offset);
        List<byte[]> initializationData = new ArrayList<>(2);
        initializationData.add(vorbisInfo);
        initializationData.add(vorbisBooks);
        return initializationData;
      } catch (ArrayIndexOutOfBoundsException e) {
        throw ParserException.createForMalformedContainer(
            "Error parsing vorbis codec private", /* cause= */ null);
      }
    }
  }

  // How many bytes to search within the stream for an FFmpeg input format.
  private static final int MAX_SEARCH_LENGTH = 1024 * 1024;
}
