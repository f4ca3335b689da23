package fi.ralvarel.oviku;

/**
 * An OTAP Error Notification: [0] the command id 0x07, [1] the command that caused the error,
 * [2] the status code.
 */
final class ErrorReport {
    private final int commandId;
    private final int status;

    ErrorReport(byte[] value) {
        ByteReader reader = new ByteReader(value);
        // Skips the notification's own command id.
        reader.readUnsignedByte();
        this.commandId = reader.readUnsignedByte();
        this.status = reader.readUnsignedByte();
    }

    @Override
    public String toString() {
        return "command " + FrameType.fromValue((byte) commandId) + " (" + commandId + "), status " + status;
    }
}
