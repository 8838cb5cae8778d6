/*
 * Adds location and post fields to a QuickResult. Equality and hashing use only rowId, so two
 * bookmarks with the same rowId but different titles count as one entry.
 */
package net.talvinex.database

import java.io.Serializable

data class Bookmark(var rowId: Int) : QuickResult(rowId), Serializable {
    var city: String = ""
    var state: String = ""
    var postId = 0
    var postTitle: String = ""
    var postDate: String = "0000-00-00 00:00:00"
    var profileColor: String = ""

    override fun equals(other: Any?) = (other is Bookmark && this.rowId == other.rowId)

    override fun hashCode(): Int {
        return this.rowId
    }
}
