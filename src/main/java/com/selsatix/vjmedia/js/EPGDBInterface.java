/*
 * Stores string values by key in SQLite tables of two text columns, _key as primary key and
 * _value, for the JavaScript bridge. One DBHelper is built on first use and reused; each public
 * call names a table and getTable makes it the helper's current table, creating it if the database
 * is already open, so that current table is shared state switched on every call. Lookups read the
 * whole table through a cursor and scan rows in Java. saveItem replaces a key by deleting any
 * existing row and then inserting a new one.
 */
package com.selsatix.vjmedia.js;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.webkit.JavascriptInterface;

import io.vov.vitamio.utils.Logger;

public class EPGDBInterface {
    private static final String TAG = EPGDBInterface.class.getSimpleName();

    private Context m_MainContext = null;

    private DBHelper m_dbHelper = null;

    /**
     * Private and never set in this class, so getTable always opens data.db.
     */
    private boolean m_bSelf = false;

    /**
     * Wraps one database file and remembers one current table name; insert, query and delete all
     * act on that table and open the database lazily with getWritableDatabase.
     */
    class DBHelper extends SQLiteOpenHelper {
        private String m_strTableName = null;
        private SQLiteDatabase m_db;
        /**
         * Read only by getDBName; the file actually opened is the name passed to the superclass
         * constructor, which setDBName does not change.
         */
        private String m_strDBName = "data.db";

        public DBHelper(Context context, String name,
                        SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            m_strDBName = name;
        }

        public void setDBName(String str) {
            m_strDBName = str;
        }

        public String getDBName() {
            return m_strDBName;
        }

        public void setTableName(String strTable) {
            m_strTableName = strTable;
        }

        public String getTableName() {
            return m_strTableName;
        }

        private String quoteIdentifier(String strName) {
            if (strName == null)
                return null;
            // Wraps the name in double quotes and doubles any inner quote, e.g. my"tab becomes
            // "my""tab", so any name from the page is read as one identifier; null passes through
            // as null.
            return "\"" + strName.replace("\"", "\"\"") + "\"";
        }

        private String getTableCreateString() {
            String sql = " create table if not exists " + quoteIdentifier(getTableName())
                    + "(_key text primary key, _value text) ";
            return sql;
        }

        private String getTableCreateString(String strName) {
            String sql = " create table if not exists " + quoteIdentifier(strName)
                    + "(_key text primary key, _value text) ";
            return sql;
        }

        /**
         * When the database is not open yet, only the name is recorded and onOpen creates the
         * table on first open. When it is open, the table is created first and the name switches
         * only on success, so a failed create leaves the previous table current.
         */
        public boolean createTable(String strName) {
            if (strName == getTableName())
                return true;

            if (m_db == null) {
                setTableName(strName);
                return true;
            }

            try {
                m_db.execSQL(getTableCreateString(strName));
                setTableName(strName);
            } catch (SQLException e) {
                Logger.e(TAG, e.getMessage(), e);
                return false;
            }

            return true;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Keeps the handle for later insert, query and delete calls, then creates the current
            // table if absent; an SQL error is only logged.
            m_db = db;

            try {
                m_db.execSQL(getTableCreateString());
            } catch (SQLException e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        }

        // An existing file skips onCreate, so the table named before the open is made here.
        @Override
        public void onOpen(SQLiteDatabase db) {
            onCreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        public long insert(ContentValues values) {
            // Returns SQLite's new row id, or -1 when the insert fails, which saveItem turns into
            // false; 0 comes back only if no handle could be obtained.
            if (m_db == null)
                m_db = getWritableDatabase();
            if (m_db != null) {
                return m_db.insert(quoteIdentifier(getTableName()), null, values);
            }

            return 0;
        }

        public Cursor query() {
            if (m_db == null)
                m_db = getWritableDatabase();
            if (m_db != null) {
                Cursor cursor = null;
                // Returns every row and column of the current table, or null when the query
                // throws; the caller must close the cursor.
                try {
                    cursor = m_db.query(quoteIdentifier(getTableName()), null, null,
                            null, null, null, null);
                } catch (Throwable e) {
                    Logger.e(TAG, e.getMessage(), e);
                }
                return cursor;
            }

            return null;
        }

        public int delete(String strKey) {
            if (m_db == null)
                m_db = getWritableDatabase();
            // Matches the key as a bound argument, so its text is never spliced into the SQL.
            return m_db.delete(quoteIdentifier(getTableName()), "_key=?", new String[]{strKey});
        }

        /**
         * Counts by running a full query and closing its cursor; any failure counts as 0 rows.
         */
        public long getCount() {
            Cursor cursor = null;
            try {
                cursor = query();
            } catch (Throwable t) {
                Logger.e(TAG, t.getMessage(), t);
                return 0;
            }

            if (cursor == null)
                return 0;

            long len = 0;
            try {
                len = cursor.getCount();
            } catch (Throwable t) {
                Logger.e(TAG, t.getMessage(), t);
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
            return len;
        }
    }

    public EPGDBInterface(Context c) {
        m_MainContext = c;
    }

    private Context getContext() {
        return m_MainContext;
    }

    private DBHelper getTable(String strName) {
        // On the first call the name is set before any open, so the first open creates the table
        // in onCreate or onOpen; later calls switch the existing helper to the named table.
        if (m_dbHelper != null) {
            m_dbHelper.createTable(strName);
        } else {
            m_dbHelper = new DBHelper(getContext(), m_bSelf ? "vjtv.db" : "data.db", null, 2);
            m_dbHelper.setTableName(strName);
        }
        return m_dbHelper;
    }

    @JavascriptInterface
    public synchronized boolean saveItem(String strTable, String strKey, String strValue) {
        DBHelper db = getTable(strTable);
        if (db != null) {
            if (isExist(strTable, strKey))
                db.delete(strKey);

            ContentValues initialValues = new ContentValues();
            initialValues.put("_key", strKey);
            initialValues.put("_value", strValue);

            return db.insert(initialValues) != -1;
        }

        return false;
    }

    @JavascriptInterface
    public synchronized long getCount(String strTable) {
        DBHelper db = getTable(strTable);
        if (db != null) {
            return db.getCount();
        }

        return 0;
    }

    @JavascriptInterface
    public synchronized String getItem(String strTable, int nIndex) {
        Cursor cc = null;

        try {
            DBHelper db = getTable(strTable);
            if (db == null)
                return "";

            cc = db.query();
            if (cc == null)
                return "";

            cc.moveToFirst();
            cc.move(nIndex);
            String strValue = cc.getString(1);
            cc.close();

            return strValue;
        } catch (Throwable e) {
            Logger.e(TAG, e.getMessage(), e);
        } finally {
            if (cc != null)
                cc.close();
        }

        return "";
    }

    @JavascriptInterface
    public synchronized String getItemByKey(String strTable, String strKey) {
        Cursor cc = null;

        try {
            DBHelper db = getTable(strTable);
            if (db == null)
                return "";

            cc = db.query();
            if (cc == null)
                return "";

            cc.moveToFirst();
            for (int i = 0; i < db.getCount(); i++) {
                String strFind = cc.getString(0);
                if (strFind.equals(strKey)) {
                    String strValue = cc.getString(1);
                    cc.close();

                    return strValue;
                }
                cc.moveToNext();
            }

            cc.close();
        } catch (Throwable e) {
            Logger.e(TAG, e.getMessage(), e);
        } finally {
            if (cc != null)
                cc.close();
        }

        return "";
    }

    @JavascriptInterface
    public synchronized boolean isExist(String strTable, String strKey) {
        Cursor cc = null;

        try {
            DBHelper db = getTable(strTable);
            if (db == null)
                return false;

            cc = db.query();
            if (cc == null)
                return false;

            cc.moveToFirst();
            for (int i = 0; i < db.getCount(); i++) {
                String strFind = cc.getString(0);
                if (strFind.equals(strKey)) {
                    cc.close();
                    return true;
                }
                cc.moveToNext();
            }

            cc.close();
        } catch (Throwable e) {
            Logger.e(TAG, e.getMessage(), e);
        } finally {
            if (cc != null)
                cc.close();
        }

        return false;
    }
}
