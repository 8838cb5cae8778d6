/*
 * Holds app-wide state and helpers, reached through the static instance set in onCreate. It owns
 * one Volley request queue, which is built on first use. It also keeps a custom-background
 * setting, a flag plus an image URI, in the preferences named by TAG; the setting is checked at
 * startup and changed through setUseOwnBackground and setBackgroundUri.
 */
package net.talvinex.Gemini

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.facebook.drawee.backends.pipeline.Fresco
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

open class GeminiApplication : Application() {

    private var mRequestQueue: RequestQueue? = null
    private var mUseOwnBackground: Boolean = false
    private var mBackgroundUri: Uri? = null

    override fun onCreate() {
        super.onCreate()

        Fresco.initialize(this)
        instance = this

        // Mode 0 is private mode. A saved flag is kept only if its URI is non-empty and still
        // opens; otherwise setUseOwnBackground(false) stores false and clears the in-memory URI.
        val spref = applicationContext.getSharedPreferences(TAG, 0)
        mUseOwnBackground = spref.getBoolean(PREF_BACKGROUND_IMAGE, false)

        if (mUseOwnBackground) {
            val uri = spref.getString(PREF_BACKGROUND_IMAGE_URI, "")
            if (uri == null || uri.length == 0) {
                setUseOwnBackground(false)
            } else {
                if (!checkImageExists(uri)) {
                    setUseOwnBackground(false)
                } else {
                    mBackgroundUri = Uri.parse(uri)
                }
            }
        }
    }

    /**
     * The queue is built once, from the application context, on first access; every later request
     * reuses it.
     */
    private val requestQueue: RequestQueue
        get() {
            if (mRequestQueue == null) {
                mRequestQueue = Volley.newRequestQueue(applicationContext)
            }

            return mRequestQueue!!
        }

    fun <T> addToRequestQueue(req: Request<T>, tag: String) {
        // An empty tag falls back to TAG, so cancelling TAG also cancels those requests.
        req.tag = if (TextUtils.isEmpty(tag)) TAG else tag
        requestQueue.add(req)
    }

    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        requestQueue.add(req)
    }

    /**
     * If no request was ever queued, this does nothing rather than build a queue just to cancel
     * from it.
     */
    fun cancelPendingRequests(tag: Any) {
        if (mRequestQueue != null) {
            mRequestQueue!!.cancelAll(tag)
        }
    }

    /**
     * Input must match yyyy-MM-dd HH:mm:ss, read in the US locale. It is re-formatted with the
     * given pattern in the device's default locale, and text that fails to parse returns an empty
     * string.
     */
    fun getPostDate(dateStr: String, format: String = "MMMM d, yyyy"): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        try {
            val d = fmt.parse(dateStr)
            return SimpleDateFormat(format).format(d)
        } catch (e: ParseException) {
            return ""
        }
    }

    fun ordinalNumberFormat(num: Int): String {
        // The suffix depends on the last digit and the last two digits, and 11 to 19 always get
        // th. For example, 23 gives 23rd, 112 gives 112th and 101 gives 101st.
        val j = num % 10
        val k = num % 100
        val suffix = if (k / 10 % 10 != 1) {
            when (j) {
                1 -> "st"
                2 -> "nd"
                3 -> "rd"
                else -> "th"
            }
        } else {
            "th"
        }
        return String.format("%d%s", num, suffix)
    }

    fun shareMessage(message: String) {
        // The text always goes to the clipboard first. It is then sent with a plain-text send
        // intent on KitKat and later, or with an SMS compose intent before that.
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Race Results", message)
        clipboard.primaryClip = clip;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {

            val sendIntent = Intent(Intent.ACTION_SEND)
            sendIntent.type = "text/plain"
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Yo!  Check this out!");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message)
            // NEW_TASK is required because an application context, not an activity, starts this
            // activity.
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(sendIntent)
        } else {
            val sendIntent = Intent(Intent.ACTION_VIEW)
            sendIntent.type = "vnd.android-dir/mms-sms"
            sendIntent.putExtra("sms_body", message);
            startActivity(sendIntent)
        }
    }

    fun useOwnBackground(): Boolean {
        return mUseOwnBackground
    }

    /**
     * This uses the given context's preferences, or the application's when none is passed. Turning
     * the flag off forgets the URI in memory but leaves the saved URI string in preferences, and
     * turning it on does not reload the URI.
     */
    fun setUseOwnBackground(newUseOwnBackground: Boolean, context: Context? = null) {
        val uiContext = context ?: applicationContext
        if (uiContext == null) {
            return
        }

        val spref = uiContext.getSharedPreferences(TAG, 0)
        val editor = spref.edit()
        editor.putBoolean(PREF_BACKGROUND_IMAGE, newUseOwnBackground)
        if (!newUseOwnBackground) {
            mBackgroundUri = null
        }
        editor.commit()
        mUseOwnBackground = newUseOwnBackground
    }

    /**
     * The test is whether the stream opens. An IOException, which includes a missing file, or a
     * SecurityException counts as absent.
     */
    private fun checkImageExists(uri: String): Boolean {
        var exists = false
        try {
            val stream = applicationContext.contentResolver.openInputStream(Uri.parse(uri))
            exists = stream != null
            stream!!.close()
        } catch (e: IOException) {
            exists = false
        } catch (e: SecurityException) {
            exists = false
        }
        return exists
    }

    /**
     * Unlike the private overload, this has a side effect: a missing URI or an unreadable image
     * turns the custom-background flag off.
     */
    fun checkImageExists(): Boolean {
        if (mBackgroundUri == null) {
            setUseOwnBackground(false)
            return false
        }

        val exists = checkImageExists(mBackgroundUri!!.toString())
        if (!exists) {
            setUseOwnBackground(exists)
        }

        return exists
    }

    fun getBackgroundUri(): Uri? {
        return mBackgroundUri
    }

    fun setBackgroundUri(newBackgroundUri: Uri?) {
        val spref = applicationContext.getSharedPreferences(TAG, 0)
        val editor = spref.edit()
        // The URI is written through a string template, so a null URI is saved as the text null.
        editor.putString(PREF_BACKGROUND_IMAGE_URI, "$newBackgroundUri")
        editor.commit()
        mBackgroundUri = newBackgroundUri
    }

    fun showAlertOKDialog(context: Context, message: Int) {
        // Because of the cast, context must be an Activity; no dialog is shown while that activity
        // is finishing.
        if ((context as Activity).isFinishing) {
            return
        }
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.app_name)
        builder.setMessage(message)
        // The dialog is not cancelable, so only OK closes it; the empty listener relies on the
        // button's default dismiss.
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, which -> })

        val alert = builder.create()
        alert.show()
    }

    /**
     * Sums Character.getNumericValue over the non-space characters. Digits count as their value,
     * letters as 10 to 35 in either case, and other characters as -1 or -2. For example, "Ab 1"
     * gives 10 + 11 + 1 = 22.
     */
    private fun getEntropy(s: String) : Int {
        var entropy = 0
        for (c in s.replace(" ", "")) {
            entropy += Character.getNumericValue(c);
        }

        return entropy
    }

    fun getBackgroundColor(context: Context?, s: String) : String {
        val uiContext = context ?: applicationContext
        val entropy = getEntropy(s)
        val colorArray = uiContext.resources.getStringArray(R.array.profile_circle_colors)
        // The same string always maps to the same colour. For example, 31 with 8 colours picks
        // index 7, and a negative sum wraps round, so -2 picks index 6.
        return colorArray.get(Math.floorMod(entropy, colorArray.size))
    }

    companion object {
        @get:Synchronized var instance: GeminiApplication? = null
            private set
        val TAG = GeminiApplication::class.java.simpleName
        val PREF_BACKGROUND_IMAGE = "BackgroungImage"
        val PREF_BACKGROUND_IMAGE_URI = "BackgroungImageUri"
        val ALPHA_07 = 0.7f
        /**
         * Server addresses (scheme and host). A JVM system property of the same name points one at
         * another server; on a phone none is set and the defaults stand.
         */
        val RESULTS_URL: String get() = System.getProperty("gemini.results.url", "https://results.example")
        val RACE_RESULTS_URL: String get() = System.getProperty("gemini.race_results.url", "https://race-results.example")
        val GEOCODE_URL: String get() = System.getProperty("gemini.geocode.url", "http://maps.google.com")
    }
}
