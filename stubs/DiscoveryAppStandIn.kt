// Stand-in for the Discovery app (br.com.cydenia.jconnect.discovery), another program on the head
// unit. Not part of the app: installs the package (version, signature, launcher activity) with
// Robolectric's ShadowPackageManager and, when it answers, serves its status provider with the
// last inventory time and pending bytes that a test or run sets.
package com.cydenia.vehicleconnect.agent.stubs

import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DiscoveryAppStandIn : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(arrayOf("lastInventoryAt", "pendingBytes")).apply { addRow(arrayOf<Any?>(lastInventoryAt, pendingBytes)) }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        const val PACKAGE = "br.com.cydenia.jconnect.discovery"
        var lastInventoryAt: Long? = null
        var pendingBytes: Long? = null

        /** Installs the app signed with [signature]; [answering] registers its status provider. */
        fun install(app: Application, versionName: String, signature: Signature, answering: Boolean = true) {
            val packageManager = shadowOf(app.packageManager)
            packageManager.installPackage(PackageInfo().apply {
                packageName = PACKAGE
                this.versionName = versionName
                @Suppress("DEPRECATION")
                signatures = arrayOf(signature)
            })
            val main = ComponentName(PACKAGE, "$PACKAGE.MainActivity")
            packageManager.addOrUpdateActivity(ActivityInfo().apply { packageName = PACKAGE; name = main.className; exported = true })
            packageManager.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            if (answering) {
                Robolectric.buildContentProvider(DiscoveryAppStandIn::class.java).create(ProviderInfo().apply { authority = "$PACKAGE.status" })
            }
        }
    }
}
