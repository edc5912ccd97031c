/*
 * Hosts the Compose UI around a shared MainViewModel and forwards notification taps and visibility
 * changes to it. On creation it may ask once for the notification permission, sets the content,
 * then hands the launch intent to openPush. Later intents arrive through the new-intent listener.
 * openPush builds a link from intent extras with PushLink.of and passes it to the view model.
 * onStart and onStop report whether the activity is visible.
 */
package com.cydario.phone

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.cydario.phone.push.PushLink
import com.cydario.phone.ui.MainViewModel
import com.cydario.phone.ui.Ob
import com.cydario.phone.ui.CydaRioTheme

class MainActivity : ComponentActivity() {
    private val vm: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        val prefs = getSharedPreferences("cydario_ui", MODE_PRIVATE)
        // Ask for the notification permission only once.
        if (Build.VERSION.SDK_INT >= 33 && !prefs.getBoolean("askedNotif", false) &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // The flag is saved before the request, so a denial or dismissal does not prompt again
            // on later launches.
            prefs.edit().putBoolean("askedNotif", true).apply()
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        setContent {
            CydaRioTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = Ob.bg) {
                    AppRoot(vm, Modifier.safeDrawingPadding())
                }
            }
        }
        // Skipped when the activity is recreated from saved state, so the same launch intent is
        // not opened twice.
        if (savedInstanceState == null) openPush(intent)
        addOnNewIntentListener { openPush(it) }
    }

    private fun openPush(intent: Intent?) {
        val link = PushLink.of { intent?.getStringExtra(it) } ?: return
        intent?.removeExtra("cat")
        vm.openFromPush(link)
    }

    override fun onStart() {
        super.onStart()
        vm.onVisible(true)
    }

    override fun onStop() {
        super.onStop()
        vm.onVisible(false)
    }
}
