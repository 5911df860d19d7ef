// Small working replacement for Anko's doAsync/uiThread (org.jetbrains.anko), which no registry here serves.
package org.jetbrains.anko

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val executor = Executors.newCachedThreadPool()

/** Runs task on a background thread; what it throws ends it quietly. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<*> {
    val context = AnkoAsyncContext(WeakReference(this))
    return executor.submit { context.task() }
}

/** Runs f on the main thread, unless the receiver is gone or is an activity that is finishing. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val receiver = weakRef.get() ?: return false
    if (receiver is Activity && receiver.isFinishing) return false
    Handler(Looper.getMainLooper()).post { f(receiver) }
    return true
}
