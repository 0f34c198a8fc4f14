/*
 * Wraps a SQLite file shipped in the app's assets. On first use the file is copied into the app's
 * database folder, and later calls open it directly by path. Each log method builds its own helper
 * through GetUtilDb, opens it and works inside a transaction that is marked successful only if no
 * exception occurs. It then ends the transaction and closes in finally. Errors are logged, and the
 * method returns 0 or the rows gathered so far rather than throwing.
 */
package com.cyvinor.smarthistorynotify;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {

    private static final String TAG_LOG = DBHelper.class.getSimpleName();
    private static final String DATABASE_NAME = "Notification.db";
    /**
     * Folder path ending in a slash, joined with DATABASE_NAME for every file check, copy and
     * open.
     */
    private String DB_PATH = null;
    private Context mContext;

    /**
     * Handle opened by openDataBase, separate from the connection SQLiteOpenHelper manages; null
     * until then.
     */
    private SQLiteDatabase dataBase;

    public DBHelper(Context context) {
        // Version 1 with no cursor factory; onCreate stays empty because the schema arrives in the
        // copied asset file.
        super(context, DATABASE_NAME, null, 1);
        mContext = context;
        // The folder where SQLiteOpenHelper places DATABASE_NAME for this package.
        DB_PATH = mContext.getDatabasePath(DATABASE_NAME).getParent() + "/";
    }

    /**
     * Returns a new helper on every call, copying the asset database first if the file is absent;
     * an IOException is only logged and the helper is returned anyway.
     */
    public static DBHelper GetUtilDb(Context myContext) {
        DBHelper dbHelper = new DBHelper(myContext);
        if (!dbHelper.isDataBaseExist()) {
            try {
                dbHelper.createDataBase();
            } catch (IOException e) {
                Log.e("DB Helper", e.toString());
            }
        }
        return dbHelper;
    }

    public boolean isDataBaseExist() {
        File dbFile = new File(DB_PATH + DATABASE_NAME);
        return dbFile.exists();
    }

    /**
     * Streams assets/databases/Notification.db into the database folder in 1024-byte chunks until
     * read reports no more bytes, replacing any file already at that path.
     */
    private void copyDataBase() throws IOException {
        InputStream myInput = mContext.getAssets().open("databases/" + DATABASE_NAME);
        OutputStream myOutput = new FileOutputStream(DB_PATH + DATABASE_NAME);
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    public void createDataBase() throws IOException {
        if (!isDataBaseExist()) {
            // Lets SQLiteOpenHelper create the database folder, and an empty file, first so
            // FileOutputStream can open the target path; the copy then overwrites that file.
            this.getReadableDatabase();
            try {
                copyDataBase();
            } catch (Exception e) {
                // Any copy failure is rethrown as an Error carrying only this message.
                throw new Error("Error Copying Database");
            }
        }
    }

    public SQLiteDatabase getDataBase() {
        return dataBase;
    }

    /**
     * Must run before the transaction or query methods below, which use dataBase and throw if it
     * is still null; endTransaction alone does nothing then, or when no transaction began.
     */
    public void openDataBase() throws SQLException {
        dataBase = SQLiteDatabase.openDatabase(DB_PATH + DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
    }

    public void beginTransaction() {
        dataBase.beginTransaction();
    }

    public void setTransactionSuccessful() {
        dataBase.setTransactionSuccessful();
    }

    public void endTransaction() {
        if (dataBase != null && dataBase.inTransaction()) {
            dataBase.endTransaction();
        }
    }

    @Override
    public synchronized void close() {
        if (dataBase != null) {
            dataBase.close();
        }
        super.close();

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Runs once per version from oldVersion to newVersion inclusive; e.g. 1 to 2 gives two
        // passes, and each pass calls updateVersion(1), writing 2 into the version column.
        for (int version = oldVersion; version <= newVersion; version++) {
            switch (version) {
                case 1:
                    Log.d(TAG_LOG, "1");
            }
            updateVersion(1);
        }

    }

    /**
     * Sets column version to oldVersion + 1 in the row of table database whose idbase is 1,
     * through a fresh helper; returns the number of rows changed, or 0 on failure.
     */
    public int updateVersion(int oldVersion) {
        int result = 0;
        DBHelper db = DBHelper.GetUtilDb(mContext);
        try {
            db.openDataBase();
            db.beginTransaction();
            ContentValues valores = new ContentValues();
            valores.put("version", oldVersion + 1);
            String where = "idbase = ?";
            result = db.getDataBase().update("database", valores, where, new String[]{"1"});
            if (result != 0) {
                Log.d(TAG_LOG, "updateVersion");
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG_LOG, "updateVersion", ex);
        } finally {
            // Commits only if setTransactionSuccessful ran, otherwise rolls back, then closes the
            // fresh helper.
            db.endTransaction();
            db.close();
        }

        return result;
    }

    /**
     * Returns log rows whose rebuilt date lies between fechaInicio and fechaFin, both inclusive
     * and compared as yyyy-MM-dd text, ordered by earliest fecha.
     */
    public List<AppData> listaLog(String fechaInicio, String fechaFin) {
        List<AppData> lista = new ArrayList<>();
        DBHelper db = DBHelper.GetUtilDb(mContext);
        Cursor c = null;
        try {
            db.openDataBase();
            // This transaction is never marked successful, so endTransaction rolls it back; only a
            // read runs inside it.
            db.beginTransaction();

            String[] filtro = new String[]{fechaInicio, fechaFin};
            // time is read as day at characters 1-2, month at 4-5 and year at 7-10, with any
            // separators, and rebuilt as yyyy-MM-dd; a time not in that shape makes strftime yield
            // NULL, so the row drops out. Grouping by package, title and message collapses repeats
            // into one row, and MIN(fecha) sorts chronologically because fecha is stored as
            // yyyy-MM-dd HH:mm:ss.SSS.
            c = db.getDataBase().rawQuery("SELECT DISTINCT id, paquete, ticker, tag, titulo, mensaje, time, fecha FROM log WHERE strftime('%Y-%m-%d', substr(time, 7, 4) ||'-'|| substr(time, 4, 2) ||'-'|| substr(time, 1, 2)) BETWEEN ? AND ? GROUP BY paquete, titulo, mensaje ORDER BY MIN(fecha) asc", filtro);
            while (c.moveToNext()) {
                AppData oApp = new AppData();
                oApp.id = c.getInt(c.getColumnIndex("id"));
                oApp.packageName = c.getString(c.getColumnIndex("paquete"));
                oApp.ticker = c.getString(c.getColumnIndex("ticker"));
                oApp.tag = c.getString(c.getColumnIndex("tag"));
                oApp.title = c.getString(c.getColumnIndex("titulo"));
                oApp.message = c.getString(c.getColumnIndex("mensaje"));
                oApp.time = c.getString(c.getColumnIndex("time"));
                oApp.fetch = c.getString(c.getColumnIndex("fecha"));

                // Entries with both title and message empty are left out.
                if (oApp.getTitle().isEmpty() && oApp.getMessage().isEmpty()) continue;
                // Rows from com.whatsapp are kept only when their tag is non-empty; every other
                // package is kept as is.
                if (!oApp.getPackageName().equals("com.whatsapp")) lista.add(oApp);
                else {
                    if (!oApp.getTag().isEmpty()) lista.add(oApp);
                }
            }
        } catch (Exception ex) {
            Log.e(DBHelper.class.getCanonicalName(), "log", ex);
        } finally {
            db.endTransaction();
            db.close();
            // c stays null if the query never ran.
            if (c != null) {
                c.close();
            }
        }
        return lista;
    }

    /**
     * Returns the new row id cast to int, or 0 when the insert fails; failures are logged.
     */
    public int registraLog(AppData oApp) {
        int result = 0;
        DBHelper db = DBHelper.GetUtilDb(mContext);
        try {
            // This pattern sorts as plain text in time order, which listaLog relies on for ORDER
            // BY MIN(fecha).
            @SuppressLint("SimpleDateFormat") DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            db.openDataBase();
            db.beginTransaction();
            ContentValues valores = new ContentValues();
            valores.put("id", oApp.getId());
            valores.put("paquete", oApp.getPackageName());
            valores.put("ticker", oApp.getTicker());
            valores.put("tag", oApp.getTag());
            valores.put("titulo", oApp.getTitle());
            valores.put("mensaje", oApp.getMessage());
            valores.put("time", oApp.getTime());
            valores.put("fecha", dateFormat.format(new Date()));

            // insertOrThrow raises on a violated constraint, which the catch turns into a 0 return
            // with the transaction rolled back.
            result = (int) db.getDataBase().insertOrThrow("log", null, valores);
            if (result != 0) {
                Log.d(TAG_LOG, "registraLog");
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG_LOG, "registraLog", ex);
        } finally {
            db.endTransaction();
            db.close();
        }

        return result;
    }

    /**
     * Deletes every row of log, since the where clause is null, and returns how many were removed,
     * or 0 on failure.
     */
    public int eliminateLog() {
        int result = 0;
        DBHelper db = DBHelper.GetUtilDb(mContext);
        try {
            db.openDataBase();
            db.beginTransaction();
            String where = null;
            result = db.getDataBase().delete("log", where, new String[]{});
            if (result != 0) {
                Log.d(TAG_LOG, "Eliminate Log");
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG_LOG, "Eliminate Log", ex);
        } finally {
            db.endTransaction();
            db.close();
        }

        return result;
    }

    public int eliminaLogById(AppData oApp) {
        int resultado = 0;
        DBHelper db = DBHelper.GetUtilDb(mContext);
        try {
            db.openDataBase();
            db.beginTransaction();
            // Matches on all six columns, so every row identical in them is deleted together;
            // returns the count deleted.
            String where = "id = ? AND paquete = ? AND ticker = ? AND tag = ? AND titulo = ? AND mensaje = ?";
            resultado = db.getDataBase().delete("log", where, new String[]{String.valueOf(oApp.getId()), oApp.getPackageName(), oApp.getTicker(), oApp.getTag(), oApp.getTitle(), oApp.getMessage()});
            if (resultado != 0) {
                Log.d(TAG_LOG, "eliminaLogById");
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG_LOG, "eliminaLogById", ex);
        } finally {
            db.endTransaction();
            db.close();
        }

        return resultado;
    }
}
