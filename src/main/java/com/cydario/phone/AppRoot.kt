/*
 * Renders whichever screen the view model currently names, and passes every screen the same view
 * model so they all read and change one shared state. Navigation never happens here. A screen
 * calls into the view model, the view model changes its screen value, and the collected state
 * recomposes this root onto the new branch. The box fills the space it is given, and each screen
 * lays itself out inside it.
 */
package com.cydario.phone

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.cydario.phone.ui.CharacterScreen
import com.cydario.phone.ui.HomeScreen
import com.cydario.phone.ui.LoginScreen
import com.cydario.phone.ui.MainViewModel
import com.cydario.phone.ui.PairScreen
import com.cydario.phone.ui.SettingsScreen

@Composable
fun AppRoot(model: MainViewModel, modifier: Modifier = Modifier) {
    // Collecting as state recomposes this root whenever the view model switches screens.
    val screen by model.screen.collectAsState()
    // The caller's modifier carries the safe-drawing insets, so every screen sits inside them.
    Box(modifier = modifier.fillMaxSize()) {
        // Each Screen value maps to exactly one composable, and a value with no branch here would
        // render nothing.
        when (screen) {
            MainViewModel.Screen.Login -> LoginScreen(model)
            MainViewModel.Screen.Pair -> PairScreen(model)
            MainViewModel.Screen.Home -> HomeScreen(model)
            MainViewModel.Screen.Character -> CharacterScreen(model)
            MainViewModel.Screen.Settings -> SettingsScreen(model)
        }
    }
}
