package app.foss.shared

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** The Material 3 theme every Keep app is drawn in. */
@Composable
fun KeepTheme(content: @Composable () -> Unit) = MaterialTheme(content = content)
