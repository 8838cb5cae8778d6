/*
 * Builds the About page in code, with no layout file: a RecyclerView, laid out as a vertical list
 * by LinearLayoutManager and filled by AboutCardAdapter, is the fragment's whole view. newInstance
 * stores a page number in the arguments under ABOUT_PAGE.
 */
package net.talvinex.Gemini

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * About page: AboutCardAdapter's cards in a vertical list.
 */
class AboutFragment : GeminiFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val recyclerView = RecyclerView(requireActivity())
        recyclerView.layoutManager = LinearLayoutManager(requireActivity())
        recyclerView.adapter = AboutCardAdapter(requireActivity())
        return recyclerView
    }

    companion object {
        val ABOUT_PAGE = "ABOUT_PAGE"

        /**
         * Values set as arguments survive the fragment being recreated, which constructor
         * parameters would not.
         */
        fun newInstance(page: Int): AboutFragment {
            val args = Bundle()
            args.putInt(ABOUT_PAGE, page)
            val fragment = AboutFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
