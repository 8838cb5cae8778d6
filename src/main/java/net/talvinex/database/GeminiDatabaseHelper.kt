/*
 * Keeps saved athlete results in a local SQLite file. The Events table holds one row per event,
 * and the Bookmarks table holds each saved athlete entry, linked to its event by post_id.
 * add1Favorite writes the event and then the bookmark, and getFavorites joins the two tables back
 * together, newest first. update1FavoriteColor fills in colors left empty. Each public method
 * opens its own database handle and closes it on the success path, and SQLite errors it catches
 * are shown as a Toast instead of being rethrown.
 */
package net.talvinex.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.widget.Toast

import net.talvinex.Gemini.GeminiApplication

class GeminiDatabaseHelper (val context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {


    override fun onCreate(db: SQLiteDatabase) {
        // Events.ID is not autoincrement: add1Favorite supplies the event's own id, so each event
        // keeps a single row however many athletes are bookmarked from it.
        db.execSQL("CREATE TABLE IF NOT EXISTS [Events] ([ID] INTEGER PRIMARY KEY  NOT NULL UNIQUE, [post_date] TEXT default '0000-00-00 00:00:00', [post_title] TEXT NOT NULL, [city] TEXT  default '', [state] TEXT  default 'CA', [post_status] TEXT default 'publish', [post_modified] TEXT default '0000-00-00 00:00:00');")
        // On a fresh install Profile_Color defaults to a non-empty color, unlike the column that
        // onUpgrade adds to older tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS [Bookmarks] ([ID] INTEGER PRIMARY KEY AUTOINCREMENT, [post_id] INTEGER DEFAULT 0, [race] TEXT DEFAULT '', [Table_Name] TEXT DEFAULT '', [Bib_Number] INTEGER DEFAULT 0, [Overall] INTEGER DEFAULT 0, [First_Name] TEXT DEFAULT '', [Last_Name] TEXT DEFAULT '', [Follow_ID] INTEGER DEFAULT 0, [Profile_Color] TEXT DEFAULT '#673AB7');")
    }


    /**
     * SQLiteOpenHelper's default onDowngrade throws. Routing it here lets an older build open a
     * newer file, because the upgrade only adds missing tables and columns and never drops any.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Because every CREATE uses IF NOT EXISTS, this creates only the missing tables and leaves
        // existing data untouched.
        onCreate(db)
        var columnName: String?
        var followIdFound = false
        var profileColorFound = false

        val info = db.rawQuery("PRAGMA table_info(Bookmarks)", null)
        info.moveToFirst()
        while (!info.isAfterLast) {
            columnName = info.getString(1)
            if (columnName.equals("Follow_ID", ignoreCase = true)) {
                followIdFound = true
            }
            if (columnName.equals("Profile_Color", ignoreCase = true)) {
                profileColorFound = true
            }
            info.moveToNext()
        }
        info.close()
        if (!followIdFound) {
            db.execSQL("ALTER TABLE [Bookmarks] ADD COLUMN [Follow_ID] INTEGER DEFAULT 0")
        }
        if (!profileColorFound) {
            // Rows that gain the column here get an empty color, which getFavorites later replaces
            // with a computed one.
            db.execSQL("ALTER TABLE [Bookmarks] ADD COLUMN [Profile_Color] TEXT DEFAULT ''")
        }
    }

    fun getFavorites(): ArrayList<Bookmark> {
        var rowId: Int
        val favorites = ArrayList<Bookmark>()
        var rCursor: Cursor? = null
        try {
            val rDatabase = readableDatabase
            // The inner join drops any bookmark whose post_id has no Events row. Ordering by the
            // autoincrement ID descending puts the latest saves first. The getX indexes below
            // follow the SELECT order.
            rCursor = rDatabase.rawQuery("SELECT Bookmarks.ID, Bookmarks.post_id, Bookmarks.race, Bookmarks.Table_Name, " +
                    "Bookmarks.Bib_Number, Bookmarks.Overall, Bookmarks.First_Name, Bookmarks.Last_Name, Events.post_title, Events.post_date, " +
                    "Events.city, Events.state, Bookmarks.Profile_Color FROM Bookmarks INNER JOIN Events ON Bookmarks.post_id=Events.ID ORDER BY Bookmarks.ID DESC", null)
            rCursor.moveToFirst()
            while (!rCursor.isAfterLast) {
                rowId = rCursor.getInt(0)
                val rItem = Bookmark(rowId)
                rItem.postId = rCursor.getInt(1)
                rItem.raceTitle = rCursor.getString(2)
                rItem.tableName = rCursor.getString(3)
                // Index 4 is Bib_Number, so the bib number is what lands in id, not the row ID.
                rItem.id = rCursor.getInt(4)
                rItem.overall = rCursor.getInt(5)
                rItem.firstName = rCursor.getString(6)
                rItem.lastName = rCursor.getString(7)
                rItem.postTitle = rCursor.getString(8)
                rItem.postDate = rCursor.getString(9)
                rItem.city = rCursor.getString(10)
                rItem.state = rCursor.getString(11)
                rItem.profileColor = rCursor.getString(12)

                // An empty stored color is recomputed from the race, with a fixed fallback.
                if (rItem.profileColor.isEmpty()) {
                    // The computed color is also written back to the row, so later reads skip this
                    // step. An empty result means the write failed, hence the fixed fallback
                    // below.
                    rItem.profileColor = update1FavoriteColor(rowId, rItem.raceTitle)
                    if (rItem.profileColor.isEmpty()) {
                        rItem.profileColor ="#2196F3"
                    }
                }

                favorites.add(rItem)
                rCursor.moveToNext()
            }
            rDatabase.close()
        } catch (e: Exception) {
            // Any failure ends the loop, and the rows read so far, possibly none, are still
            // returned.
            Toast.makeText(context, e.localizedMessage, Toast.LENGTH_LONG).show()
        } finally {
            rCursor?.close()
        }
        return favorites
    }

    fun delete1Favorite(id: String): Boolean {
        val whereArgs = arrayOf(id)
        var return_result = false
        try {
            val wDatabase = writableDatabase
            wDatabase.beginTransaction()
            // The linked Events row is left in place. The affected-row count is ignored, so an
            // unknown ID still returns true.
            wDatabase.delete("Bookmarks", "ID = ?", whereArgs)
            wDatabase.setTransactionSuccessful()
            wDatabase.endTransaction()
            wDatabase.close()
            return_result = true
        } catch (ex: SQLiteException) {
            Toast.makeText(context, ex.localizedMessage, Toast.LENGTH_LONG).show()
        }
        return return_result
    }

    fun add1Favorite(event: Event, athlete: QuickResult): Boolean {
        val wDatabase = writableDatabase
        var return_result = false
        val cv = ContentValues()
        cv.put("ID", event.id)
        cv.put("post_title", event.postTitle)
        cv.put("post_date", event.postDate)
        cv.put("city", event.city)
        cv.put("state", event.state)
        try {
            wDatabase.beginTransaction()
            // CONFLICT_IGNORE leaves an existing event row unchanged when the same event is
            // bookmarked again.
            wDatabase.insertWithOnConflict("Events", null, cv, SQLiteDatabase.CONFLICT_IGNORE)
            // Clearing removes the event's ID key, which would otherwise be inserted as
            // Bookmarks.ID and could collide with an existing row.
            cv.clear()
            wDatabase.setTransactionSuccessful()
            wDatabase.endTransaction()
        } catch (ex: SQLiteException) {
            Toast.makeText(context, ex.localizedMessage, Toast.LENGTH_LONG).show()
            wDatabase.close()
            // If the event write fails, no bookmark is attempted.
            return return_result
        }

        cv.put("post_id", event.id)
        cv.put("race", athlete.raceTitle)
        cv.put("Table_Name", athlete.tableName)
        cv.put("Bib_Number", athlete.bibNumber)
        cv.put("Overall", athlete.overall)
        cv.put("First_Name", athlete.firstName)
        cv.put("Last_Name", athlete.lastName)
        cv.put("Profile_Color", GeminiApplication().getBackgroundColor(context, athlete.raceTitle))
        try {
            wDatabase.beginTransaction()
            // Only the autoincrement ID is unique in Bookmarks, so saving the same athlete twice
            // creates two rows.
            wDatabase.insertOrThrow("Bookmarks", null, cv)
            wDatabase.setTransactionSuccessful()
            wDatabase.endTransaction()
            wDatabase.close()
            return_result = true
        } catch (ex: SQLiteException) {
            Toast.makeText(context, ex.localizedMessage, Toast.LENGTH_LONG).show()
        }
        return return_result
    }
    fun update1FavoriteColor(id:Int, race:String): String {
        val wDatabase = writableDatabase
        var return_string: String = ""
        val cv = ContentValues()
        return_string = GeminiApplication().getBackgroundColor(context, race)
        cv.put("Profile_Color", return_string)
        val whereArgs = arrayOf(id.toString())
        try {
            wDatabase.beginTransaction()
            wDatabase.update("Bookmarks", cv, "ID = ?", whereArgs)
            wDatabase.setTransactionSuccessful()
            wDatabase.endTransaction()
            wDatabase.close()
        } catch (ex: SQLiteException) {
            Toast.makeText(context, ex.localizedMessage, Toast.LENGTH_LONG).show()
            return_string = ""
        }
        return return_string
    }
    /**
     * Raising DATABASE_VERSION makes existing installs run onUpgrade on their next open.
     */
    companion object {
        // Database Version
        val DATABASE_VERSION = 9
        // Database Name
        val DATABASE_NAME = "Gemini.db"
    }

}
