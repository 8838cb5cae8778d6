/*
 * Holds a whole bookmark list as one Serializable value.
 */
package net.talvinex.database

import java.io.Serializable
import java.util.ArrayList

class BookmarkWrapper(var bookmarkList: ArrayList<Bookmark>) : Serializable
