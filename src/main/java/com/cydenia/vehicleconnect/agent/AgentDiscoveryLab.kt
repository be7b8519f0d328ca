/*
 * Implements DiscoveryLab for the laboratory screens from three sources: the package manager and
 * the Discovery app's own status provider, the controller's backend status, and a
 * controller-issued ticket that is passed along when the app is launched. local() runs on the IO
 * dispatcher and returns an empty DiscoveryLocal when the package is absent. remote() and open()
 * delegate to AgentController; on a null answer, remote() falls back to an all-null status and
 * open() returns false.
 */
package com.cydenia.vehicleconnect.agent

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.ComponentActivity
import com.cydenia.vehicleconnect.agent.lab.DiscoveryLab
import com.cydenia.vehicleconnect.agent.lab.DiscoveryLocal
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The laboratory's view of the Discovery app: what is installed here and what it reports, what
 * the backend received, and a ticket-carrying start of the app.
 */
class AgentDiscoveryLab(context: Context, private val controller: AgentController) : DiscoveryLab {
    /**
     * Held as the application context so this object does not keep the passed activity alive.
     */
    private val context = context.applicationContext

    override suspend fun local(): DiscoveryLocal = withContext(Dispatchers.IO) {
        val packageManager = context.packageManager
        val version = try {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(PACKAGE, 0).versionName ?: ""
        } catch (_: PackageManager.NameNotFoundException) {
            // A missing package ends local() early with a default DiscoveryLocal, skipping the
            // signature check and the provider query.
            return@withContext DiscoveryLocal()
        }
        // trusted is true only when the Discovery package is signed with the same certificate as
        // this app.
        val trusted = packageManager.checkSignatures(context.packageName, PACKAGE) == PackageManager.SIGNATURE_MATCH
        // The app reports its own status through its content provider; no answer leaves both null.
        val status = runCatching {
            // runCatching turns a provider that throws into null, and a null cursor or an empty
            // result also gives null; in every such case both status fields end up null.
            context.contentResolver.query(STATUS_URI, arrayOf(LAST_INVENTORY_AT, PENDING_BYTES), null, null, null)?.use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                // A column that is absent (index -1) or null in the row yields null for that field
                // alone, so one bad column does not void the other.
                val inventory = cursor.getColumnIndex(LAST_INVENTORY_AT).takeIf { it >= 0 && !cursor.isNull(it) }
                    ?.let { Instant.ofEpochMilli(cursor.getLong(it)) }
                val pending = cursor.getColumnIndex(PENDING_BYTES).takeIf { it >= 0 && !cursor.isNull(it) }?.let(cursor::getLong)
                inventory to pending
            }
        }.getOrNull()
        DiscoveryLocal(version, trusted, status?.first, status?.second)
    }

    override suspend fun remote() = controller.discoveryStatus() ?: DiscoveryRemoteStatus(null, null)

    override suspend fun open(activity: ComponentActivity): Boolean {
        // A missing ticket or a missing launch intent makes open return false without starting
        // anything.
        val ticket = controller.discoveryTicket() ?: return false
        val launch = activity.packageManager.getLaunchIntentForPackage(PACKAGE) ?: return false
        activity.startActivity(launch.putExtra(EXTRA_TICKET, ticket.value))
        return true
    }

    companion object {
        const val PACKAGE = "br.com.cydenia.jconnect.discovery"
        const val EXTRA_TICKET = "br.com.cydenia.jconnect.discovery.TICKET"
        const val LAST_INVENTORY_AT = "lastInventoryAt"
        const val PENDING_BYTES = "pendingBytes"
        val STATUS_URI: Uri = Uri.parse("content://$PACKAGE.status/summary")
    }
}
