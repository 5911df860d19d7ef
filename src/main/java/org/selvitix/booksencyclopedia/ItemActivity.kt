/*
 * Shows one book page by page in a WebView, with page navigation, per-page scroll memory,
 * bookmarks, favourites, text zoom, a dark theme and ads. onCreate reads the _id extra and an
 * optional bookmark_id extra, loads the Item from Db, installs the WebView client, then loads the
 * current page through ContentLoader, downloading the book first if it is not stored. Every page
 * change goes through changePage, and onPageFinished then restores that page's scroll, zoom and
 * theme. Scroll positions are kept in shared preferences under a key built from item id and page.
 * They are written by a periodic timer, onPause and onDestroy. The companion flag isRunning,
 * toggled by onStart and onStop, decides whether a loaded interstitial is shown.
 */
package org.selvitix.booksencyclopedia

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.tooltip.Tooltip
import com.yandex.mobile.ads.AdEventListener
import com.yandex.mobile.ads.AdRequestError
import com.yandex.mobile.ads.AdSize
import com.yandex.mobile.ads.InterstitialEventListener

import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_item.*

import org.selvitix.booksencyclopedia.dialogs.PagePicker
import org.selvitix.booksencyclopedia.dialogs.VoteDialog
import org.selvitix.booksencyclopedia.model.Bookmark
import org.selvitix.booksencyclopedia.model.Item
import org.selvitix.booksencyclopedia.shop.Shop
import org.selvitix.booksencyclopedia.utils.ContentLoader
import org.selvitix.booksencyclopedia.utils.Db
import org.selvitix.booksencyclopedia.utils.Helper
import org.selvitix.booksencyclopedia.widget.ObservableWebView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Keeps the open book's state in item. Its page field is the current page, and navigation, the
 * saved-scroll keys and the interstitial rule all read it.
 */
class ItemActivity : AppCompatActivity() {
    /**
     * Loaded in onCreate before any other setup. Buttons, swipes and the page picker change its
     * page field in place.
     */
    lateinit var item: Item
    /**
     * Non-null only from onCreate until the first onPageFinished, when the screen is opened from a
     * bookmark. It supplies the first scroll position and stops the opening interstitial and the
     * tooltip.
     */
    var bookmark: Bookmark? = null
    /**
     * Item id from the _id extra, defaulting to 0. The favourite lookups in the menu use it.
     */
    var id: Int = 0
    /**
     * Assigned in onCreateOptionsMenu; reading it before that throws.
     */
    lateinit var menu:Menu
    /**
     * Throttle flag for showInterstitialAds. It is cleared when a request starts and set back by a
     * timer 120 seconds later.
     */
    private var canShowInterstitial = true
    var html = ""

    /**
     * isRunning lives in the companion, so every instance shares it. Ad callbacks check it, so an
     * interstitial that finishes loading while the screen is stopped is not shown.
     */
    override fun onStart() {
        isRunning=true
        super.onStart()
    }

    override fun onStop() {
        isRunning=false
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_item)

        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // A missing _id falls back to 0, which goes straight to Db.getItem.
        id = intent.getIntExtra("_id", 0)
        item = Db.getItem(id)
        // -1 is the no-bookmark value. When a bookmark is given, its page replaces the item's
        // stored page before loading and navigation read it.
        if (intent.getIntExtra("bookmark_id", -1) != -1) {
            bookmark = Db.getBookmark(intent.getIntExtra("bookmark_id", -1))
            item.page = bookmark!!.page
        }
        Db.addViewedBook(item.id)

        title = item.title
        showSocialPromo()

        // setupWebView runs before loadBook so the client that restores scroll, zoom and theme is
        // in place before the first page finishes loading.
        setupWebView()
        loadBook()
        setupNavigation()
        setupBackgroundWork()


        // When VoteDialog.showInstance returns true, no banner or opening interstitial is
        // requested on this open.
        if (!VoteDialog.showInstance(this)) setupAds()
    }

    /**
     * The latest periodic save task. It is cancelled on pause, back and destroy, and replaced on
     * resume.
     */
    var backgroundTimer: TimerTask? = null

    /**
     * Runs only when item_auto_save_progress is on, which is the default. Any earlier task is
     * cancelled first, so repeated calls from onResume leave a single live task.
     */
    private fun setupBackgroundWork() {
        if (getSharedPreferences(Helper.PREFERENCES_NAME, MODE_PRIVATE).getBoolean("item_auto_save_progress", true)) {
            backgroundTimer?.cancel()
            backgroundTimer=null
            val task = object : TimerTask() {
                override fun run() {
                    try {
                        saveWebViewPosition(item)
                    } catch (e: Exception) {
                    }

                }
            }
            // The first save comes 15 seconds after scheduling, then one every 10 seconds. run
            // catches every exception, so a failed save does not end the timer thread.
            Timer("background_keeper", false).schedule(task, 15000, 10000)
            backgroundTimer = task
        }
    }

    /**
     * Skipped when opened from a bookmark. The first book opening shows the first-time text. After
     * that, a counter is incremented while it is 0 to 4 and nothing is shown. Above 4 it resets to
     * 0 and the tooltip shows, so from 0 there are five silent opens and then one shown.
     */
    private fun showTelegramTooltip() {
        if (bookmark != null) return
        doAsync {
            var text=""
            val firstLaunch = getSharedPreferences("prefs", MODE_PRIVATE).getBoolean("first_book_launch", true)
            Log.d("tag", "$firstLaunch - тг")
            if (firstLaunch) {
                text=resources.getString(R.string.tg_promo_first)
                getSharedPreferences("prefs", MODE_PRIVATE).edit().putBoolean("first_book_launch",false).apply()
            } else {
                text = resources.getString(R.string.tg_promo)
                val promoCounter = getSharedPreferences("prefs", MODE_PRIVATE).getInt("tg_promo_counter", 0)
                Log.d("tag",promoCounter.toString())
                if (promoCounter<=4) {
                    getSharedPreferences("prefs", MODE_PRIVATE).edit().putInt("tg_promo_counter",promoCounter+1).apply()
                    return@doAsync
                } else {
                    getSharedPreferences("prefs", MODE_PRIVATE).edit().putInt("tg_promo_counter",0).apply()
                }
            }
            // The tooltip anchors on the action_tg view, which is looked up only when uiThread
            // runs 3 seconds later. Any exception while building or showing it is caught and
            // dropped.
            Thread.sleep(3000)
            uiThread {
                try {
                    Tooltip.Builder(findViewById(R.id.action_tg), R.style.TooltipTG)
                            .setDismissOnClick(true)
                            .setCancelable(false)
                            .setGravity(Gravity.BOTTOM)
                            .setText(text)
                            .setOnClickListener {

                            }
                            .setOnDismissListener {

                            }
                            .show()
                }catch(e: Exception){

                }
            }
        }
    }

    private fun showSocialPromo() {
    }

    /**
     * For ad-free users both banners are hidden. Otherwise the Google Mobile Ads banner is
     * requested first. The Yandex banner is made visible and loaded only after that request fails,
     * and once it loads it hides the Google view.
     */
    private fun setupAds(){
        if (!Shop.isAdFree()) {
            yAdView.setBlockId(getString(R.string.yandex_banner))
            yAdView.setAdSize(AdSize.BANNER_320x100)

            MobileAds.initialize(App.getContext(), getString(R.string.ads_app_id))

            gAdView.adListener = object : AdListener() {
                override fun onAdFailedToLoad(errorCode: Int) {
                    // Code to be executed when an ad request fails.
                    yAdView.visibility=View.VISIBLE
                    yAdView.setAdEventListener(object: AdEventListener {
                        override fun onAdLoaded() {
                            gAdView.visibility=View.GONE
                            yAdView.visibility=View.VISIBLE
                        }

                        override fun onAdClosed() {

                        }

                        override fun onAdFailedToLoad(error: AdRequestError) {

                        }

                        override fun onAdLeftApplication() {

                        }

                        override fun onAdOpened() {

                        }

                    })
                    yAdView.loadAd(com.yandex.mobile.ads.AdRequest.Builder().build())
                }
            }
            gAdView.loadAd(com.google.android.gms.ads.AdRequest.Builder().build())
            // The opening interstitial is requested only on a plain open: not from a bookmark and
            // not with fast_load true. A failed Google request falls back to a Yandex
            // interstitial. Both are shown on load only while isRunning is true.
            if (bookmark==null&&!intent.getBooleanExtra("fast_load",false)) {
                //first ad google pager
            val pager = InterstitialAd(App.getContext())
            pager.adUnitId = App.getContext().getString(R.string.unit_id_pager)
            pager.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    if (pager.isLoaded&&isRunning) pager.show()
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    // Code to be executed when an ad request fails.
                    Log.d("tag", "google ad p ошибка: $errorCode")
                    val ad = com.yandex.mobile.ads.InterstitialAd(this@ItemActivity)
                    ad.setBlockId(getString(R.string.yandex_pager))
                    ad.setInterstitialEventListener(object: InterstitialEventListener{
                        override fun onInterstitialLoaded() {
                            if (ad.isLoaded&&isRunning) ad.show()
                        }

                        override fun onInterstitialDismissed() {}
                        override fun onInterstitialFailedToLoad(error: AdRequestError?) {
                            Log.d("tag","yandex ошибка: "+error)
                        }
                        override fun onAdOpened() {}
                        override fun onAdClosed() {}
                        override fun onAdLeftApplication() {}
                        override fun onInterstitialShown() {}
                    })

                    ad.loadAd(com.yandex.mobile.ads.AdRequest.Builder().build())
                }

                override fun onAdClosed() {
                }
            }
            pager.loadAd(com.google.android.gms.ads.AdRequest.Builder().build())
        }
        }else{
            yAdView.visibility=View.GONE
            gAdView.visibility=View.GONE
        }
    }

    /**
     * Called by the buttons, swipes and picker after they change item.page. It stores the page
     * through ContentLoader.setPage and updates the label. It keeps the loader up until the page
     * content arrives, and onPageFinished then restores that page's scroll.
     */
    fun changePage() {
        showLoading()
        ContentLoader.setPage(item.id, item.page)
        page_tv.text = "часть ${item.page} из ${item.pages}"
        ContentLoader.getPage(item.id, item.page) {
            loadContentToWebView(it)
            hideLoading()
        }
    }

    /**
     * Starts at most one request per 120-second window. The window begins when the request is
     * made, whether or not an ad loads. A Google failure falls back to a Yandex interstitial, the
     * same as the opening one.
     */
    private fun showInterstitialAds() {
        Log.d("tag",canShowInterstitial.toString())
        if (!canShowInterstitial) return
        canShowInterstitial=false
        Timer("background_keeper", false).schedule(object : TimerTask() {
            override fun run() {
                canShowInterstitial=true
            }
        }, 120000)
        //second ad pager
        val pagerInterstitial = InterstitialAd(App.getContext())
        pagerInterstitial.adUnitId = App.getContext().getString(R.string.unit_id_pager_interstitial)
        pagerInterstitial.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                if (pagerInterstitial.isLoaded&&isRunning) pagerInterstitial.show()
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                // Code to be executed when an ad request fails.
                Log.d("tag", "google ad i ошибка: $errorCode")
                val ad = com.yandex.mobile.ads.InterstitialAd(this@ItemActivity)
                ad.setBlockId(getString(R.string.yandex_pager))
                ad.setInterstitialEventListener(object: InterstitialEventListener{
                    override fun onInterstitialLoaded() {
                        if (ad.isLoaded&&isRunning) ad.show()
                    }

                    override fun onInterstitialDismissed() {}
                    override fun onInterstitialFailedToLoad(error: AdRequestError?) {
                        Log.d("tag","yandex ошибка: "+error)
                    }
                    override fun onAdOpened() {}
                    override fun onAdClosed() {}
                    override fun onAdLeftApplication() {}
                    override fun onInterstitialShown() {}
                })

                ad.loadAd(com.yandex.mobile.ads.AdRequest.Builder().build())
            }

            override fun onAdClosed() {
            }
        }
        pagerInterstitial.loadAd(com.google.android.gms.ads.AdRequest.Builder().build())
    }

    /**
     * Pages run from 1 to item.pages, and a stored 0 is treated as page 1.
     */
    private fun setupNavigation() {
        if (item.page == 0) item.page = 1
        page_tv.text = "часть ${item.page} из ${item.pages}"
        next_b.setOnClickListener {
            if (item.page >= item.pages) return@setOnClickListener
            item.page += 1
            changePage()
            // A forward move asks for an interstitial only when ads are on and the new page is odd
            // and at least 3. Going from 2 to 3 qualifies, 3 to 4 does not, and 4 to 5 does,
            // always subject to the 120-second throttle.
            if (!Shop.isAdFree()&&item.page>=3&&item.page%2!=0) {
                showInterstitialAds()
            }
        }
        prev_b.setOnClickListener {
            if (item.page <= 1) return@setOnClickListener
            item.page -= 1
            changePage()
        }
        // Opens the page picker with the current page and the total. The chosen page is applied
        // through changePage like any other move.
        page_tv.setOnClickListener {
            val picker = PagePicker()
            picker.setOnPickListener(object : PagePicker.PagePickerListener {
                override fun pagePicked(page: Int) {
                    item.page = page
                    changePage()
                }
            })
            picker.setPages(item.page, item.pages)
            picker.show(fragmentManager, "page_picker")
        }
    }

    /**
     * If the book is not stored yet, it is downloaded first and then the current page is read. On
     * download failure the error text is shown in a toast and the loader is hidden.
     */
    private fun loadBook() {
        showLoading()
        ContentLoader.bookExists(item.id) {
            if (it) {
                ContentLoader.getPage(item.id, item.page) {
                    loadContentToWebView(it)
                    hideLoading()
                }
            } else {
                ContentLoader.downloadBook(item, {
                    ContentLoader.getPage(item.id, item.page) {
                        loadContentToWebView(it)
                        hideLoading()
                    }
                }, {
                    Toast.makeText(this, it, Toast.LENGTH_LONG).show()
                    hideLoading()
                })
            }
        }
    }

    private fun setupWebView() {
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // A stored zoom of 0 means none was saved, so the WebView keeps its own text zoom.
                val zoom = getSharedPreferences("prefs", MODE_PRIVATE).getInt("webview_zoom", 0)
                if (zoom != 0) {
                    webView.settings.textZoom = zoom
                }
                // onPageFinished fires for every load, including page changes. With a bookmark the
                // scroll comes from it and is then saved under the normal per-page key, so a later
                // plain open lands in the same place; the bookmark is then cleared, so later pages
                // use their own positions.
                if (bookmark != null) {
                    webView.scrollY = bookmark!!.progress
                    ContentLoader.setPage(item.id, item.page)
                    saveWebViewPosition(item)
                    bookmark = null
                } else {
                    webView.scrollY = getWebViewPosition(item)
                }
                // The dark theme is re-applied after every load. loadData replaces the document,
                // and the injected body styles go with it.
                if (getSharedPreferences(Helper.PREFERENCES_NAME, MODE_PRIVATE).getBoolean("theme_dark", false)) {
                    setDarkTheme()
                }
            }
        }
        // Swipe navigation is read once here and is off by default. A right swipe goes back and a
        // left swipe goes forward, with the same bounds and interstitial rule as the buttons.
        if (getSharedPreferences(Helper.PREFERENCES_NAME, MODE_PRIVATE).getBoolean("item_navigation_by_swipe", false)) {
            webView.setOnSwipeListener(object : ObservableWebView.OnSwipeListener {
                override fun onSwipe(s: String) {
                    when (s) {
                        "right" -> {
                            if (item.page <= 1) return
                            item.page -= 1
                            changePage()
                        }
                        "left" -> {
                            if (item.page >= item.pages) return
                            item.page+= 1
                            changePage()
                            if (!Shop.isAdFree()&&item.page>=3&&item.page%2!=0) {
                                showInterstitialAds()
                            }
                        }
                    }
                }
            })
        }
        Timer("webview_apply_listener", false).schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    webView.setOnScrollChangeListener(object : ObservableWebView.OnScrollChangeListener {
                        override fun onScrollChange(view: WebView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                        }
                    })
                }
            }
        }, 3000)
    }

    /**
     * Each showLoading is paired with a hideLoading in the content callback, or in the download
     * error path.
     */
    private fun showLoading() {
        progress_l.visibility = View.VISIBLE
        webView.visibility = View.GONE
    }

    fun hideLoading() {
        progress_l.visibility = View.GONE
        webView.visibility = View.VISIBLE
    }

    /**
     * Loads the page as a UTF-8 HTML string with no base URL. Its completion triggers
     * onPageFinished.
     */
    fun loadContentToWebView(content: String) {
        webView.loadData(content, "text/html; charset=utf-8", "utf-8")
    }

    /**
     * The key joins item id and page. Item 12 on page 3 is stored as
     * webview_position_item=12_page=3, so each page keeps its own scrollY in pixels.
     */
    private fun saveWebViewPosition(item: Item) {
        getSharedPreferences(Helper.PREFERENCES_NAME, MODE_PRIVATE).edit().putInt("webview_position_item=" + item.id + "_page=" + item.page, webView.scrollY).apply()
    }

    /**
     * Returns 0, the top of the page, for a page never saved.
     */
    private fun getWebViewPosition(item: Item): Int {
        return getSharedPreferences(Helper.PREFERENCES_NAME, MODE_PRIVATE).getInt("webview_position_item=" + item.id + "_page=" + item.page, 0)
    }

    /**
     * JavaScript is enabled so the javascript: URLs can set the body text and background colours.
     * The WebView background, the surrounding views and both system bars get the same dark colour.
     */
    private fun setDarkTheme() {
        webView.settings.javaScriptEnabled = true
        webView.loadUrl("javascript:document.body.style.setProperty(\"color\", \"#f0f2f3\");")
        webView.loadUrl("javascript:document.body.style.setProperty(\"background-color\", \"#202425\");")
        webView.setBackgroundColor(Color.parseColor("#202425"))

        toolbar.setTitleTextColor(Color.parseColor("#f0f2f3"))
        toolbar.setBackgroundColor(Color.parseColor("#202425"))
        root_view.setBackgroundColor(Color.parseColor("#202425"))
        appbar_l.setBackgroundColor(Color.parseColor("#202425"))
        pager_l.setBackgroundColor(Color.parseColor("#202425"))
        main_frame.setBackgroundColor(Color.parseColor("#202425"))
        window.statusBarColor = Color.parseColor("#202425")
        window.navigationBarColor = Color.parseColor("#202425")
    }

    /**
     * Undoes setDarkTheme view by view, using the app's primary colour and white. JavaScript stays
     * enabled.
     */
    private fun setLightTheme() {
        webView.settings.javaScriptEnabled = true
        webView.loadUrl("javascript:document.body.style.setProperty(\"color\", \"black\");")
        webView.loadUrl("javascript:document.body.style.setProperty(\"background-color\", \"white\");")
        webView.setBackgroundColor(resources.getColor(android.R.color.white))

        toolbar.setTitleTextColor(Color.parseColor("#ffffff"))
        toolbar.setBackgroundColor(resources.getColor(R.color.colorPrimary))
        root_view.setBackgroundColor(resources.getColor(android.R.color.white))
        appbar_l.setBackgroundColor(resources.getColor(android.R.color.white))
        pager_l.setBackgroundColor(resources.getColor(R.color.colorPrimary))
        main_frame.setBackgroundColor(resources.getColor(android.R.color.white))
        window.statusBarColor = resources.getColor(R.color.colorPrimary)
        window.navigationBarColor = resources.getColor(R.color.colorPrimary)
    }

    /**
     * Saves the current scrollY as progress together with the rendered content height in pixels,
     * which is contentHeight times scale. A contentHeight of 2000 at scale 1.5 gives 3000.
     */
    fun addBookmark() {
        val webContentHeight: Int = (webView.contentHeight * webView.scale).toInt()
        val progress =  webView.scrollY
        Db.addBookmark(item, progress, webContentHeight)
        Toast.makeText(this,getString(R.string.toast_bookmark_saved), Toast.LENGTH_LONG).show()
    }

    /**
     * Sets the favourite icon and title from Db.isFav. action_vk stays hidden in every branch.
     * action_tg is shown only when getPackageInfo finds the package, since it throws otherwise,
     * and only then is the tooltip scheduled.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_item, menu)
        val fav = menu.findItem(R.id.action_fav)
        this.menu=menu
        if (Db.isFav(id)) {
            fav.icon = getDrawable(R.drawable.ic_fav_full)
            fav.title = getString(R.string.action_title_remove_from_fav)
        } else {
            fav.icon = getDrawable(R.drawable.ic_fav_empty)
            fav.title = getString(R.string.action_title_add_to_fav)
        }
        val vk = menu.findItem(R.id.action_vk)
        val tg = menu.findItem(R.id.action_tg)
        tg.isVisible = false
        vk.isVisible = false
        try {
            packageManager.getPackageInfo("org.telegram.messenger", 0)
            tg.isVisible = true
            vk.isVisible = false
            showTelegramTooltip()
        } catch (e: Exception) {
            tg.isVisible = false
            vk.isVisible = false
        }
        // The dark theme is applied here as well as in onPageFinished, so the toolbar and bars
        // turn dark once the menu is built and the menu check mark shows the stored setting.
        if (getSharedPreferences(Helper.PREFERENCES_NAME, MODE_PRIVATE).getBoolean("theme_dark", false)) {
            setDarkTheme()
            menu.findItem(R.id.action_enable_dark_theme).isChecked = true
        }
        return true
    }

    /**
     * The item parameter shadows the book field, so the book is reached as this.item in this
     * method.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.action_vk -> {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://vk.com/example_page")
                startActivity(intent)
            }
            R.id.action_tg -> Helper.goToTelegram(this)
            // Text zoom changes in steps of 10, so 100 becomes 110 and then 120. Each new value is
            // saved under webview_zoom.
            R.id.action_plus_text -> {
                webView.settings.textZoom += 10
                getSharedPreferences(Helper.PREFERENCES_NAME, MODE_PRIVATE).edit().putInt("webview_zoom", webView.settings.textZoom).apply()
            }
            R.id.action_minus_text -> {
                webView.settings.textZoom -= 10
                getSharedPreferences(Helper.PREFERENCES_NAME, MODE_PRIVATE).edit().putInt("webview_zoom", webView.settings.textZoom).apply()
            }
            // Toggles the favourite in Db and switches the menu item's icon and title to the new
            // state.
            R.id.action_fav ->
                if (Db.isFav(id)) {
                    Db.setFav(id, false)
                    item.icon = getDrawable(R.drawable.ic_fav_empty)
                    item.title = getString(R.string.action_title_add_to_fav)
                    Toast.makeText(this, R.string.text_fav_remove, Toast.LENGTH_LONG).show()
                } else {
                    Db.setFav(id, true)
                    item.icon = getDrawable(R.drawable.ic_fav_full)
                    item.title = getString(R.string.action_title_remove_from_fav)
                    Toast.makeText(this, R.string.text_fav_add, Toast.LENGTH_LONG).show()
                }
            R.id.action_bookmark -> addBookmark()
            // The menu item's check state is the current theme. It is flipped and saved, and
            // RESULT_SETTINGS_CHANGES tells the caller that the theme changed.
            R.id.action_enable_dark_theme -> {
                if (item.isChecked) {
                    setLightTheme()
                    item.isChecked = false
                    getSharedPreferences(Helper.PREFERENCES_NAME, MODE_PRIVATE).edit().putBoolean("theme_dark", false).apply()
                } else {
                    setDarkTheme()
                    item.isChecked = true
                    getSharedPreferences(Helper.PREFERENCES_NAME, MODE_PRIVATE).edit().putBoolean("theme_dark", true).apply()
                }
                setResult(RESULT_SETTINGS_CHANGES)
            }
            // Request code 3 matches the branch in onActivityResult.
            R.id.action_bookmarks -> {
                val i = Intent(this, BookmarksActivity::class.java)
                i.putExtra("id", this.item.id)
                startActivityForResult(i, 3)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Stops periodic saves before leaving, so no tick runs against a closing screen.
     */
    override fun onBackPressed() {
        backgroundTimer?.cancel()
        super.onBackPressed()
    }

    /**
     * Saves the final scroll of the current page.
     */
    override fun onDestroy() {
        backgroundTimer?.cancel()
        saveWebViewPosition(item)
        super.onDestroy()
    }

    /**
     * The position is saved before the task is cancelled, so scrolling since the last tick is
     * kept. onResume starts a new task.
     */
    override fun onPause() {
        saveWebViewPosition(item)
        backgroundTimer?.cancel()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        setupBackgroundWork()
    }

    /**
     * The RESULT_ codes are returned to the activity that started this one.
     */
    companion object {
        const val RESULT_GO_TO_BOOKMARK = 1
        const val RESULT_SETTINGS_CHANGES = 2
        /**
         * Starts as true, so code that runs before the first onStart sees the screen as running.
         */
        var isRunning: Boolean=true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes and result codes are ignored.
        if (requestCode == 3) {
            // RESULT_GO_TO_BOOKMARK from the bookmarks screen is passed on to the caller with its
            // data, and this screen closes.
            if (resultCode == RESULT_GO_TO_BOOKMARK) {
                setResult(RESULT_GO_TO_BOOKMARK, data)
                finish()
            }
        }
    }
}
