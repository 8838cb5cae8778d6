/*
 * A serializable event record whose title, date, state and city getters are marked @Bindable for
 * data binding. Equality uses the id and those four fields, so post_status and post_modified never
 * affect equality.
 */
package net.talvinex.database

import android.databinding.BaseObservable
import android.databinding.Bindable
import java.io.Serializable

data class Event(var id: Int,
                 @get:Bindable var postTitle: String,
                 @get:Bindable var postDate: String,
                 @get:Bindable var state: String,
                 @get:Bindable var city: String) : BaseObservable(), Serializable {

    var post_status = ""
    var post_modified = ""


    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other is Event -> this.id == other.id &&
                    this.postTitle == other.postTitle &&
                    this.postDate == other.postDate &&
                    this.state == other.state &&
                    this.city == other.city
            else -> false
        }
    }

    /**
     * Folds in the same five fields that equals compares, each step multiplying by 31, so equal
     * events always share a hash code.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + postTitle.hashCode()
        result = 31 * result + postDate.hashCode()
        result = 31 * result + state.hashCode()
        result = 31 * result + city.hashCode()
        return result
    }

}
