/*
 * Draws one row of a TV category sidebar, showing the category name and its channel count.
 * Selection means selectedCategory equals the item's id. Focus comes from the row's own remembered
 * state, which onFocusChanged keeps current. Both drive the background, border, scale, text colour
 * and weight, and focus takes precedence. Choosing the row by click, or by a center or Enter key
 * press, reports the category id through onSelectCategory.
 */
package com.app.lautv.ui.tv

import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.app.lautv.data.model.Category
import com.app.lautv.theme.BorderRedGlow
import com.app.lautv.theme.RedNeon
import com.app.lautv.theme.RedPrimary
import com.app.lautv.theme.TextMuted
import com.app.lautv.theme.TextSecondary

/**
 * The caller passes the whole list plus an index rather than one item, so index must lie within
 * items or items[index] throws.
 */
@Composable
internal fun LazyItemScope.TvLeftSidebarItem(
    items: List<Category>,
    index: Int,
    selectedCategory: String,
    onSelectCategory: (String) -> Unit,
) {
    val cat = items[index]
    val isSelected = selectedCategory == cat.id
    var isFocused by remember { mutableStateOf(false) }
    // Grows the focused row by 4 percent, and the zIndex below draws it above its neighbours so
    // the enlarged edges are not covered.
    val scale = if (isFocused) 1.04f else 1f
    // Focus wins over selection, so a focused row that is also selected gets RedPrimary and not
    // the selected colour.
    val bg = when {
        isFocused -> RedPrimary
        isSelected -> Color(0xFF221115)
        else -> Color.Transparent
    }
    val border = when {
        isFocused -> BorderStroke(2.dp, RedNeon)
        isSelected -> BorderStroke(1.dp, BorderRedGlow)
        else -> null
    }

    Surface(
        onClick = { onSelectCategory(cat.id) },
        modifier = Modifier
            .fillMaxWidth()
            .zIndex(if (isFocused) 10f else 0f)
            .scale(scale)
            .onFocusChanged { isFocused = it.isFocused }
            // Select the category on D-pad center / Enter key down
            .onKeyEvent { keyEvent ->
                val nativeKey = keyEvent.nativeKeyEvent
                // Only the key-down of the three confirm keys is acted on and consumed by
                // returning true. Key-up events and all other keys fall through unconsumed, so
                // D-pad navigation keeps working.
                if (nativeKey.action == android.view.KeyEvent.ACTION_DOWN &&
                    (nativeKey.keyCode == Key.DirectionCenter.nativeKeyCode ||
                        nativeKey.keyCode == Key.Enter.nativeKeyCode ||
                        nativeKey.keyCode == Key.NumPadEnter.nativeKeyCode)
                ) {
                    onSelectCategory(cat.id)
                    true
                } else {
                    false
                }
            },
        shape = RoundedCornerShape(8.dp),
        color = bg,
        border = border,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A weight of 1 lets the name take the space left after the count. When focused, the
            // name scrolls endlessly as a marquee; otherwise a long name is cut with an ellipsis
            // on one line.
            Text(
                text = cat.name,
                modifier = Modifier.weight(1f).then(
                    if (isFocused) Modifier.basicMarquee(iterations = Int.MAX_VALUE) else Modifier
                ),
                color = if (isFocused || isSelected) Color.White else TextSecondary,
                fontSize = 12.5.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // For the LIVE_FOOTBALL category a count of zero shows as "..." instead of 0. Any
            // other category shows its count as is.
            Text(
                text = if (cat.id == "LIVE_FOOTBALL" && cat.channelCount == 0) "..." else cat.channelCount.toString(),
                color = if (isFocused) Color.White.copy(alpha = 0.9f) else TextMuted,
                fontSize = 11.sp,
            )
        }
    }
}
