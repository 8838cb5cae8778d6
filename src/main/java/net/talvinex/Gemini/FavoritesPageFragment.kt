/*
 * Hosts the favorites list: it owns the bookmark list shared with the adapter, reloads it from the
 * database on every resume, and switches between the list and an empty-state view. Selection
 * changes come back through onLongClick, which shows the delete menu item while anything is
 * selected and passes MainActivity's setDrawerState whether nothing is selected. Deleting asks for
 * confirmation, removes the selected rows, reloads the list, and then reports a count of zero. The
 * map item sends the current list to MapActivity inside a BookmarkWrapper.
 */
package net.talvinex.Gemini

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import net.talvinex.database.Bookmark
import net.talvinex.database.BookmarkWrapper
import net.talvinex.database.GeminiDatabaseHelper

class FavoritesPageFragment : GeminiFragment(), FavoriteListAdaptor.OnFavoriteUserInteraction {
    private var mPage: Int = 0
    private var bookmarkList = ArrayList<Bookmark>()
    private var recyclerView: RecyclerView? = null
    private var adapter: FavoriteListAdaptor? = null
    private var mEmptyView: TextView? = null
    private var mView: View? = null
    private var isTablet: Boolean = false
    private var deleteMenu: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires creation through newInstance; without arguments, the !! throws.
        mPage = arguments!!.getInt(FAVORITES_PAGE)
    }

    /**
     * Refills the shared list in place so the adapter's reference stays valid; it depends on
     * onCreateView having set mView, adapter, mEmptyView and recyclerView.
     */
    private fun fillBookmarkData() {
        var empty: Boolean

        bookmarkList.clear()
        val activity = mView!!.context
        bookmarkList.addAll(GeminiDatabaseHelper(activity).getFavorites())
        adapter!!.notifyDataSetChanged()

        empty = bookmarkList.isEmpty()

        mEmptyView!!.visibility = if (empty) View.VISIBLE else View.GONE
        recyclerView!!.visibility = if (!empty) View.VISIBLE else View.GONE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.activity_favorites_list, container, false)

        recyclerView = mView!!.findViewById(R.id.activity_favorites)
        val llm = LinearLayoutManager(requireActivity())
        llm.orientation = LinearLayoutManager.VERTICAL
        recyclerView!!.layoutManager = llm

        mEmptyView = mView!!.findViewById(R.id.list_empty_view)

        // Tablet mode comes from the RecyclerView's tag in the layout, which must be a numeric
        // string; 1 means tablet.
        isTablet = recyclerView!!.tag.toString().toInt() == 1

        val activity = requireActivity()
        adapter = FavoriteListAdaptor(activity, bookmarkList, isTablet, this)

        recyclerView!!.adapter = adapter

        setHasOptionsMenu(true)

        return mView
    }

    override fun onResume() {
        super.onResume()
        fillBookmarkData()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater!!.inflate(R.menu.menu_favorites, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        // Runs each time the menu is prepared, so the first item, taken as the delete action, is
        // hidden again then; after that, only onLongClick and emptySelection show or hide it.
        deleteMenu = menu!!.getItem(0)
        deleteMenu!!.isVisible = false
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // With no favorites, neither menu item is handled and false is returned.
        if (bookmarkList.isEmpty()) {
            return false
        }

        val id = item!!.itemId
        if (id == R.id.delete_favorites) {
            val builder = AlertDialog.Builder(requireActivity())
            builder.setMessage(R.string.confirm_delete)
            builder.setIcon(android.R.drawable.ic_dialog_alert)
            builder.setPositiveButton(R.string.ok) { _, _ ->
                adapter!!.deleteSelections()
                fillBookmarkData()
                // Reporting zero hides the delete item and calls setDrawerState with true, which
                // ends selection mode in the UI.
                onLongClick(0)
            }

            builder.setNegativeButton(R.string.cancel) { _, _ ->
            }
            builder.show()
        } else if (id == R.id.map_favorites) {
            val intent = Intent(requireActivity(), MapActivity::class.java)
            intent.putExtra("bookmarkList", BookmarkWrapper(bookmarkList))
            startActivity(intent)
        }
        return true
    }

    /**
     * Clears the adapter's selection and hides the delete item, but unlike onLongClick(0) it does
     * not call setDrawerState.
     */
    fun emptySelection() {
        adapter!!.emptySelection()
        deleteMenu!!.isVisible = false
    }

    override fun onLongClick(selectedCount: Int) {
        // Delete is offered only while at least one row is selected.
        deleteMenu!!.isVisible = selectedCount > 0
        (requireActivity() as MainActivity).setDrawerState(selectedCount <= 0)
    }

    companion object {
        val FAVORITES_PAGE = "FAVORITES_PAGE"

        /**
         * Stores the page index in the arguments bundle that onCreate reads back.
         */
        fun newInstance(page: Int): FavoritesPageFragment {
            val args = Bundle()
            args.putInt(FAVORITES_PAGE, page)
            val fragment = FavoritesPageFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
