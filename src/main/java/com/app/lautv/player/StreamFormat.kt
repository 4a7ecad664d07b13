/*
 * Names the three delivery formats the stream prober can report.
 */
package com.app.lautv.player

enum class StreamFormat {
    HLS, DASH, PROGRESSIVE
}
