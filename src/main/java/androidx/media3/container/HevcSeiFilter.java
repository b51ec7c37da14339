package androidx.media3.container;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Filters HEVC Supplemental Enhancement Information (SEI) messages, building a new NAL unit when
 * appropriate.
 *
 * <p>This processor primarily serves to remove HDR10+ dynamic metadata SEI messages from NAL units.
 *
 * <p>Note: the given NAL units are expected to start with the two-byte NAL unit header, without a
 * start code.
 */
public class HevcSeiFilter {
  private static final int NAL_UNIT_PREFIX_SEI = 0x27;

  private static final int ITU_T_T35_PAYLOAD_TYPE = 0x04;
  private static final int ITU_T_T35_COUNTRY_CODE = 0xB5;
  private static final int HDR10_PLUS_PROVIDER_CODE = 0x3C;
  private static final int HDR10_PLUS_PROVIDER_ORIENTED_CODE = 0x01;

  /**
   * Filters HDR10+ SEI messages from the given NAL unit.
   *
   * @param nalUnit The input NAL unit.
   * @return A pair whose first element is a boolean indicating whether an HDR10+ message was found,
   *     and whose second element is the new NAL unit. If no HDR10+ message was found, the second
   *     element of the pair will be {@code null}. If the NAL unit consists only of HDR10+ messages,
   *     the second element of the pair will also be {@code null}. Otherwise, the second element of
   *     the pair will be the re-written NAL unit.
   */
  public static Pair<Boolean, byte[]> removeHdr10PlusSeiMessages(byte[] nalUnit) {
    if (nalUnit.length < 2) {
      return new Pair<>(/* first= */ false, /* second= */ null);
    }
    // The NAL unit type is bits 1 to 6 of the first header byte. For example, a first byte of 0x4E
    // gives (0x4E >> 1) & 0x3F = 0x27, a prefix SEI. The mask also discards sign extension from
    // the signed byte.
    int nalUnitType = (nalUnit[0] >> 1) & 0x3F;
    if (nalUnitType != NAL_UNIT_PREFIX_SEI) {
      return new Pair<>(/* first= */ false, /* second= */ null);
    }

    // Emulation prevention bytes are stripped first, so the sizes parsed below count real payload
    // bytes and not stuffing.
    byte[] seiPayload =
        clearEmulationPrevention(nalUnit, /* startIndex= */ 2, /* endIndex= */ nalUnit.length);

    List<byte[]> seiMessages = new ArrayList<>();
    boolean hdr10PlusFound = false;
    int position = 0;

    while (position < seiPayload.length) {
      // Parse payload type.
      int payloadType = 0;
      // The payload type and the payload size use the same coding: each 0xFF byte adds 255, and
      // the next byte adds its own value and ends the field. For example, FF FF 05 gives 515.
      while (position < seiPayload.length && seiPayload[position] == (byte) 0xFF) {
        payloadType += 255;
        position++;
      }
      // A header cut off at the end stops the parse. The RBSP trailing byte at the end is read as
      // a type byte with nothing after it, so a well-formed unit normally stops here.
      if (position >= seiPayload.length) {
        break;
      }
      payloadType += (seiPayload[position] & 0xFF);
      position++;

      // Parse payload size.
      int payloadSize = 0;
      while (position < seiPayload.length && seiPayload[position] == (byte) 0xFF) {
        payloadSize += 255;
        position++;
      }
      if (position >= seiPayload.length) {
        break;
      }
      payloadSize += (seiPayload[position] & 0xFF);
      position++;

      // After parsing header, the remaining buffer is the payload.
      if (position + payloadSize > seiPayload.length) {
        break;
      }
      byte[] messagePayload = Arrays.copyOfRange(seiPayload, position, position + payloadSize);
      position += payloadSize;

      boolean isHdr10Plus = false;
      // Seven bytes are needed: the country code, the two-byte provider code, the two-byte
      // provider-oriented code, the application identifier and the version.
      if (payloadType == ITU_T_T35_PAYLOAD_TYPE && messagePayload.length >= 7) {
        int countryCode = messagePayload[0] & 0xFF;
        int providerCode = ((messagePayload[1] & 0xFF) << 8) | (messagePayload[2] & 0xFF);
        int providerOrientedCode = ((messagePayload[3] & 0xFF) << 8) | (messagePayload[4] & 0xFF);

        if (countryCode == ITU_T_T35_COUNTRY_CODE
            && providerCode == HDR10_PLUS_PROVIDER_CODE
            && providerOrientedCode == HDR10_PLUS_PROVIDER_ORIENTED_CODE) {
          int applicationIdentifier = messagePayload[5] & 0xFF;
          int applicationVersion = messagePayload[6] & 0xFF;

          // The application identifier must be 4 and the version at most 1.
          if (applicationIdentifier == 4 && applicationVersion <= 1) {
            isHdr10Plus = true;
            hdr10PlusFound = true;
          }
        }
      }

      // All other messages are re-encoded in their original order.
      if (!isHdr10Plus) {
        seiMessages.add(buildSeiMessage(payloadType, messagePayload));
      }
    }

    // When every message was HDR10+, no unit is rebuilt. The flag still reports what was found.
    if (seiMessages.isEmpty()) {
      return new Pair<>(hdr10PlusFound, /* second= */ null);
    }

    // With nothing removed, null tells the caller to keep the original unit unchanged.
    if (!hdr10PlusFound) {
      return new Pair<>(/* first= */ false, /* second= */ null);
    }
    int totalLength = 0;
    for (byte[] msg : seiMessages) {
      totalLength += msg.length;
    }

    byte[] newSeiPayload = new byte[totalLength];
    int newPayloadPosition = 0;
    for (byte[] msg : seiMessages) {
      System.arraycopy(
          /* src= */ msg,
          /* srcPos= */ 0,
          /* dest= */ newSeiPayload,
          /* destPos= */ newPayloadPosition,
          /* length= */ msg.length);
      newPayloadPosition += msg.length;
    }

    // The parse consumed the original trailing byte, so a stop bit plus zero padding is appended
    // again as 0x80.
    byte[] seiPayloadWithRbspTrailingBits = Arrays.copyOf(newSeiPayload, newSeiPayload.length + 1);
    seiPayloadWithRbspTrailingBits[seiPayloadWithRbspTrailingBits.length - 1] = (byte) 0x80;

    // Stuffing is added after the trailing byte so that it covers the complete payload.
    byte[] newSeiPayloadWithPrevention = addEmulationPrevention(seiPayloadWithRbspTrailingBits);

    byte[] newNalUnit = new byte[newSeiPayloadWithPrevention.length + 2];
    // The original two-byte header is kept, so the unit stays a prefix SEI.
    System.arraycopy(
        /* src= */ nalUnit,
        /* srcPos= */ 0,
        /* dest= */ newNalUnit,
        /* destPos= */ 0,
        /* length= */ 2);
    System.arraycopy(
        /* src= */ newSeiPayloadWithPrevention,
        /* srcPos= */ 0,
        /* dest= */ newNalUnit,
        /* destPos= */ 2,
        /* length= */ newSeiPayloadWithPrevention.length);

    return new Pair<>(/* first= */ true, /* second= */ newNalUnit);
  }

  /** Builds a SEI message with the given payload type and payload. */
  private static byte[] buildSeiMessage(int payloadType, byte[] payload) {
    List<Byte> message = new ArrayList<>();

    // This writes the same 0xFF coding the parser reads. For example, a size of 300 becomes FF 2D.
    int typeVal = payloadType;
    while (typeVal >= 255) {
      message.add((byte) 0xFF);
      typeVal -= 255;
    }
    message.add((byte) typeVal);

    int sizeVal = payload.length;
    while (sizeVal >= 255) {
      message.add((byte) 0xFF);
      sizeVal -= 255;
    }
    message.add((byte) sizeVal);

    for (byte b : payload) {
      message.add(b);
    }

    byte[] result = new byte[message.size()];
    for (int i = 0; i < message.size(); i++) {
      result[i] = message.get(i);
    }
    return result;
  }

  /**
   * Copies data[startIndex, endIndex) without each 03 byte that follows two zero bytes of the
   * range. The range may be empty.
   */
  private static byte[] clearEmulationPrevention(byte[] data, int startIndex, int endIndex) {
    List<Byte> bytes = new ArrayList<>();
    for (int i = startIndex; i < endIndex; i++) {
      if (i >= startIndex + 2 && data[i - 2] == 0 && data[i - 1] == 0 && data[i] == 3) {
        continue;
      }
      bytes.add(data[i]);
    }
    byte[] result = new byte[bytes.size()];
    for (int i = 0; i < bytes.size(); i++) {
      result[i] = bytes.get(i);
    }
    return result;
  }

  /**
   * Inserts 03 wherever the last two bytes written are zero and the next byte is at most 3. For
   * example, 00 00 01 becomes 00 00 03 01, and 00 00 00 00 becomes 00 00 03 00 00.
   */
  private static byte[] addEmulationPrevention(byte[] data) {
    List<Byte> bytes = new ArrayList<>();
    for (int i = 0; i < data.length; i++) {
      int n = bytes.size();
      if (n > 1 && bytes.get(n - 2) == 0 && bytes.get(n - 1) == 0 && (data[i] & 0xFF) <= 3) {
        bytes.add((byte) 3);
      }
      bytes.add(data[i]);
    }
    byte[] result = new byte[bytes.size()];
    for (int i = 0; i < bytes.size(); i++) {
      result[i] = bytes.get(i);
    }
    return result;
  }
}
