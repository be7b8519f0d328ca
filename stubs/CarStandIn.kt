// Stand-in for the head unit's car service. Robolectric's android-all holds the android.car library
// (Car, CarPropertyManager, CarPropertyConfig, CarPropertyValue), but no car service answers it, so
// these Robolectric shadows (registered in robolectric.properties) give Car.createCar a connected
// car whose "property" manager reads one process-wide table of vehicle properties that a test or
// run fills (ShadowCarPropertyManager.set). Not part of the app: only what
// AndroidCarPublicDataCollector calls.
package com.cydenia.vehicleconnect.agent.stubs

import android.car.Car
import android.car.ICar
import android.car.hardware.CarPropertyConfig
import android.car.hardware.CarPropertyValue
import android.car.hardware.property.CarPropertyManager
import android.car.hardware.property.ICarProperty
import android.content.Context
import android.os.Handler
import com.android.car.internal.ICarBase
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = Car::class, isInAndroidSdk = false)
class ShadowCar {
    @Implementation
    protected fun __constructor__(context: Context?, service: ICar?, handler: Handler?) = Unit

    /** Only the property service is offered, as the collector asks for no other. */
    @Implementation
    fun getCarManager(serviceName: String): Any? = if (serviceName == Car.PROPERTY_SERVICE) CarPropertyManager(null, null) else null

    /** Nothing is held open, so there is nothing to release. */
    @Implementation
    fun disconnect() = Unit

    companion object {
        @JvmStatic
        @Implementation
        fun createCar(context: Context): Car = Car(context, null, null)
    }
}

@Implements(value = CarPropertyManager::class, isInAndroidSdk = false)
class ShadowCarPropertyManager {
    @Implementation
    protected fun __constructor__(car: ICarBase?, service: ICarProperty?) = Unit

    @Implementation
    fun getPropertyList(): List<CarPropertyConfig<*>> =
        properties.keys.groupBy({ it.first }, { it.second }).map { (id, areas) ->
            CarPropertyConfig.newBuilder(Any::class.java, id, if (areas == listOf(0)) 0 else 3).addAreas(areas.toIntArray()).build()
        }

    @Implementation
    fun <E> getProperty(propertyId: Int, areaId: Int): CarPropertyValue<E> {
        val (status, value) = properties[propertyId to areaId] ?: throw IllegalArgumentException("property $propertyId not in area $areaId")
        @Suppress("UNCHECKED_CAST")
        return CarPropertyValue(propertyId, areaId, status, System.nanoTime(), value as E)
    }

    companion object {
        private val properties = ConcurrentHashMap<Pair<Int, Int>, Pair<Int, Any>>()

        /** The vehicle reports [value] for [propertyId] (area 0: a global property) with [status]. */
        @JvmStatic
        fun set(propertyId: Int, value: Any, status: Int = CarPropertyValue.STATUS_AVAILABLE, areaId: Int = 0) {
            properties[propertyId to areaId] = status to value
        }

        @JvmStatic
        fun clear() = properties.clear()
    }
}
