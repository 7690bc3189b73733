/*
 * Bottom sheet that lets the user type a template and saves it to the local SQLite table through
 * DbHandler. The add button rejects an empty field with an inline message; otherwise onAddTemplate
 * opens the shared database, inserts a row with status "1", shows an alert with the outcome,
 * closes the database, dismisses the sheet and then notifies OnAddedTemplates. That listener comes
 * from getInstance or, failing that, from the parent fragment.
 */
package com.solmevex.senddirect.bottomSheet

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.solmevex.senddirect.R
import com.solmevex.senddirect.db.DbHandler
import com.solmevex.senddirect.extension.alerterIcon
import com.solmevex.senddirect.model.MyTemplates

class AddTemplateSheet : BottomSheetDialogFragment() {

    companion object {
        /**
         * The listener is kept only in a field, not in the arguments, so it is lost if the system
         * recreates the fragment.
         */
        fun getInstance(myInterface: OnAddedTemplates): AddTemplateSheet {
            return AddTemplateSheet().also { it.mInterface = myInterface }
        }
    }

    /**
     * Set by getInstance; a sheet recreated without it reports to its parent fragment, which shows
     * it on its childFragmentManager.
     */
    private var mInterface: OnAddedTemplates? = null


    interface OnAddedTemplates {
        fun onTemplateAdded()
    }

    /**
     * Shows msg in white in tvError for two seconds. It does nothing unless the sheet is both
     * attached and visible, so calls made before it is shown are dropped.
     */
    fun showError(msg: String) {
        if (this.isAdded && this.isVisible) {
            requireView().findViewById<TextView>(R.id.tvError).text = msg
            requireView().findViewById<TextView>(R.id.tvError)
                .setTextColor(ContextCompat.getColor(requireActivity(), R.color.white))
            requireView().findViewById<TextView>(R.id.tvError).visibility = View.VISIBLE
            Handler().postDelayed({
                // The sheet may already be dismissed when this runs
                val tvError = view?.findViewById<TextView>(R.id.tvError)
                if (tvError != null)
                    tvError.visibility = View.GONE
            }, 2000)
        }
    }

    /**
     * Same as showError, but with black text for positive messages.
     */
    fun showSuccess(msg: String) {
        if (this.isAdded && this.isVisible) {
            requireView().findViewById<TextView>(R.id.tvError).text = msg
            requireView().findViewById<TextView>(R.id.tvError)
                .setTextColor(ContextCompat.getColor(requireActivity(), R.color.black))
            requireView().findViewById<TextView>(R.id.tvError).visibility = View.VISIBLE

            Handler().postDelayed({
                // The sheet may already be dismissed when this runs
                val tvError = view?.findViewById<TextView>(R.id.tvError)
                if (tvError != null)
                    tvError.visibility = View.GONE
            }, 2000)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.sheet_add_templates, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<MaterialButton>(R.id.btnAddTemplate).setOnClickListener {
            when {
                // Only a completely empty field is rejected; text made only of spaces passes
                // isEmpty and is saved.
                requireView().findViewById<TextInputEditText>(R.id.etTemplate).text.toString().isEmpty() -> showError("Please Add Your Template Text")
                else -> onAddTemplate(requireView().findViewById<TextInputEditText>(R.id.etTemplate).text.toString())
            }
        }
    }


    private fun onAddTemplate(templateText: String) {
        // Gets the process-wide DbHandler and reopens its connection, which an earlier read may
        // have closed.
        val dbHandler: DbHandler? = DbHandler.getInstance(requireActivity())
        dbHandler!!.openDatabase()

        val template = MyTemplates()
        template.name = templateText
        template.status = "1"

        // insertTemplate returns false when the row was not written. Either way, the code below
        // closes the database, dismisses the sheet and still notifies the listener.
        if (dbHandler.insertTemplate(template)) {
            requireActivity().alerterIcon(
                "Your template added successfully",
                "Added Successfully",
                R.drawable.img_logo_linears
            )
        } else {
            requireActivity().alerterIcon("Something went wrong", "Added failed")
        }
        dbHandler.close()
        dismiss()

        (mInterface ?: parentFragment as OnAddedTemplates).onTemplateAdded()

    }
}
