/*
 * Shared test helpers and tests for MainActivity's launch, navigation and back handling.
 * saveTemplates seeds a fresh database, then startApp launches MainActivity through its launcher
 * intent and runs queued main-looper work. The extension helpers then find the NavHostFragment,
 * its primary navigation fragment and the templates list, and HomeFragmentTest reuses them. The
 * tests check that the home screen is the start destination and shows its texts, that the next
 * view navigates to SecondFragment, and that a back press reaches the shown fragment before the
 * default handling.
 */
package com.solmevex.senddirect

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.solmevex.senddirect.db.DbHandler
import com.solmevex.senddirect.fragments.HomeFragment
import com.solmevex.senddirect.fragments.SecondFragment
import com.solmevex.senddirect.interfaces.IOnBackPressed
import com.solmevex.senddirect.model.MyTemplates
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** Saves templates the way the app does, before the home screen reads them. */
fun saveTemplates(vararg names: String) {
    // The handler is a process-wide singleton; each test has a new application and database.
    DbHandler.dbHandler = null
    // Once the old handler is cleared, getInstance builds a new one on the current application.
    val db = DbHandler.getInstance(RuntimeEnvironment.getApplication())!!
    db.openDatabase()
    // Rows are written in argument order, so ids and list positions follow that order.
    names.forEach { db.insertTemplate(MyTemplates().apply { name = it; status = "1" }) }
    db.close()
}

/** Starts the app from the manifest's launcher intent, as a user does. */
fun startApp(): MainActivity = startAppController().get()

fun startAppController(): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    // Fails early if the manifest's launcher no longer points at MainActivity.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, intent.component!!.className)
    // setup runs create, start and resume with no saved state; idle then runs the work the
    // fragments posted.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
}

/**
 * Runs every task already due on the main looper, without advancing the clock.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun MainActivity.navHost() =
    supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment

/**
 * The nav controller's shown fragment is the primary navigation fragment of the host's child
 * manager, the same lookup MainActivity.onBackPressed makes.
 */
fun MainActivity.shownFragment() = navHost().childFragmentManager.primaryNavigationFragment

/**
 * Throws ClassCastException when another screen is shown.
 */
fun MainActivity.home() = shownFragment() as HomeFragment

fun MainActivity.templateNames(): List<String> {
    val rv = findViewById<RecyclerView>(R.id.rvTemplates)
    // Only rows already bound have a holder; an unbound position makes the !! throw.
    return (0 until rv.adapter!!.itemCount).map {
        rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tvName).text.toString()
    }
}

fun alertTitle() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    // onBackPressed returns handled, and presses counts how many times it was called.
    class BackFragment(private val handled: Boolean) : Fragment(), IOnBackPressed {
        var presses = 0
        override fun onBackPressed(): Boolean {
            presses++
            return handled
        }
    }

    // EditText is matched before TextView because it is a subclass; it yields "[hint] text", so an
    // empty field with the hint Message reads "[Message] ".
    private fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is EditText -> listOf("[${view.hint}] ${view.text}")
        is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    /** Also the start command: prints the home screen's texts and saves a picture of it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun start() {
        saveTemplates("Hello! How are you there")
        val activity = startApp()
        // FirstFragment is the graph's start destination, and home() then checks that it is a
        // HomeFragment.
        assertEquals(R.id.FirstFragment, activity.navHost().navController.currentDestination!!.id)
        activity.home()
        val root = activity.window.decorView
        val shown = texts(root)
        println("Home screen: " + shown.joinToString(" | "))
        listOf("Send", "Send to many", "Add template", "Hello! How are you there", "[Message] ")
            .forEach { assertTrue(it, it in shown) }
        // NATIVE graphics mode lets drawing produce real pixels; the PNG is written to
        // target/home.png under the working directory.
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        File("target/home.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun nextOpensSecondScreen() {
        saveTemplates()
        val activity = startApp()
        activity.findViewById<View>(R.id.tvNext).performClick()
        idle()
        assertEquals(R.id.SecondFragment, activity.navHost().navController.currentDestination!!.id)
        assertTrue(activity.shownFragment() is SecondFragment)
    }

    @Test
    fun backPressGoesToShownFragmentFirst() {
        saveTemplates()
        val activity = startApp()
        var defaultBack = 0
        // Enabled and added last, this callback takes any back press that reaches the dispatcher,
        // so it counts the default handling.
        activity.onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                defaultBack++
            }
        })
        // defaultBack is shared across both rounds: it is 0 after the handled press and 1 after
        // the unhandled one.
        for (handled in listOf(true, false)) {
            val fragment = BackFragment(handled)
            // Added without a container and marked primary, the fragment becomes the one
            // MainActivity asks first.
            activity.navHost().childFragmentManager.beginTransaction()
                .add(fragment, null).setPrimaryNavigationFragment(fragment).commitNow()
            @Suppress("DEPRECATION")
            activity.onBackPressed()
            assertEquals(1, fragment.presses)
            assertEquals(if (handled) 0 else 1, defaultBack)
        }
    }
}
