package com.cydario.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.cydario.phone.net.Whisper

class ConversationItemContent(private val items: List<Whisper>) {
    /**
     * Renders the whisper at [index] as a chat bubble with its clock time.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within 0 until items.size, or the list lookup throws
        // IndexOutOfBoundsException.
        val w = items[index]
        Bubble(text = w.text, mine = w.outgoing, note = clock(w.ts))
    }
}
