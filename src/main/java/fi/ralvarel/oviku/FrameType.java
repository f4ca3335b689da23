package fi.ralvarel.oviku;

/**
 * First byte of an OTAP frame: the OTAP command id.
 */
public enum FrameType {
    NO_COMMAND(0),
    NEW_IMAGE_NOTIFICATION(1),
    NEW_IMAGE_INFO_REQUEST(2),
    NEW_IMAGE_INFO_RESPONSE(3),
    IMAGE_BLOCK_REQUEST(4),
    IMAGE_CHUNK(5),
    IMAGE_TRANSFER_COMPLETE(6),
    ERROR_NOTIFICATION(7),
    STOP_IMAGE_TRANSFER(8),
    UNKNOWN(-1);

    private final int value;

    FrameType(int value) {
        this.value = value;
    }

    /**
     * The command with this id, or UNKNOWN for any other byte; never null.
     */
    public static FrameType fromValue(byte value) {
        for (FrameType type : values()) {
            if (type.value == (value & 0xFF)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
