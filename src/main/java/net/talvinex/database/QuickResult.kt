/*
 * Serializable holder for one athlete's race result and its display strings.
 */
package net.talvinex.database

import java.io.Serializable

open class QuickResult (var id: Int) : Serializable {

    var raceTitle: String = ""
    var chipTime: String = ""
    var lastName: String = ""
    var firstName: String = ""
    var tableName: String = ""

    var display1: String = ""
    var display2: String = ""
    var display3: String = ""
    var display4: String = ""
    var display5: String = ""

    var overall:Int = 0

    /**
     * Has no storage of its own; reads and writes id, so changing either changes both.
     */
    var bibNumber: Int
        get() = id
        set(value)  { id = value }
}
