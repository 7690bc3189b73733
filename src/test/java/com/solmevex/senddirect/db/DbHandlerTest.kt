/*
 * Exercises DbHandler's template table against a fresh database in each test: insert, read back,
 * lookup by id, update, delete and delete-all, plus the shape of the stored timestamp. Reading all
 * templates closes the connection, so reads reopen it first.
 */
package com.solmevex.senddirect.db

import com.solmevex.senddirect.model.MyTemplates
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DbHandlerTest {

    private lateinit var db: DbHandler

    @Before
    fun open() {
        // The handler is a process-wide singleton; each test has a new application and database.
        DbHandler.dbHandler = null
        // Clearing the singleton makes getInstance build a handler on this test's application.
        db = DbHandler.getInstance(RuntimeEnvironment.getApplication())!!
        db.openDatabase()
    }

    private fun insert(name: String) =
        db.insertTemplate(MyTemplates().apply { this.name = name; status = "1" })

    private fun all(): List<Triple<String, String, String>> {
        db.openDatabase()
        // allTemplates needs an open connection and closes it after reading.
        return db.allTemplates.map { Triple(it.id, it.name, it.status) }
    }

    @Test
    fun insertedTemplatesAreReadBackAndFound() {
        assertFalse(db.isTemplatesAvailable)
        assertFalse(db.isPaidCourseAvailable("1"))
        assertTrue(insert("Good morning"))
        assertTrue(insert("On my way"))
        assertTrue(db.isTemplatesAvailable)
        // Ids start at 1 and follow insertion order, so after two inserts id 2 exists and id 3
        // does not.
        assertTrue(db.isPaidCourseAvailable("2"))
        assertFalse(db.isPaidCourseAvailable("3"))
        assertEquals(listOf(Triple("1", "Good morning", "1"), Triple("2", "On my way", "1")), all())
        // allTemplates closed the connection; openDatabase brings it back.
        db.openDatabase()
        assertEquals("On my way", db.getTemplate("2").name)
        db.close()
        db.openDatabase()
        val cursor = db.openDatabase()!!.rawQuery("SELECT timestamp FROM my_templates", null)
        cursor.moveToFirst()
        // The timestamp is stored as text: two digits, a dash, two digits, a dash, four digits,
        // then hours, minutes and AM or PM.
        assertTrue(cursor.getString(0), cursor.getString(0).matches(Regex("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d [AP]M")))
        cursor.close()
    }

    @Test
    fun updateChangesOnlyAnExistingRow() {
        insert("Good morning")
        assertTrue(db.updateTemplate(MyTemplates().apply { id = "1"; name = "Good night"; status = "1" }))
        // Updating an id that is not present returns false and changes nothing.
        assertFalse(db.updateTemplate(MyTemplates().apply { id = "7"; name = "Nobody"; status = "1" }))
        assertEquals(listOf(Triple("1", "Good night", "1")), all())
    }

    @Test
    fun deleteRemovesOneRowAndDeleteAllEmptiesTable() {
        insert("Good morning")
        insert("On my way")
        insert("Call you later")
        assertTrue(db.deleteTemplate("2"))
        // Deleting id 2 leaves ids 1 and 3, so ids are not renumbered.
        assertEquals(listOf("1", "3"), all().map { it.first })
        db.openDatabase()
        db.deleteAllCourses()
        assertFalse(db.isTemplatesAvailable)
    }
}
