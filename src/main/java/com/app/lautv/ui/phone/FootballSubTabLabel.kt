/*
 * Renders a football sub-tab title at 11.5sp, a little smaller than the 12sp category labels, and
 * bold when that sub-tab is selected.
 */
package com.app.lautv.ui.phone

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

class FootballSubTabLabel(private val subTitle: String, private val isSubSelected: Boolean) {
    @Composable
    fun invoke() {
        Text(
            text = subTitle,
            fontSize = 11.5.sp,
            fontWeight = if (isSubSelected) FontWeight.Bold else FontWeight.Normal
        )
    }
}
