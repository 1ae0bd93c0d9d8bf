/*
 * Shows a list of attendance rows as RecyclerView cards. onCreateViewHolder inflates
 * card_attendance and wraps it in a holder that caches six TextViews, and onBindViewHolder copies
 * the six string fields of the row at that position into them. The adapter keeps the caller's list
 * itself, not a copy, so later changes to that list affect the count and the contents shown.
 */
package com.fennelor.sales01

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

class AttendanceAdapter(private val dataset: ArrayList<AttendanceData>): RecyclerView.Adapter<AttendanceAdapter.MyViewHolder>() {

    /**
     * Views are looked up once per holder; the lookup fails at creation if card_attendance lacks any
     * of these ids.
     */
    class MyViewHolder(itemview: View): RecyclerView.ViewHolder(itemview) {

        var cname: TextView = itemView.findViewById(R.id.tvATName)
        var cin: TextView = itemView.findViewById(R.id.tvATIN)
        var cout: TextView = itemView.findViewById(R.id.tvATOUT)
        var nhours: TextView = itemView.findViewById(R.id.tvATHours)
        var nrest: TextView = itemView.findViewById(R.id.tvATRest)
        var ncounts: TextView = itemView.findViewById(R.id.tvATCounts)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        // Passing parent with attachToRoot false lets the card's root layout params apply while
        // RecyclerView attaches the view itself.
        val adapterLayout = LayoutInflater.from(parent.context)
            .inflate(R.layout.card_attendance, parent, false)

        return MyViewHolder(adapterLayout)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val cname = holder.cname
        val cin = holder.cin
        val cout = holder.cout
        val nhours = holder.nhours
        val nrest = holder.nrest
        val ncounts = holder.ncounts

        // The position must be below dataset.size, or the list access throws; strings are shown
        // unformatted.
        cname.text = dataset[position].cname
        cin.text = dataset[position].cin
        cout.text = dataset[position].cout
        nhours.text = dataset[position].nhours
        nrest.text = dataset[position].nrest
        ncounts.text = dataset[position].ncounts
    }

    override fun getItemCount() = dataset.size

    // Each position is its own view type, so row views are not shared between positions
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun getItemId(position: Int): Long {
        // The id equals the position, so ids stay tied to rows only while rows are not inserted,
        // removed or moved.
        return position.toLong()
    }
}
