/*
 * Shows a list of MyTemplates in a RecyclerView, one item_templates row per template with its name
 * in tvName. Row clicks go to the OnTemplateClicked listener with that template's name, looked up
 * in myList by adapter position, so myList and the displayed rows must stay in step.
 */
package com.solmevex.senddirect.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solmevex.senddirect.R
import com.solmevex.senddirect.extension.listen
import com.solmevex.senddirect.interfaces.OnTemplateClicked
import com.solmevex.senddirect.model.MyTemplates

class MyTemplatesAdapter(
    private var myList: List<MyTemplates>,
    myListener: OnTemplateClicked
) :
    RecyclerView.Adapter<MyTemplatesAdapter.ViewHolder>() {

    var listener = myListener

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tvName)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_templates, parent, false)

        // The callback receives the adapter position at click time and uses it to index myList.
        return ViewHolder(view).listen { position, type ->
            listener.onTemplateClicked(myList[position].name)
        }

    }

    override fun getItemCount(): Int {
        return myList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val templates = myList[position]

        holder.tvName.text = templates.name

    }
}
