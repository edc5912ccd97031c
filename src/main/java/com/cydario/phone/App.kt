/*
 * Runs Channels.create once per process start, before any activity is created.
 */
package com.cydario.phone

import android.app.Application
import com.cydario.phone.push.Channels

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Channels.create(this)
    }
}
