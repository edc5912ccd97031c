/*
 * Fixed, fully opaque Compose colour palette, shared as constants from a single object.
 */
package com.cydario.phone.ui

import androidx.compose.ui.graphics.Color

object Ob {
  val bg = Color(0xFF191C22)
  val card = Color(0xFF20242E)
  val fg = Color(0xFFE6EBF2)
  val muted = Color(0xFF94A0B3)
  val faint = Color(0xFF5A6272)
  val accent = Color(0xFF7C8CF8)
  val good = Color(0xFF5FBF8A)
  val warn = Color(0xFFF0B64D)
  val bad = Color(0xFFE46A52)
}
