/*
 * Reads a fixed set of vehicle properties through the Android Car API, reached entirely by
 * reflection, and packs them into an AndroidCarPublicSnapshot stamped with a capture time. collect
 * connects and asks the property manager which property ids and areas the vehicle lists. It then
 * walks ALLOWLIST in order, reading each listed id at its first area, and keeps a value only when
 * its status is available and its Spec normalizer returns non-null. Any failure outside the
 * per-property guards becomes an unavailable snapshot with a short reason, and the connection is
 * released on every path.
 */
package com.cydenia.vehicleconnect.agent

import android.content.Context
import java.time.Instant

class AndroidCarPublicDataCollector(private val context: Context) {
    /**
     * now is stamped on every snapshot, failure ones included, so callers can pass a fixed instant
     * to get repeatable output.
     */
    fun collect(now: Instant = Instant.now()): AndroidCarPublicSnapshot {
        // The car library is resolved by reflection, so devices without it get an unavailable snapshot.
        val carClass = runCatching { Class.forName("android.car.Car") }.getOrNull()
            ?: return AndroidCarPublicSnapshot(false, emptyList(), now, "Android Car indisponível")
        // Declared outside try so the finally block can disconnect whatever createCar returned.
        var car: Any? = null
        return try {
            // A static call, hence the null receiver; an exception thrown inside it arrives
            // wrapped in InvocationTargetException, and that simple name is what the catch
            // reports.
            car = carClass.getMethod("createCar", Context::class.java).invoke(null, context)
            val property = carClass.getMethod("getCarManager", String::class.java).invoke(car, "property")
                ?: return AndroidCarPublicSnapshot(false, emptyList(), now, "CarPropertyManager indisponível")
            val getList = property.javaClass.getMethod("getPropertyList")
            @Suppress("UNCHECKED_CAST")
            val configs = getList.invoke(property) as? List<Any?> ?: emptyList()
            // Maps each listed property id to its area ids; a config with no areas gets area 0,
            // and if an id is listed twice the later entry wins in toMap.
            val areas = configs.mapNotNull { config ->
                if (config == null) return@mapNotNull null
                // A missing method or a non-Int id drops just that config instead of failing the
                // whole collection.
                val id = runCatching { config.javaClass.getMethod("getPropertyId").invoke(config) as Int }.getOrNull()
                    ?: return@mapNotNull null
                val areaIds = runCatching { (config.javaClass.getMethod("getAreaIds").invoke(config) as IntArray).toList() }
                    .getOrDefault(emptyList())
                id to areaIds.ifEmpty { listOf(0) }
            }.toMap()
            // Looked up once with primitive int parameters, since getMethod matches exact
            // parameter types and boxed Integer would not find getProperty(int, int).
            val getProperty = property.javaClass.getMethod("getProperty", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
            // Fields come out in ALLOWLIST order; ids the vehicle did not list, failed reads and
            // null normalizer results are skipped silently.
            val fields = ALLOWLIST.mapNotNull { (propertyId, spec) ->
                val areaId = areas[propertyId]?.firstOrNull() ?: return@mapNotNull null
                val carProperty = runCatching { getProperty.invoke(property, propertyId, areaId) }.getOrNull() ?: return@mapNotNull null
                // If getStatus cannot be read, status is null, which also fails the availability
                // check.
                val status = runCatching { carProperty.javaClass.getMethod("getStatus").invoke(carProperty) as Int }.getOrNull()
                if (status != STATUS_AVAILABLE) return@mapNotNull null
                val raw = runCatching { carProperty.javaClass.getMethod("getValue").invoke(carProperty) }.getOrNull()
                spec.toField(raw)
            }
            // Available stays true even when no field survived, for example when the property list
            // was not a List.
            AndroidCarPublicSnapshot(true, fields, now)
        } catch (error: Throwable) {
            // Any other throwable, reflective lookup failures included, yields an unavailable
            // snapshot whose reason is the exception's simple class name cut to 80 characters.
            AndroidCarPublicSnapshot(false, emptyList(), now, error.javaClass.simpleName.take(80))
        } finally {
            // Runs on every exit path, including the early return for a missing property manager;
            // car stays null if createCar threw, and a failing disconnect is swallowed so it
            // cannot replace the snapshot being returned.
            car?.let { runCatching { carClass.getMethod("disconnect").invoke(it) } }
        }
    }

    /**
     * Describes how one property id becomes an output field: name, optional unit, capability
     * group, whether the value is static, and a normalizer.
     */
    private data class Spec(
        val field: String,
        val unit: String?,
        val capability: String,
        val static: Boolean = false,
        val normalize: (Any?) -> Any?,
    ) {
        /**
         * Returns null, dropping the field, whenever the normalizer rejects the raw value.
         */
        fun toField(raw: Any?): AndroidCarPublicField? =
            normalize(raw)?.let { AndroidCarPublicField(field, it, unit, capability, static) }
    }

    private companion object {
        const val STATUS_AVAILABLE = 0
        val booleanValue: (Any?) -> Boolean? = { it as? Boolean }
        val finiteDouble: (Any?) -> Double? = { (it as? Number)?.toDouble()?.takeIf(Double::isFinite) }
        /**
         * Matches single codes only; a non-numeric value or a combined code such as 0x3 falls to
         * unknown, so this never returns null and an available gear property always yields a
         * field.
         */
        val gear: (Any?) -> String? = {
            when ((it as? Number)?.toInt()) {
                0x1 -> "neutral"; 0x2 -> "reverse"; 0x4 -> "park"; 0x8 -> "drive"
                0x10 -> "first"; 0x20 -> "second"; 0x40 -> "third"; 0x80 -> "fourth"
                0x100 -> "fifth"; 0x200 -> "sixth"; 0x400 -> "seventh"; 0x800 -> "eighth"; 0x1000 -> "ninth"
                else -> "unknown"
            }
        }
        /**
         * Like gear, any value outside 1 to 5, or a non-number, becomes unknown rather than null.
         */
        val ignition: (Any?) -> String? = {
            when ((it as? Number)?.toInt()) { 1 -> "lock"; 2 -> "off"; 3 -> "acc"; 4 -> "on"; 5 -> "start"; else -> "unknown" }
        }
        /**
         * Trims to 160 characters and treats blank text as absent.
         */
        val text: (Any?) -> String? = { (it as? String)?.take(160)?.takeIf(String::isNotBlank) }
        /**
         * Number.toInt truncates fractions, so 2020.9 becomes 2020.
         */
        val integer: (Any?) -> Int? = { (it as? Number)?.toInt() }
        /**
         * Raw numbers are divided by 1000 and kept only within 0 to 1000 inclusive: 55000 gives
         * 55.0, while 2000000 or any negative value is dropped.
         */
        val liters: (Any?) -> Double? = { ((it as? Number)?.toDouble()?.div(1000.0))?.takeIf { value -> value in 0.0..1000.0 } }
        /**
         * Same scaling and range check as liters.
         */
        val kilowattHours: (Any?) -> Double? = { ((it as? Number)?.toDouble()?.div(1000.0))?.takeIf { value -> value in 0.0..1000.0 } }
        /**
         * Accepts an IntArray, array or list, skipping non-numeric elements; anything else gives
         * an empty list, which the list normalizers below treat as absent.
         */
        val numberList: (Any?) -> List<Int> = { raw ->
            when (raw) {
                is IntArray -> raw.toList()
                is Array<*> -> raw.mapNotNull { value -> (value as? Number)?.toInt() }
                is List<*> -> raw.mapNotNull { value -> (value as? Number)?.toInt() }
                else -> emptyList()
            }
        }
        /**
         * For [1, 5] this yields gasoline_unleaded,type_5.
         */
        val fuelTypes: (Any?) -> String? = {
            numberList(it).takeIf(List<Int>::isNotEmpty)?.joinToString(",") { value -> if (value == 1) "gasoline_unleaded" else "type_$value" }
        }
        val connectorTypes: (Any?) -> String? = {
            numberList(it).takeIf(List<Int>::isNotEmpty)?.joinToString(",") { value -> if (value == 1) "iec_type_1_ac" else "type_$value" }
        }
        /**
         * Only codes 1 and 4 have names; others become location_N, so 2 gives location_2.
         */
        val portLocationName: (Int) -> String = { value ->
            when (value) { 1 -> "front_left"; 4 -> "rear_left"; else -> "location_$value" }
        }
        val portLocation: (Any?) -> String? = {
            (it as? Number)?.toInt()?.let { value -> portLocationName(value) }
        }
        val portLocations: (Any?) -> String? = {
            numberList(it).takeIf(List<Int>::isNotEmpty)?.joinToString(",", transform = portLocationName)
        }
        /**
         * Unlike the other list normalizers it never returns null: [4500, 1800] gives 4500x1800,
         * and an empty or unreadable value gives not_reported.
         */
        val dimensions: (Any?) -> String? = { numberList(it).takeIf(List<Int>::isNotEmpty)?.joinToString("x") ?: "not_reported" }
        /**
         * Code 0x1 maps to row_1_left and any other number to area_N; non-numbers are dropped.
         */
        val driverSeat: (Any?) -> String? = { (it as? Number)?.toInt()?.let { value -> if (value == 0x1) "row_1_left" else "area_$value" } }

        // Vehicle property ids exported by the collector, with how each value is normalized.
        val ALLOWLIST = linkedMapOf<Int, Spec>(
            0x11100101 to Spec("vehicle.info.make", null, "vehicle.info.static", true, text),
            0x11100102 to Spec("vehicle.info.model", null, "vehicle.info.static", true, text),
            0x11400103 to Spec("vehicle.info.model_year", "year", "vehicle.info.static", true, integer),
            0x11410105 to Spec("vehicle.energy.fuel_type", null, "vehicle.energy.specification", true, fuelTypes),
            0x11600104 to Spec("vehicle.energy.fuel_capacity", "liter", "vehicle.energy.specification", true, liters),
            0x11600106 to Spec("vehicle.energy.ev_battery_capacity", "kWh", "vehicle.energy.specification", true, kilowattHours),
            0x11410107 to Spec("vehicle.energy.ev_connector_type", null, "vehicle.energy.specification", true, connectorTypes),
            0x11400108 to Spec("vehicle.energy.fuel_door_location", null, "vehicle.energy.specification", true, portLocation),
            0x11400109 to Spec("vehicle.energy.ev_port_location", null, "vehicle.energy.specification", true, portLocation),
            0x1141010C to Spec("vehicle.energy.ev_port_locations", null, "vehicle.energy.specification", true, portLocations),
            0x1141010B to Spec("vehicle.body.exterior_dimensions", "mm", "vehicle.body.specification", true, dimensions),
            0x1540010A to Spec("vehicle.driver.seat", null, "vehicle.driver.configuration", true, driverSeat),
            0x11400400 to Spec("vehicle.transmission.gear_selected", null, "vehicle.transmission.state", false, gear),
            0x11400401 to Spec("vehicle.transmission.gear_current", null, "vehicle.transmission.state", false, gear),
            0x11400409 to Spec("vehicle.ignition.state", null, "vehicle.power.state", false, ignition),
            0x11200402 to Spec("vehicle.parking_brake.on", null, "vehicle.chassis.parking_brake", false, booleanValue),
            0x11600703 to Spec("vehicle.environment.outside_temperature", "celsius", "vehicle.environment.state", false, finiteDouble),
            0x11200407 to Spec("vehicle.environment.night_mode", null, "vehicle.environment.state", false, booleanValue),
            0x11200308 to Spec("vehicle.energy.fuel_door_open", null, "vehicle.energy.ports", false, booleanValue),
            0x1120030A to Spec("vehicle.energy.charge_port_open", null, "vehicle.energy.ports", false, booleanValue),
            0x1120030B to Spec("vehicle.energy.charge_port_connected", null, "vehicle.energy.ports", false, booleanValue),
        )
    }
}
