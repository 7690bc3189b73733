/*
 * Stand-in for the country code picker widget of an outside library that no registry serves:
 * only the members that SendDirect calls, written from its callers. The countries and their
 * calling codes come from libphonenumber; the selection starts from the device locale's country.
 */
package com.rilixtech.widget.countrycodepicker

import android.app.AlertDialog
import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import com.google.i18n.phonenumbers.PhoneNumberUtil

import java.util.Locale

class Country(val nameCode: String, val phoneCode: String) {
    val name: String = Locale("", nameCode).displayCountry
}

/**
 * Shows the selected calling code; a tap lists every country to pick another.
 */
class CountryCodePicker(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    private val util = PhoneNumberUtil.getInstance()
    private val countries = util.supportedRegions
        .map { Country(it, util.getCountryCodeForRegion(it).toString()) }
        .sortedBy { it.name }
    private var listener: ((Country) -> Unit)? = null
    private lateinit var selected: Country

    /** The selected country's calling code, digits only. */
    val selectedCountryCode: String
        get() = selected.phoneCode

    init {
        select(countries.firstOrNull { it.nameCode == Locale.getDefault().country } ?: countries[0])
        setOnClickListener {
            AlertDialog.Builder(context)
                .setItems(countries.map { "${it.name} +${it.phoneCode}" }.toTypedArray()) { _, which ->
                    select(countries[which])
                    listener?.invoke(countries[which])
                }
                .show()
        }
    }

    fun setOnCountryChangeListener(listener: (Country) -> Unit) {
        this.listener = listener
    }

    private fun select(country: Country) {
        selected = country
        text = "+${country.phoneCode}"
    }
}
