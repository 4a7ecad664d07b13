/*
 * Shows a channel's logo fetched from its URL, or the name's first letter on a badge while there is
 * none, while it loads, or when it fails. Fetched logos are kept in memory for the session.
 */
package com.app.lautv.ui.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.app.lautv.theme.BgElevated
import com.app.lautv.theme.RedPrimary
import com.app.lautv.theme.TextPrimary
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

private val logoClient = OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build()
private val logoCache = ConcurrentHashMap<String, Bitmap>()

/** highlighted gives the letter badge the accent colour instead of the card colour. */
@Composable
fun ChannelLogo(url: String?, name: String, modifier: Modifier, highlighted: Boolean) {
    var bitmap by remember(url) { mutableStateOf(url?.let { logoCache[it] }) }
    LaunchedEffect(url) {
        if (bitmap == null && !url.isNullOrBlank() && url.startsWith("http")) {
            bitmap = withContext(Dispatchers.IO) {
                runCatching {
                    logoClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                        response.body?.bytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                    }
                }.getOrNull()?.also { logoCache[url] = it }
            }
        }
    }
    val image = bitmap
    if (image != null) {
        Image(image.asImageBitmap(), name, modifier, contentScale = ContentScale.Fit)
    } else {
        Box(
            modifier.clip(RoundedCornerShape(6)).background(if (highlighted) RedPrimary else BgElevated),
            contentAlignment = Alignment.Center
        ) {
            Text(name.trim().take(1).uppercase(), color = TextPrimary, fontWeight = FontWeight.Bold, fontSize = 14.sp)
        }
    }
}
