/*
 * Installs and opens the app's SQLite database file. On first install, the bundled raw resource, a
 * zip archive, is unpacked to the app's database path. After that, all instances share one static
 * DatabaseHelper and one static open counter, so each openDatabase call must be matched by a
 * closeDatabase call. Call installDatabase before the first openDatabase; otherwise the helper
 * creates a new file, and installDatabase then finds that file and skips the bundled copy.
 */
package com.evrinix.trandr.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evrinix.trandr.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipInputStream;

public class DatabaseAccess {
    protected static String TAG = "DatabaseService";
    public static final String TABLE_FRIEND = "friend";
    public static final String TABLE_STATE = "state";
    public static final String TABLE_COUNTRY = "country";
    public static final String TABLE_CITY = "city";
    public static final String TABLE_MESSAGE = "message";

    // 数据库操作辅助类的属性
    private final String DATABASE_NAME = "trandr.db";
    private final int DATABASE_VERSION = 1;
    /**
     * Static, so every instance goes through the same SQLiteOpenHelper and gets the handle that
     * helper caches.
     */
    private static DatabaseHelper mDbHelper = null;
    private int mDBRawResource = R.raw.trandr;

    // database and file
    public SQLiteDatabase mDatabase;
    protected File databaseFile;

    /**
     * Counts openDatabase calls of all instances not yet matched by closeDatabase, since they
     * share one handle. The handle is closed only when this drops back to zero.
     */
    private static AtomicInteger mOpenCounter = new AtomicInteger();

    protected Context mContext;
    public DatabaseAccess(Context context) {
        this.mContext = context;
        // Only resolves the target path; nothing is created on disk until installDatabase runs or
        // a database is first opened.
        databaseFile = mContext.getDatabasePath(DATABASE_NAME);
        initDbHelper();
    }

    private synchronized void initDbHelper() {
        if (mDbHelper == null) {
            mDbHelper = new DatabaseHelper(mContext, DATABASE_NAME, DATABASE_VERSION);
        }
    }

    public synchronized void installDatabase() {
        if(!databaseFile.getParentFile().exists()) {
            databaseFile.getParentFile().mkdirs();
        }
        // An existing file is never overwritten, so a newer bundled database is not copied over
        // one that is already installed.
        if (!databaseFile.exists()) {
            copyBundledDatabase();
        } else {
            initDbHelper();
        }
    }

    // 打开数据库
    public synchronized DatabaseAccess openDatabase() throws SQLException {
        // Only the first open across all instances creates the handle. For example, two instances
        // opening give a count of 2, and the handle stays open until both have closed.
        if (mOpenCounter.incrementAndGet() == 1) {
            mDatabase = mDbHelper.getWritableDatabase();
        }
        // Also opens the database when the count is above one but this instance has no open
        // handle.
        if (mDatabase == null || !mDatabase.isOpen()) {
            mDatabase = mDbHelper.getWritableDatabase();
        }
        return this;
    }

    // 关闭数据库
    public synchronized void closeDatabase() {
        // Closes this instance's handle only when the count reaches zero, so earlier closes leave
        // the other users' shared handle open.
        if (mOpenCounter.decrementAndGet() == 0) {
            mDatabase.close();
        }
    }

    // 拷贝一个数据库到指定目录,以便使用使用
    private void copyBundledDatabase() {
        int BUFFER_SIZE = 1024;

        // Reads the raw resource through a buffered zip reader and writes to the database path;
        // try-with-resources closes all three streams even when copying fails.
        try (InputStream mInput = mContext.getResources().openRawResource(mDBRawResource);
             OutputStream mOutput = new FileOutputStream(databaseFile.getPath());
             ZipInputStream zin = new ZipInputStream(new BufferedInputStream((mInput)))) {
            // Positions the stream at the first zip entry, and reads end at that entry's end, so
            // only the first file in the archive is written out.
            zin.getNextEntry();
            BufferedInputStream is = new BufferedInputStream(zin);
            byte[] buffer = new byte[BUFFER_SIZE];
            int length;
            while ((length = is.read(buffer)) != -1) {
                mOutput.write(buffer, 0, length);
            }
            mOutput.flush();
            mOutput.close();
        } catch (IOException e) {
            // Failure is only logged and the partial file is deleted; installDatabase still
            // returns normally.
            databaseFile.delete();
            Log.e(TAG, "Init database failed: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
