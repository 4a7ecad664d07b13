/*
 * Places a CommunityWidgetProvider widget with Robolectric's widget manager and clicks its views.
 * The header must start MainActivity, and each of the four buttons must start a view intent for
 * the same community link.
 */
package com.app.lautv.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.app.lautv.MainActivity
import com.app.lautv.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CommunityWidgetProviderTest {
    @Test
    fun onUpdateBindsTheHeaderAndTheFourButtons() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        // Creating the widget runs the provider's update for the new id. getViewFor then returns
        // the inflated layout with those bindings applied.
        val id = manager.createWidget(CommunityWidgetProvider::class.java, R.layout.widget_community)
        val view = manager.getViewFor(id)

        // Clicking fires the view's pending intent. The shadow application records the activity
        // start, and nextStartedActivity takes it off that queue.
        fun clicked(viewId: Int): Intent {
            view.findViewById<View>(viewId).performClick()
            return shadowOf(app).nextStartedActivity
        }
        assertEquals(MainActivity::class.java.name, clicked(R.id.widget_header).component?.className)
        for (button in listOf(R.id.btn_group, R.id.btn_admin, R.id.btn_web, R.id.btn_donate)) {
            val intent = clicked(button)
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("https://community.example/join", intent.dataString)
        }
    }
}
