/*
 * Shows a fixed reconnect message; showSnackbar suspends until the snackbar is dismissed.
 */
package com.evtalio.app

import androidx.compose.material3.SnackbarHostState

internal suspend fun showReconnectSnackbar(snack: SnackbarHostState) {
    snack.showSnackbar("A search is already running - reconnected to it.")
}
