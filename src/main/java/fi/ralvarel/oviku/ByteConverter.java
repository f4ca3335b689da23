package fi.ralvarel.oviku;

public class ByteConverter {
    private ByteConverter(){
    }

    /** Reads the bytes as an unsigned little-endian number. */
    public static long toLong(byte[] bytes) {
        long result = 0;
        // Walks from the last byte down, so bytes[0] ends lowest: {0x01, 0x02} gives 0x0201.
        for(int i = bytes.length - 1; i >= 0; i--) {
            result <<= 8;
            result += bytes[i] & 0xFF;
        }
        return result;
    }

}
