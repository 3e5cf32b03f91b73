/*
 * Owns the app's SQLite database, which holds a key-value settings table, a message table, a
 * report table and a confirm table. Settings move between rows of t_userInfo and static fields on
 * Statics. loadSetting copies a stored value into its field, saveSetting writes the field back,
 * and each setting is identified by one of the integer key fields. Booleans are stored as the text
 * "true" or "false" and read back with Boolean.parseBoolean. Each query method opens the database,
 * does its work and closes it again before returning.
 */
package app.chat.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tortedex.chat.Statics;

public final class ChatDbHelper extends SQLiteOpenHelper {
    /**
     * Row ids in t_userInfo, each naming one setting in loadSetting and saveSetting. keyConst4 is
     * always saved as "true" and loads into no field, and keyFlag14 has no branch in either
     * method.
     */
    public final int keyFlag1 = 1;
    public final int keyFlag2 = 2;
    public final int keyPushToken = 3;
    public final int keyConst4 = 4;
    public final int keyLoginToken = 5;
    public final int keyAccountName = 6;
    public final int keyFlag7 = 7;
    public final int keyFlag8 = 8;
    public final int keyFlag9 = 9;
    public final int keyFlag10 = 10;
    public final int keyFlag11 = 11;
    public final int keyText12 = 12;
    public final int keyFlag13 = 13;
    public final int keyFlag14 = 14;
    public final String userInfoTable = "t_userInfo";
    public final String userReportTable = "t_user_report";
    public final String chatConfirmTable = "t_chat_confirm";

    public ChatDbHelper(Context context) {
        // The schema is at version 1, so onUpgrade rebuilds only when the stored version is below
        // that.
        super(context, Statics.databaseName, null, 1);
    }

    /**
     * Drops and rebuilds the confirm table, so any stored rows are lost. Errors in either step are
     * swallowed, so a failed drop still lets the create run.
     */
    public void recreateChatConfirmTable(SQLiteDatabase db) {
        String dropSql = "drop table if exists " + chatConfirmTable;

        try {
            db.execSQL(dropSql);
        } catch (Exception e) {
        }

        String createSql = "create table if not exists " + chatConfirmTable
                + "( _id integer PRIMARY KEY, _last_index integer); CREATE INDEX char_confirm_index ON "
                + chatConfirmTable + "(_id); ";

        try {
            db.execSQL(createSql);
        } catch (Exception e) {
        }
    }

    /**
     * Same drop-then-create pattern for the settings table, which holds one text value per key id.
     */
    public void recreateUserInfoTable(SQLiteDatabase db) {
        String dropSql = "drop table if exists " + userInfoTable;

        try {
            db.execSQL(dropSql);
        } catch (Exception e) {
        }

        String createSql = "create table if not exists " + userInfoTable
                + "( _id integer PRIMARY KEY, value TEXT)";

        try {
            db.execSQL(createSql);
        } catch (Exception e) {
        }
    }

    /**
     * Same drop-then-create pattern for the report table, keyed by user index and a _where text
     * together, so one user can be reported from more than one place.
     */
    public void recreateUserReportTable(SQLiteDatabase db) {
        String dropSql = "drop table if exists " + userReportTable;

        try {
            db.execSQL(dropSql);
        } catch (Exception e) {
        }

        String createSql = "create table if not exists " + userReportTable
                + "( _id integer, _where TEXT, PRIMARY KEY (_id, _where));  CREATE INDEX user_report_index ON "
                + userReportTable + "(_id); ";

        try {
            db.execSQL(createSql);
        } catch (Exception e) {
        }
    }

    /**
     * Removes every stored message from that user. The index is bound as a parameter rather than
     * pasted into the SQL.
     */
    public void deleteMessagesByUser(String userIndex) {
        SQLiteDatabase db = getWritableDatabase();

        try {
            db.execSQL("DELETE FROM " + "t_msg" + " WHERE user_index = ?", new Object[]{String.valueOf(userIndex)});
        } catch (Exception e) {
        }

        db.close();
    }

    /**
     * Returns true when a row for the key exists and copies its value into the matching Statics
     * field. When the row is missing, it returns false. In that case keyFlag1 and keyFlag2 get a
     * row holding the current in-memory value, so the next load finds it, and other missing keys
     * leave their fields unchanged.
     */
    public boolean loadSetting(int keyString) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from " + userInfoTable + " WHERE _id = " + keyString, null);
        int rowCount = cursor.getCount();

        if (rowCount > 0) {
            // The key id is the table's primary key, so there is at most one row and the first row
            // is the one used.
            cursor.moveToNext();
            int index = cursor.getColumnIndex("value");

            if (keyString == keyFlag1) {
                Statics.notificationEnabled = Boolean.parseBoolean(cursor.getString(index));
            } else if (keyString == keyFlag2) {
                Statics.soundEnabled = Boolean.parseBoolean(cursor.getString(index));
            } else if (keyString == keyPushToken) {
                Statics.pushToken = cursor.getString(index);
            } else if (keyString == keyConst4) {
                // nothing is loaded for this key
            } else if (keyString == keyLoginToken) {
                Statics.loginToken = cursor.getString(index);
            } else if (keyString == keyAccountName) {
                Statics.accountName = cursor.getString(index);
            } else if (keyString == keyFlag7) {
                Statics.vibrationEnabled = Boolean.parseBoolean(cursor.getString(index));
            } else if (keyString == keyFlag8) {
                Statics.notiPopupEnabled = Boolean.parseBoolean(cursor.getString(index));
            } else if (keyString == keyFlag9) {
                Statics.normalPopupEnabled = Boolean.parseBoolean(cursor.getString(index));
            } else if (keyString == keyFlag10) {
                Statics.lockPopupEnabled = Boolean.parseBoolean(cursor.getString(index));
            } else if (keyString == keyFlag11) {
                Statics.previewEnabled = Boolean.parseBoolean(cursor.getString(index));
            } else if (keyString == keyFlag13) {
                Statics.sendEnterEnabled = Boolean.parseBoolean(cursor.getString(index));
            } else if (keyString == keyText12) {
                Statics.localeCode = cursor.getString(index);
            }

            cursor.close();
            db.close();
            return true;
        } else {
            int nextKey;

            // Seeds the row from the in-memory value; with notificationEnabled false this inserts (1,
            // 'false').
            if (keyString == keyFlag1) {
                String defaultSql = "insert into " + userInfoTable + "(_id, value) ";
                StringBuilder sql = new StringBuilder();
                sql.append(defaultSql);
                sql.append("values (");
                nextKey = keyFlag1;
                sql.append(nextKey);
                sql.append(", '");
                sql.append(Statics.notificationEnabled);
                sql.append("');");
                db.execSQL(sql.toString());
            } else if (keyString == keyFlag2) {
                String defaultSql = "insert into " + userInfoTable + "(_id, value) ";
                StringBuilder sql = new StringBuilder();
                sql.append(defaultSql);
                sql.append("values (");
                nextKey = keyFlag2;
                sql.append(nextKey);
                sql.append(", '");
                sql.append(Statics.soundEnabled);
                sql.append("');");
                db.execSQL(sql.toString());
            }

            cursor.close();
            db.close();
            return false;
        }
    }

    /**
     * Inserts the row (userIndex, -1) unless a row with that id and a _last_index of -1 already
     * exists.
     */
    public void ensureConfirmRow(int userIndex) {
        int rowCount;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from " + chatConfirmTable + " WHERE _id = " + userIndex
                + " AND _last_index = " + (-1), null);
        rowCount = cursor.getCount();

        if (rowCount > 0) {
            cursor.close();
            db.close();
            return;
        }

        String sql = "insert into " + chatConfirmTable + "(_id, _last_index) values (";
        sql = sql + userIndex + ",";
        db.execSQL(sql + (-1) + ")");
        cursor.close();
        db.close();
    }

    /**
     * Inserts (userIndex, where) unless that pair exists. A second where for the same user adds a
     * second row.
     */
    public void ensureReportRow(int userIndex, String where) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from " + userReportTable + " WHERE _id = " + userIndex
                + " AND _where = ?", new String[]{String.valueOf(where)});
        int rowCount = cursor.getCount();

        if (rowCount > 0) {
            cursor.close();
            db.close();
            return;
        }

        String sql = "insert into " + userReportTable + "(_id, _where) values (";
        sql = sql + userIndex + ", ?";
        db.execSQL(sql + ")", new Object[]{String.valueOf(where)});
        cursor.close();
        db.close();
    }

    /**
     * Builds every table on a fresh database. The t_msg table has user_index, date, send, read,
     * type, is_image and content columns; the settings, report and confirm tables come from the
     * helper methods.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        recreateUserInfoTable(db);

        try {
            db.execSQL("drop table if exists " + "t_msg");
        } catch (Exception e) {
        }

        try {
            String createSql = "create table if not exists " + "t_msg"
                    + "( _id integer PRIMARY KEY, user_index integer, date TEXT, send integer, read integer, type integer, is_image integer, content TEXT); " +
                    "CREATE INDEX msg_user_index_index ON t_msg(user_index); " +
                    "CREATE INDEX msg_date_index ON t_msg(date); " +
                    "CREATE INDEX msg_read_index ON t_msg(read); ";
            db.execSQL(createSql);
        } catch (Exception e) {
        }

        recreateUserReportTable(db);
        recreateChatConfirmTable(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
    }

    /**
     * Repeats onCreate's rebuild only when oldVersion is below 1, so moving to version 1 from
     * version 1 changes nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 1) {
            recreateUserInfoTable(db);

            try {
                db.execSQL("drop table if exists " + "t_msg");
            } catch (Exception e) {
            }

            try {
                String createSql = "create table if not exists " + "t_msg"
                        + "( _id integer PRIMARY KEY, user_index integer, date TEXT, send integer, read integer, type integer, is_image integer, content TEXT); " +
                        "CREATE INDEX msg_user_index_index ON t_msg(user_index); " +
                        "CREATE INDEX msg_date_index ON t_msg(date); " +
                        "CREATE INDEX msg_read_index ON t_msg(read); ";
                db.execSQL(createSql);
            } catch (Exception e) {
            }

            recreateUserReportTable(db);
            recreateChatConfirmTable(db);
        }
    }

    /**
     * Loads the boolean settings, and loadSetting seeds the notification and sound rows when they
     * are missing. The token, account and locale keys are not part of this pass; they have to be
     * loaded with loadSetting directly.
     */
    public void loadAllSettings() {
        loadSetting(keyFlag1);
        loadSetting(keyFlag2);
        loadSetting(keyFlag7);
        loadSetting(keyFlag8);
        loadSetting(keyFlag9);
        loadSetting(keyFlag10);
        loadSetting(keyFlag11);
        loadSetting(keyFlag13);
        // keyFlag14 matches no branch in loadSetting, so this call only checks whether its row
        // exists.
        loadSetting(keyFlag14);
    }

    /**
     * True when any confirm row exists for the user, whatever its _last_index.
     */
    public boolean hasConfirmRow(int userIndex) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select _id from " + chatConfirmTable + " WHERE _id = " + userIndex, null);
        int rowCount = cursor.getCount();
        cursor.close();
        db.close();
        return rowCount > 0;
    }

    /**
     * True only for the exact pair of userIndex and where, matching the report table's two-column
     * key.
     */
    public boolean hasReportRow(int userIndex, String where) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select _id from " + userReportTable + " WHERE _id = " + userIndex
                + " AND _where = ?", new String[]{String.valueOf(where)});
        int rowCount = cursor.getCount();
        cursor.close();
        db.close();
        return rowCount > 0;
    }

    /**
     * Replaces the key's row by deleting it and then inserting, so a key never has two rows. The
     * value is bound as a parameter. A key with no branch, such as keyFlag14, is stored as an
     * empty string, and a null String field is stored as the text "null". Errors are swallowed and
     * the database is closed either way.
     */
    public void saveSetting(int keyString) {
        SQLiteDatabase db = getWritableDatabase();

        try {
            db.execSQL("delete from " + userInfoTable + " WHERE _id = " + keyString + ";");
            String sql = "insert into " + userInfoTable + "(_id, value) ";
            sql = sql + "values (" + keyString + ", ?";
            String value = "";

            if (keyString == keyFlag1) {
                value += Statics.notificationEnabled;
            } else if (keyString == keyFlag2) {
                value += Statics.soundEnabled;
            } else if (keyString == keyPushToken) {
                value += Statics.pushToken;
            } else if (keyString == keyConst4) {
                value += "true";
            } else if (keyString == keyLoginToken) {
                value += Statics.loginToken;
            } else if (keyString == keyAccountName) {
                value += Statics.accountName;
            } else if (keyString == keyFlag7) {
                value += Statics.vibrationEnabled;
            } else if (keyString == keyFlag8) {
                value += Statics.notiPopupEnabled;
            } else if (keyString == keyFlag9) {
                value += Statics.normalPopupEnabled;
            } else if (keyString == keyFlag10) {
                value += Statics.lockPopupEnabled;
            } else if (keyString == keyFlag11) {
                value += Statics.previewEnabled;
            } else if (keyString == keyFlag13) {
                value += Statics.sendEnterEnabled;
            } else if (keyString == keyText12) {
                value += Statics.localeCode;
            }

            sql += ");";
            db.execSQL(sql, new Object[]{value});
        } catch (Exception e) {
        }

        db.close();
    }
}
