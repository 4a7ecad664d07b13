/*
 * One XMLTV programme of an EPG channel, with its times as epoch milliseconds.
 */
package com.app.lautv.data.model

data class EpgProgram(
    val channelId: String,
    val title: String,
    val description: String,
    val startTimeEpoch: Long,
    val endTimeEpoch: Long
) {
    /** True while the programme has not started yet. */
    fun isUpcoming(now: Long = System.currentTimeMillis()): Boolean = startTimeEpoch > now
}
