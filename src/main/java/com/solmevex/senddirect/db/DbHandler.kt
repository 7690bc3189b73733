/*
 * SQLiteOpenHelper that owns one table of templates (id, name, status, timestamp) and keeps a
 * single shared SQLiteDatabase handle in db. Callers get the singleton from getInstance, call
 * openDatabase before any query, and close afterwards. allTemplates and getTemplate close the
 * handle themselves, so each read needs a fresh openDatabase. Writes report their success as a
 * Boolean.
 */
package com.solmevex.senddirect.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteAbortException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.solmevex.senddirect.model.MyTemplates

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DbHandler(context: Context) :
    SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
    /**
     * Must be non-null, through openDatabase, before any query method is called, since each of
     * them dereferences it with !!.
     */
    private var db: SQLiteDatabase? = null

    override fun onCreate(sqLiteDatabase: SQLiteDatabase?) {
        // id auto-increments. timestamp has a SQLite default, but every insert and update here
        // writes the formatted dateTime instead.
        sqLiteDatabase!!.execSQL(
            "CREATE TABLE " + TABLE_NAME + "("
                    + ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + NAME_COL + " TEXT,"
                    + STATUS_COL + " TEXT,"
                    + TIMESTAMP_COL + " DATETIME DEFAULT CURRENT_TIMESTAMP"
                    + ")"
        )
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // Any version change drops the table and recreates it empty, discarding the stored
        // templates.
        sqLiteDatabase!!.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(sqLiteDatabase)
    }

    @Synchronized
    fun openDatabase(): SQLiteDatabase? {
        // Reuses the existing handle while it is open; a null or closed handle is replaced by a
        // new writableDatabase.
        if (db != null) {
            if (db == null || !db!!.isOpen) {
                db = writableDatabase
            }
        } else {
            db = writableDatabase
        }
        return db
    }

    @Synchronized
    override fun close() {
        super.close()
        if (db != null) {
            db!!.close()
            db = null
        }
    }

    val isTemplatesAvailable: Boolean
        get() {
            // Counts the rows in the table; true when at least one template exists.
            val count = DatabaseUtils.queryNumEntries(db, TABLE_NAME)
            return count > 0
        }

    fun isPaidCourseAvailable(id: String): Boolean {

        // True when a row with the given id exists; the cursor is closed on both paths.
        val countQuery = "SELECT  * FROM $TABLE_NAME WHERE $ID_COL = ?"
        val cursor: Cursor = db!!.rawQuery(countQuery, arrayOf(id))
        if (cursor.count <= 0) {
            cursor.close()

            return false
        }
        cursor.close()

        return true
    }

    fun insertTemplate(myTemp: MyTemplates): Boolean {

        var inserted = false
        val values = ContentValues()
        values.put(NAME_COL, myTemp.name)
        values.put(STATUS_COL, myTemp.status)
        values.put(TIMESTAMP_COL, dateTime)

        db!!.beginTransaction()
        try {
            // insert returns -1 on failure, so that value decides the result. A caught
            // SQLiteAbortException leaves inserted false.
            if (db!!.insert(TABLE_NAME, null, values) != -1L) {
                inserted = true
            }
            db!!.setTransactionSuccessful()
        } catch (e: SQLiteAbortException) {
            e.printStackTrace()
        } finally {
            db!!.endTransaction()
        }

        return inserted
    }

    val allTemplates: List<MyTemplates>
        get() {
            // Reads every row and builds one MyTemplates per row from the cursor; an empty table
            // yields an empty list.
            val cursor: Cursor = db!!.rawQuery("SELECT  * FROM $TABLE_NAME", null)
            val templateList: MutableList<MyTemplates> = ArrayList()
            if (cursor.moveToFirst()) {
                do {
                    templateList.add(MyTemplates(cursor))
                } while (cursor.moveToNext())
            }
            cursor.close()
            // Also closes the shared connection; openDatabase must be called again before the
            // next query.
            db!!.close()

            return templateList
        }

    /**
     * Returns the template with the given id and, like allTemplates, closes the shared handle when
     * done.
     */
    fun getTemplate(id: String): MyTemplates {
        var myTemplate = MyTemplates()
        val cursor: Cursor? = db!!.query(
            TABLE_NAME,
            arrayOf(
                ID_COL, NAME_COL,
                STATUS_COL, TIMESTAMP_COL
            ),
            ID_COL + "=?",
            arrayOf(id), null, null,
            null, null
        )
        if (cursor != null) {
            // No row with this id leaves the empty MyTemplates.
            if (cursor.moveToFirst())
                myTemplate = MyTemplates(cursor)
            cursor.close()
        }
        db!!.close()

        return myTemplate
    }

    /**
     * Removes every row in one transaction; AUTOINCREMENT ids are not reused afterwards.
     */
    fun deleteAllCourses() {
        db!!.beginTransaction()
        try {
            db!!.delete(TABLE_NAME, null, null)
            db!!.setTransactionSuccessful()
        } catch (e: SQLiteAbortException) {
            e.printStackTrace()
        } finally {
            db!!.endTransaction()
        }
    }

    fun deleteTemplate(id: String): Boolean {

        var success = false
        db!!.beginTransaction()
        try {
            // delete returns the number of rows removed, so success means the id matched at least
            // one row.
            if (db!!.delete(TABLE_NAME, "$ID_COL = ?", arrayOf(id)) > 0) {
                success = true
            }
            db!!.setTransactionSuccessful()
        } catch (e: SQLiteAbortException) {
            e.printStackTrace()
        } finally {
            db!!.endTransaction()
        }
        return success
    }

    /**
     * Overwrites name, status and timestamp of the row matching templates.id; true when a row
     * changed.
     */
    fun updateTemplate(templates: MyTemplates): Boolean {
        val values = ContentValues()
        values.put(NAME_COL, templates.name)
        values.put(STATUS_COL, templates.status)
        values.put(TIMESTAMP_COL, dateTime)

        return db!!.update(
            TABLE_NAME,
            values,
            "$ID_COL = ?",
            arrayOf(templates.id.toString())
        ) > 0
    }

    companion object {
        private const val DB_NAME = "db_send_direct"
        private const val DB_VERSION = 1

        private const val TABLE_NAME = "my_templates"
        private const val ID_COL = "id"
        private const val NAME_COL = "name"
        private const val STATUS_COL = "status"
        private const val TIMESTAMP_COL = "timestamp"

        @Synchronized
        fun getInstance(context: Context): DbHandler? {
            if (dbHandler == null) {
                dbHandler = DbHandler(context)
            }
            return dbHandler
        }

        val dateTime: String
            get() {
                val sdf = SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.getDefault())
                return sdf.format(Date())
            }

        var dbHandler: DbHandler? = null
    }
}
