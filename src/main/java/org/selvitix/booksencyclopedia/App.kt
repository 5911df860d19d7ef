/*
 * Stores the Application in onCreate so code holding no Context, such as Db and ContentLoader, can
 * reach the application context; getContext throws if called before that, as instance is lateinit.
 */
package org.selvitix.booksencyclopedia

import android.app.Application
import android.content.Context

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        private lateinit var instance: App

        fun getContext(): Context = instance.applicationContext
    }
}
