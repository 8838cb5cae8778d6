// Stand-in for the results server, the race-results server and the geocoding server, none of which can
// be reached from here: a small HTTP server on 127.0.0.1 that computes each answer of the mobile API
// from the data set in stubs/server/data (events, subraces, result tables, places) and serves the
// background images in stubs/server/images.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections

/**
 * Building the server reads all four tables from dir/data at once, so a missing or empty file
 * throws before start is ever called; each row is a map from header name to cell.
 */
class ResultsServer(private val dir: File = File("stubs/server")) {
    private val events = table("events.tsv")
    private val subraces = table("subraces.tsv")
    private val results = table("results.tsv")
    private val places = table("geocode.tsv")
    /**
     * Every header of results.tsv except the first, in file order; these are the column names
     * served by actions 8 and 10.
     */
    private val resultColumns = results.first().keys.drop(1)
    /**
     * A column counts as a time column only if every row of results.tsv, across all tables, holds
     * h:mm:ss there; one blank or text cell drops it. A row lacking the column makes the !! throw.
     */
    private val timeColumns = resultColumns.filter { c -> results.all { it[c]!!.matches(TIME) } }
    private var server: HttpServer? = null

    /** Paths and queries in the order they arrived. */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    /** Starts on a free port and points the app's three server settings at it. */
    fun start(): ResultsServer {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // use closes each exchange after answer returns or throws, which ends the response.
        http.createContext("/") { exchange -> exchange.use { answer(it) } }
        http.start()
        server = http
        val url = "http://127.0.0.1:${http.address.port}"
        // All three settings get the same base URL, so this one server answers results, race
        // results and geocoding alike.
        for (setting in listOf("gemini.results.url", "gemini.race_results.url", "gemini.geocode.url")) {
            System.setProperty(setting, url)
        }
        return this
    }

    /**
     * Stops at once, without waiting for exchanges in progress; before start it does nothing.
     */
    fun stop() {
        server?.stop(0)
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        // Logged still URL-encoded; a request without a query is logged ending in "?".
        requests.add(path + "?" + (exchange.requestURI.rawQuery ?: ""))
        // Empty pieces from "&&" are dropped, a key without "=" maps to "", and a repeated key
        // keeps its last value: "a=1&b&a=2" gives {a=2, b=""}.
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
            val pair = it.split("=", limit = 2)
            URLDecoder.decode(pair[0], "UTF-8") to URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
        }
        val image = File(dir, "images/" + path.removePrefix(IMAGES))
        when {
            // Paths must match exactly, so "/mobile" without the slash gets the 404.
            path == "/mobile/" -> send(exchange, 200, "application/json", api(query).toString().toByteArray())
            path == "/maps/api/geocode/json" -> send(exchange, 200, "application/json", geocode(query["address"] ?: "").toString().toByteArray())
            path.startsWith(IMAGES) && image.isFile -> send(exchange, 200, "image/png", image.readBytes())
            else -> send(exchange, 404, "text/plain", "Not found".toByteArray())
        }
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        // HttpServer reads a length of 0 as chunked, so an empty body, such as JSONArray's
        // "[]"-free case of no bytes, still ends correctly when the exchange closes.
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun api(query: Map<String, String>): JSONArray {
        // A request without table matches only rows whose Table cell is empty.
        val table = query["table"] ?: ""
        val rows = results.filter { it["Table"] == table }
        return when (query["action"]) {
            "1" -> JSONArray().apply {
                // First element lists years newest first as one-element arrays, e.g.
                // [["2019"],["2018"]]; the LATEST events by post_date follow.
                put(JSONArray(events.map { year(it) }.distinct().sortedDescending().map { JSONArray(listOf(it)) }))
                events.sortedByDescending { it["post_date"] }.take(LATEST).forEach { put(event(it)) }
            }
            "2" -> JSONArray(search(rows, query).map { row ->
                JSONArray(listOf(row["Overall"]!!.toInt(), row["Bib"]!!.toInt(), escape(row["First Name"]!!), escape(row["Last Name"]!!)) +
                        (1..5).mapNotNull { query["displayColumn$it"] }.filter { it.isNotEmpty() }.map { row[it] ?: "" })
            })
            "5" -> JSONArray(rows.map { it["Division"]!! }.distinct().sorted().map { JSONArray(listOf(it)) })
            "6" -> {
                // maxOf throws when events.tsv has no rows.
                val newest = events.maxOf { year(it) }
                // "_2018" becomes "2018" and "0" becomes the newest year; a missing year or month
                // makes the !! throw.
                val year = query["year"]!!.removePrefix("_").let { if (it == "0") newest else it }
                // Month 3 becomes "03", so with year 2018 only post_dates starting "2018-03" are
                // kept.
                val month = "%02d".format(query["month"]!!.toInt())
                JSONArray(events.filter { it["post_date"]!!.startsWith("$year-$month") }.map { event(it) })
            }
            "7" -> JSONArray(subraces.filter { it["post_id"] == query["post_id"] }.map {
                // Each subrace row becomes [ID as Int, display_name, table_name].
                JSONArray(listOf(it["ID"]!!.toInt(), it["display_name"], it["table_name"]))
            })
            "8" -> rows.firstOrNull {
                // Bib must match exactly, names ignoring case; the answer is [[column names],
                // [values]], or [] when no row matches.
                it["Bib"] == query["bib_number"] && it["First Name"].equals(query["first_name"], true) &&
                        it["Last Name"].equals(query["last_name"], true)
            }?.let { row -> JSONArray(listOf(JSONArray(resultColumns), JSONArray(resultColumns.map { row[it] }))) } ?: JSONArray()
            "10" -> if (rows.isEmpty()) JSONArray() else JSONArray(if (query["time_only"] == "1") timeColumns else resultColumns)
            "15" -> JSONArray(rows.groupBy { it["Division"]!! }.toSortedMap().map { (division, runners) ->
                JSONArray(listOf(division, runners.size.toString()))
            })
            "16" -> {
                // Without column, Total Time is counted in 10-minute buckets; a given column gets
                // 5-minute buckets.
                val column = query["column"] ?: FINISH
                val step = if (query.containsKey("column")) 5 * 60 else 10 * 60
                // With step 600, 1:23:45 is 5025 s, 5025 / 600 * 600 = 4800, shown as "1:20:00";
                // cells not in h:mm:ss are skipped and empty buckets are not sent.
                JSONArray(rows.mapNotNull { seconds(it[column]) }.groupBy { it / step * step }.toSortedMap().map { (start, times) ->
                    JSONArray(listOf("%d:%02d:%02d".format(start / 3600, start % 3600 / 60, start % 60), times.size.toString()))
                })
            }
            "17" -> JSONArray(File(dir, "images").list()!!.sorted())
            else -> JSONArray()
        }
    }

    /** Keyword on name or bib; with byDivision a division ("" for all); top3 keeps three a division. */
    private fun search(rows: List<Map<String, String>>, query: Map<String, String>): List<Map<String, String>> {
        // top3 wins over byDivision, which wins over the name and bib search; top3 ignores
        // key_word.
        val keyword = query["key_word"] ?: ""
        return when {
            // Takes the first three rows of each division as they stand in the file; the sort by
            // Overall comes afterwards.
            query["top3"] == "1" -> rows.groupBy { it["Division"] }.values.flatMap { it.take(3) }
            query["byDivision"] == "1" -> rows.filter { keyword.isEmpty() || it["Division"].equals(keyword, true) }
            else -> rows.filter {
                val name = it["First Name"] + " " + it["Last Name"]
                // Name is a case-insensitive substring of "First Last", so "ann" finds Joanne; the
                // bib must match whole.
                keyword.isEmpty() || name.contains(keyword, true) || it["Bib"] == keyword
            }
        }.sortedBy { it["Overall"]!!.toInt() }
    }

    private fun geocode(address: String): JSONObject {
        // The trimmed address must equal "city state" ignoring case; the first matching place
        // wins.
        val place = places.firstOrNull { (it["city"] + " " + it["state"]).equals(address.trim(), true) }
        val found = place?.let {
            val location = JSONObject().put("lat", it["lat"]!!.toDouble()).put("lng", it["lng"]!!.toDouble())
            JSONObject().put("geometry", JSONObject().put("location", location))
        }
        // No match gives {"results": []}.
        return JSONObject().put("results", JSONArray(listOfNotNull(found)))
    }

    private fun event(row: Map<String, String>) = JSONObject().put("ID", row["ID"]!!.toInt()).put("post_title", row["post_title"])
        .put("post_date", row["post_date"]).put("_grr_race_location_state", row["_grr_race_location_state"])
        .put("_grr_race_location_city", row["_grr_race_location_city"])

    /**
     * The first four characters of post_date.
     */
    private fun year(row: Map<String, String>) = row["post_date"]!!.take(4)

    /** The server sends an apostrophe as \' in names. */
    private fun escape(name: String) = name.replace("'", "\\'")

    /**
     * "1:02:03" gives 3723; anything not matching TIME, or null, gives null.
     */
    private fun seconds(time: String?): Int? = time?.takeIf { it.matches(TIME) }?.split(":")?.let {
        it[0].toInt() * 3600 + it[1].toInt() * 60 + it[2].toInt()
    }

    private fun table(name: String): List<Map<String, String>> {
        // Blank lines are skipped and the first remaining line is the header; zip drops extra
        // cells and leaves short rows without the trailing keys.
        val lines = File(dir, "data/$name").readLines().filter { it.isNotEmpty() }
        val header = lines.first().split("\t")
        return lines.drop(1).map { header.zip(it.split("\t")).toMap() }
    }

    companion object {
        private const val IMAGES = "/wp-content/plugins/RaceResultsPlugin/images/bw_background/"
        private const val LATEST = 3
        private const val FINISH = "Total Time"
        /**
         * matches() tests the whole cell: one or more hour digits, then two-digit minutes and
         * seconds, with no check that they stay under 60.
         */
        private val TIME = Regex("\\d+:\\d\\d:\\d\\d")
    }
}
