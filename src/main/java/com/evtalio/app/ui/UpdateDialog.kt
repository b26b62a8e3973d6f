/*
 * Shows a prompt for the release described by the manifest and, while a download runs, its
 * progress. The caller owns the download: it starts it through onUpdate and passes downloading and
 * progressPct back in on each recomposition. While downloading, both buttons and outside dismissal
 * are disabled, so the user cannot close the dialog or start a second download mid-way.
 */
package com.evtalio.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evtalio.app.ui.theme.Palette
import com.evtalio.app.update.VersionManifest

@Composable
fun UpdateAvailableDialog(
    manifest: VersionManifest,
    downloading: Boolean,
    progressPct: Int,
    onUpdate: () -> Unit,
    onLater: () -> Unit,
) {
    // Back presses and taps outside are ignored while downloading, matching the disabled Later
    // button.
    AlertDialog(
        onDismissRequest = { if (!downloading) onLater() },
        containerColor = Palette.surface,
        title = { Text("Update available") },
        text = {
            Column {
                Text(
                    "Version ${manifest.versionName} (build ${manifest.versionCode}) is ready to install.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "Your data and settings are kept.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The progress rows appear only during a download, so the dialog grows once the
                // user taps Update.
                if (downloading) {
                    Spacer(Modifier.height(16.dp))
                    // The percentage is scaled to a fraction, so 45 becomes 0.45.
                    LinearProgressIndicator(progress = { progressPct / 100f }, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(6.dp))
                    Text("Downloading $progressPct%", style = MaterialTheme.typography.labelMedium)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onUpdate, enabled = !downloading) {
                // The label changes while the button is disabled, which shows why a tap has no
                // effect.
                Text(if (downloading) "Downloading" else "Update")
            }
        },
        dismissButton = {
            TextButton(onClick = onLater, enabled = !downloading) {
                Text("Later")
            }
        },
    )
}
