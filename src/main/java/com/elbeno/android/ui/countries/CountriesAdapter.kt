/*
 * A RecyclerView adapter that draws one cell_country row for each Country, with its flag, its name
 * and phone code, and a pluralized count line. The context is captured when the adapter is
 * attached and is then used in bind to look up resources. Row clicks are forwarded to the nullable
 * onItemClickListener. setItems replaces the whole list and redraws every row.
 */
package com.elbeno.android.ui.countries

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elbeno.android.R
import com.elbeno.android.data.model.Country
import com.elbeno.android.domain.util.setFlagForCountryCode
import android.view.View

class CountriesAdapter(private var items: List<Country>) : RecyclerView.Adapter<CountriesAdapter.CountriesViewHolder>() {

    /**
     * Filled in onAttachedToRecyclerView, which runs before any row is bound, so bind can use it
     * safely.
     */
    private lateinit var mContext: Context

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        mContext = recyclerView.context
    }

    // ------------------------- View holder class --------------------------------------------------------------- \\

    inner class CountriesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val flagView: ImageView = itemView.findViewById(R.id.flagView)
        private val nameView: TextView = itemView.findViewById(R.id.nameView)
        private val descriptionView: TextView = itemView.findViewById(R.id.descriptionView)

        fun bind(item: Country) {
            flagView.setFlagForCountryCode(item.countryCode)
            // Three spaces separate the name from the phone code, so a name of "Chile" with the
            // code "56" shows as "Chile   56".
            nameView.text = "${item.name}   ${item.countryPhoneCode}"
            // getQuantityString picks the plural form that matches count, for example the "one"
            // form for 1 and the "other" form for 5 in English, and format then puts the count
            // into that form's placeholder.
            descriptionView.text = String.format(
                mContext.resources.getQuantityString(R.plurals.country_count_pattern, item.count),
                item.count
            )

            itemView.setOnClickListener {
                // The listener is read at click time, so one set after the rows were bound still
                // gets the clicks; while it is null, clicks are ignored.
                onItemClickListener?.onAddClick(item)
            }
        }
    }

    // ------------------------- Recycler view adapter ----------------------------------------------------------- \\

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = CountriesViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.cell_country, parent, false)
    )

    override fun onBindViewHolder(holder: CountriesViewHolder, position: Int) =
        holder.bind(items[position])

    override fun getItemCount(): Int =
        items.size

    // ------------------------- Public methods ------------------------------------------------------------------ \\

    interface OnItemClickListener {
        fun onAddClick(item: Country)
    }

    var onItemClickListener: OnItemClickListener? = null

    fun setItems(items: List<Country>) {
        this.items = items
        // Redraws every row without comparing the old list with the new one, so even a small
        // change rebinds the whole list.
        notifyDataSetChanged()
    }
}
