/*
 * Lists the twelve months of a chosen year in a grid and opens the event list for the tapped
 * month. The year arrives as a string extra, becomes the screen title and is passed on unchanged
 * together with the month number.
 */
package net.talvinex.Gemini

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView

class MonthListActivity : AppCompatActivity() {

    private val listValues = ArrayList<String>()
    /**
     * Stays null when the intent has no extras, and is then forwarded as null.
     */
    var selectedYear: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_grid_view)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        val mBundle = intent.extras
        if (mBundle != null) {
            selectedYear = mBundle.getString("gemini_selected_year")
            title = selectedYear
        }
        // Order matters: the grid position of each name plus one is the month number sent on.
        listValues.add("January")
        listValues.add("February")
        listValues.add("March")
        listValues.add("April")
        listValues.add("May")
        listValues.add("June")
        listValues.add("July")
        listValues.add("August")
        listValues.add("September")
        listValues.add("October")
        listValues.add("November")
        listValues.add("December")
        val gridView = findViewById<GridView>(R.id.grid_view)
        val arrayAdapter = ArrayAdapter(this, R.layout.activity_single_row, R.id.display1, listValues)
        gridView.adapter = arrayAdapter

        findViewById<GridView>(R.id.grid_view).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val intent = Intent(this@MonthListActivity, OneMonthListActivity::class.java)
                intent.putExtra("gemini_selected_year", selectedYear)
                // Converts the zero-based position to a month from 1 to 12. For example, tapping
                // March at position 2 sends 3.
                intent.putExtra("gemini_selected_month", position + 1)
                startActivity(intent)
            }
        }
    }
}
