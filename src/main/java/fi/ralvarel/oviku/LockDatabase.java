/*
 * Stores paired locks in a single SQLite table, tbl_lock, one row per lock, searched by address or
 * by device id. Each query and update gets the database through the overridden getWritableDatabase
 * and closes it before returning, so no method leaves it open for the next one. The readers copy
 * columns by position into DeviceEntry objects, and the lookups that return one value take it from
 * the last matching row. An upgrade drops the table and creates it again, which discards every
 * stored lock.
 */
package fi.ralvarel.oviku;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import oviku.smartlock.R;

/**For database related actions. SQLite used*/
public final class LockDatabase extends SQLiteOpenHelper {

    /**
     * Database file name and schema version 1; raising the version runs onUpgrade, which wipes the
     * table.
     */
    public LockDatabase(Context context) {
        super(context, "DBManager_Oviku", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // The column order fixes the cursor indexes used below: 0 is id, 1 name, up to 10
        // deviceAvailable. deviceAvailable defaults to 2, which DeviceFragment shows as away once
        // the lock is configured.
        db.execSQL("CREATE TABLE IF NOT EXISTS tbl_lock(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT," +
                "address TEXT," +
                "confState TEXT," +
                "deviceId TEXT," +
                "clientId TEXT," +
                "clientKey TEXT," +
                "lockConfTime INTEGER DEFAULT 0," +
                "serverConfTime INTEGER DEFAULT 0," +
                "isAdmin INTEGER DEFAULT 0," +
                "deviceAvailable INTEGER DEFAULT 2" +
                ")");
    }

    /** The database handed out last; it stays open while any caller has not closed it. */
    private SQLiteDatabase shared;

    /**
     * The UI thread and the Bluetooth callbacks share this helper, and every caller closes the
     * database it got. A caller that gets the database while it is open takes a reference of its
     * own, so another thread's close() cannot close it under that caller.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        // The superclass returns the same open instance until it is closed, so a second caller can
        // get the handle that the first caller will close.
        SQLiteDatabase db = super.getWritableDatabase();
        if (db == shared) {
            try {
                // Each caller then holds its own reference, and each close() releases one; the
                // connection closes only when the last reference is released.
                db.acquireReference();
            } catch (IllegalStateException closedMeanwhile) {
                db = super.getWritableDatabase();
            }
        }
        // Remembered so the next caller can be compared against this instance.
        shared = db;
        return db;
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops every stored lock and key on any upgrade.
        db.execSQL("DROP TABLE IF EXISTS tbl_lock");
        onCreate(db);
    }


    /**
     * Sets isAdmin on every row with this deviceId; when no row matches, nothing changes.
     */
    public final void setAdmin(String deviceId, int admin) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The transaction holds one statement; it commits at endTransaction because
        // setTransactionSuccessful was called first.
        db.beginTransaction();
        String sql = "update tbl_lock set isAdmin = ?  Where deviceId=?";
        db.execSQL(sql, new Object[]{admin, String.valueOf(deviceId)});
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Found by address, unlike setAdmin. DeviceFragment treats 1 as reachable and any other value
     * as away.
     */
    public final void setDeviceAvailable(String address, int available) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        String sql = "update tbl_lock set deviceAvailable = ?  Where address=?";
        db.execSQL(sql, new Object[]{available, String.valueOf(address)});
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

    }

    /**
     * Returns every row as a DeviceEntry in query order; an empty table gives an empty list, never
     * null.
     */
    public final List<DeviceEntry> getAllLocks() {
        List<DeviceEntry> lockList = new ArrayList<>();
        String selectQuery = "SELECT * FROM tbl_lock";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // moveToFirst is false on an empty result, so the do-while body runs only when there is at
        // least one row.
        if (cursor.moveToFirst()) {
            do {
                DeviceEntry lockEntry = new DeviceEntry();
                lockEntry.name = cursor.getString(1);
                lockEntry.address = cursor.getString(2);
                lockEntry.confState = cursor.getString(3);
                lockEntry.deviceId = cursor.getString(4);
                lockEntry.clientId = cursor.getString(5);
                lockEntry.clientKey = cursor.getString(6);
                lockEntry.lockConfTime = cursor.getInt(7);
                lockEntry.serverConfTime = cursor.getInt(8);
                lockEntry.isAdmin = cursor.getInt(9);
                lockEntry.deviceAvailable = cursor.getInt(10);
                lockList.add(lockEntry);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return lockList;
    }


    /**
     * Same column mapping as getAllLocks, filtered by address; DeviceFragment uses it for the
     * default lock.
     */
    public final List<DeviceEntry> getLocksByAddress(String address) {
        List<DeviceEntry> lockList = new ArrayList<>();
        String selectQuery = "SELECT * FROM tbl_lock WHERE address = ?";

        SQLiteDatabase db = this.getWritableDatabase();
        // Bound as a parameter; a null address becomes the text "null" through String.valueOf and
        // matches only a row with that text.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(address)});

        if (cursor.moveToFirst()) {
            do {
                DeviceEntry lockEntry = new DeviceEntry();
                lockEntry.name = cursor.getString(1);
                lockEntry.address = cursor.getString(2);
                lockEntry.confState = cursor.getString(3);
                lockEntry.deviceId = cursor.getString(4);
                lockEntry.clientId = cursor.getString(5);
                lockEntry.clientKey = cursor.getString(6);
                lockEntry.lockConfTime = cursor.getInt(7);
                lockEntry.serverConfTime = cursor.getInt(8);
                lockEntry.isAdmin = cursor.getInt(9);
                lockEntry.deviceAvailable = cursor.getInt(10);
                lockList.add(lockEntry);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return lockList;
    }

    /**
     * Filtered by deviceId; updateView shows element 0 of the result.
     */
    public final List<DeviceEntry> getLocksByDeviceId(String deviceId) {
        List<DeviceEntry> lockList = new ArrayList<>();
        String selectQuery = "SELECT * FROM tbl_lock WHERE deviceId = ?";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(deviceId)});

        if (cursor.moveToFirst()) {
            do {
                DeviceEntry lockEntry = new DeviceEntry();
                lockEntry.name = cursor.getString(1);
                lockEntry.address = cursor.getString(2);
                lockEntry.confState = cursor.getString(3);
                lockEntry.deviceId = cursor.getString(4);
                lockEntry.clientId = cursor.getString(5);
                lockEntry.clientKey = cursor.getString(6);
                lockEntry.lockConfTime = cursor.getInt(7);
                lockEntry.serverConfTime = cursor.getInt(8);
                lockEntry.isAdmin = cursor.getInt(9);
                lockEntry.deviceAvailable = cursor.getInt(10);
                lockList.add(lockEntry);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return lockList;

    }

    /**
     * Goes through all matches and keeps the last row's deviceId; when no row matches it returns
     * the empty string.
     */
    public final String getDeviceId(String address) {
        String deviceId = "";
        String selectQuery = "SELECT * FROM tbl_lock WHERE address = ?";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(address)});

        if (cursor.moveToFirst()) {
            do {
                deviceId = cursor.getString(4);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return deviceId;
    }

    /**
     * Returns the clientId of the last matching row, or the empty string when no row matches.
     */
    public final String getClientId(String address) {
        String selectQuery = "SELECT * FROM tbl_lock WHERE address = ?";
        String clientId = "";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(address)});
        if(cursor != null ){
            if  (cursor.moveToFirst()) {
                if (cursor.getCount() > 0)
                    do {
                        clientId = cursor.getString(5);
                    } while (cursor.moveToNext());
            }
        }
        cursor.close();
        db.close();
        return clientId;
    }

    /**
     * Finds the column by name rather than position; only the value 1 counts as admin, and with
     * several rows the last one decides.
     */
    public final boolean isAdmin(String address) {
        String selectQuery = "SELECT * FROM tbl_lock WHERE address = ?";
        boolean isAdminUser = false;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(address)});

        if (cursor.moveToFirst()) {
            do {

                int columnIndex = cursor.getColumnIndex("isAdmin");
                int columnValue = cursor.getInt(columnIndex);
                isAdminUser = columnValue == 1;
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return isAdminUser;
    }

    /**
     * Name from the last matching row; the empty string when no row matches.
     */
    public final String getName(String address) {
        String name = "";
        String selectQuery = "SELECT * FROM tbl_lock WHERE address = ?";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(address)});

        if (cursor.moveToFirst()) {
            do {
                name = cursor.getString(1);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return name;
    }

    /**
     * The key is stored as hex text; returns its bytes from the last matching row, or null when no
     * row matches or the column is null.
     */
    public final byte[] getClientKeyBytes(String address) {
        String selectQuery = "SELECT * FROM tbl_lock WHERE address = ?";
        byte[] key = null;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(address)});

        if (cursor.moveToFirst()) {
            do {
                String keyAsHex = cursor.getString(6);
                key = keyAsHex != null ? hexToBytes(keyAsHex) : null;
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return key;
    }

    /**
     * Each pair of hex digits becomes one byte, high digit first: "1F" gives (1 << 4) + 15 = 31.
     * The input must have an even length.
     */
    private static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Only counts the matching rows: true for one or more, false for none.
     */
    public final boolean hasLock(String address) {
        String selectQuery = "SELECT * FROM tbl_lock WHERE address = ?";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(address)});

        int cnt = cursor.getCount();
        if (cnt <= 0) {
            cursor.close();
            db.close();
            return false;
        }else {
            cursor.close();
            db.close();
            return true;
        }
    }

    /**
     * Checks, without creating it, whether the file named by the database_name resource opens
     * read-only; the handle is closed at once.
     */
    public static boolean isDatabaseAvailable(Context appContext){
        SQLiteDatabase checkDB = null;
        try {
            String myPath = appContext.getDatabasePath(appContext.getResources().getString(R.string.database_name)).getPath();
            checkDB = SQLiteDatabase.openDatabase(myPath, null,
                    SQLiteDatabase.OPEN_READONLY);
            checkDB.close();
        } catch (SQLiteException e) {
            //database doesn't exist yet.
        }
        // checkDB stays null only when openDatabase threw.
        return checkDB != null;
    }
}
