/*
 * Packs TrueHD access units into fixed 61440-byte MAT frames, each wrapped in an IEC 61937 burst
 * header, and queues every finished frame with a presentation time. packTrueHd reads each unit's
 * 16-bit frame time and, on major sync units, the rate bits and optional output timing, then works
 * out how many padding bytes keep units at their expected spacing. It writes that padding and the
 * unit into the shared buffer through fillDataBuffer, flushing to outputQueue whenever the buffer
 * fills. Callers drain frames with pollOutputFrame; finish pads out and flushes a partial frame,
 * while reset discards queued frames, and both clear all timing state.
 */
package androidx.media3.exoplayer.audio;

import androidx.media3.common.C;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.ParsableBitArray;
import androidx.media3.common.util.Util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;

final class TrueHdMatPacker {
  public static final int MAT_FRAME_SIZE = 61440;
  private static final int BURST_HEADER_SIZE = 8;
  /**
   * The end code is written at this position; 61416 plus its 24 bytes ends exactly at
   * MAT_FRAME_SIZE.
   */
  private static final int MAT_BUFFER_LIMIT = 61416;
  /**
   * Crossing this position inserts the 12-byte MAT_MIDDLE_CODE.
   */
  private static final int MAT_POS_MIDDLE = 30716;
  /**
   * Each emitted frame advances the timestamp by this many samples.
   */
  private static final int MAT_FRAME_BASE_RATE_SAMPLES = 960;
  private static final byte[] MAT_START_CODE = {7, -98, 0, 3, -124, 1, 1, 1, Byte.MIN_VALUE, 0, 86, -91, 59, -12, -127, -125, 73, Byte.MIN_VALUE, 119, -32};
  private static final byte[] MAT_MIDDLE_CODE = {-61, -63, 66, 73, 59, -6, -126, -125, 73, Byte.MIN_VALUE, 119, -32};
  private static final byte[] MAT_END_CODE = {-61, -62, -64, -60, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -105, 17, 0, 0, 0, 0, 0, 0, 0, 0};
  private static final short IEC61937_DATA_TYPE_TRUEHD = 22;
  private static final short IEC61937_SYNC_WORD_1 = -1934;
  private static final short IEC61937_SYNC_WORD_2 = 19999;
  private static final short IEC61937_TRUEHD_LENGTH = -4112;
  private static final int FORMAT_MAJOR_SYNC = -126718022;
  private static final String TAG = "TrueHdMatPacker";
  private final ArrayDeque<MatFrame> outputQueue = new ArrayDeque<>();
  private final byte[] buffer = new byte[MAT_FRAME_SIZE];
  private boolean init;
  private long outputFrameCount;
  private int outputTimeOffset;
  /**
   * Bytes charged to the previous unit, including any header or marker bytes that spilled onto it.
   */
  private int prevMatFrameSize;
  private long anchorTimeUs = C.TIME_UNSET;
  private int ratebits = 0;
  private int outputTiming = 0;
  private boolean outputTimingValid = false;
  private int prevFrameTime = 0;
  private boolean prevFrameTimeValid = false;
  private int matFrameSize = 0;
  private int bufferCount = 0;
  /**
   * Bytes still owed to keep units at their timing spacing; header and padding writes consume it.
   */
  private int padding = 0;

  public TrueHdMatPacker() {}

  /**
   * Returns true when any frame is queued, including frames from earlier calls not yet polled;
   * inputs under 10 bytes are dropped.
   */
  public boolean packTrueHd(byte[] data, int offset, int size, long timeUs) {
    if (size < 10) {
      return false;
    }
    MajorSyncInfo info =
        MajorSyncInfo.INVALID;
    boolean isMajor = readInt(data, offset + 4) == FORMAT_MAJOR_SYNC;
    if (isMajor) {
      info = parseMajorSyncHeaders(data, offset, size);
      // If header parsing fails, the rate bits fall back to the upper nibble of byte 8.
      this.ratebits = info.valid ? info.ratebits : (data[offset + 8] >> 4) & 15;
    } else if (!this.prevFrameTimeValid) {
      return false;
    }
    int frameTime = readUnsignedShort(data, offset + 2);
    int timingDiff = 0;
    // Both values depend only on ratebits & 7, and their product stays 2560 bytes: 0 gives 40
    // samples times 64 bytes, and 1 gives 80 times 32.
    int accessUnitSamples = 40 << (this.ratebits & 7);
    int bytesPerSample = 64 >> (this.ratebits & 7);
    // Predicts the next output timing modulo 65536 so it can be checked against a signalled value.
    this.outputTiming = 65535 & (accessUnitSamples + this.outputTiming);
    if (info.outputTimingPresent) {
      // A mismatch is treated as a discontinuity; clearing prevFrameTimeValid keeps timingDiff at
      // the full frame duration instead of deriving it from frame times.
      if (this.outputTimingValid && info.outputTiming != this.outputTiming) {
        Log.d(TAG, "Stream discontinuity (seamless branch), expected outputTiming="
            + this.outputTiming + ", actual=" + info.outputTiming);
        this.prevFrameTimeValid = false;
        int frameDuration = accessUnitSamples * bytesPerSample;
        int newOffset = getFrameOutputOffset(info.outputTiming, accessUnitSamples, frameTime);
        if (this.outputTimeOffset >= newOffset) {
          this.padding += (this.outputTimeOffset - newOffset) * bytesPerSample;
        }
        Log.d(TAG, "Carrying forward " + this.padding + " padding (offset "
            + this.outputTimeOffset + " - " + newOffset + ")");
        this.outputTiming = info.outputTiming;
        this.outputTimingValid = true;
        timingDiff = frameDuration;
      } else {
        this.outputTiming = info.outputTiming;
        this.outputTimingValid = true;
      }
    }
    if (this.prevFrameTimeValid) {
      // The 16-bit wrap keeps the step positive across rollover: prev=65530, now=14 gives 20 *
      // bytesPerSample.
      timingDiff = (65535 & (frameTime - this.prevFrameTime)) * bytesPerSample;
    }
    // Shorter than the previous MAT frame: round the previous size up to a multiple of bytesPerSample.
    int frameSize =
        timingDiff < this.prevMatFrameSize
            ? (this.prevMatFrameSize + bytesPerSample - 1) & ~(bytesPerSample - 1)
            : timingDiff;
    // For example, a 2560-byte slot after a unit that took 1800 bytes owes 760 padding bytes.
    this.padding += frameSize - this.prevMatFrameSize;
    // 307200 equals five MAT_FRAME_SIZE; the unit is dropped and the partial buffer is discarded,
    // but queued frames stay.
    if (this.padding > 307200) {
      Log.i(TAG, "Discontinuity detected, re-initializing MAT packer state");
      resetState();
      this.init = true;
      return false;
    }
    if (this.outputTimingValid) {
      this.outputTimeOffset = getFrameOutputOffset(this.outputTiming, accessUnitSamples, frameTime);
    }
    this.prevFrameTime = frameTime;
    this.prevFrameTimeValid = true;
    // The anchor comes from the first unit written after a reset, and all later timestamps count
    // frames from it.
    if (this.bufferCount == 0 && this.outputFrameCount == 0) {
      this.anchorTimeUs = timeUs;
    }
    if (this.bufferCount == 0) {
      writeHeader();
      // Only on the first frame are the header bytes not charged to the first unit.
      if (!this.init) {
        this.init = true;
        this.matFrameSize = 0;
      }
    }
    // Each new header consumes more padding, so the loop runs until the debt is paid, across as
    // many frames as needed.
    while (this.padding > 0) {
      writePadding();
      if (this.bufferCount == MAT_FRAME_SIZE) {
        flushPacket();
        writeHeader();
      }
    }
    // A positive remainder means the frame filled mid-unit; the rest starts the next frame after a
    // fresh header.
    int remaining = fillDataBuffer(data, offset, size, false);
    if (remaining > 0 || this.bufferCount == MAT_FRAME_SIZE) {
      flushPacket();
      if (remaining > 0) {
        writeHeader();
        fillDataBuffer(data, (offset + size) - remaining, remaining, false);
      }
    }
    this.prevMatFrameSize = this.matFrameSize;
    this.matFrameSize = 0;
    return !this.outputQueue.isEmpty();
  }

  public void finish() {
    if (this.bufferCount > 0) {
      while (this.bufferCount < MAT_FRAME_SIZE) {
        // Skip mode advances the count without copying, so the gaps keep the zeros written by
        // writeHeader.
        fillDataBuffer(null, 0, MAT_FRAME_SIZE, true);
      }
      flushPacket();
    }
    resetState();
  }

  public MatFrame pollOutputFrame() {
    return this.outputQueue.poll();
  }

  public void reset() {
    this.outputQueue.clear();
    resetState();
  }

  private void resetState() {
    this.bufferCount = 0;
    this.anchorTimeUs = C.TIME_UNSET;
    this.outputFrameCount = 0;
    this.init = false;
    this.ratebits = 0;
    this.outputTiming = 0;
    this.outputTimingValid = false;
    this.prevFrameTime = 0;
    this.prevFrameTimeValid = false;
    this.matFrameSize = 0;
    this.prevMatFrameSize = 0;
    this.padding = 0;
    this.outputTimeOffset = 0;
  }

  private void writeHeader() {
    // The first 8 bytes stay free for the burst header that flushPacket writes itself; here the
    // header length is 20 + 8 = 28.
    Arrays.fill(this.buffer, (byte) 0);
    System.arraycopy(MAT_START_CODE, 0, this.buffer, BURST_HEADER_SIZE, MAT_START_CODE.length);
    int headerLen = MAT_START_CODE.length + BURST_HEADER_SIZE;
    this.bufferCount = headerLen;
    this.matFrameSize += headerLen;
    if (this.padding > 0) {
      // Header bytes pay off padding first: padding 100 leaves 72, while padding 10 leaves 18
      // bytes charged to the unit.
      if (this.padding > headerLen) {
        this.padding -= headerLen;
        this.matFrameSize = 0;
      } else {
        this.matFrameSize = headerLen - this.padding;
        this.padding = 0;
      }
    }
  }

  private void writePadding() {
    if (this.padding == 0) {
      return;
    }
    int remaining = fillDataBuffer(null, 0, this.padding, true);
    // A non-negative result means the frame filled before the debt was paid; a negative one means
    // a marker overshot it, and the excess is charged to the current unit.
    if (remaining >= 0) {
      this.padding = remaining;
      this.matFrameSize = 0;
    } else {
      this.padding = 0;
      this.matFrameSize = -remaining;
    }
  }

  private void appendData(byte[] data, int offset, int length, boolean skip) {
    // Null or skipped data only advances the count, leaving the zero bytes in place.
    if (!skip && data != null) {
      System.arraycopy(data, offset, this.buffer, this.bufferCount, length);
    }
    this.matFrameSize += length;
    this.bufferCount += length;
  }

  private int fillDataBuffer(byte[] data, int offset, int length, boolean skip) {
    int available;
    // Once the end code is written, nothing more fits, and the whole length is handed back.
    if (this.bufferCount >= MAT_BUFFER_LIMIT) {
      return length;
    }
    if (this.bufferCount <= MAT_POS_MIDDLE && this.bufferCount + length > MAT_POS_MIDDLE) {
      int dataLen = MAT_POS_MIDDLE - this.bufferCount;
      appendData(data, offset, dataLen, skip);
      int remaining = length - dataLen;
      appendData(MAT_MIDDLE_CODE, 0, MAT_MIDDLE_CODE.length, false);
      // In skip mode marker bytes count against the requested length, so the result can go
      // negative: padding 5 at position 30716 returns -7.
      if (skip) {
        remaining -= MAT_MIDDLE_CODE.length;
      }
      if (remaining > 0) {
        return fillDataBuffer(data, offset + dataLen, remaining, skip);
      }
      return remaining;
    }
    // When the data ends exactly at the limit, the end code fills the buffer to 61440 and 0 is
    // returned, which is why callers also test for a full buffer.
    if (this.bufferCount + length >= MAT_BUFFER_LIMIT) {
      int dataLen = MAT_BUFFER_LIMIT - this.bufferCount;
      appendData(data, offset, dataLen, skip);
      int remaining = length - dataLen;
      appendData(MAT_END_CODE, 0, MAT_END_CODE.length, false);
      if (skip) {
        available = remaining - MAT_END_CODE.length;
      } else {
        available = remaining;
      }
      return available;
    }
    appendData(data, offset, length, skip);
    return 0;
  }

  private void flushPacket() {
    if (this.bufferCount == 0) {
      return;
    }
    ByteBuffer packetBuffer = ByteBuffer.allocateDirect(MAT_FRAME_SIZE).order(ByteOrder.nativeOrder());
    packetBuffer.putShort(IEC61937_SYNC_WORD_1);
    packetBuffer.putShort(IEC61937_SYNC_WORD_2);
    packetBuffer.putShort(IEC61937_DATA_TYPE_TRUEHD);
    packetBuffer.putShort(IEC61937_TRUEHD_LENGTH);
    // Payload bytes are paired big-endian and put in native order, so on little-endian devices
    // each pair is byte-swapped.
    for (int i = BURST_HEADER_SIZE; i < MAT_FRAME_SIZE; i += 2) {
      int highByte = (this.buffer[i] & 255) << 8;
      int lowByte = this.buffer[i + 1] & 255;
      packetBuffer.putShort((short) (highByte | lowByte));
    }
    ((Buffer) packetBuffer).flip();
    long timeUs = C.TIME_UNSET;
    if (this.anchorTimeUs != C.TIME_UNSET) {
      // Bit 3 of ratebits selects 44100 Hz; at 48000 Hz the tenth frame is 9600 samples, or 200000
      // us, after the anchor.
      int sampleRate = (this.ratebits & 8) != 0 ? 44100 : 48000;
      long duration = Util.sampleCountToDurationUs(this.outputFrameCount * MAT_FRAME_BASE_RATE_SAMPLES, sampleRate);
      timeUs = this.anchorTimeUs + duration;
    }
    this.outputQueue.add(new MatFrame(packetBuffer, timeUs));
    this.outputFrameCount++;
    this.bufferCount = 0;
  }

  private static MajorSyncInfo parseMajorSyncHeaders(byte[] data, int offset, int length) {
    int checkSize;
    // Headers under 32 bytes, or shorter than the computed check size, give INVALID; a high nibble
    // of 3 in byte 30 makes the check size 36.
    if (length < 32) {
      return MajorSyncInfo.INVALID;
    }
    boolean largeSize = (data[offset + 29] & 1) != 0;
    if (largeSize) {
      checkSize = (((data[offset + 30] >> 4) & 15) * 2) + 30;
    } else {
      checkSize = 28;
    }
    if (checkSize > length) {
      return MajorSyncInfo.INVALID;
    }
    // The bit reader stops at offset + length and starts 4 bytes into the unit, at the major sync
    // word it skips first.
    ParsableBitArray bits = new ParsableBitArray(data, offset + length);
    bits.setPosition((offset + 4) * 8);
    skipBits(bits, 32);
    int ratebits = readBits(bits, 4) & 15;
    skipBits(bits, 92);
    int chCfgInfo = readBits(bits, 4);
    skipBits(bits, (checkSize - 17) * 8 + 4);
    for (int i = 0; i < chCfgInfo; i++) {
      boolean hasSubstreams = readBits(bits, 1) != 0;
      skipBits(bits, 15);
      if (hasSubstreams) {
        skipBits(bits, 16);
      }
    }
    boolean hasOutputTiming = false;
    int outputTiming = 0;
    if (chCfgInfo > 0) {
      // Output timing is read only when both flags are set and 16 bits remain.
      boolean hasExtStream = readBits(bits, 1) != 0;
      boolean hasSignalChannelsAssigned = readBits(bits, 1) != 0;
      if (hasExtStream && hasSignalChannelsAssigned) {
        skipBits(bits, 14);
        hasOutputTiming = bits.bitsLeft() >= 16;
        outputTiming = hasOutputTiming ? bits.readBits(16) : 0;
      }
    }
    return new MajorSyncInfo(ratebits, outputTiming, hasOutputTiming);
  }

  private static int readBits(ParsableBitArray bits, int amount) {
    // Returns 0 past the end of the data instead of reading out of range.
    return bits.bitsLeft() >= amount ? bits.readBits(amount) : 0;
  }

  private static void skipBits(ParsableBitArray bits, int amount) {
    // Clamps the skip to the bits left, so a short header stops at the end.
    bits.setPosition(bits.getPosition() + Math.min(amount, bits.bitsLeft()));
  }

  private static int readInt(byte[] data, int offset) {
    return ((data[offset] & 255) << 24)
        | ((data[offset + 1] & 255) << 16)
        | ((data[offset + 2] & 255) << 8)
        | (data[offset + 3] & 255);
  }

  private static int readUnsignedShort(byte[] data, int offset) {
    return ((data[offset] & 255) << 8) | (data[offset + 1] & 255);
  }

  /**
   * Gives the distance from frameTime forward to outputTiming - frameSize in 16-bit space: 100,
   * 40, 50 gives 10, while a frameTime of 70 wraps to 65526.
   */
  private static int getFrameOutputOffset(int outputTiming, int frameSize, int frameTime) {
    int offset = (outputTiming - frameSize) & 65535;
    if (offset < frameTime) {
      offset += 65536;
    }
    return offset - frameTime;
  }

  private static final class MajorSyncInfo {
    /**
     * With outputTimingPresent false, packTrueHd skips every output timing check for units that
     * use this value.
     */
    public static final MajorSyncInfo INVALID = new MajorSyncInfo();
    public final int outputTiming;
    public final boolean outputTimingPresent;
    public final int ratebits;
    public final boolean valid;

    private MajorSyncInfo() {
      this.valid = false;
      this.ratebits = 0;
      this.outputTiming = 0;
      this.outputTimingPresent = false;
    }

    public MajorSyncInfo(int ratebits, int outputTiming, boolean outputTimingPresent) {
      this.valid = true;
      this.ratebits = ratebits;
      this.outputTiming = outputTiming;
      this.outputTimingPresent = outputTimingPresent;
    }
  }

  /**
   * data is flipped and ready to read; timeUs is C.TIME_UNSET when no anchor was set.
   */
  public static final class MatFrame {
    public final ByteBuffer data;
    public final long timeUs;

    private MatFrame(ByteBuffer data, long timeUs) {
      this.data = data;
      this.timeUs = timeUs;
    }
  }
}
