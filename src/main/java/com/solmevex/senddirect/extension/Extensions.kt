package com.solmevex.senddirect.extension

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.Log
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.solmevex.senddirect.R

/**
 * Reports a click on the holder's item view with its adapter position and item view type.
 */
fun <T : RecyclerView.ViewHolder> T.listen(event: (position: Int, type: Int) -> Unit): T {
    itemView.setOnClickListener {
        event.invoke(adapterPosition, itemViewType)
    }
    return this
}

/**
 * Shows an alert with the title and text; an icon of 0 shows none.
 */
fun alerter(activity: Activity, text: String, title: String, icon: Int = 0) {
    AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(text)
        .setIcon(icon)
        .show()
}

fun Activity.alerterIcon(text: String, title: String, icon: Int = R.drawable.img_logo_linears) {
    alerter(this, text, title, icon)
}

fun alerterIcon(activity: Activity, text: String, title: String) {
    activity.alerterIcon(text, title)
}

fun toast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

fun logI(context: Context, text: String) {
    Log.i(context.javaClass.simpleName, text)
}
