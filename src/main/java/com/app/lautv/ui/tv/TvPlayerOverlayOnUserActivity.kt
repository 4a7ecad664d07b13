/*
 * Records a user action on the full-screen player. The OSD's hide timer is keyed on this value, so
 * every change starts its wait again. Both key handlers of the player call it.
 */
package com.app.lautv.ui.tv

import androidx.compose.runtime.MutableState

internal fun tvPlayerOverlayOnUserActivity(userInteractionKey: MutableState<Long>) {
    userInteractionKey.value += 1
}
