/*
 * Shows saved bookmarks as list rows and lets the user mark several of them for deletion. Rows are
 * bound from bookmarkList. The set of selected positions decides each row's view type and colours.
 * A tap opens the detail screen when nothing is selected; otherwise it toggles selection, as a
 * long press does. Each toggle rebinds all rows and reports the new count to the listener.
 * deleteSelections removes the marked rows from the database and clears the set, and the caller
 * then reloads the list.
 */
package net.talvinex.Gemini

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import java.util.TreeSet
import net.talvinex.database.Bookmark
import net.talvinex.database.Event
import net.talvinex.database.GeminiDatabaseHelper

class FavoriteListAdaptor(
        val activity: Activity,
        newList: List<Bookmark>,
        val isTablet: Boolean,
        val listener: OnFavoriteUserInteraction
) : RecyclerView.Adapter<FavoriteViewHolder>() {

    /**
     * The fragment passes its own ArrayList here and later refills that same list in place, so
     * notifying the adapter is enough to show new contents without replacing this reference.
     */
    var bookmarkList: List<Bookmark> = newList

    /**
     * Selected rows are stored by list position, not by row id, kept sorted; a position only means
     * the same bookmark until the list contents change, which is why deleting and emptying both
     * clear the set.
     */
    val selections = TreeSet<Int>()

    interface OnFavoriteUserInteraction {
        // Called after every selection change with the new count; a count of zero is how the
        // fragment learns that selection mode has ended.
        fun onLongClick(selectedCount: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): FavoriteViewHolder {
        val v = LayoutInflater.from(activity).inflate(R.layout.gemini_bookmark_layout, parent, false)
        return FavoriteViewHolder(v)
    }

    override fun getItemCount(): Int {
        return bookmarkList.size
    }

    /**
     * Both types inflate the same layout in onCreateViewHolder; the type only steers which colour
     * scheme onBindViewHolder applies.
     */
    override fun getItemViewType(position: Int): Int {
        return if (selections.contains(position))
            TYPE_SELECTED
        else
            TYPE_NORMAL
    }

    fun getItem(location: Int): Bookmark {
        return bookmarkList[location]
    }

    /**
     * Stable ids come from the bookmark's database rowId rather than from the position.
     */
    override fun getItemId(position: Int): Long {
        return getItem(position).rowId.toLong()
    }

    override fun onBindViewHolder(holder: FavoriteViewHolder,
                                  position: Int) {
        val app = GeminiApplication.instance!!

        holder.post_date.text = app.getPostDate(bookmarkList[position].postDate, "MMM d, yyyy")
        holder.post_title.text = bookmarkList[position].postTitle
        // Athlete line is first and last name joined by one space.
        holder.athlete.text = bookmarkList[position].firstName + " " + bookmarkList[position].lastName
        holder.race.text = bookmarkList[position].raceTitle
        holder.overall.text = GeminiApplication.instance!!.ordinalNumberFormat(bookmarkList[position].overall) + " Overall"

        // The profile circle shows the first two non-space characters of the race title
        val raceString = bookmarkList[position].raceTitle.replace(" ", "")
        // Example: a race title of "Half Marathon" becomes "HalfMarathon", and the label is "Ha".
        val race_group_label = raceString.substring(0, 2)

        holder.profileColor.text = race_group_label
        val background = ResourcesCompat.getDrawable(activity.resources, R.drawable.circle, null)
        // profileColor must be a string Color.parseColor accepts, such as "#3366CC".
        val color = Color.parseColor(bookmarkList[position].profileColor)
        // mutate() gives this drawable its own state, so the tint does not carry over to other
        // drawables loaded from the same circle resource.
        background!!.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN)
        holder.profileColor.background = background


        if (getItemViewType(position) == TYPE_SELECTED) {
            holder.container.setBackgroundColor(ResourcesCompat.getColor(activity.resources, R.color.colorPrimary, null))
            holder.post_date.setTextColor(Color.WHITE)
            holder.post_title.setTextColor(Color.WHITE)
            holder.athlete.setTextColor(Color.WHITE)
            holder.race.setTextColor(Color.WHITE)
            holder.overall.setTextColor(Color.WHITE)
        } else {
            // Unselected rows alternate: odd positions (1, 3, 5…) get the light gray, even
            // positions get white.
            val bgColor = if (position % 2 != 0)
                ResourcesCompat.getColor(activity.resources, R.color.lightLightGray, null)
            else
                Color.WHITE
            holder.container.setBackgroundColor(bgColor)
            holder.post_date.setTextColor(Color.DKGRAY)
            holder.athlete.setTextColor(Color.DKGRAY)
            holder.overall.setTextColor(Color.DKGRAY)
            holder.race.setTextColor(Color.DKGRAY)
        }

        // The same handlers go on the container and on every child view, so a tap anywhere in the
        // row behaves the same way.
        for (e in holder.allElements) {
            e.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Once any row is selected, plain taps grow or shrink the selection instead of
                    // opening details.
                    if (selectedCount() > 0) {
                        toggleSelection(position)
                        listener.onLongClick(selectedCount())
                    } else {
                        showDetails(position)
                    }
                }
            })

            e.setOnLongClickListener(object : View.OnLongClickListener {
                // Returning true consumes the long press, so no click follows it on the same view.
                override fun onLongClick(v: View): Boolean {
                    toggleSelection(position)
                    listener.onLongClick(selectedCount())
                    return true
                }
            })
        }
    }

    /**
     * Builds an Event from the bookmark's post fields and starts OneResultListActivity with the
     * bookmark, the event, a from-favorites flag and the tablet flag as extras.
     */
    private fun showDetails(position: Int) {
        val r = bookmarkList[position]
        val intent = Intent(activity, OneResultListActivity::class.java)
        val evt = Event(r.postId, r.postTitle, r.postDate, r.state, r.city)

        intent.putExtra("gemini_selected_athlete", r)
        intent.putExtra("gemini_selected_event", evt)
        intent.putExtra("gemini_from_favorites", true)
        intent.putExtra("gemini_is_tablet", isTablet)
        activity.startActivity(intent)
    }

    /**
     * Only the database rows are deleted; bookmarkList and the visible rows stay as they are until
     * the caller reloads them, as the fragment does by calling fillBookmarkData next.
     */
    fun deleteSelections() {
        for (location in selections) {
            val bookmark = bookmarkList[location]
            GeminiDatabaseHelper(activity).delete1Favorite(bookmark.rowId.toString())
        }
        selections.clear()
    }

    private fun selectedCount(): Int {
        return selections.size
    }

    private fun toggleSelection(location: Int) {
        if (selections.contains(location))
            selections.remove(location)
        else
            selections.add(location)
        // A full rebind refreshes colours on every row, and it also refreshes the positions
        // captured by the click handlers.
        notifyDataSetChanged()
    }

    /**
     * Clears the selection and rebinds all rows without calling the listener, so the caller
     * updates its own menu state.
     */
    fun emptySelection() {
        selections.clear()
        notifyDataSetChanged()
    }

    companion object {
        private const val TYPE_NORMAL = 0
        private const val TYPE_SELECTED = 1
    }
}
