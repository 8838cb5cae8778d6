/*
 * Fills a list with three fixed information cards, each built from the same single-card layout and
 * filled in by position. onCreateViewHolder inflates one card view per holder. The holder keeps
 * the title and three line views. onBindViewHolder then picks each card's text and link detection
 * from its position.
 */
package net.talvinex.Gemini

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class AboutCardAdapter(private val activity: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Uses the position as the id, which stays unique because the set of cards never changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemCount(): Int {
        // Three matches the branches in onBindViewHolder: position 0, position 1, and every other
        // position.
        return 3
    }

    /**
     * Looks up the four text views once per inflated card, so binding does not have to search the
     * view tree again.
     */
    private inner class CardViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        internal var title: TextView
        internal var line1: TextView
        internal var line2: TextView
        internal var line3: TextView

        init {
            title = v.findViewById(R.id.title)
            line1 = v.findViewById(R.id.line1)
            line2 = v.findViewById(R.id.line2)
            line3 = v.findViewById(R.id.line3)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(activity)
        val singleView = inflater.inflate(R.layout.activity_single_card, parent, false)
        return CardViewHolder(singleView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates CardViewHolder.
        val cvh = holder as CardViewHolder
        // Links web addresses, e-mail addresses and phone numbers
        val linkMask = Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.PHONE_NUMBERS

        if (position == 0) {
            // Holders are recycled, so each branch sets visibility again rather than relying on
            // the state a previous bind left.
            cvh.line2.visibility = View.VISIBLE
            cvh.line3.visibility = View.VISIBLE

            cvh.line2.autoLinkMask = linkMask
            cvh.line3.autoLinkMask = linkMask
            cvh.title.text = "Contact"
            cvh.line1.text = "Example Timing"
            cvh.line2.text = "(555)010-0100"
            cvh.line3.text = "support@company.example"
        } else if (position == 1) {
            cvh.line2.visibility = View.VISIBLE
            cvh.line3.visibility = View.VISIBLE

            // The Credits card links all three lines because each holds a web address; the other
            // cards leave their first line unlinked.
            cvh.line1.autoLinkMask = linkMask
            cvh.line2.autoLinkMask = linkMask
            cvh.line3.autoLinkMask = linkMask
            cvh.title.text = "Credits"
            cvh.line1.text = "• https://www.google.com/design/icons/index.html"
            cvh.line2.text = "• https://icons8.com"
            cvh.line3.text = "• https://github.com/PhilJay/MPAndroidChart"
        } else {
            cvh.line2.visibility = View.VISIBLE
            cvh.line3.visibility = View.VISIBLE
            cvh.line2.autoLinkMask = linkMask
            cvh.line3.autoLinkMask = linkMask
            cvh.title.text = "Developer"
            cvh.line1.text = "Jane Doe"
            cvh.line2.text = "(555)010-0199"
            cvh.line3.text = "www.developer.example"
        }

    }
}
