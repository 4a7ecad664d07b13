/*
 * Name clean-up shared by the parsers and the channel rows.
 */
package com.app.lautv.data.model

/** Drops control and invisible format characters and folds runs of white space into one space. */
fun sanitizeChannelName(name: String): String =
    name.replace(Regex("[\\p{Cc}\\p{Cf}]"), "").replace(Regex("\\s+"), " ").trim()

/** The channel's name as it is shown. */
val Channel.cleanName: String
    get() = sanitizeChannelName(name)
