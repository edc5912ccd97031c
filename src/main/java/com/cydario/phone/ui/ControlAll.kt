package com.cydario.phone.ui

import com.cydario.phone.model.CharStatus
import com.cydario.phone.model.Control
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

/**
 * The finally clears batchRunning on every exit, including a job that throws or cancellation of
 * the caller.
 */
internal suspend fun MainViewModel.controlAll(scope: CoroutineScope, games: List<CharStatus>, op: String) {
  try {
    // Stagger just the dispatch by 600 ms so the jobs overlap instead of
    // running back-to-back.  A game whose answer is not ok is collected
    // as an error; the rest of the queue still runs.
    val runs = games.mapIndexed { i, c ->
      if (i > 0) delay(600)
      c to scope.async { controlRetrying(c, op) }
    }
    // Awaiting in list order keeps errors in the same order as games, whatever order the jobs
    // finish in.
    val errors = runs.mapNotNull { (c, f) -> f.await().takeUnless { it.ok }?.let { c.title to it.error } }
    _message.value = Control.batchText(op, games.size, errors,
      if (games.size == 1) games[0].title else "")
  } finally { batchRunning = false }
}
