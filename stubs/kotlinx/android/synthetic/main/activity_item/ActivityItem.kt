// Stands in for what Kotlin Android Extensions would generate for layout activity_item (its compiler plugin can't
// load in Maven's Kotlin compiler): one property a view that ItemActivity uses.
package kotlinx.android.synthetic.main.activity_item

import android.app.Activity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.ads.AdView
import org.selvitix.booksencyclopedia.R
import org.selvitix.booksencyclopedia.widget.ObservableWebView

val Activity.root_view: LinearLayout get() = findViewById(R.id.root_view)!!
val Activity.appbar_l: FrameLayout get() = findViewById(R.id.appbar_l)!!
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)!!
val Activity.main_frame: FrameLayout get() = findViewById(R.id.main_frame)!!
val Activity.webView: ObservableWebView get() = findViewById(R.id.webView)!!
val Activity.progress_l: ProgressBar get() = findViewById(R.id.progress_l)!!
val Activity.pager_l: LinearLayout get() = findViewById(R.id.pager_l)!!
val Activity.prev_b: Button get() = findViewById(R.id.prev_b)!!
val Activity.page_tv: TextView get() = findViewById(R.id.page_tv)!!
val Activity.next_b: Button get() = findViewById(R.id.next_b)!!
val Activity.gAdView: AdView get() = findViewById(R.id.gAdView)!!
val Activity.yAdView: com.yandex.mobile.ads.AdView get() = findViewById(R.id.yAdView)!!
