/*
 * Defines the schema of the app's SQLite database for SQLiteOpenHelper, which calls onCreate when
 * the file's stored version is 0, such as a newly created file. onCreate builds the friend table,
 * the message table and a unique index over messages. Every column is NOT NULL with a default of 0
 * or an empty string, so an insert may leave any column out.
 */
package com.evrinix.trandr.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// 数据库操作辅助类
public class DatabaseHelper extends SQLiteOpenHelper {
    // sql cmds
    private static final String CREATE_FRIEND_TABLE = "CREATE TABLE IF NOT EXISTS " + DatabaseAccess.TABLE_FRIEND + " ("
            // friend info
            +"_id INTEGER PRIMARY KEY NOT NULL DEFAULT 0, "
            +"uid TEXT NOT NULL DEFAULT '', "
            +"about_me TEXT NOT NULL DEFAULT '', "
            +"about_my_match TEXT NOT NULL DEFAULT '', "
            +"birthday TEXT NOT NULL DEFAULT '', "
            +"ethnicity INTEGER NOT NULL DEFAULT 0, "
            +"headimg TEXT NOT NULL DEFAULT '', "
            +"height INTEGER NOT NULL DEFAULT 0, "
            +"nickname TEXT NOT NULL DEFAULT '', "
            +"sexuality INTEGER NOT NULL DEFAULT 0, "

            +"interested_in TEXT NOT NULL DEFAULT '', "
            +"relationship_status INTEGER NOT NULL DEFAULT 0, "
            +"body_type INTEGER NOT NULL DEFAULT 0, "
            +"eye_color INTEGER NOT NULL DEFAULT 0, "
            +"hair_color INTEGER NOT NULL DEFAULT 0, "
            +"occupation INTEGER NOT NULL DEFAULT 0, "
            +"education INTEGER NOT NULL DEFAULT 0, "
            +"smoking INTEGER NOT NULL DEFAULT 0, "
            +"drinking INTEGER NOT NULL DEFAULT 0, "
            +"children INTEGER NOT NULL DEFAULT 0, "
            +"hobbies TEXT NOT NULL DEFAULT '', "
            +"match_time TEXT NOT NULL DEFAULT '', "
            +"vip_status INTEGER NOT NULL DEFAULT 0"
            +")";
    /**
     * No primary key is declared, so the rowid is the only automatic row key; duplicate messages
     * are kept out only by the index below.
     */
    private static final String CREATE_MESSAGE_TABLE = "CREATE TABLE IF NOT EXISTS " + DatabaseAccess.TABLE_MESSAGE + " ("
            +"msgid INTEGER  NOT NULL DEFAULT 0, "
            +"sender INTEGER  NOT NULL DEFAULT 0, "
            +"receiver INTEGER  NOT NULL DEFAULT 0, "
            +"time TEXT NOT NULL DEFAULT '', "
            +"message TEXT NOT NULL DEFAULT '', "
            +"is_read INTEGER NOT NULL DEFAULT 0, "
            +"extended TEXT NOT NULL DEFAULT ''"
            +")";
    /**
     * A message is unique by sender, receiver, text and time together, so inserting a second row
     * with all four equal violates the index; msgid plays no part in it.
     */
    private static final String CREATE_MESSAGE_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS idx_message ON " + DatabaseAccess.TABLE_MESSAGE
            +"(sender, receiver, "
            +"message, "
            +"time"
            +")";

    private Context mContext;
    /**
     * Passes a null cursor factory, so queries return default cursors; the version given here
     * decides whether onCreate or onUpgrade runs when the database is opened.
     */
    public DatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
        this.mContext = context;
    }

    // 以下是实现父类抽象方法必须重写的方法
    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets these statements run against a file that already holds the tables,
        // such as a copied bundled database, without failing.
        db.execSQL(CREATE_FRIEND_TABLE); // 创建表
        db.execSQL(CREATE_MESSAGE_TABLE); // 创建表
        db.execSQL(CREATE_MESSAGE_INDEX); // 创建索引
    }

    /**
     * Does nothing, so raising the version above 1 changes only the stored version number and
     * leaves every table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
