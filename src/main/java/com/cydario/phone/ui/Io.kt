package com.cydario.phone.ui

import com.cydario.phone.net.Api
import java.util.concurrent.CancellationException

/**
 * Quiet calls leave the busy count alone and drop their errors without a message.
 */
internal suspend fun MainViewModel.io(quiet: Boolean = false, block: suspend () -> Unit) {
  // A counter, not a flag: with two loud calls overlapping, the first to finish leaves it at 1, so
  // busy stays true.
  if (!quiet) { inFlight.incrementAndGet(); _busy.value = true }
  // Cancellation is rethrown first so it never shows as a connection error.
  try { block() }
  catch (e: CancellationException) { throw e }
  catch (e: Api.ApiException) { if (!quiet) _message.value = Api.reasonText(e.reason) }
  catch (e: Exception) {
    if (!quiet) {
      // The "Could not store the phone key" refusal is the one local error
      // shown verbatim; every other local error gets the generic
      // "No connection" message.
      _message.value = (e as? IllegalStateException)?.message
        ?.takeIf { it == "Could not store the phone key" }
        ?: "No connection to the CydaRio server."
    }
  }
  finally { if (!quiet) _busy.value = inFlight.decrementAndGet() > 0 }
}
