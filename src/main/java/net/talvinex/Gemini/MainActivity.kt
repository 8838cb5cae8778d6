/*
 * Hosts the app's main screen: a toolbar and navigation drawer whose menu items swap one page
 * fragment into main_content, with the chosen page's index kept in currentPage and restored after
 * recreation. Drawer picks, restored state and the delayed return after choosing a background all
 * go through selectResultsPage and onNavigationItemSelected. A second mode, entered through
 * setDrawerState(false), locks the drawer and hides its icon, and back or home presses then leave
 * that mode and clear the favorites selection. The custom background flow checks the storage read
 * permission, opens the system document picker, takes lasting read access to the chosen image and
 * stores its URI.
 */
package net.talvinex.Gemini

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.NavigationView
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity: GeminiActivity(), NavigationView.OnNavigationItemSelectedListener {

    // Menu position of the shown page; it is saved under "currentSelection" and fed to
    // selectResultsPage, so the numbers set in onNavigationItemSelected must match the item order
    // in nav_view's menu.
    private var currentPage = 0
    // Kept only so onBackPressed can clear the favorites selection when leaving locked-drawer
    // mode.
    private var favoritesPageFragment: FavoritesPageFragment? = null
    private lateinit var toggle: ActionBarDrawerToggle

    // Request codes that tell this activity's permission and activity-result callbacks apart.
    private val PERMISSION_GALLERY = 2
    private val BACKGROUND_IMAGE = 4

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        if(savedInstanceState != null) {
            currentPage = savedInstanceState.getInt("currentSelection")
        }

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Anonymous subclass of the toggle, which ties the toolbar icon to drawer_layout's open
        // and close events.
        toggle = object : ActionBarDrawerToggle(
            this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {}
        drawer_layout.addDrawerListener(toggle)

        // The toolbar icon only reaches this listener while the drawer indicator is off, so it
        // behaves as back then.
        toggle.setToolbarNavigationClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })

        toggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)

        title = getString(R.string.race_list_adaptor_results)
        selectResultsPage(currentPage)

        val header = nav_view.getHeaderView(0)
        val typeFace = Typeface.createFromAsset(assets,"fonts/TickingTimebombBB.ttf")
        val version = String.format("Version %s", "3.3.6")
        val newVersion = version.replace("1"," 1")
        val spannable = SpannableStringBuilder(newVersion)
        val start = newVersion.indexOf(" ")
        // the digits after "Version " are drawn with the custom font
        spannable.setSpan(CustomTypefaceSpan(typeFace), start+1, newVersion.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        header.findViewById<TextView>(R.id.version).setTextSize(TypedValue.COMPLEX_UNIT_SP,18f)
        header.findViewById<TextView>(R.id.version).setText(spannable, TextView.BufferType.SPANNABLE)
    }

    // Selects the item first and marks it checked only afterward, because onNavigationItemSelected
    // does nothing but close the drawer when the item is already checked.
    fun selectResultsPage(index: Int) {
        currentPage = index
        val menuItem = nav_view.menu.getItem(currentPage)
        onNavigationItemSelected(menuItem)
        val item = nav_view.menu.getItem(currentPage)
        item.isChecked = true
    }

    // With the permission missing and requestPermission false, custom backgrounds are switched off
    // rather than asking; with it granted and selectImage true, the picker opens at once.
    fun checkGalleryPermission(selectImage: Boolean = false, requestPermission: Boolean = true) {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(requestPermission) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSION_GALLERY)
            } else {
                GeminiApplication.instance!!.setUseOwnBackground(false)
            }
        } else if(selectImage) {
            setOwnBackgroundImage()
        }
    }

    // Only the first result is read, since only one permission is requested; a grant opens the
    // picker and a denial turns custom backgrounds off.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if(requestCode == PERMISSION_GALLERY && grantResults.isNotEmpty()) {
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setOwnBackgroundImage()
            } else if(grantResults[0] == PackageManager.PERMISSION_DENIED) {
                GeminiApplication.instance!!.setUseOwnBackground(false)
                if(currentPage == 2) {
                    val item = nav_view.menu.getItem(0)
                    item.isChecked = true
                    selectResultsPage(2)
                }
            }
        }
    }

    // Returns true in every case so the drawer keeps the tapped item shown as selected.
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        var fragment: Fragment? = null
        if(item.isChecked) {
            drawer_layout.closeDrawer(GravityCompat.START)
            return true
        }
        when (item.itemId) {
            R.id.nav_races -> {
                // On the results page, an existing custom image is kept only if storage read
                // access is still granted; the check never prompts the user.
                val gemini = GeminiApplication.instance!!
                if( gemini.useOwnBackground() ) {
                    if( gemini.checkImageExists() ) {
                        checkGalleryPermission(false, false)
                    }
                }
                currentPage = 0
                title = getString(R.string.race_list_adaptor_results)
                fragment = ResultsPageFragment.newInstance(item.itemId)
            }
            R.id.nav_favorites -> {
                currentPage = 1
                title = getString(R.string.favorites)
                fragment = FavoritesPageFragment.newInstance(item.itemId)
                favoritesPageFragment = fragment
            }
            R.id.nav_settings ->   {
                currentPage = 2
                title = getString(R.string.action_settings)
                fragment = MorePageFragment.newInstance(item.itemId)
            }
            R.id.nav_about -> {
                currentPage = 3
                title = getString(R.string.about)
                fragment = AboutFragment.newInstance(item.itemId)
            }
        }
        // Ids not matched above leave fragment null, so the current page stays in place and only
        // the drawer closes.
        if(fragment != null) {
            val ft = supportFragmentManager.beginTransaction()
            ft.replace(R.id.main_content, fragment)
            ft.commit()
        }
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    // Back first closes an open drawer, then leaves locked-drawer mode, and only if neither
    // applies falls through to the default behaviour.
    override fun onBackPressed() {
        if(drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            if(!toggle.isDrawerIndicatorEnabled) {
                setDrawerState(true)
                if(favoritesPageFragment != null) {
                    favoritesPageFragment?.emptySelection()
                }
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        savedInstanceState.putInt("currentSelection", currentPage)
        super.onSaveInstanceState(savedInstanceState)
    }

    /**
     * Set drawer state
     */
    fun setDrawerState(isEnabled: Boolean) {
        // Unlocked mode restores the drawer icon and primary toolbar colour; locked mode keeps the
        // drawer shut and darkens the toolbar to show the other mode.
        if (isEnabled) {
            drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            toggle.onDrawerStateChanged(DrawerLayout.LOCK_MODE_UNLOCKED)
            toggle.isDrawerIndicatorEnabled = true
            toolbar.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
        } else {
            drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            toggle.onDrawerStateChanged(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            toggle.isDrawerIndicatorEnabled = false
            toolbar.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.colorPrimaryDark, null))
        }
        // Redraws the toolbar icon so it matches the indicator flag just set.
        toggle.syncState()
    }

    /**
     * Set own background image
     */
    fun setOwnBackgroundImage() {
        // The document picker is used so the returned URI can be given lasting read access in
        // onActivityResult, which receives the result under BACKGROUND_IMAGE.
        val intent = Intent()
        intent.action = Intent.ACTION_OPEN_DOCUMENT
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        intent.type = "image/*"
        startActivityForResult(intent, BACKGROUND_IMAGE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == BACKGROUND_IMAGE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val uri = data.data
                // persistent permission from OS
                val takeFlags = data.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION
                contentResolver.takePersistableUriPermission(uri!!, takeFlags)
                // store it
                val gemini = GeminiApplication.instance!!
                gemini.setBackgroundUri(uri)
                showSnackbar(R.string.success)
                // Waits two seconds so the snackbar can be seen before switching back to the
                // results page.
                Handler().postDelayed(object : Runnable {
                   override fun run() {
                       selectResultsPage(0)
                   }
                }, 2000)
            }
        }
    }

    private fun showSnackbar(stringId: Int) {
        val theView = findViewById<View>(R.id.main_content)
        val snackbar = Snackbar.make(theView, stringId, Snackbar.LENGTH_SHORT)
        val view = snackbar.view
        // Looks up the Snackbar's text view through the support design library's own id to restyle
        // its text.
        val textView = view.findViewById<TextView>(android.support.design.R.id.snackbar_text)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.gemini_normal_font_size))
        textView.setTextColor(ContextCompat.getColor(this, R.color.textColorPrimary))
        view.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
        view.alpha = GeminiApplication.ALPHA_07
        snackbar.show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // While the drawer indicator is on, the toggle handles the home button by opening or
        // closing the drawer; otherwise home falls through to act as back.
        if (toggle.isDrawerIndicatorEnabled) {
            if (toggle.onOptionsItemSelected(item)) {
                return true
            }
        }
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
