/*
 * Wraps onConn as a two-argument callback that passes both arguments through unchanged.
 */
package com.cydario.phone.ui

internal fun MainViewModel.relayConn(): (Boolean, String) -> Unit = { c, r -> onConn(c, r) }
