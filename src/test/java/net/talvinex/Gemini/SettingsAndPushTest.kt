/*
 * Robolectric tests for the settings page's own-background option (its switch, the storage
 * permission, the image picker and the stored URI), for the app dropping a stored image that no
 * longer opens at start-up, for GeminiSetting persisting its choice, for the about page's cards
 * and for the push services' logging. openSettings builds MainActivity, switches it to page 2 and
 * waits until the settings list is bound. row then inflates a fresh view for the first setting, so
 * each call reflects the current state. The server and waitFor come from AppTestBase.
 */
package net.talvinex.Gemini

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.firebase.iid.FirebaseInstanceId
import net.talvinex.database.GeminiSetting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

class SettingsAndPushTest : AppTestBase() {
    /**
     * The cast to GeminiApplication succeeds because the running application is a
     * GeminiApplication subclass.
     */
    private val app = RuntimeEnvironment.getApplication() as GeminiApplication
    /**
     * A real image file on disk, used as a background that can be opened.
     */
    private val image = Uri.fromFile(File("stubs/server/images/track1.png").absoluteFile)

    private fun openSettings(): Pair<MainActivity, ListView> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Page index 2 is the settings page, and page 3 is the about page.
        activity.selectResultsPage(2)
        waitFor { activity.findViewById<ListView>(android.R.id.list)?.adapter is SettingListAdaptor }
        return Pair(activity, activity.findViewById(android.R.id.list))
    }

    private fun row(list: ListView) = list.adapter.getView(0, null, list)

    @Test
    fun ownBackgroundIsPickedStoredAndShown() {
        val (activity, list) = openSettings()
        val title = row(list).findViewById<TextView>(R.id.display1)
        // The row title is halfGray while no own background is set, and colorPrimaryDark once one
        // is stored.
        assertEquals(activity.getColor(R.color.halfGray), title.currentTextColor)
        // Turning the switch on first asks for READ_EXTERNAL_STORAGE before any picker opens.
        row(list).findViewById<Switch>(R.id.choice).isChecked = true
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Request code 2 must match the one the activity asked with. A grant then opens an
        // ACTION_OPEN_DOCUMENT picker for images.
        activity.onRequestPermissionsResult(2, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        assertEquals("image/*", picker.intent.type)
        // The read-grant flag lets the activity persist the URI permission, which the assert on
        // persistedUriPermissions checks.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(image).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        waitFor { activity.findViewById<TextView>(R.id.snackbar_text)?.text == "Background image saved" }
        assertTrue(app.useOwnBackground())
        assertEquals(image, app.getBackgroundUri())
        assertEquals(image, activity.contentResolver.persistedUriPermissions.single().uri)

        // The test waits for the background view and the action=1 request. With an own image set,
        // no bw_background request should be made.
        waitFor { activity.findViewById<SimpleDraweeView>(R.id.gemini_background_image) != null && server.requests.any { it.endsWith("action=1") } }
        assertTrue(activity.findViewById<SimpleDraweeView>(R.id.gemini_background_image).controller.toString().contains(image.toString()))
        assertFalse(server.requests.any { it.contains("bw_background") })

        activity.selectResultsPage(2)
        waitFor { activity.findViewById<ListView>(android.R.id.list)?.adapter is SettingListAdaptor }
        val settings = activity.findViewById<ListView>(android.R.id.list)
        assertEquals(activity.getColor(R.color.colorPrimaryDark), row(settings).findViewById<TextView>(R.id.display1).currentTextColor)
        // Once an image is set, clicking the title opens the picker again.
        row(settings).findViewById<TextView>(R.id.display1).performClick()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun deniedPermissionTurnsTheSettingOff() {
        val (activity, list) = openSettings()
        row(list).findViewById<Switch>(R.id.choice).isChecked = true
        assertTrue(app.useOwnBackground())
        // A denial turns the option off. The settings list is then rebuilt, so the test waits for
        // a ListView different from the old one before checking that the switch is off.
        activity.onRequestPermissionsResult(2, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(app.useOwnBackground())
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.main_content)?.view?.findViewById<ListView>(android.R.id.list) !== list }
        assertFalse(row(activity.findViewById(android.R.id.list)).findViewById<Switch>(R.id.choice).isChecked)
    }

    @Test
    fun storedBackgroundIsDroppedWhenItNoLongerOpens() {
        val prefs = app.getSharedPreferences(GeminiApplication.TAG, Context.MODE_PRIVATE)
        val revoked = Uri.parse("content://media/external/images/media/1")
        shadowOf(app.contentResolver).registerInputStreamSupplier(revoked) { throw SecurityException("permission lost") }
        // Each pair is a stored URI and whether it survives onCreate: an empty URI, a missing file
        // and a content URI whose open throws SecurityException are all dropped, and the stored
        // flag is cleared too. Only the real file is kept.
        for ((uri, kept) in listOf("" to false, "file:///no/such/image.png" to false, revoked.toString() to false, image.toString() to true)) {
            prefs.edit().putBoolean(GeminiApplication.PREF_BACKGROUND_IMAGE, true).putString(GeminiApplication.PREF_BACKGROUND_IMAGE_URI, uri).commit()
            app.onCreate()
            assertEquals(kept, app.useOwnBackground())
            assertEquals(kept, prefs.getBoolean(GeminiApplication.PREF_BACKGROUND_IMAGE, true))
        }
        // Storing a missing file makes checkImageExists return false and turns the option off.
        app.setBackgroundUri(Uri.parse("file:///no/such/image.png"))
        assertFalse(app.checkImageExists())
        assertFalse(app.useOwnBackground())
    }

    @Test
    fun settingKeepsItsStoredChoice() {
        val prefs = app.getSharedPreferences(GeminiApplication.TAG, Context.MODE_PRIVATE)
        prefs.edit().putBoolean("key", true).commit()
        // The last argument is the preferences key, so boxedChoice reads the stored true and
        // setting choice writes back under "key".
        val setting = GeminiSetting(app, R.drawable.ic_photo, R.string.select_background_image, true, "key")
        assertEquals(true, setting.boxedChoice)
        setting.choice = false
        assertFalse(prefs.getBoolean("key", true))
        assertFalse(GeminiSetting(app, R.drawable.ic_photo, R.string.select_background_image, false, "key").choice)

        // A row view reused for another setting leaves the first setting's choice alone.
        val on = GeminiSetting(app, R.drawable.ic_photo, R.string.select_background_image, true, "on").also { it.choice = true }
        val off = GeminiSetting(app, R.drawable.ic_photo, R.string.select_background_image, true, "off")
        val adaptor = SettingListAdaptor(app, arrayListOf(on, off), object : SettingListAdaptor.OnUserInteraction {
            override fun onSwitchChanged(position: Int, option: Int, isChecked: Boolean) {}
            override fun changeBackgroundImage() {}
        })
        val parent = FrameLayout(app)
        // Row 0's view is reused to bind row 1. Binding "off" must not fire the reused switch's
        // listener and clear "on".
        adaptor.getView(1, adaptor.getView(0, null, parent), parent)
        assertTrue(on.choice)
    }

    @Test
    fun aboutPageShowsThreeCards() {
        val (activity, _) = openSettings()
        activity.selectResultsPage(3)
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.main_content) is AboutFragment }
        val cards = activity.supportFragmentManager.findFragmentById(R.id.main_content)!!.view as RecyclerView
        // Positions 0 to 2 are each bound into a fresh holder. Counting the URLs in line1 shows
        // that only the Credits card carries a link.
        val titles = (0..2).map { position ->
            cards.adapter!!.createViewHolder(cards, 0).also { cards.adapter!!.bindViewHolder(it, position) }.itemView
        }.map { Pair(it.findViewById<TextView>(R.id.title).text.toString(), it.findViewById<TextView>(R.id.line1).urls.size) }
        assertEquals(listOf(Pair("Contact", 0), Pair("Credits", 1), Pair("Developer", 0)), titles)
    }

    @Test
    fun pushMessageAndTokenAreLogged() {
        // The manifest must route MESSAGING_EVENT to GeminiService.
        val messaging = app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        assertEquals(GeminiService::class.java.name, messaging.single().serviceInfo.name)
        val message = Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "results").putExtra("body", "Results are up")
        Robolectric.buildService(GeminiService::class.java, message).create().startCommand(0, 1)
        // The second message has no body, so the logged body is "null".
        Robolectric.buildService(GeminiService::class.java, Intent(message).apply { removeExtra("body") }).create().startCommand(0, 1)
        Robolectric.buildService(GeminiFirebase::class.java, Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1).get().let {
            // GeminiFirebase keeps the token it received, which must equal the instance ID token.
            assertEquals(FirebaseInstanceId.getInstance().token, it.token)
        }
        // All five lines are logged under ContentValues.TAG, in this order.
        assertEquals(listOf("From: results", "Notification Message Body: Results are up", "From: results",
            "Notification Message Body: null", "Refreshed token received"),
            ShadowLog.getLogsForTag(ContentValues.TAG).map { it.msg })
    }
}
