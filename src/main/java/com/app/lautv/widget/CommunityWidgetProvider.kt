/*
 * Builds a home-screen widget whose header opens the app's main screen and whose four buttons each
 * open a fixed web address in a viewer app. On every update broadcast the provider rebuilds one
 * RemoteViews per widget instance, attaches a PendingIntent to each clickable view, and pushes the
 * result to AppWidgetManager. No state is kept between updates; each call recreates every binding
 * from the constants.
 */
package com.app.lautv.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import com.app.lautv.MainActivity
import com.app.lautv.R

/**
 * 👥 Widget Cộng Đồng
 *
 * 📖 MỤC ĐÍCH:
 * Cung cấp shortcut nhanh để vào cộng đồng.
 *
 * 🎛️ TÍNH NĂNG:
 * - Nút Admin
 * - Nút Group
 * - Nút Website
 * - Nút Donate / Ủng hộ
 * - Tap vào tiêu đề → Mở app
 */
class CommunityWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Each instance gets its own full rebuild, and an empty array does nothing.
        for (widgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, widgetId)
        }
    }

    companion object {

        // ─────────────────────────────────────────────────────────────────────
        // 🔗 URLs CỘNG ĐỒNG
        // ─────────────────────────────────────────────────────────────────────
        internal const val URL_GROUP   = "https://community.example/join"
        internal const val URL_ADMIN   = "https://community.example/join"
        internal const val URL_WEB     = "https://community.example/join"
        internal const val URL_DONATE  = "https://community.example/join"

        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            // Bindings go into a fresh RemoteViews, so any click target not set below has no
            // action after this update.
            val views = RemoteViews(context.packageName, R.layout.widget_community)

            // ─── Tap header → Mở app ─────────────────────────────────────
            val openAppIntent = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is needed because a widget click starts the activity from outside any
                // activity, and CLEAR_TOP finishes activities above an existing MainActivity
                // instead of stacking a new one.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Request codes 100 to 104 differ per button, so the system keeps five separate
            // PendingIntents and FLAG_UPDATE_CURRENT on one never overwrites another's Intent,
            // even where the Intents match; FLAG_IMMUTABLE stops the launcher from altering them.
            val openAppPendingIntent = PendingIntent.getActivity(
                context, 100, openAppIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_header, openAppPendingIntent)

            // ─── Nút Group ────────────────────────────────────────────────
            val groupIntent = Intent(Intent.ACTION_VIEW, Uri.parse(URL_GROUP)).apply {
                // With no component set, ACTION_VIEW on the URL is resolved to whichever installed
                // app handles that address.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            views.setOnClickPendingIntent(
                R.id.btn_group,
                PendingIntent.getActivity(
                    context, 102, groupIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )

            // ─── Nút Admin ────────────────────────────────────────────────
            val adminIntent = Intent(Intent.ACTION_VIEW, Uri.parse(URL_ADMIN)).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            views.setOnClickPendingIntent(
                R.id.btn_admin,
                PendingIntent.getActivity(
                    context, 101, adminIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )

            // ─── Nút Website ──────────────────────────────────────────────
            val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(URL_WEB)).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            views.setOnClickPendingIntent(
                R.id.btn_web,
                PendingIntent.getActivity(
                    context, 103, webIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )

            // ─── Nút Donate ───────────────────────────────────────────────
            val donateIntent = Intent(Intent.ACTION_VIEW, Uri.parse(URL_DONATE)).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            views.setOnClickPendingIntent(
                R.id.btn_donate,
                PendingIntent.getActivity(
                    context, 104, donateIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )

            // Nothing changes on the widget until this call hands the finished views to the
            // manager for this id.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
