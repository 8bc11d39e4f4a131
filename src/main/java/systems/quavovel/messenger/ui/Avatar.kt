/*
 * Draws user avatars as rounded tiles filled with a colour built from an int. Each tile shows a
 * remote image when the API yields a URL for the avatar value, and bold white initials otherwise.
 * Avatar does the drawing at whatever size the caller's modifier sets. SmallAvatar fixes a square
 * size and derives the corner radius and font size from it.
 */
package systems.quavovel.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import systems.quavovel.messenger.core.Api

// ── Avatar: rounded-square tile with colour and initials ────────────────────────
@Composable
fun Avatar(
    avatar: String?,
    initials: String,
    color: Int,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 22.dp,
    fontSize: TextUnit = 40.sp,
) {
    // The tile's width comes from modifier; SmallAvatar passes half the width as cornerRadius, so a
    // 54dp tile gets 27dp corners and becomes a circle.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(cornerRadius))
            .background(tileColor(color)),
        contentAlignment = Alignment.Center,
    ) {
        // A null URL from Api.avatarUrl, for a null avatar or otherwise, means no image, and the
        // initials are drawn instead.
        val url = Api.avatarUrl(avatar)
        if (url != null) {
            // The image fills the tile and is cropped to it, so it takes the rounded clip, and it
            // carries no content description.
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The text keeps the headline style's other attributes, with its size set to fontSize
            // both in the style copy and as the explicit argument.
            Text(initials, color = Color.White, fontSize = fontSize,
                fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium.copy(fontSize = fontSize))
        }
    }
}

@Composable
fun SmallAvatar(avatar: String?, initials: String, color: Int, size: Dp = 54.dp) {
    // Font size is size over 2.6, with the dp number read as an sp number: the default 54dp gives
    // 54 / 2.6 ≈ 20.8sp initials.
    Avatar(avatar, initials, color, modifier = Modifier.size(size), cornerRadius = size / 2f, fontSize = (size.value / 2.6f).sp)
}
