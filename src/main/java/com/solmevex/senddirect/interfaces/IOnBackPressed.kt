/*
 * Declares one callback, onBackPressed, whose implementers return a Boolean result.
 */
package com.solmevex.senddirect.interfaces

interface IOnBackPressed {
    fun onBackPressed(): Boolean
}
