/*
 * Identifies where EPG data comes from, with a display label for each.
 */
package com.app.lautv.data.epg

enum class EpgSourceType(val label: String) {
    DEFAULT("EPG mặc định"),
    CUSTOM_URL("URL tùy chỉnh"),
    LOCAL_FILE("Tệp hệ thống")
}
