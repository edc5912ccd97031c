/*
 * Builds one dark Material color scheme from the same colors the screens pass explicitly.
 * Components that read the theme, such as buttons, tabs and fields, therefore match them, and
 * CydaRioTheme applies the scheme to the content it wraps.
 */
package com.cydario.phone.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

private val scheme = darkColorScheme(
    primary = Ob.accent, onPrimary = Ob.bg,
    secondary = Ob.accent, onSecondary = Ob.bg,
    background = Ob.bg, onBackground = Ob.fg,
    surface = Ob.bg, onSurface = Ob.fg,
    surfaceVariant = Ob.card, onSurfaceVariant = Ob.muted,
    outline = Ob.faint,
    error = Ob.bad, onError = Ob.bg,
)

@Composable
fun CydaRioTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = scheme, content = content)
}
