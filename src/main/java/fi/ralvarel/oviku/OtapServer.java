/*
 * Serves a firmware image to a Bluetooth peer through a small state machine driven by numbered
 * events. A received packet is stored in rxPacket and handed to processFrame, which checks its
 * opcode and length and turns it into an event for runStateMachine. A firmware info request is
 * answered by sendHeader once the hardware id and build version checks pass. A block request is
 * cut into chunks: sendNextChunk writes one chunk per event 1, and sendLastChunk writes any
 * remainder. PacketBuilder separately assembles a byte image from static field arrays.
 */
package fi.ralvarel.oviku;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Implements the firmware-update state machine.
 */

final class OtapServer {
  private final  String manifestJson;

  Context context;
  BleWrapper bleWrapper;
  OtapHeader header;
  /**
   * Result of the last computeCrc16 call, kept to its low 16 bits.
   */
  int crc;
  /**
   * Must be assigned before processFrame is called. runStateMachine reads this packet's fields
   * again for events 3 and 4.
   */
  byte[] rxPacket;
  /**
   * Byte offset into imageData and byte length of the block currently being served, both taken
   * from the last accepted block request.
   */
  private long blockSize, startPos;
  private int chunkSize;
  /**
   * 0 = just created, 1 = sending the chunks of a block, 2 = waiting for a client request. It
   * starts at 0 by Java's default field value.
   */
  private byte state;
  /**
   * Reused for every chunk packet and reset before each one is built.
   */
  private ByteArrayOutputStream chunkBuffer = new ByteArrayOutputStream();
  /**
   * Index of the next full chunk to send. It is reset to 0 whenever a block finishes or is
   * replaced by a new request.
   */
  private int chunkSeqNum;
  /**
   * Number of full chunkSize chunks in the current block. Any remainder is not counted here.
   */
  private long chunksToSend;
  /**
   * A long mask makes the shifts below run in 64-bit arithmetic, so a top byte of 0x80 or more
   * still gives a positive result.
   */
  private final long  byteMask = 0xFFL;
  byte[] imageData;
  long imageLength;
  private final byte headerSize = 11;
  private final byte blockBits = 16;

  OtapServer (final BleWrapper bleWrapper, final Context context) {
  manifestJson = "{images:\n[\n{\n  \"id\": 0,\n  \"version\": \"0.0.1\",\n  \"version_name\": \"bella_1\",\n  \"timestamp\": 1502350731,\n  \"url\": \"https://firmware.example/bella_1.txt\"\n},\n{\n  \"id\": 1,\n  \"version\": \"0.0.2\",\n  \"version_name\": \"bella_1\",\n  \"timestamp\": 1502350731,\n  \"url\": \"https://firmware.example/bella_1.txt\"\n},\n{\n  \"id\": 2,\n  \"version\": \"0.0.3\",\n  \"version_name\": \"bella_1\",\n  \"timestamp\": 1502350731,\n  \"url\": \"https://firmware.example/bella_1.txt\"\n}\n]\n}";
    this.bleWrapper = bleWrapper;
    this.context = context;
    header = new OtapHeader();
    // Event 0 moves the new machine from state 0 straight to waiting.
    runStateMachine((byte)0);
  }

  /**
   * Events are 0 start, 1 send next chunk, 2 enable notifications, 3 firmware info request and 4
   * block request. Any event the current state does not handle is ignored. The loop repeats only
   * when a case sets run, which lets one state pass its event to another within the same call.
   */
  final void runStateMachine(byte sysReq){
    byte event = sysReq;
    boolean run = true;
    while(run) {
      run = false;
      switch (state) {
        case 0:
          // Just started, initialize
          if(event == 0){
            state = 2; //Waiting client request event
          }
          break;
        case 1:
          // Sending the chunks of the requested block
          if(event == 1){
            if(chunkSeqNum >= chunksToSend) {
              // A block that is not a whole number of chunks gets one extra short chunk. For
              // blockSize 1000 and chunkSize 128, seven full chunks cover 896 bytes, and the last
              // chunk carries the remaining 104.
              if(blockSize > (long) chunkSize * chunksToSend){
              sendLastChunk();
              }
              // All chunks of the block have been sent
              chunkSeqNum = 0;
              state = 2; //Waiting client request event ;
            } else {
              sendNextChunk();
            }
          }else if(event == 4){
            // New block request while still sending: reset and handle it in the waiting state
            chunkSeqNum = 0;
            state = 2; //Waiting client request event ;
            event = 4;
            // Repeats the loop so that state 2 handles this same block request at once.
            run = true;
          }
          break;
        case 2:
          // Waiting client request: 2 = OTA enable notification, 3 = Firmware Info request, 4 = Block Request
          if(event == 2){
            // Both notifications are enabled only when the command characteristic is present. The
            // machine stays waiting either way.
            if(bleWrapper.otapCommandCharacteristic != null) {
              bleWrapper.enableNotification(bleWrapper.otapDataCharacteristic);
              bleWrapper.enableNotification(bleWrapper.otapCommandCharacteristic);
            }
            state = 2; //Waiting client request event ;
          }else if(event == 3){

            // Send the header if the fields match and the local value is greater
            boolean chkOk = (readBigEndian(PacketBuilder.ImageFieldsBytes.ImageFieldsTail.HARDWARE_ID, 0, 3) == readBigEndian(rxPacket, 7, 3));

            // Both sides are three-byte values. Only a strictly greater local build version
            // passes, so an equal version is rejected.
            if (chkOk && ByteConverter.toLong(PacketBuilder.ImageFieldsBytes.ImageFieldsTail.BUILD_VERSION) > ByteConverter.toLong(Arrays.copyOfRange(rxPacket, 3, 6))) {
              sendHeader();

              // Leaving the switch here skips the rejection report below.
              break;
            }

            // Report rejection
            bleWrapper.reportFirmwareStatus(-1);
          }else if(event == 4){
            // The three fields are little-endian. Bytes 3..6 = 00 10 00 00 give startPos 0x1000 =
            // 4096, and bytes 11..12 = 80 00 give chunkSize 128.
            startPos = (rxPacket[6] & byteMask) << 24 | (rxPacket[5] & byteMask) << 16 | (rxPacket[4] & byteMask) << 8 | rxPacket[3] & byteMask;
            blockSize = (rxPacket[10] & byteMask) << 24 | (rxPacket[9] & byteMask) << 16 | (rxPacket[8] & byteMask) << 8 | rxPacket[7] & byteMask;
            chunkSize = (int) ((rxPacket[12] & byteMask) << 8 | rxPacket[11] & byteMask);
            // This bound also guarantees that every chunk cut by sendNextChunk and sendLastChunk
            // lies inside imageData.
            if (imageData == null || chunkSize <= 0 || startPos + blockSize > imageData.length) {
              // Report rejection
              bleWrapper.reportFirmwareStatus(-1);
              break;
            }
            // Integer division counts full chunks only. 1000 / 128 gives 7.
            chunksToSend = blockSize / chunkSize;

            sendNextChunk();
            // The first chunk goes out now, and each later event 1 sends one more.
            state = 1;
          }
          break;
      }
    }
  }


  private final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
  /**
   * Each byte becomes two uppercase hex digits, so {0x0A, 0xFF} gives "0AFF". An empty array gives
   * an empty string.
   */
  static String toHexString(byte[] bytes) {
    char[] chars = new char[bytes.length * 2];
    for (int j = 0; j < bytes.length; j++) {
      int v = bytes[j] & 0xFF;
      chars[j * 2] = HEX_DIGITS[v >>> 4];
      chars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
    }
    return new String(chars);
  }

  /**
   * The first byte is the most significant, so {0, 0, 1} read with length 3 gives 1.
   */
  private static long readBigEndian(final byte[] array, final int offset, final int len) {
    long result = 0;
    for (int i = 0; i < len; ++i) {
      result += (array[offset + i] & 0xFF) << ( 8 * ((len - 1) - i) );
    }
    return result;
  }

  /**
   * Reverses the array in place by swapping from both ends toward the middle. An odd-length array
   * keeps its middle byte in place, and null is left alone.
   */
  static void reverseBytes(byte[] bytes) {
    if (bytes == null) {
      return;
    }
    int i = 0;
    int j = bytes.length - 1;
    byte tmp;
    while (j > i) {
      tmp = bytes[j];
      bytes[j] = bytes[i];
      bytes[i] = tmp;
      j--;
      i++;
    }
  }

  /*
   * CRC16-CCITT parameters and calculation; the result is stored in crc.
   */

  private final static int WIDTH  =  8 * 2;
  private final static int TOPBIT = (1 << (WIDTH - 1));
  private final static int POLYNOMIAL = 0x1021;
  /**
   * Each byte is XORed into the high eight bits of the register. Then eight left shifts follow,
   * each XORing POLYNOMIAL in whenever bit 15 was set. Empty data leaves crc at 0.
   */
  final void computeCrc16(byte[] data) {
    crc = 0;
    for (byte b : data) {
      crc ^= (b & 255) << (WIDTH - 8);

      for (int i = 0; i < 8; i++) {
        if ((crc & TOPBIT) > 0) {
          crc = (crc << 1) ^ POLYNOMIAL;
        } else {
          crc = (crc << 1);
        }
      }
    }
  // Bits shifted above bit 15 never flow back down into the low 16 bits, so masking once at the
  // end gives the same result as masking after every step.
  crc &= (1 << WIDTH) - 1;
  }

  /**
   * Handles a received packet.
   */
  final void processFrame(){
    String bigPacket = "";
    for (byte aRxPacket : rxPacket) {
      bigPacket += String.format("", aRxPacket);
    }
    // Opcode 2 with 11 bytes and zero bytes 1..2 becomes event 3, and opcode 4 with 16 bytes and a
    // zero byte 13 becomes event 4. Opcodes 6 and 7 pass a status byte straight to
    // reportFirmwareStatus. Any other opcode or length is ignored.
    if(rxPacket[0] == 2){
      if(rxPacket.length == 11 && readBigEndian(rxPacket, 1, 2) == 0){
          runStateMachine((byte)3);
      }
    }else if(rxPacket[0] == 4){
      if(rxPacket.length == 16 && rxPacket[13] == 0){
        runStateMachine((byte)4);
      }
    }else if(rxPacket[0] == 6){
      if(rxPacket.length == 4){
        bleWrapper.reportFirmwareStatus(rxPacket[3]);
      }
    }else if(rxPacket[0] == 7) {
      if(rxPacket.length == 3) {
        bleWrapper.reportFirmwareStatus(rxPacket[2]);
      }
    }
  }
  /*
   * Byte fields of an OTAP packet
   */
  static final class PacketBuilder {
     /**
      * Concatenates the image fields, then a checksum section of tag, length and upgradeImage,
      * then the status section, and, if withPrefix is set, the protocol prefix at the very end.
      * The total is 58 + 6 + upgradeImage.length + 38 bytes, plus 8 with the prefix.
      */
     static byte[] buildPacket(boolean withPrefix) {
       ByteArrayOutputStream stream = new ByteArrayOutputStream();
       stream.write(ImageFieldsBytes.toBytes(), 0, ImageFieldsBytes.length());
       ByteArrayOutputStream checksumStream = new ByteArrayOutputStream();
       checksumStream.write(ChecksumBytes.ChecksumTail.toBytes(), 0, ChecksumBytes.ChecksumTail.length());
       checksumStream.write(ChecksumBytes.upgradeImage, 0, ChecksumBytes.upgradeImage.length);
       // The length passed equals checksumStream's size, so the whole checksum section is copied.
       stream.write(checksumStream.toByteArray(), 0, ChecksumBytes.length());
       stream.write(StatusBytes.toBytes(), 0, StatusBytes.length());
       if (withPrefix) {
         stream.write(ProtocolPrefix.toBytes(), 0, ProtocolPrefix.length());
       }
       return stream.toByteArray();
     }

     static final class ProtocolPrefix {
       /**
        * Two bytes, matching the 2 in the first byte of ELEMENT_LENGTH below.
        */
       static final byte[] CRC_VALUE = new byte[]{0, 0};

       static int length() {
         return ProtocolPrefixTail.length() + CRC_VALUE.length;
       }

       static byte[] toBytes() {
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         stream.write(ProtocolPrefixTail.toBytes(), 0, ProtocolPrefixTail.length());
         stream.write(CRC_VALUE, 0, CRC_VALUE.length);
         return stream.toByteArray();
       }

       private static final class ProtocolPrefixTail {
         private static final byte[] TAG_ID = new byte[]{0, -15};
         private static final byte[] ELEMENT_LENGTH = new byte[]{2, 0, 0, 0};

         static int length() {
           return TAG_ID.length + ELEMENT_LENGTH.length;
         }

         static byte[] toBytes() {
           ByteArrayOutputStream stream = new ByteArrayOutputStream();
           stream.write(TAG_ID, 0, TAG_ID.length);
           stream.write(ELEMENT_LENGTH, 0, ELEMENT_LENGTH.length);
           return stream.toByteArray();
         }
       }
     }

     static final class ChecksumBytes {
       /**
        * Must be assigned before buildPacket is called, because length() reads its length
        * directly.
        */
       static byte[] upgradeImage;

       static int length() {
         return ChecksumTail.length() + upgradeImage.length;
       }

        static final class ChecksumTail{
          private static final byte[] TAG_ID = new byte[]{0, 0};
          static final byte[] ELEMENT_LENGTH = new byte[]{0, 0, 0, 0};

          static byte[] toBytes() {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(TAG_ID, 0, TAG_ID.length);
            stream.write(ELEMENT_LENGTH, 0, ELEMENT_LENGTH.length);
            return stream.toByteArray();
          }

          static int length() {
            return TAG_ID.length + ELEMENT_LENGTH.length;
          }
        }
     }

     static final class ImageFieldsBytes {
       static byte[] FILE_IDENTIFIER = new byte[]{30, -15, 30, 11};
       static byte[] HEADER_VERSION = new byte[]{0, 1};
       /**
        * Read low byte first, this equals ImageFieldsBytes.length(): 4+2+2+2+2+2+8+32+4 = 58.
        */
       static byte[] HEADER_LENGTH = new byte[]{58, 0};
       static byte[] FIELD_CONTROL = new byte[]{0, 0};
       static byte[] COMPANY_ID = new byte[]{-1, 1};
       static byte[] IMAGE_ID = new byte[]{1, 0};
       /**
        * Thirty-two zero bytes until something fills them in.
        */
       static byte[] HEADER_STRING = new byte[32];
       static byte[] TOTAL_IMAGE_SIZE = new byte[]{0, 0, 0, 0};

       static int length() {
         return FILE_IDENTIFIER.length + HEADER_VERSION.length + HEADER_LENGTH.length + FIELD_CONTROL.length + COMPANY_ID.length + IMAGE_ID.length
                 + ImageFieldsTail.length() + HEADER_STRING.length + TOTAL_IMAGE_SIZE.length;
       }

       static byte[] toBytes() {
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         stream.write(FILE_IDENTIFIER, 0, FILE_IDENTIFIER.length);
         stream.write(HEADER_VERSION, 0, HEADER_VERSION.length);
         stream.write(HEADER_LENGTH, 0, HEADER_LENGTH.length);
         stream.write(FIELD_CONTROL, 0, FIELD_CONTROL.length);
         stream.write(COMPANY_ID, 0, COMPANY_ID.length);
         stream.write(IMAGE_ID, 0, IMAGE_ID.length);
         stream.write(ImageFieldsTail.toBytes(), 0, ImageFieldsTail.length());
         stream.write(HEADER_STRING, 0, HEADER_STRING.length);
         stream.write(TOTAL_IMAGE_SIZE, 0, TOTAL_IMAGE_SIZE.length);
         return stream.toByteArray();
       }

       static final class ImageFieldsTail {
         /**
          * Three zero bytes by default. Event 3 compares this against a client's three-byte
          * version, and parseVersionBytes produces exactly three bytes to fit it.
          */
         static byte[] BUILD_VERSION = new byte[3];
         private static byte[] STACK_VERSION = new byte[]{66};
         private static byte[] HARDWARE_ID = new byte[]{0, 0, 1};
         private static byte[] MANUFACTURER_ID = new byte[]{1};

         static byte[] toBytes() {
           ByteArrayOutputStream stream = new ByteArrayOutputStream();
           stream.write(BUILD_VERSION, 0, BUILD_VERSION.length);
           stream.write(STACK_VERSION, 0, STACK_VERSION.length);
           stream.write(HARDWARE_ID, 0, HARDWARE_ID.length);
           stream.write(MANUFACTURER_ID, 0, MANUFACTURER_ID.length);
           return stream.toByteArray();
         }

         static int length() {
           return BUILD_VERSION.length + STACK_VERSION.length + HARDWARE_ID.length + MANUFACTURER_ID.length;
         }
       }
     }

     static final class StatusBytes {
       /**
        * Thirty-two 0xFF bytes, matching the 32 in the first byte of StatusTail's ELEMENT_LENGTH.
        */
       static final byte[] SECTOR_BITMAP = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

       static int length() {
         return StatusTail.length() + SECTOR_BITMAP.length;
       }

       static byte[] toBytes() {
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         stream.write(StatusTail.toBytes(), 0, StatusTail.length());
         stream.write(SECTOR_BITMAP, 0, SECTOR_BITMAP.length);
         return stream.toByteArray();
       }

       static final class StatusTail {
         private static final byte[] TAG_ID = new byte[]{0, -16};
         private static final byte[] ELEMENT_LENGTH = new byte[]{32, 0, 0, 0};

         static int length() {
           return TAG_ID.length + ELEMENT_LENGTH.length;
         }

         static byte[] toBytes() {
           ByteArrayOutputStream stream = new ByteArrayOutputStream();
           stream.write(TAG_ID, 0, TAG_ID.length);
           stream.write(ELEMENT_LENGTH, 0, ELEMENT_LENGTH.length);
           return stream.toByteArray();
         }
       }
     }
   }

  static final class OtapHeader {
    byte[] imageId;
    byte[] imageVersion;
    byte[] imageFileSize;


    private OtapHeader() {
      this.imageId = new byte[]{1, 0};
      // The same sequence that ImageFieldsTail.toBytes() gives with its default fields, and
      // imageId likewise matches IMAGE_ID. These are separate arrays, so changing BUILD_VERSION
      // does not change the header that is sent.
      this.imageVersion = new byte[]{0, 0, 0, 66, 0, 0, 1, 1};
      this.imageFileSize = new byte[]{0, 0, 0, 0};
    }
  }

  /**
   * Sends 15 bytes: opcode 3, a 2-byte image id, an 8-byte version and a 4-byte size. The catch is
   * there only because OutputStream.write(byte[]) declares IOException.
   */
  private void sendHeader() {
    ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
    try {
      byteArrayStream.write(3);
      byteArrayStream.write(header.imageId);
      byteArrayStream.write(header.imageVersion);
      byteArrayStream.write(header.imageFileSize);
    } catch (IOException e) {
      Log.e("OtapServer", e.getLocalizedMessage());
    }
    byte[] header = byteArrayStream.toByteArray();
    String bigPacket = "";
    for (byte aHeader : header) {
      bigPacket += String.format("", aHeader);
    }
    bleWrapper.writeOtapCmd(header);
  }

  /**
   * Requires exactly three dot-separated parts of one or two characters each, so "1.2.3" gives
   * bytes {1, 2, 3}, which are then reversed to {3, 2, 1}. Byte.decode reads a part with a leading
   * zero as octal, so "07" gives 7.
   */
  static byte[] parseVersionBytes(String version) {
    String[] versionStrings = version.split("\\.");
    if (versionStrings.length != PacketBuilder.ImageFieldsBytes.ImageFieldsTail.BUILD_VERSION.length) {
      throw new IllegalArgumentException("Invalid image version number format");
    }
    ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
    for (String aVersionStrings : versionStrings) {
      if (aVersionStrings.length() > 0 && aVersionStrings.length() < 3) {
        byteArrayStream.write(Byte.decode(aVersionStrings));
      } else {
        throw new IllegalArgumentException("Invalid image build version number major/minor/revision format. Use format ([0..9]<0..9>.[0..9]<0..9>.[0..9]<0..9>)");
      }
    }
    byte[] versionBytes = byteArrayStream.toByteArray();
    reverseBytes(versionBytes);
    return versionBytes;
  }

  private void sendLastChunk() {
        chunkBuffer.reset();
        chunkBuffer.write(5);
        // Only the low eight bits of the sequence number are written, so chunk 256 is sent as 0.
        chunkBuffer.write((byte) chunkSeqNum);
    // This is called once chunkSeqNum equals chunksToSend, so the offset lands right after the
    // last full chunk. With start 0, 7 chunks of 128 and blockSize 1000, it sends bytes 896 to
    // 999. Math.max stops a negative length if the end falls before the offset.
    int offset = (int) (startPos + (chunkSeqNum * chunkSize));
    int end = (int) Math.min(startPos + blockSize, imageData.length);
    chunkBuffer.write(imageData, offset, Math.max(0, end - offset));

                byte[] preBuild = chunkBuffer.toByteArray();

        String bigPacket = "";
        for (byte aPreBuild : preBuild) {
          bigPacket += String.format("", aPreBuild);
        }

    double progress = Math.floor((double) imageData.length / chunkSize);
        bleWrapper.reportFirmwareProgress(progress);
        bleWrapper.writeOtapData(preBuild);
  }

  /**
   * The guard makes extra calls after the last full chunk do nothing. Chunks are packed as opcode
   * 5, a sequence byte, then chunkSize image bytes.
   */
  private void sendNextChunk() {
        if(chunkSeqNum < chunksToSend) {
          chunkBuffer.reset();
          chunkBuffer.write(5);
          chunkBuffer.write((byte) chunkSeqNum);
          // chunksToSend * chunkSize never exceeds blockSize, so the bounds check on block
          // requests keeps this read inside imageData.
          chunkBuffer.write(imageData, (int) (startPos + (chunkSeqNum * chunkSize)), chunkSize);

            byte[] preBuild = chunkBuffer.toByteArray();

            String bigPacket = "";
            for (byte aPreBuild : preBuild) {
              bigPacket += String.format("", aPreBuild);
            }
            System.out.println(Arrays.toString(preBuild));
            bleWrapper.writeOtapData(preBuild);
            chunkSeqNum++;
            double progress = Math.floor((double) imageData.length / chunkSize);
            bleWrapper.reportFirmwareProgress(progress);
          }
  }
}
