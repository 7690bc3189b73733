/*
 * Drives the home screen through MainActivity under Robolectric, checking send links, clipboard
 * paste, sharing to many, and template listing, adding and deleting. Each test saves its templates
 * first, which resets the database singleton, then starts the app from its launcher intent. The
 * private extension helpers type into fields and tap views, and a tap then runs queued main-looper
 * work, so a check right after it sees the result. Alerts and toasts are read from Robolectric's
 * shadows, and saved rows are read back straight from DbHandler.
 */
package com.solmevex.senddirect

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.solmevex.senddirect.bottomSheet.AddTemplateSheet
import com.solmevex.senddirect.db.DbHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {

    /**
     * Sets text without idling; only a later tap runs any queued work.
     */
    private fun MainActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun MainActivity.tap(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Puts the text on the system clipboard as plain text, then taps the paste view that reads it.
     */
    private fun MainActivity.paste(text: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("number", text))
        tap(R.id.tvClipBoard)
    }

    private fun MainActivity.mobile() = findViewById<EditText>(R.id.etMobile).text.toString()

    /**
     * Null once the sheet tagged "Add Template" is dismissed or was never shown.
     */
    private fun MainActivity.sheet() =
        home().childFragmentManager.findFragmentByTag("Add Template") as AddTemplateSheet?

    private fun MainActivity.addInSheet(text: String) {
        // The sheet is looked up again for each view, so a sheet restored in a recreated activity
        // is found too.
        sheet()!!.requireView().findViewById<EditText>(R.id.etTemplate).setText(text)
        sheet()!!.requireView().findViewById<View>(R.id.btnAddTemplate).performClick()
        idle()
    }

    /**
     * allTemplates closes the connection after reading, so it is opened just before each read.
     */
    private fun savedTemplates(activity: MainActivity) = DbHandler.getInstance(activity)!!.run {
        openDatabase()
        allTemplates
    }

    @Test
    fun sendOpensWaMeLinkWithCodeNumberAndMessage() {
        saveTemplates()
        val activity = startApp()
        // Non-digits are dropped, so "98765 43-210" becomes 9876543210; the code 1 from the
        // picker's default selection for the default locale goes in front, giving 19876543210.
        activity.type(R.id.etMobile, "98765 43-210")
        activity.type(R.id.etMsg, "Hi & see you at 5?")
        activity.tap(R.id.btnSend)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The message is percent-encoded: spaces become %20, & becomes %26 and ? becomes %3F.
        assertEquals("https://wa.me/19876543210?text=Hi%20%26%20see%20you%20at%205%3F", intent.dataString)
    }

    @Test
    fun pickedCountryCodeGoesIntoTheLink() {
        saveTemplates()
        val activity = startApp()
        activity.tap(R.id.countryCodePicker)
        val picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // Picks the row whose label starts with "India +"; its calling code 91 then replaces the
        // default code in the link.
        picker.clickOnItem(picker.items.indexOfFirst { it.startsWith("India +") })
        assertEquals("+91", activity.findViewById<TextView>(R.id.countryCodePicker).text.toString())
        activity.type(R.id.etMobile, "9876543210")
        activity.tap(R.id.btnSend)
        // An empty message still adds the text parameter, with nothing after it.
        assertEquals("https://wa.me/919876543210?text=", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun pasteSetsDigitsWithoutCountryCode() {
        saveTemplates()
        val activity = startApp()
        // The digits here are 19876543210; the leading calling code 1 is removed, leaving the
        // ten-digit number.
        activity.paste("Call +1 (987) 654-3210")
        assertEquals("9876543210", activity.mobile())
        assertEquals("Number copied from clipboard", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pasteDropsTrunkZeroAndRejectsTextWithoutDigits() {
        saveTemplates()
        val activity = startApp()
        // With nothing on the clipboard, a tap shows no alert and no toast.
        activity.tap(R.id.tvClipBoard)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(0, ShadowToast.shownToastCount())
        activity.paste("09876543210")
        assertEquals("9876543210", activity.mobile())
        // Text with no digits raises an alert and leaves the field unchanged.
        activity.paste("no number here")
        assertEquals("Clipboard copy failed", alertTitle())
        assertEquals("9876543210", activity.mobile())
    }

    @Test
    fun sendToManySharesMessageToTheApp() {
        saveTemplates()
        val activity = startApp()
        // Registers an activity that answers ACTION_SEND for text/plain, so the home screen finds
        // the package it shares to.
        val app = ComponentName("com.SendDirect", "com.SendDirect.Share")
        shadowOf(activity.packageManager).addActivityIfNotPresent(app)
        shadowOf(activity.packageManager).addIntentFilterForActivity(app,
            IntentFilter(Intent.ACTION_SEND).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataType("text/plain")
            })
        activity.type(R.id.etMsg, "Hello all")
        activity.tap(R.id.btnSendToMultiple)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("text/plain", intent.type)
        assertEquals("com.SendDirect", intent.`package`)
        assertEquals("Hello all", intent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun sendToManyAlertsForEmptyMessageAndMissingApp() {
        saveTemplates()
        val activity = startApp()
        // The empty-message alert comes first; the missing-app alert appears only once a message
        // is typed, and no activity is started.
        activity.tap(R.id.btnSendToMultiple)
        assertEquals("Message is empty", alertTitle())
        activity.type(R.id.etMsg, "Hello all")
        activity.tap(R.id.btnSendToMultiple)
        assertEquals("Required app not found", alertTitle())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun templatesAreListedAndTapFillsMessage() {
        saveTemplates("Good morning", "On my way")
        val activity = startApp()
        assertEquals(listOf("Good morning", "On my way"), activity.templateNames())
        // Position 1 holds the second saved template, "On my way".
        activity.findViewById<RecyclerView>(R.id.rvTemplates).findViewHolderForAdapterPosition(1)!!
            .itemView.performClick()
        assertEquals("On my way", activity.findViewById<EditText>(R.id.etMsg).text.toString())
    }

    @Test
    fun addTemplateFromSheet() {
        saveTemplates("Good morning")
        val controller = startAppController()
        controller.get().tap(R.id.btnAddTemplate)
        controller.get().addInSheet("See you soon")
        assertEquals("Added Successfully", alertTitle())
        // The success alert carries the app logo as its icon.
        assertEquals(R.drawable.img_logo_linears, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).iconId)
        assertNull(controller.get().sheet())
        assertEquals(listOf("Good morning", "See you soon"), controller.get().templateNames())
        // A template added from the sheet is saved with status "1", the same status saveTemplates
        // uses.
        assertEquals("1", savedTemplates(controller.get()).last().status)
        // A sheet recreated with the screen reports to the new home screen.
        controller.get().tap(R.id.btnAddTemplate)
        // recreate() rebuilds the activity, and idle lets the restored sheet attach before it is
        // used.
        val activity = controller.recreate().get()
        idle()
        activity.addInSheet("Call you later")
        assertEquals(listOf("Good morning", "See you soon", "Call you later"), activity.templateNames())
    }

    @Test
    fun sheetShowsErrorForEmptyTextAndSuccessInBlack() {
        saveTemplates()
        val activity = startApp()
        activity.tap(R.id.btnAddTemplate)
        val sheet = activity.sheet()!!
        val tvError = sheet.requireView().findViewById<TextView>(R.id.tvError)
        // Pressing add with empty text keeps the sheet open and saves nothing.
        sheet.requireView().findViewById<View>(R.id.btnAddTemplate).performClick()
        assertEquals("Please Add Your Template Text", tvError.text.toString())
        assertEquals(View.VISIBLE, tvError.visibility)
        assertEquals(Color.WHITE, tvError.currentTextColor)
        // The error hides again within two seconds of looper time.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(View.GONE, tvError.visibility)
        assertTrue(savedTemplates(activity).isEmpty())
        // showSuccess reuses the same error view and switches its colour from white to black.
        sheet.showSuccess("Saved")
        assertEquals(Color.BLACK, tvError.currentTextColor)
        assertEquals(View.VISIBLE, tvError.visibility)
    }

    @Test
    fun swipeDeletesTemplate() {
        saveTemplates("Good morning", "On my way")
        val activity = startApp()
        val rv = activity.findViewById<RecyclerView>(R.id.rvTemplates)
        // Calls the swipe callback directly, as the touch helper does after a left swipe on the
        // first row.
        activity.home().simpleItemTouchCallback.onSwiped(rv.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        idle()
        assertEquals("Delete Template", alertTitle())
        // The row is gone from both the list and the database without any button in the alert
        // being pressed.
        assertEquals(listOf("On my way"), activity.templateNames())
        assertEquals(listOf("On my way"), savedTemplates(activity).map { it.name })
    }

    @Test
    fun insertTemplateSavesSample() {
        saveTemplates()
        val activity = startApp()
        // insertTemplate saves a single sample row with status "1" and logs at info level.
        activity.home().insertTemplate()
        val saved = savedTemplates(activity).single()
        assertEquals("Hello! How are you there" to "1", saved.name to saved.status)
        assertTrue(ShadowLog.getLogs().any { it.type == Log.INFO && it.msg == "Data inserted" })
    }
}
