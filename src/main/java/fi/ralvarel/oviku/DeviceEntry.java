package fi.ralvarel.oviku;

/**
 * One row of tbl_lock, filled by LockDatabase. The id column is not kept.
 */
public final class DeviceEntry {
    public String name;
    public String address;
    public String confState;
    public String deviceId;
    public String clientId;
    public String clientKey;
    public int lockConfTime;
    public int serverConfTime;
    public int isAdmin;
    public int deviceAvailable;
}
