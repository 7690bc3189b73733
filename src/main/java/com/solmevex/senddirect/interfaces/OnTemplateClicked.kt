/*
 * Declares one callback through which implementers receive a template's text.
 */
package com.solmevex.senddirect.interfaces

interface OnTemplateClicked {

    fun onTemplateClicked(text: String)

}
