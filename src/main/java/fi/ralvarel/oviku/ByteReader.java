/*
 * Walks a byte array forward one byte per call, each read starting where the last one ended, from
 * position 0.
 */
package fi.ralvarel.oviku;

public final class ByteReader {

    private int position = 0;
    private final byte[] data;

    public ByteReader(byte[] data) {
        this.data = data;
    }

    public final int readUnsignedByte() {
        // The single byte is read as unsigned, so 0xFF gives 255 rather than -1; the result is
        // always 0 to 255.
        return (int) ByteConverter.toLong(readByte());
    }

    public final byte[] readByte() {
        byte[] buffer = new byte[1];
        System.arraycopy(this.data, this.position, buffer, 0, 1);
        this.position++;
        return buffer;
    }
}
