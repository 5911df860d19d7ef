/*
 * Drives ItemActivity under Robolectric, with its content server pointed at local files. The tests
 * cover downloading, moving between parts, saved scroll and zoom, the theme, favourites,
 * bookmarks, ads, the rating prompt and the channel promo. ContentLoader works on background
 * threads and posts its results to the main looper, so each test opens a book and then polls with
 * waitFor until the part's heading is loaded and the loading layout is gone. Shop is a
 * process-wide object, so the billing source is reset after every test.
 */
package org.selvitix.booksencyclopedia

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.NumberPicker
import com.android.vending.billing.Billing
import com.android.vending.billing.PlayBilling
import java.io.File
import kotlinx.android.synthetic.main.activity_item.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.selvitix.booksencyclopedia.model.Item
import org.selvitix.booksencyclopedia.shop.Shop
import org.selvitix.booksencyclopedia.utils.Db

@RunWith(RobolectricTestRunner::class)
class ItemActivityTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    @Before
    fun pointAtTheStandInsBooks() {
        // Makes ContentLoader.server() return this file URI instead of the string resource; the
        // URI ends in a slash when the directory exists, which the "<server><id>/<part>.html"
        // concatenation needs.
        prefs.edit().putString("content_server", File("stubs/books").toURI().toString()).commit()
    }

    @After
    fun unpaid() {
        // Puts the default billing back after tests that replace Shop.billing, since that object
        // outlives a single test.
        Shop.billing = PlayBilling
    }

    /**
     * Runs the tasks queued on the main looper, which is how the uiThread callbacks from
     * ContentLoader are delivered.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(condition: () -> Boolean) {
        // Polls up to 600 times with 10 ms sleeps, about six seconds plus the idle time, and runs
        // main-thread tasks before each check because background work reports only through them;
        // throws AssertionError on timeout.
        repeat(600) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * setup() takes the activity through create, start and resume, so loading has begun when this
     * returns; extras lets a test add values such as bookmark_id.
     */
    private fun open(id: Int = 1, extras: Intent.() -> Unit = {}) =
        Robolectric.buildActivity(ItemActivity::class.java, Intent(app, ItemActivity::class.java).putExtra("_id", id).apply(extras)).setup()

    private fun ItemActivity.waitForPart(part: Int) = waitFor {
        // Requiring both this part's heading and a hidden loading layout keeps the check from
        // passing on an earlier part's data while a new load is still running.
        shadowOf(webView).lastLoadData?.data?.contains("<h3>Часть $part</h3>") == true && progress_l.visibility == View.GONE
    }

    private fun openAt(part: Int, id: Int = 1, extras: Intent.() -> Unit = {}) = open(id, extras).get().apply { waitForPart(part) }

    /**
     * performClick only starts the change; waiting for the part keeps the next step from racing
     * the load.
     */
    private fun ItemActivity.next(part: Int) = next_b.performClick().also { waitForPart(part) }

    // Loads the shown part again, as a page change does, with the WebView's client told that it finished.
    private fun ItemActivity.pageLoaded() {
        // Robolectric fires no page-load callbacks by itself, so the success callbacks are
        // triggered by hand, then the same part is loaded again and the looper idled; the tests
        // check saved scroll and zoom only after this.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        loadContentToWebView(shadowOf(webView).lastLoadData.data)
        idle()
    }

    /**
     * Goes through the activity's own menu handler, as a tap would, so its toasts, preferences and
     * result codes are the ones asserted.
     */
    private fun ItemActivity.select(id: Int) = onOptionsItemSelected(menu.findItem(id))

    /**
     * The latest PopupWindow shown anywhere in the app, or null if none has been shown; the promo
     * test compares these by identity.
     */
    private fun popup() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow

    /**
     * Only the message text of lines logged under "tag"; the ad tests match them by prefix.
     */
    private fun tagLogs() = ShadowLog.getLogsForTag("tag").map { it.msg }

    @Test
    fun opensABookNotStoredYetByDownloadingIt() {
        // No part is on disk yet, so part 1 appears only after the download finishes.
        val activity = openAt(1)
        assertEquals("Капитанская дочка", activity.title)
        assertEquals("часть 1 из 5", activity.page_tv.text)
    }

    @Test
    fun unreachableServerShowsTheErrorAndHidesLoading() {
        // Port 1 on loopback should refuse the connection, so readText throws and ContentLoader
        // reports error_download through onError.
        prefs.edit().putString("content_server", "http://127.0.0.1:1/").commit()
        val activity = open().get()
        // The toast appears only after the background failure is posted back, hence the wait.
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals(app.getString(R.string.error_download), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.progress_l.visibility)
    }

    @Test
    fun nextAndPreviousStopAtTheEndsAndTheBookReopensThere() {
        val activity = openAt(1)
        // Previous at part 1 and next at part 5 change nothing, so the label stays the same.
        activity.prev_b.performClick()
        assertEquals("часть 1 из 5", activity.page_tv.text)
        for (part in 2..5) activity.next(part)
        activity.next_b.performClick()
        assertEquals("часть 5 из 5", activity.page_tv.text)
        activity.prev_b.performClick()
        activity.waitForPart(4)
        // A second activity for the same book opens at part 4, the part last left.
        assertEquals("часть 4 из 5", openAt(4).page_tv.text)
    }

    @Test
    fun thePagePickerShowsTheChosenPart() {
        val activity = openAt(1)
        // Tapping the part label opens the picker; idle lets the dialog fragment show before it is
        // read.
        activity.page_tv.performClick()
        idle()
        val dialog = getLatestAlertDialog()
        // The picker is the dialog's view, so its value and maximum show the current part 1 and
        // the total of 5.
        val picker = shadowOf(dialog).view as NumberPicker
        assertEquals(1, picker.value)
        assertEquals(5, picker.maxValue)
        picker.value = 4
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        activity.waitForPart(4)
        assertEquals("часть 4 из 5", activity.page_tv.text)
    }

    /**
     * Three events 20 ms apart along y 300; a 300 px move in 20 ms makes GestureDetector report a
     * fling.
     */
    private fun View.swipe(fromX: Float, toX: Float) {
        val t = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300f, 0))
        dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300f, 0))
        dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 300f, 0))
    }

    @Test
    fun swipesMoveBetweenPartsOnlyWhenTheSettingIsOn() {
        val off = openAt(1)
        // The finger moves left, from x 400 to 100; with the setting off the part stays at 1.
        off.webView.swipe(400f, 100f)
        assertEquals("часть 1 из 5", off.page_tv.text)

        prefs.edit().putBoolean("item_navigation_by_swipe", true).commit()
        val activity = openAt(1)
        // A right swipe at part 1 does nothing, a left swipe moves on to part 2, and a right swipe
        // goes back to part 1.
        activity.webView.swipe(100f, 400f)
        assertEquals("часть 1 из 5", activity.page_tv.text)
        activity.webView.swipe(400f, 100f)
        activity.waitForPart(2)
        activity.webView.swipe(100f, 400f)
        activity.waitForPart(1)
    }

    @Test
    fun theScrollPositionIsSavedOnPauseAndRestoredOnLoad() {
        val controller = open()
        controller.get().waitForPart(1)
        // The key holds both the item and the page, so each part of each book keeps its own
        // position; it is written on pause, so pause must run before the check.
        controller.get().webView.scrollY = 300
        controller.pause()
        assertEquals(300, prefs.getInt("webview_position_item=1_page=1", 0))

        val activity = openAt(1)
        // The scroll is applied only on the page-load path, so pageLoaded comes before the
        // assertion.
        activity.pageLoaded()
        assertEquals(300, activity.webView.scrollY)
    }

    @Test
    fun textSizeMovesByTenAndIsRestoredOnTheNextLoad() {
        val activity = openAt(1)
        activity.select(R.id.action_plus_text)
        activity.select(R.id.action_plus_text)
        activity.select(R.id.action_minus_text)
        // Two steps up and one down leave 110, which means steps of 10 starting from 100.
        assertEquals(110, activity.webView.settings.textZoom)

        val reopened = openAt(1)
        reopened.pageLoaded()
        assertEquals(110, reopened.webView.settings.textZoom)
    }

    @Test
    fun darkThemeTogglesIsStoredAndAppliedAgain() {
        val dark = Color.parseColor("#202425")
        val activity = openAt(1)
        activity.select(R.id.action_enable_dark_theme)
        assertTrue(prefs.getBoolean("theme_dark", false))
        assertEquals(dark, activity.window.statusBarColor)
        // Toggling the theme also sets the activity's result to RESULT_SETTINGS_CHANGES.
        assertEquals(ItemActivity.RESULT_SETTINGS_CHANGES, shadowOf(activity).resultCode)

        val reopened = openAt(1)
        // A new activity reads theme_dark when created, so the item is checked and the dark colour
        // is applied at once; toggling again clears the flag and restores colorPrimary.
        assertTrue(reopened.menu.findItem(R.id.action_enable_dark_theme).isChecked)
        assertEquals(dark, reopened.window.statusBarColor)
        reopened.select(R.id.action_enable_dark_theme)
        assertFalse(prefs.getBoolean("theme_dark", true))
        assertEquals(app.getColor(R.color.colorPrimary), reopened.window.statusBarColor)
    }

    @Test
    fun favouriteIsAddedAndRemoved() {
        val activity = openAt(1)
        // The same MenuItem is read after each toggle, so its title and icon must change in place.
        val fav = activity.menu.findItem(R.id.action_fav)
        activity.select(R.id.action_fav)
        assertTrue(Db.isFav(1))
        assertEquals(app.getString(R.string.action_title_remove_from_fav), fav.title)
        // createdFromResId tells which drawable the icon was made from.
        assertEquals(R.drawable.ic_fav_full, shadowOf(fav.icon).createdFromResId)
        activity.select(R.id.action_fav)
        assertFalse(Db.isFav(1))
        assertEquals(app.getString(R.string.action_title_add_to_fav), fav.title)
        assertEquals(app.getString(R.string.text_fav_remove), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aBookmarkIsListedAndPickingItReturnsToTheCaller() {
        val activity = openAt(1)
        activity.next(2)
        activity.next(3)
        // The bookmark takes part 3, the current part after two next clicks.
        activity.select(R.id.action_bookmark)
        assertEquals(app.getString(R.string.toast_bookmark_saved), ShadowToast.getTextOfLatestToast())

        activity.select(R.id.action_bookmarks)
        // The bookmarks screen is started for a result with request code 3; Robolectric does not
        // launch it, so it is built from the captured intent.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(3, request.requestCode)
        val bookmarks = Robolectric.buildActivity(BookmarksActivity::class.java, request.intent).setup().get()
        val list = bookmarks.findViewById<ListView>(R.id.bookmarks_lv)!!
        // The position saved here is 0, so the entry reads 0%.
        assertEquals("часть 3, 0%", list.adapter.getItem(0))
        list.performItemClick(null, 0, 0)
        assertTrue(bookmarks.isFinishing)

        // The result is delivered by hand; ItemActivity then finishes with the same code and
        // passes on _id and bookmark_id.
        shadowOf(activity).receiveResult(request.intent, shadowOf(bookmarks).resultCode, shadowOf(bookmarks).resultIntent)
        assertTrue(activity.isFinishing)
        assertEquals(ItemActivity.RESULT_GO_TO_BOOKMARK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        assertEquals(1, result.getIntExtra("_id", 0))
        assertEquals(Db.getBookmarks(1)[0].id, result.getIntExtra("bookmark_id", -1))
    }

    @Test
    fun theBookmarksListShowsHowFarIntoThePartOrThatThereAreNone() {
        // A new BookmarksActivity each time, because it reads the bookmarks only in onCreate.
        fun list() = Robolectric.buildActivity(BookmarksActivity::class.java, Intent().putExtra("id", 1)).setup().get()
            .findViewById<ListView>(R.id.bookmarks_lv)!!
        assertEquals(View.VISIBLE, list().emptyView.visibility)
        // 400 of a height of 1000 gives 400 * 100 / 1000 = 40%.
        Db.addBookmark(Item(1, "", 3, 5), 400, 1000)
        assertEquals("часть 3, 40%", list().adapter.getItem(0))
    }

    @Test
    fun openingFromABookmarkShowsItsPartAndPositionWithoutTheOpeningInterstitial() {
        // The bookmark is stored directly for part 3, at 250 of a 1000 height, without opening the
        // book first.
        Db.addBookmark(Item(1, "", 3, 5), 250, 1000)
        val bookmark = Db.getBookmarks(1)[0]
        val activity = openAt(3) { putExtra("bookmark_id", bookmark.id) }
        activity.pageLoaded()
        assertEquals("часть 3 из 5", activity.page_tv.text)
        assertEquals(250, activity.webView.scrollY)
        // Opening at a bookmark also stores its part as the book's current part.
        assertEquals(3, Db.getItem(1).page)
        // No log line with that prefix, which withoutThePurchaseTheAdsAreAskedFor expects on a
        // plain opening.
        assertFalse(tagLogs().any { it.startsWith("google ad p") })
        // The bookmark's position is for its part only; the next part keeps its own.
        activity.next(4)
        activity.pageLoaded()
        // Part 4 has no saved position, so it opens at the top.
        assertEquals(0, activity.webView.scrollY)
    }

    @Test
    fun openingABookRecordsItAsViewed() {
        open(2)
        // Reads through a separate read-only connection to the same file, so the check bypasses
        // Db.
        val db = SQLiteDatabase.openDatabase(app.getDatabasePath("books.db").path, null, SQLiteDatabase.OPEN_READONLY)
        db.rawQuery("SELECT viewed_at FROM items WHERE id = 2", null).use {
            it.moveToFirst()
            // viewed_at starts as NULL, which getLong reads as 0, so a positive value shows the
            // opening stored a time.
            assertTrue(it.getLong(0) > 0)
        }
    }

    @Test
    fun withoutThePurchaseTheAdsAreAskedFor() {
        val activity = openAt(1)
        // Without a purchase, the banner view is visible and an ad request is logged at opening.
        assertEquals(View.VISIBLE, activity.yAdView.visibility)
        assertTrue(tagLogs().any { it.startsWith("google ad p") })
        activity.next(2)
        assertFalse(tagLogs().any { it.startsWith("google ad i") })
        for (part in 3..5) activity.next(part)
        // Going to part 2 logs no request with that prefix; by part 5 exactly one has been logged.
        assertEquals(1, tagLogs().count { it.startsWith("google ad i") })
    }

    @Test
    fun withThePurchaseThereAreNoAds() {
        // Replaces the billing with one that reports a purchased ad_free product with a token;
        // unpaid() restores the default afterwards.
        Shop.billing = object : Billing {
            override fun getPurchases(type: String) = listOf(
                """{"packageName":"org.selvitix.booksencyclopedia","productId":"ad_free","purchaseTime":1,"purchaseState":0,"purchaseToken":"t"}""")
        }
        val activity = openAt(1)
        for (part in 2..3) activity.next(part)
        assertEquals(View.GONE, activity.gAdView.visibility)
        assertEquals(View.GONE, activity.yAdView.visibility)
        // Over three parts, both ad views stay hidden and no ad line is logged at all.
        assertTrue(tagLogs().none { it.startsWith("google ad") })
    }

    @Test
    fun theVoteDialogShowsOnTheFifthOpeningInsteadOfAds() {
        // The first four openings only raise vote_counter; the dialog is due on each fifth.
        repeat(4) { open() }
        assertNull(getLatestAlertDialog())
        val activity = openAt(1)
        val dialog = getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        // On the opening that shows the dialog, the banner stays hidden.
        assertEquals(View.GONE, activity.yAdView.visibility)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Rate sets vote_rated and opens the store page for this package.
        assertEquals("market://details?id=org.selvitix.booksencyclopedia", shadowOf(activity).nextStartedActivity.dataString)
        repeat(5) { open() }
        // After rating, no later opening shows a dialog, so the latest one is still the first,
        // even past another fifth opening.
        assertTrue(getLatestAlertDialog() == dialog)
    }

    @Test
    fun telegramItemAndPromoOnlyWhenTelegramIsInstalled() {
        assertFalse(openAt(1).menu.findItem(R.id.action_tg).isVisible)
        assertNull(popup())

        // Registering this package with the shadow package manager is what makes the item and the
        // promo appear.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "org.telegram.messenger" })
        val activity = openAt(1)
        assertTrue(activity.menu.findItem(R.id.action_tg).isVisible)
        activity.select(R.id.action_tg)
        // Choosing the item starts a view intent on the channel link from Helper.goToTelegram.
        assertEquals("https://t.me/example_channel", shadowOf(activity).nextStartedActivity.dataString)
        waitFor { popup()?.isShowing == true }
        val first = popup()
        first.dismiss()

        // After the first promo, five openings only raise tg_promo_counter; the sixth shows a new
        // popup and sets the counter back to 0.
        for (skipped in 1..5) {
            openAt(1)
            waitFor { prefs.getInt("tg_promo_counter", 0) == skipped }
        }
        openAt(1)
        waitFor { popup() != first }
        assertEquals(0, prefs.getInt("tg_promo_counter", -1))
    }
}
