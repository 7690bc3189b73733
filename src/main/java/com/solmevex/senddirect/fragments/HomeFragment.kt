/*
 * Drives the home screen, which builds a WhatsApp chat link from a typed or pasted phone number
 * plus a message and opens it, and manages a list of saved message templates. Templates are read
 * from the DbHandler database into liTemplates when the view is created and again when
 * AddTemplateSheet reports an addition. They are shown in a RecyclerView whose adapter reports
 * taps back through onTemplateClicked, which fills the message box. Swiping a row deletes it from
 * the database and from liTemplates together. The country picker keeps countryCode current, and
 * setNumber and checkSendDirect both read it.
 */
package com.solmevex.senddirect.fragments

import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.solmevex.senddirect.R
import com.solmevex.senddirect.adapter.MyTemplatesAdapter
import com.solmevex.senddirect.bottomSheet.AddTemplateSheet
import com.solmevex.senddirect.db.DbHandler
import com.solmevex.senddirect.extension.alerter
import com.solmevex.senddirect.extension.alerterIcon
import com.solmevex.senddirect.extension.logI
import com.solmevex.senddirect.extension.toast
import com.solmevex.senddirect.interfaces.OnTemplateClicked
import com.solmevex.senddirect.model.MyTemplates
import com.rilixtech.widget.countrycodepicker.CountryCodePicker

class HomeFragment : Fragment(R.layout.fragment_home), OnTemplateClicked,
    AddTemplateSheet.OnAddedTemplates {

    /**
     * Start of the link checkSendDirect opens; the country code, the digits and the encoded
     * message are appended to it.
     */
    val baseUrl = "https://wa.me/"
    /**
     * Shared by the adapter and the swipe callback: onSwiped indexes it with the adapter position,
     * so it must stay the same list the current adapter holds.
     */
    var liTemplates: MutableList<MyTemplates> = mutableListOf()
    lateinit var mAdapter: MyTemplatesAdapter
    var lastCalledNumber = ""
    /**
     * Digits of the selected calling code without a "+". It is set in onViewCreated and replaced
     * by the picker listener on each change.
     */
    var countryCode= ""

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.tvClipBoard).setOnClickListener {
            pastFromClipBoard()
        }

        view.findViewById<Button>(R.id.btnSend).setOnClickListener {
            checkSendDirect(
                view.findViewById<TextInputEditText>(R.id.etMobile).text.toString(),
                view.findViewById<TextInputEditText>(R.id.etMsg).text.toString()
            )
        }

        view.findViewById<Button>(R.id.btnSendToMultiple).setOnClickListener {
            // Reads the message field at click time, so an empty message shows an alert instead of
            // sharing.
            if (view.findViewById<TextInputEditText>(R.id.etMsg).text.toString().isNotEmpty()) {
                shareToMultipleSendDirectUser(view.findViewById<TextInputEditText>(R.id.etMsg).text.toString())
            } else
                alerterIcon(requireActivity(), "Please add message first.", "Message is empty")
        }

        view.findViewById<TextView>(R.id.tvNext).setOnClickListener {
            findNavController().navigate(R.id.action_FirstFragment_to_SecondFragment)
        }

        view.findViewById<Button>(R.id.btnAddTemplate).setOnClickListener {
            val bottomSheet = AddTemplateSheet.getInstance(this)
            bottomSheet.show(childFragmentManager, "Add Template")
        }

        // Runs after the listeners are set, inside onViewCreated, because getLocalTemplates needs
        // requireView to return the view.
        getLocalTemplates()

        //track the selected country code
        countryCode = view.findViewById<CountryCodePicker>(R.id.countryCodePicker).selectedCountryCode
        view.findViewById<CountryCodePicker>(R.id.countryCodePicker).setOnCountryChangeListener {
            countryCode = it.phoneCode
        }


    }

    override fun onTemplateAdded() {
        getLocalTemplates()
    }

    fun insertTemplate() {
        // Each database use opens the helper around a single call and closes it afterwards. The !!
        // throws if getInstance returns null.
        val dbHelper = DbHandler.getInstance(requireActivity())!!
        dbHelper.openDatabase()

        val data = MyTemplates()
        data.name = "Hello! How are you there"
        data.status = "1"

        if (dbHelper.insertTemplate(data))
            logI(requireActivity(), "Data inserted")

        dbHelper.close()
    }

    fun getLocalTemplates() {
        val dbHelper = DbHandler.getInstance(requireActivity())!!
        dbHelper.openDatabase()
        // Replaces the list with a new one on each load, so a new adapter is built below instead
        // of notifying the old one.
        liTemplates = dbHelper.allTemplates.toMutableList()
        logI(requireActivity(), "Templates list size : ${liTemplates.size}")
        dbHelper.close()

        requireView().findViewById<RecyclerView>(R.id.rvTemplates).layoutManager =
            LinearLayoutManager(requireContext())
        mAdapter = MyTemplatesAdapter(liTemplates, this)
        requireView().findViewById<RecyclerView>(R.id.rvTemplates).adapter = mAdapter


        // One helper for the fragment; attaching it again moves it to the current list view.
        itemTouchHelper.attachToRecyclerView(
            requireView().findViewById<RecyclerView>(
                R.id.rvTemplates
            )
        )
    }

    override fun onTemplateClicked(text: String) {
        requireView().findViewById<TextInputEditText>(R.id.etMsg).requestFocus()
        requireView().findViewById<TextInputEditText>(R.id.etMsg).setText(text)
    }

    /**
     * Lazy, so one helper is made on first use and reused on later reloads. It captures
     * simpleItemTouchCallback at that moment.
     */
    val itemTouchHelper by lazy { ItemTouchHelper(simpleItemTouchCallback) }

    /**
     * Drag flags are 0, so rows can't be moved. A swipe in any of the four directions triggers
     * onSwiped.
     */
    var simpleItemTouchCallback: ItemTouchHelper.SimpleCallback =
        object : ItemTouchHelper.SimpleCallback(
            0,
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // Returning false reports that no move took place, which matches the drag being
                // off.
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, swipeDir: Int) {
                val position = viewHolder.adapterPosition
                val dbHelper = DbHandler.getInstance(requireActivity())!!
                dbHelper.openDatabase()
                // Deletes by the template's id. The row position only selects which list item
                // supplies that id.
                val isDeleted = dbHelper.deleteTemplate(liTemplates[position].id)
                dbHelper.close()
                // The in-memory list changes only after the database delete succeeds. On failure
                // it is left as it was.
                if (isDeleted) {
                    alerter(requireActivity(), "Your template successfully deleted", "Delete Template")
                    liTemplates.removeAt(position)
                    // Refreshes every row instead of only the removed one.
                    mAdapter.notifyDataSetChanged()
                } else {
                    alerter(requireActivity(), "Something went wrong", "Delete Failed...")
                }
            }
        }

    fun setNumber(number: String) {
        requireView().findViewById<TextInputEditText>(R.id.etMobile).setText("")
        // The code is taken to be countryCode plus the plus sign. For example, with countryCode
        // "91", "+919876" loses three characters and becomes "9876". The last branch cuts the code
        // without a "+": "919876" also gives "9876".
        if (number.startsWith("+")) {
            requireView().findViewById<TextInputEditText>(R.id.etMobile)
                .setText(number.substring(countryCode.length + 1))
        }else if (number.startsWith("0")) {
            // Drops only the trunk "0", e.g. "09876" keeps "9876".
            requireView().findViewById<TextInputEditText>(R.id.etMobile).setText(number.substring(1))
        }else if (number.startsWith(countryCode)) {
            requireView().findViewById<TextInputEditText>(R.id.etMobile)
                .setText(number.substring(countryCode.length))
        }else
            requireView().findViewById<TextInputEditText>(R.id.etMobile).setText(number)
    }

    fun pastFromClipBoard() {
        val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        try {
            // primaryClip!! throws when there is no clip, and getItemAt(0) throws when the clip
            // has no items. The empty catch below takes these exceptions, so in that case the user
            // sees nothing.
            val item = clipboard.primaryClip!!.getItemAt(0)
            val numberOnClipBoard = getOnlyNumbers(item.text.toString())
            if (numberOnClipBoard.isEmpty()) {
                alerterIcon(
                    requireActivity(),
                    "It seems you don't have number on clipboard",
                    "Clipboard copy failed"
                )
            } else {
                toast(requireContext(), "Number copied from clipboard")
                setNumber(numberOnClipBoard)
            }
        } catch (e: Exception) {
        }
    }

    fun getOnlyNumbers(str: String): String {
        // Drops every character except digits and dots. "+91 98-76" becomes "919876", and "1.2"
        // stays "1.2".
        return str.replace("[^\\d.]".toRegex(), "")
    }

    private fun checkSendDirect(myNumber: String, msg: String = "") {
        // An empty input still builds a URL with only the country code.
        var number = validateNumber(myNumber)
        // Example: countryCode "91", input "98 765-43" and message "hi there" give the base
        // followed by "919876543?text=hi%20there".
        val url = "$baseUrl$countryCode$number?text=${Uri.encode(msg)}"
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun validateNumber(number: String): String {
        // Leaves only ASCII digits. Spaces, dashes, dots and "+" are all removed.
        return number.replace(" ","").replace("[^0-9]+".toRegex(),"")
    }

    private fun shareToMultipleSendDirectUser(message: String) {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            // With a fixed package, resolveActivity finds a match only if that app is installed
            // and accepts plain-text sends.
            setPackage("com.SendDirect")
            putExtra(Intent.EXTRA_TEXT, message)
        }

        // The check comes before startActivity, so the case where nothing matches is shown as an
        // alert instead of being thrown.
        if (shareIntent.resolveActivity(requireActivity().packageManager) != null) {
            startActivity(shareIntent)
        } else {
            alerterIcon(requireActivity(), "Required App is not installed on your device", "Required app not found")
        }
    }

    private fun openSendDirect(myNumber: String, msg: String = "") {
        if (whatsappInstalledOrNot("com.whatsapp")) {
            val i = Intent(Intent.ACTION_MAIN)
            i.putExtra("jid", PhoneNumberUtils.stripSeparators("91$myNumber") + "@s.whatsapp.net")
            i.putExtra(
                Intent.EXTRA_TEXT,
                msg
            ) //Optional parameter which can be used for pre-filling messages.

            i.action = Intent.ACTION_SEND
            i.type = "text/plain"
            startActivity(i)
        } else {
            alerterIcon(
                requireActivity(),
                "WhatsApp is not installed on your device",
                "WhatsApp not found"
            )
            // After the alert, the method tries to open the store page. The catch covers devices
            // that have no app able to open market links.
            val uri: Uri = Uri.parse("market://details?id=com.whatsapp")
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            try {
                startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                alerterIcon(
                    requireActivity(),
                    " Unable To Find Market App",
                    "Play Store not found"
                )
            }

        }
    }

    private fun whatsappInstalledOrNot(uri: String): Boolean {
        val pm: PackageManager = requireActivity().packageManager
        return try {
            // Only success versus NameNotFoundException matters here. The returned package info is
            // discarded.
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
