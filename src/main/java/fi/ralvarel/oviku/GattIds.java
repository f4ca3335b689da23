/*
 * Holds the fixed UUID constants for the Bluetooth GATT objects, grouped into one descriptor, five
 * characteristics and three services. Each group is a nested class, so its UUIDs are parsed only
 * when that class is first used.
 */
package fi.ralvarel.oviku;

import java.util.UUID;

/**
 * Define GATT objects
 */
final class GattIds {

    static final class DescriptorIds {
        static final UUID  clientConfigUuid  = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    }

    /**
     * The two OTAP characteristics share their trailing groups with the OTAP service UUID, and the
     * other three share theirs with the command and info services.
     */
    static final class CharacteristicIds {
        static final UUID ctrlUuid              = UUID.fromString("8a3c0002-6f1d-4b2e-9c57-d40e2b7a61f5");
        static final UUID dataUuid              = UUID.fromString("8a3c0003-6f1d-4b2e-9c57-d40e2b7a61f5");
        static final UUID ackUuid               = UUID.fromString("8a3c0011-6f1d-4b2e-9c57-d40e2b7a61f5");
        static final UUID otapControlUuid       = UUID.fromString("01ff5551-ba5e-f4ee-5ca1-eb1e5e4b1ce0");
        static final UUID otapDataUuid          = UUID.fromString("01ff5552-ba5e-f4ee-5ca1-eb1e5e4b1ce0");
    }

    static final class ServiceIds {
        static final UUID commandUuid           = UUID.fromString("8a3c0001-6f1d-4b2e-9c57-d40e2b7a61f5");
        static final UUID infoUuid              = UUID.fromString("8a3c0010-6f1d-4b2e-9c57-d40e2b7a61f5");
        static final UUID otapUuid              = UUID.fromString("01ff5550-ba5e-f4ee-5ca1-eb1e5e4b1ce0");
    }
}
