package com.cydenia.vehicleconnect.agent

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import androidx.test.core.app.ApplicationProvider
import com.cydenia.vehicleconnect.agent.ComposeTestKit.allTexts
import com.cydenia.vehicleconnect.agent.ComposeTestKit.click
import com.cydenia.vehicleconnect.agent.Screens.save
import com.cydenia.vehicleconnect.agent.Screens.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
class LocalToolsActivityTest {
    @Test
    fun listsALaunchableAppAndOpensIt() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val maps = ComponentName("com.example.maps", "com.example.maps.MainActivity")
        val packageManager = shadowOf(context.packageManager)
        packageManager.addOrUpdateActivity(ActivityInfo().apply {
            packageName = maps.packageName
            name = maps.className
            nonLocalizedLabel = "Mapas"
            exported = true
            enabled = true
            applicationInfo = ApplicationInfo().apply { packageName = maps.packageName; enabled = true }
        })
        packageManager.addIntentFilterForActivity(
            maps,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        Robolectric.buildActivity(LocalToolsActivity::class.java, LocalToolsActivity.intent(context, false)).setup().use {
            waitFor("Mapas")
            assertTrue("Central" in allTexts())
            save("local-tools.png")
            click("Mapas")
            assertEquals(maps, shadowOf(it.get()).nextStartedActivity.component)
        }
    }
}
