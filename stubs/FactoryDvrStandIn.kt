// Stand-in for the head unit's factory DVR app (com.skyworthauto.dvrchery), another program. Not part
// of the app: installs the package with Robolectric's ShadowPackageManager, with its LiveViewActivity
// (exported and enabled, or not) and, if asked, a launcher activity.
package com.cydenia.vehicleconnect.agent.stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import org.robolectric.Shadows.shadowOf

object FactoryDvrStandIn {
    const val PACKAGE = "com.skyworthauto.dvrchery"
    val LIVE_VIEW = ComponentName(PACKAGE, "$PACKAGE.ui.LiveViewActivity")
    val LAUNCHER = ComponentName(PACKAGE, "$PACKAGE.ui.MainActivity")

    fun install(app: Application, liveViewOpen: Boolean, launcher: Boolean) {
        val packageManager = shadowOf(app.packageManager)
        val activities = listOfNotNull(
            ActivityInfo().apply { packageName = PACKAGE; name = LIVE_VIEW.className; exported = liveViewOpen; enabled = liveViewOpen },
            if (launcher) ActivityInfo().apply { packageName = PACKAGE; name = LAUNCHER.className; exported = true } else null,
        )
        packageManager.installPackage(PackageInfo().apply { packageName = PACKAGE })
        activities.forEach { packageManager.addOrUpdateActivity(it) }
        if (launcher) {
            packageManager.addIntentFilterForActivity(LAUNCHER, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }
}
