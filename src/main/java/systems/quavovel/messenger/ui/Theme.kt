/*
 * Holds the app's two named colours, turns the server's ARGB ints into Compose colours and wraps
 * content in a MaterialTheme that uses green as its primary colour in both light and dark schemes.
 */
package systems.quavovel.messenger.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Used as the theme's primary colour and as the tint of buttons and icons.
 */
val green = Color(0xFF2E9D57)
val red = Color(0xFFE0443E)

// The server gives the default avatar's colour itself (ARGB).
fun tileColor(color: Int): Color = Color(color)

@Composable
fun MessengerTheme(dark: Boolean, content: @Composable () -> Unit) {
    // Only primary is overridden; every other colour role keeps the Material default for the
    // chosen scheme.
    MaterialTheme(
        colorScheme = if (dark) darkColorScheme(primary = green) else lightColorScheme(primary = green),
        content = content,
    )
}

@Composable
fun BackArrow(size: Dp) {
    // The size sets both width and height of the icon.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", modifier = Modifier.size(size))
}
