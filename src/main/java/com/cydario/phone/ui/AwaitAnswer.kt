/*
 * Suspends the caller until the given answer deferred completes, then returns its value.
 */
package com.cydario.phone.ui

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitAnswer(answer: CompletableDeferred<MainViewModel.Answer>) = answer.await()
