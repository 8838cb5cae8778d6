/*
 * Links a subrace to a post through post_id and gives it a display name and a table name. Both
 * equality and hashing cover all four constructor fields and nothing else.
 */
package net.talvinex.database

data class EventSubrace(var ID: Int, var post_id: Int, var display_name: String, var table_name: String) {

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other is EventSubrace -> this.ID == other.ID && this.post_id == other.post_id && this.display_name == other.display_name && this.table_name == other.table_name
            else -> false
        }
    }

    override fun hashCode(): Int {
        var result = ID
        result = 31 * result + post_id
        result = 31 * result + display_name.hashCode()
        result = 31 * result + table_name.hashCode()
        return result
    }
}
