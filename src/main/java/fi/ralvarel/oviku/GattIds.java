package fi.ralvarel.oviku;

import java.util.UUID;

/**
 * Define GATT objects
 */
final class GattIds {

    static final class ServiceId {
        static final UUID  serviceUuid  = UUID.fromString("");
    }

    static final class CharacteristicIds {
        static final UUID ctrlUuid              = UUID.fromString("");
        static final UUID dataUuid              = UUID.fromString("");
        static final UUID ackUuid               = UUID.fromString("");
        static final UUID versionUuid           = UUID.fromString("");
        static final UUID statusUuid            = UUID.fromString("");
    }

    static final class DescriptorIds {
        static final UUID readUuid             = UUID.fromString("");
        static final UUID writeUuid            = UUID.fromString("");
        static final UUID notifyUuid           = UUID.fromString("");
    }
}
