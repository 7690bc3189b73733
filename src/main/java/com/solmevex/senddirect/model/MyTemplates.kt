/*
 * Maps one my_templates row to an object; the Cursor constructor copies id, name and status,
 * leaving timestamp empty.
 */
package com.solmevex.senddirect.model

import android.database.Cursor

class MyTemplates {

    var id: String = ""
    var name: String = ""
    var status: String = ""
    var timestamp: String = ""

    constructor() {}

    /**
     * The cursor must sit on a row exposing id, name and status columns.
     */
    constructor(cursor: Cursor) {
        this.id = cursor.getString(cursor.getColumnIndex(_id))
        this.name = cursor.getString(cursor.getColumnIndex(_name))
        this.status = cursor.getString(cursor.getColumnIndex(_status))
    }

    companion object {

        // Database table name
        const val TABLE_NAME = "my_templates"

        // Table Columns names
        const val _id = "id"
        const val _name = "name"
        const val _status = "status"
        const val _timestamp = "timestamp"


        // Create table SQL query
        const val CREATE_TABLE = ("CREATE TABLE " + TABLE_NAME + "("
                + _id + " INTEGER PRIMARY KEY AUTOINCREMENT," + _name + " TEXT,"
                + _status + " TEXT,"
                + _timestamp + " DATETIME DEFAULT CURRENT_TIMESTAMP" + ")")
    }
}
