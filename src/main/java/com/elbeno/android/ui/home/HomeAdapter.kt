/*
 * Shows a list of PhoneNumber rows in a RecyclerView, each with a flag, the number, a status label
 * with a coloured background and a description chosen by status. The Context and the status label
 * array are read when the adapter is attached, and every bind depends on them. setItems swaps the
 * whole list, and a row's close button passes its item to onItemClickListener.
 */
package com.elbeno.android.ui.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.elbeno.android.R
import com.elbeno.android.data.model.PhoneNumber
import com.elbeno.android.domain.util.STATUS_SUCCESS
import com.elbeno.android.domain.util.STATUS_TIMEOUT
import com.elbeno.android.domain.util.STATUS_WAITING
import com.elbeno.android.domain.util.setFlagForCountryCode

class HomeAdapter(private var items: List<PhoneNumber>): RecyclerView.Adapter<HomeAdapter.HomeViewHolder>() {

    /**
     * Both fields are set only in onAttachedToRecyclerView, so binding before the adapter is
     * attached would throw for an uninitialized property.
     */
    private lateinit var mContext: Context
    private lateinit var mStatuses: Array<String>

    /**
     * When this is null, taps on the close button do nothing.
     */
    var onItemClickListener: OnItemClickListener? = null
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        mContext = recyclerView.context
        mStatuses = mContext.resources.getStringArray(R.array.phone_number_statuses)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_home, parent, false)
        return HomeViewHolder(view)
    }

    override fun onBindViewHolder(holder: HomeViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun setItems(items: List<PhoneNumber>) {
        this.items = items
        // Rebinds every visible row at once, with no per-item change animation.
        notifyDataSetChanged()
    }

    interface OnItemClickListener {
        fun onDeleteClick(item: PhoneNumber)
    }

    inner class HomeViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private val flagView: ImageView = itemView.findViewById(R.id.flagView)
        private val numberView: TextView = itemView.findViewById(R.id.numberView)
        private val descriptionView: TextView = itemView.findViewById(R.id.descriptionView)
        private val statusView: TextView = itemView.findViewById(R.id.statusView)
        private val closeBtn: ImageView = itemView.findViewById(R.id.closeBtn)

        init {
            closeBtn.setOnClickListener {
                // adapterPosition is read at click time rather than captured at creation, because
                // holders are reused for different rows. It has no position while the list is rebound.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    // The item comes from the current list, so after setItems a tap reports the
                    // new list's entry at that position.
                    onItemClickListener?.onDeleteClick(items[adapterPosition])
                }
            }
        }

        fun bind(item: PhoneNumber) {
            flagView.setFlagForCountryCode(item.countryCode)
            numberView.text = item.number
            // Every branch sets text, even when it is empty, so a reused holder never keeps the
            // previous row's description. A success with an empty sms shows nothing.
            descriptionView.text = when(item.status) {
                STATUS_SUCCESS -> if (item.sms.isNotEmpty()) mContext.getString(R.string.home_status_success, item.sms) else ""
                STATUS_TIMEOUT -> mContext.getString(R.string.home_status_timeout)
                STATUS_WAITING -> mContext.getString(R.string.home_status_waiting)
                else -> ""
            }

            // Status starts at -1, so shift it to index the labels array
            statusView.text = mStatuses[item.status + 1]
            // Unknown statuses clear the background for the same reuse reason. The label lookup
            // above throws unless status + 1 is a valid index into mStatuses.
            statusView.background = when(item.status) {
                STATUS_SUCCESS -> ContextCompat.getDrawable(mContext, R.drawable.phone_status_success)
                STATUS_WAITING -> ContextCompat.getDrawable(mContext, R.drawable.phone_status_waiting)
                STATUS_TIMEOUT -> ContextCompat.getDrawable(mContext, R.drawable.phone_status_timeout)
                else -> null
            }

            // Timed-out numbers get no close button, so they cannot be deleted from this list.
            closeBtn.isVisible = item.status != STATUS_TIMEOUT
        }
    }
}
