package com.cydario.phone.ui

import androidx.compose.ui.graphics.Color

/**
 * Fixed ARGB colours; the leading 0xFF byte makes each one fully opaque.
 */
object Ob {
  val Bg = Color(0xFF191C22)
  val Card = Color(0xFF20242E)
  val Fg = Color(0xFFE6EBF2)
  val Muted = Color(0xFF94A0B3)
  val Faint = Color(0xFF5A6272)
  val Accent = Color(0xFF7C8CF8)
  val Good = Color(0xFF5FBF8A)
  val Warn = Color(0xFFF0B64D)
  val Bad = Color(0xFFE46A52)
}
