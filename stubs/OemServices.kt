// Stand-ins for the head unit's OEM binder services (CarInfo, CarLan and the TSP platform), which
// are other programs on the car. Not part of the app: plain binders that answer the descriptor and
// the transactions OemIntegrationCollector sends, registered with Robolectric's bindService hook
// under the collector's component names. A service left out is declared unbindable, as Android's
// bindService refuses a service that is not there.
package com.cydenia.vehicleconnect.agent.stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf

object OemServices {
    const val IVDBUS = "com.desaysv.ivi.vdb.IVDBus"
    const val TSP = "com.chery.auto.tsp.sdk.manager.ITspManager"
    val CAR_INFO = ComponentName("com.desaysv.ivi.vds.carinfo", "com.desaysv.ivi.vds.carinfo.service.CarInfoService")
    val CAR_LAN = ComponentName("com.desaysv.ivi.vds.carlan", "com.desaysv.ivi.vds.carlan.service.CarLanService")
    val TSP_SERVICE = ComponentName("com.chery.auto.tsp.service", "com.chery.auto.tsp.service.platform.service.TspPlatformService")

    /** A binder that only names its interface. */
    open class Service(private val descriptor: String) : Binder() {
        override fun getInterfaceDescriptor(): String = descriptor
    }

    /** CarLan: transaction 1 takes an event request and answers the event with a "status" bundle. */
    class CarLan(private val status: Int?, descriptor: String = IVDBUS) : Service(descriptor) {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code != 1 || reply == null) return super.onTransact(code, data, reply, flags)
            data.enforceInterface(IVDBUS)
            data.readInt()
            val eventId = data.readInt()
            reply.writeNoException()
            reply.writeInt(1)
            reply.writeInt(eventId)
            reply.writeBundle(Bundle().apply { status?.let { putInt("status", it) } })
            reply.writeInt(0)
            reply.writeLong(SystemClock.elapsedRealtime())
            return true
        }
    }

    /** TSP: transaction 1 answers the country code, transaction 2 the regional manager's binder. */
    class Tsp(private val countryCode: Int, private val regional: IBinder?, descriptor: String = TSP) : Service(descriptor) {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (reply == null || code !in 1..2) return super.onTransact(code, data, reply, flags)
            data.enforceInterface(TSP)
            reply.writeNoException()
            if (code == 1) reply.writeInt(countryCode) else reply.writeStrongBinder(regional)
            return true
        }
    }

    /** Runs [services] under their components; a null one is not running on this head unit. */
    fun register(app: Application, carInfo: IBinder?, carLan: IBinder?, tsp: IBinder?) {
        mapOf(CAR_INFO to carInfo, CAR_LAN to carLan, TSP_SERVICE to tsp).forEach { (component, binder) ->
            if (binder == null) shadowOf(app).declareComponentUnbindable(component)
            else shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(component), component, binder)
        }
    }
}
