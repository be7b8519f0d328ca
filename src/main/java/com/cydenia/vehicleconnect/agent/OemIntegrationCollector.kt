/*
 * Gathers a snapshot of the head unit's vendor integrations by binding, one after another, to
 * three vendor services, checking each binder's interface descriptor and, for two of them, running
 * raw Binder transactions. Each bind becomes a BindResult through bindOnce, which waits on the
 * service callbacks inside a timeout and unbinds once a result exists. Package versions come from
 * PackageManager separately. collect then turns the three results and the version map into flat
 * fields and capability records. The T-Box connection is always published as unavailable, whatever
 * the read returns.
 */
package com.cydenia.vehicleconnect.agent

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.DeadObjectException
import android.os.IBinder
import android.os.Parcel
import android.os.SystemClock

import br.com.cydenia.jconnect.protocol.BoundedReadExecutor
import br.com.cydenia.jconnect.protocol.TboxStatus

import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

// Binder transactions use OEM platform descriptors on the head unit. They are
// not public Android SDK APIs. Each service connection is unbound as soon as
// a result is available.
private const val CAR_INFO_PACKAGE = "com.desaysv.ivi.vds.carinfo"

private const val CAR_INFO_COMPONENT = "com.desaysv.ivi.vds.carinfo/com.desaysv.ivi.vds.carinfo.service.CarInfoService"

private const val CAR_LAN_PACKAGE = "com.desaysv.ivi.vds.carlan"

private const val CAR_LAN_COMPONENT = "com.desaysv.ivi.vds.carlan/com.desaysv.ivi.vds.carlan.service.CarLanService"

private const val TSP_PACKAGE = "com.chery.auto.tsp.service"

private const val TSP_COMPONENT = "com.chery.auto.tsp.service/com.chery.auto.tsp.service.platform.service.TspPlatformService"

private const val TBOX_INFO_PACKAGE = "com.desaysv.tboxinfo"

private const val SVTSP_PACKAGE = "com.desaysv.tsp"

private const val IVDBUS_DESCRIPTOR = "com.desaysv.ivi.vdb.IVDBus"

private const val TSP_DESCRIPTOR = "com.chery.auto.tsp.sdk.manager.ITspManager"

private const val TBOX_CONNECT_STATUS = 0x000B_0001

private const val BRAZIL_COUNTRY_CODE = 9

/**
 * Applies to each bindOnce call separately and covers both the bind and the read, so collect can
 * wait about three times this value in total.
 */
private const val BIND_TIMEOUT_MS = 2_500L

private val PACKAGES = listOf(
    CAR_INFO_PACKAGE,
    CAR_LAN_PACKAGE,
    TSP_PACKAGE,
    TBOX_INFO_PACKAGE,
    SVTSP_PACKAGE,
)

/**
 * linkedMapOf keeps insertion order, so package version fields are emitted in this order. The keys
 * match PACKAGES, which lets packageFields use getValue without a missing key.
 */
private val PACKAGE_FIELDS = linkedMapOf(
    CAR_INFO_PACKAGE to "vehicle.oem.package.carinfo.version",
    CAR_LAN_PACKAGE to "vehicle.oem.package.carlan.version",
    TSP_PACKAGE to "vehicle.oem.package.tsp_platform.version",
    TBOX_INFO_PACKAGE to "vehicle.oem.package.tboxinfo.version",
    SVTSP_PACKAGE to "vehicle.oem.package.svtsp.version",
)

internal class OemIntegrationCollector(private val context: Context) {
    // The binds run one after another, not in parallel, and each one ends in a BindResult rather
    // than an exception. A component string that cannot be parsed still throws out of bindOnce.
    suspend fun collect(now: Instant): OemIntegrationSnapshot {
        val carInfo = bindOnce(CAR_INFO_COMPONENT, IVDBUS_DESCRIPTOR)
        val carLan = bindOnce(CAR_LAN_COMPONENT, IVDBUS_DESCRIPTOR, ::readTboxConnection)
        val tsp = bindOnce(TSP_COMPONENT, TSP_DESCRIPTOR, ::readTsp)
        val packageVersions = packageVersions()
        val fields = buildList {
            // A result that bound but whose read set an error is still reported as "available",
            // because toBindResult always sets bound to true.
            fun status(capability: String, field: String, result: BindResult) = add(
                OemIntegrationField(field, if (result.bound) "available" else if (result.error == null) "unavailable" else "error", capability, "oem", false),
            )
            status("vehicle.oem.carinfo", "vehicle.oem.carinfo.status", carInfo)
            carInfo.descriptor?.let { add(OemIntegrationField("vehicle.oem.carinfo.descriptor", it, "vehicle.oem.carinfo", "oem", true)) }
            status("vehicle.oem.carlan", "vehicle.oem.carlan.status", carLan)
            carLan.descriptor?.let { add(OemIntegrationField("vehicle.oem.carlan.descriptor", it, "vehicle.oem.carlan", "oem", true)) }
            status("vehicle.oem.tsp", "vehicle.oem.tsp.status", tsp)
            tsp.descriptor?.let { add(OemIntegrationField("vehicle.oem.tsp.descriptor", it, "vehicle.oem.tsp", "oem", true)) }
            tsp.countryCode?.let {
                add(OemIntegrationField("vehicle.oem.tsp.country_code", it, "vehicle.oem.tsp", "oem", false))
                // The region is derived from the country code only. For example, 9 gives "brazil"
                // and any other value, such as 4, gives "other".
                add(OemIntegrationField("vehicle.oem.tsp.region", if (it == BRAZIL_COUNTRY_CODE) "brazil" else "other", "vehicle.oem.tsp", "oem", false))
            }
            tsp.regionalDescriptor?.let { add(OemIntegrationField("vehicle.oem.tsp.regional_descriptor", it, "vehicle.oem.tsp", "oem", true)) }
            // This field is fixed to "unavailable". carLan.tboxConnectionRaw never reaches the
            // fields, and the matching capability carries only carLan.error or
            // "unverified_semantics".
            add(OemIntegrationField("vehicle.tbox.connection_status", "unavailable", "vehicle.tbox.connection", "oem", false))

            addAll(packageFields(packageVersions))
        }
        return OemIntegrationSnapshot(
            fields = fields,
            capabilities = listOf(
                carInfo.toCapability("vehicle.oem.carinfo", packageVersions[CAR_INFO_PACKAGE]),
                carLan.toCapability("vehicle.oem.carlan", packageVersions[CAR_LAN_PACKAGE]),
                tsp.toCapability("vehicle.oem.tsp", packageVersions[TSP_PACKAGE]),
                OemCapability("vehicle.oem.package_inventory", "available", "android_sdk", "R0"),
                OemCapability("vehicle.tbox.connection", "temporarily_unavailable", "oem", "R1", carLan.error ?: "unverified_semantics", packageVersions[TBOX_INFO_PACKAGE]),
            ),
            sampledAt = now,
        )
    }

    // The firmware value is the package version string, which may be "not_installed". The error is
    // passed through even when bound is true.
    private fun BindResult.toCapability(name: String, firmware: String?) = OemCapability(
        name,
        if (bound) "available" else "temporarily_unavailable",
        "oem",
        "R1",
        error,
        firmware,
    )

    // A missing package throws NameNotFoundException, which runCatching turns into null. A null,
    // blank or failed lookup becomes "not_installed", and longer names are cut to 120 characters.
    // Every entry of PACKAGES gets a value.
    private fun packageVersions() = PACKAGES.associateWith { pkg ->
        runCatching {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(pkg, 0).versionName
        }.getOrNull()?.take(120)?.takeIf { it.isNotBlank() } ?: "not_installed"
    }

    private fun packageFields(versions: Map<String, String>) = PACKAGE_FIELDS.map { (packageName, field) ->
        OemIntegrationField(field, versions.getValue(packageName), "vehicle.oem.package_inventory", "android_sdk", true)
    }

    private suspend fun bindOnce(
        component: String,
        expectedDescriptor: String,
        read: ((IBinder) -> BinderRead)? = null,
    ): BindResult = withTimeoutOrNull(BIND_TIMEOUT_MS) {
        // A malformed component constant throws here, out of collect, instead of becoming a
        // BindResult.
        val target = requireNotNull(ComponentName.unflattenFromString(component))
        suspendCancellableCoroutine { continuation ->
            val registered = AtomicBoolean(false)
            // registered guards unbindService so it runs at most once. completed guards resume so
            // only the first outcome among the callbacks, the bind failure and cancellation is
            // delivered.
            val completed = AtomicBoolean(false)
            val connection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName, service: IBinder) {
                    // The read runs on the bounded OEM-IPC worker; a rejected
                    // submission finishes as a timeout.
                    val submitted = BoundedReadExecutor.submit {
                        // Skips the Binder calls when the timeout or a cancellation has already
                        // ended the wait.
                        if (!continuation.isActive) return@submit
                        val result = runCatching {
                            val descriptor = service.interfaceDescriptor
                            // The descriptor check comes before any read, so a transaction is only
                            // sent to a binder that reports the expected interface. Without a read
                            // function, a matching descriptor alone gives a bound result.
                            if (descriptor != expectedDescriptor) BindResult(false, descriptor, null, null, null, "descriptor_mismatch") else read?.invoke(service)?.toBindResult(descriptor)
                                ?: BindResult(true, descriptor, null, null, null, null)
                        }.getOrElse { BindResult(false, null, null, null, null, it.safeError()) }
                        finish(result)
                    }
                    // A rejected submission never runs the read, so it is finished straight away
                    // as a timeout.
                    if (!submitted) finish(BindResult(false, null, null, null, null, "timeout"))
                }
                // A disconnect does not finish the wait. The result then comes from another
                // callback or the timeout.
                override fun onServiceDisconnected(name: ComponentName) = Unit
                override fun onNullBinding(name: ComponentName) = finish(BindResult(false, null, null, null, null, "null_binding"))
                override fun onBindingDied(name: ComponentName) = finish(BindResult(false, null, null, null, null, "binding_died"))
                fun finish(result: BindResult) {
                    // Unbinds before resuming, so the connection is released even when the caller
                    // has already stopped waiting.
                    if (registered.getAndSet(false)) runCatching { context.unbindService(this) }
                    if (completed.compareAndSet(false, true) && continuation.isActive) continuation.resume(result)
                }
            }
            val bound = try {
                // Flag 0 omits BIND_AUTO_CREATE, so this call does not create the service. A false
                // return is reported as "service_not_running".
                context.bindService(Intent().setComponent(target), connection, 0)
            } catch (error: Throwable) {
                // This path resumes without setting completed. The isActive check below then stops
                // a second resume.
                if (continuation.isActive) continuation.resume(BindResult(false, null, null, null, null, error.safeError()))
                false
            }
            registered.set(bound)
            if (!bound && completed.compareAndSet(false, true) && continuation.isActive) {
                continuation.resume(BindResult(false, null, null, null, null, "service_not_running"))
            }
            // withTimeoutOrNull cancels this suspension at the deadline. Marking it completed
            // makes late callbacks no-ops, and the bind is released if it was registered.
            continuation.invokeOnCancellation {
                completed.set(true)
                if (registered.getAndSet(false)) runCatching { context.unbindService(connection) }
            }
        }
    } ?: BindResult(false, null, null, null, null, "timeout")

    // Writes the request in a fixed order: interface token, an int 1, the status id, an empty
    // Bundle, an int 0 and the elapsed-realtime clock. It then reads the reply in the order the
    // service returns it.
    private fun readTboxConnection(binder: IBinder): BinderRead {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(IVDBUS_DESCRIPTOR)
            data.writeInt(1)
            data.writeInt(TBOX_CONNECT_STATUS)
            data.writeBundle(Bundle())
            data.writeInt(0)
            data.writeLong(SystemClock.elapsedRealtime())
            val handled = binder.transact(1, data, reply, 0)
            if (!handled) return BinderRead(error = "transaction_unhandled")
            // Rethrows any exception sent back by the remote side. The runCatching in bindOnce
            // turns it into an error code.
            reply.readException()
            // A leading zero int means the reply carries no event, so nothing after it is read.
            if (reply.readInt() == 0) return BinderRead(error = "event_missing")
            val eventId = reply.readInt()
            val bundle = reply.readBundle(javaClass.classLoader) ?: return BinderRead(error = "bundle_missing")
            reply.readInt() // returnCode
            reply.readLong() // timestamp
            val status = TboxStatus.decode(eventId, bundle.containsKey("status"), bundle.get("status"))
            // The connection status semantics are unverified; the raw value is
            // kept locally and only a temporary status is published.
            return BinderRead(tboxConnectionRaw = status.value, error = status.error)
        } finally {
            // Both parcels are recycled on every exit, including the early returns and thrown
            // exceptions.
            data.recycle()
            reply.recycle()
        }
    }

    private fun readTsp(binder: IBinder): BinderRead {
        // Code 1 returns the country as an int. An unhandled transaction gives null, which is
        // reported as "call_unavailable".
        val country = transact(binder, TSP_DESCRIPTOR, 1) { it.readInt() }
            ?: return BinderRead(error = "call_unavailable")
        // Code 2 is only sent for the BRAZIL_COUNTRY_CODE country. It returns a binder whose
        // descriptor is cut to 160 characters, and a null binder gives no descriptor.
        val descriptor = if (country == BRAZIL_COUNTRY_CODE) transact(binder, TSP_DESCRIPTOR, 2) {
            it.readStrongBinder()?.interfaceDescriptor?.take(160)
        } else null
        return BinderRead(countryCode = country, regionalDescriptor = descriptor)
    }

    // Sends only the interface token as the request. It returns null when the service does not
    // handle the code, and otherwise whatever read takes from the reply after the exception
    // header.
    private fun <T> transact(binder: IBinder, descriptor: String, code: Int, read: (Parcel) -> T?): T? {
        val data = Parcel.obtain(); val reply = Parcel.obtain()
        return try {
            data.writeInterfaceToken(descriptor)
            if (!binder.transact(code, data, reply, 0)) null else {
                reply.readException(); read(reply)
            }
        } finally { data.recycle(); reply.recycle() }
    }

    // When bound is false, descriptor holds only the mismatched value from a descriptor check.
    // error may be set even when bound is true.
    private data class BindResult(val bound: Boolean, val descriptor: String?, val countryCode: Int? = null, val regionalDescriptor: String? = null, val tboxConnectionRaw: Long? = null, val error: String? = null)
    private data class BinderRead(val countryCode: Int? = null, val regionalDescriptor: String? = null, val tboxConnectionRaw: Long? = null, val error: String? = null) {
        fun toBindResult(descriptor: String) = BindResult(true, descriptor, countryCode, regionalDescriptor, tboxConnectionRaw, error)
    }

    // Maps a throwable to one of three fixed codes, so no exception message or type name is
    // carried into the snapshot.
    private fun Throwable.safeError() = when (this) {
        is SecurityException -> "security_blocked"
        is DeadObjectException -> "binder_died"
        else -> "runtime_failure"
    }
}
