package net.talvinex.Gemini

/**
 * Each type is appended after "action=". For example, results.url("abc") gives
 * "...action=2&table=abc".
 */
enum class WebApiType(val type: String) {
    years("1"),
    results("2&table="),
    division("5&table="),
    events("6&year=_"),
    subraces("7&post_id="),
    shareMessage("8&table="),
    columns("10&table="),
    byDivision("15&table="),
    byFinisher("16&table="),
    randomNumber("17");

    /**
     * Builds a api url.
     * @param extra Additional data to include in the api url.
     * @return Url for api call.
     */
    fun url(extra: String = ""): String {
        // extra is appended as is, without URL encoding.
        return GeminiApplication.RESULTS_URL + "/mobile/?action=" + type + extra
    }
}
