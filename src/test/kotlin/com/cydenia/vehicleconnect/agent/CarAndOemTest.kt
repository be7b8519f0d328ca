/*
 * Robolectric tests that seed fake car properties and fake OEM service bindings, then check what
 * the agent makes of them. They cover normalized telemetry and its batching, leaving static fields
 * out of a later publish, an unavailable snapshot without android.car, OEM capabilities with their
 * reasons, the OEM runtime's cache and circuit, the laboratory gear and ignition rules, and the
 * settings diagnostics screen. The property store, the OEM registrations, the stub backend and
 * process-wide state are shared, so stop() tears them down after each test. parkedCar and
 * oemServices seed inputs before anything collects, and onWorker runs suspending collection off
 * the main thread.
 */
package com.cydenia.vehicleconnect.agent

import android.app.Application
import android.car.hardware.CarPropertyValue
import com.cydenia.vehicleconnect.agent.stubs.ShadowCarPropertyManager as CarPropertyManager
import android.content.Context
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import com.cydenia.vehicleconnect.agent.Backend.call
import com.cydenia.vehicleconnect.agent.Backend.pairVehicle
import com.cydenia.vehicleconnect.agent.ComposeTestKit.allTexts
import com.cydenia.vehicleconnect.agent.ComposeTestKit.click
import com.cydenia.vehicleconnect.agent.ComposeTestKit.idle
import com.cydenia.vehicleconnect.agent.Screens.save
import com.cydenia.vehicleconnect.agent.Screens.until
import com.cydenia.vehicleconnect.agent.Screens.waitFor
import com.cydenia.vehicleconnect.agent.lab.LabGear
import com.cydenia.vehicleconnect.agent.lab.LabIgnition
import com.cydenia.vehicleconnect.agent.lab.labGear
import com.cydenia.vehicleconnect.agent.lab.labIgnition
import com.cydenia.vehicleconnect.agent.stubs.JConnectBackend
import com.cydenia.vehicleconnect.agent.stubs.OemServices
import java.time.Instant
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics and the fixed qualifiers give every test, including the screen opened in the
 * diagnostics test, the same rendering mode and a landscape 1024x768 mdpi size.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
class CarAndOemTest {
    /**
     * Application context shared by the collectors, the controller, the OEM registrations and the
     * package-manager shadow.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Set only by tests that start the stub backend; the others leave it null and stop() skips it
     * through the safe call.
     */
    private var backend: JConnectBackend? = null

    @After
    fun stop() {
        backend?.stop()
        CarPropertyManager.clear()
        // Runs last, after the backend is stopped and the properties are cleared, so the next test
        // begins without in-memory state from this one.
        TestAgentApplication.restartProcess()
    }

    /** A parked car with its specification, as its properties report it. */
    private fun parkedCar() {
        // Each entry is stored with the default status, so all of these read as available; the
        // values mix strings, ints, int arrays and booleans, so the collector meets each kind.
        mapOf<Int, Any>(
            0x11100101 to "JAECOO", 0x11100102 to "J7", 0x11400103 to 2025,
            0x11410105 to intArrayOf(1, 9), 0x11600104 to 55_000, 0x11600106 to 18_300,
            0x11410107 to intArrayOf(1), 0x11400108 to 1, 0x11400109 to 4, 0x1141010C to intArrayOf(1, 4),
            0x1141010B to intArrayOf(4500, 1800), 0x1540010A to 1,
            0x11400400 to 4, 0x11400401 to 0x40, 0x11400409 to 4, 0x11200402 to true, 0x11200407 to false,
            0x11200308 to false, 0x1120030A to false, 0x1120030B to false,
        ).forEach { (id, value) -> CarPropertyManager.set(id, value) }
        // Set apart with an unavailable status, so the collector meets a property that exists but
        // has no usable reading.
        CarPropertyManager.set(0x11600703, 24.5f, status = CarPropertyValue.STATUS_UNAVAILABLE)
    }

    private fun oemServices() {
        // Positions are carinfo, carlan and tsp, in that order; the number given to Tsp is what
        // the OEM test reads back as vehicle.oem.tsp.country_code.
        OemServices.register(app, OemServices.Service(OemServices.IVDBUS), OemServices.CarLan(1),
            OemServices.Tsp(9, OemServices.Service("com.chery.auto.tsp.sdk.manager.IRegionalManager")))
        // Only this package is installed, so its versionName is reported for carinfo, while the
        // tsp platform package comes back as not_installed.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.desaysv.ivi.vds.carinfo"; versionName = "3.1.0" })
    }

    /** Runs [block] on a worker while the main looper turns, as bind callbacks arrive there. */
    private fun <T> onWorker(block: suspend () -> T): T {
        // Stays null until the worker ends; runCatching turns a thrown exception into a Result, so
        // the exception is rethrown on the test thread instead of ending with the worker.
        var result: Result<T>? = null
        thread { result = runCatching { runBlocking { block() } } }
        // Polling instead of joining keeps the test thread free to turn the main looper, which the
        // bind callbacks need; the wait is bounded at 20 000 ms.
        until("worker done", 20_000) { result != null }
        return result!!.getOrThrow()
    }

    @Test
    fun runtimeTelemetryCarriesTheNormalizedCarReadings() {
        parkedCar()
        backend = Backend.start()
        val controller = AgentController.get(app)
        val vehicleId = pairVehicle(controller)
        // Set before the service starts, so it runs with car reads enabled and a 30 s telemetry
        // interval from the outset.
        call("PUT", "/stub/vehicles/$vehicleId/config", JSONObject().put("androidCarPublicReadsEnabled", true).put("telemetryIntervalSeconds", 30))
        val service = Robolectric.buildService(AgentRuntimeService::class.java).create().startCommand(0, 1)
        try {
            // Waits for the first batch only; idle() then lets the runtime send the remaining
            // batch, which the batch count of 2 below depends on.
            until("published") { call("GET", "/stub/vehicles/$vehicleId/published").getInt("telemetryBatches") > 0 }
            idle()
            val published = call("GET", "/stub/vehicles/$vehicleId/published")
            val samples = published.getJSONArray("samples").let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
            // Keyed by field name; if a field appeared twice, only its last value would be kept.
            val values = samples.associate { it.getString("field") to it.get("value") }
            assertEquals("park", values["vehicle.transmission.gear_selected"])
            assertEquals("third", values["vehicle.transmission.gear_current"])
            assertEquals("on", values["vehicle.ignition.state"])
            // Read through Number because JSON may give an Integer or a Double for the same
            // reading.
            assertEquals(55.0, (values["vehicle.energy.fuel_capacity"] as Number).toDouble(), 0.0)
            assertEquals(18.3, (values["vehicle.energy.ev_battery_capacity"] as Number).toDouble(), 0.0)
            assertEquals("gasoline_unleaded,type_9", values["vehicle.energy.fuel_type"])
            assertEquals("front_left,rear_left", values["vehicle.energy.ev_port_locations"])
            assertEquals("4500x1800", values["vehicle.body.exterior_dimensions"])
            assertEquals("row_1_left", values["vehicle.driver.seat"])
            // A reading the car does not make available must produce no sample at all, not a
            // sample with a null value.
            assertFalse("vehicle.environment.outside_temperature" in values)
            // 4 Android and 20 car samples: a batch of 16, then one of 8.
            assertEquals(24, samples.size)
            assertEquals(2, published.getInt("telemetryBatches"))
            // The controller's model also holds the car snapshot the runtime collected, marked
            // available.
            assertTrue(controller.models.value.carSnapshot!!.available)
        } finally {
            // Destroyed in finally, so a failed assertion does not leave the service running into
            // stop().
            service.destroy()
        }
    }

    @Test
    fun staticCarFieldsAreLeftOutOfALaterPublish() {
        parkedCar()
        backend = Backend.start()
        val api = AgentApi(BuildConfig.JCONNECT_API_BASE_URL)
        val session = Backend.session(api)
        val car = AndroidCarPublicDataCollector(app).collect()
        // Publishes through AgentApi directly, without the runtime service; with includeStatic
        // false, changing readings such as the selected gear are sent, while make, capacities and
        // dimensions are dropped.
        api.publishTelemetry(session, AndroidPublicDataCollector(app).collect(), car, null, includeStatic = false)
        // The samples array is checked as one JSON string, so each assertion is a substring search
        // over all field names.
        val fields = call("GET", "/stub/vehicles/${session.vehicleId}/published").getJSONArray("samples").toString()
        assertTrue(fields.contains("vehicle.transmission.gear_selected"))
        assertFalse(listOf("vehicle.info.make", "vehicle.energy.fuel_capacity", "vehicle.body.exterior_dimensions").any { it in fields })
    }

    @Test
    fun withoutTheCarLibraryTheSnapshotIsUnavailable() {
        // The loader the test classes came from; the custom loader delegates to it for everything
        // except the collector and android.car.
        val sandbox = AndroidCarPublicDataCollector::class.java.classLoader!!
        val collectorName = AndroidCarPublicDataCollector::class.java.name
        // The collector as a head unit without android.car loads it.
        val withoutCar = object : ClassLoader(sandbox) {
            override fun loadClass(name: String, resolve: Boolean): Class<*> {
                // Any android.car class fails to load, as on a head unit without the car library.
                if (name.startsWith("android.car.")) throw ClassNotFoundException(name)
                // Names starting with the collector's name, which include its nested and lambda
                // classes, are defined in this loader, so their android.car references resolve
                // here. AndroidCarPublicSnapshot does not match this prefix, so it stays shared
                // with the test, and equals below compares instances of the same class.
                if (!name.startsWith(collectorName)) return super.loadClass(name, resolve)
                // Returns an earlier definition, since defining the same name twice in one loader
                // throws LinkageError.
                findLoadedClass(name)?.let { return it }
                // Reads the compiled class file from the sandbox loader's resources and defines a
                // second copy bound to this loader.
                val bytes = sandbox.getResourceAsStream(name.replace('.', '/') + ".class")!!.readBytes()
                return defineClass(name, bytes, 0, bytes.size)
            }
        }
        val type = withoutCar.loadClass(collectorName)
        val now = Instant.now()
        // Reflection is needed because this copy is a different Class from the one the test
        // compiles against.
        val snapshot = type.getMethod("collect", Instant::class.java).invoke(type.getConstructor(Context::class.java).newInstance(app), now)
        // Unavailable, with no fields, the given timestamp and a reason text: the collector
        // reports the missing library instead of throwing.
        assertEquals(AndroidCarPublicSnapshot(false, emptyList(), now, "Android Car indisponível"), snapshot)
    }

    @Test
    fun oemServicesGiveCapabilitiesAndFieldsOrTheirReasons() {
        oemServices()
        // Collected on a worker because the OEM bindings answer through the main looper.
        val snapshot = onWorker { OemIntegrationRuntime.collect(app, Instant.now(), 60) }
        val states = snapshot.capabilities.associate { it.name to it.state }
        // All three capabilities are available with the services registered above.
        assertEquals(listOf("available", "available", "available"), listOf("vehicle.oem.carinfo", "vehicle.oem.carlan", "vehicle.oem.tsp").map { states[it] })
        val fields = snapshot.fields.associate { it.field to it.value }
        assertEquals(9, fields["vehicle.oem.tsp.country_code"])
        assertEquals("brazil", fields["vehicle.oem.tsp.region"])
        assertEquals("com.chery.auto.tsp.sdk.manager.IRegionalManager", fields["vehicle.oem.tsp.regional_descriptor"])
        assertEquals(OemServices.IVDBUS, fields["vehicle.oem.carinfo.descriptor"])
        assertEquals("3.1.0", fields["vehicle.oem.package.carinfo.version"])
        assertEquals("not_installed", fields["vehicle.oem.package.tsp_platform.version"])

        // Clears the first round's result; otherwise the next collect, less than 60 s later, could
        // be answered from the cache exercised in the next test.
        TestAgentApplication.restartProcess()
        // A carinfo service with a different descriptor, the same carlan and no tsp service.
        OemServices.register(app, OemServices.Service("com.example.IOther"), OemServices.CarLan(1), null)
        val refused = onWorker { OemIntegrationRuntime.collect(app, Instant.now(), 60) }.capabilities.associateBy { it.name }
        // A mismatch and an absent service get different reasons, and one failing capability does
        // not stop carlan from being available.
        assertEquals("descriptor_mismatch", refused.getValue("vehicle.oem.carinfo").reason)
        assertEquals("service_not_running", refused.getValue("vehicle.oem.tsp").reason)
        assertEquals("available", refused.getValue("vehicle.oem.carlan").state)
    }

    @Test
    fun oemRuntimeServesItsCacheAndOpensItsCircuitAfterThreeFailedRounds() {
        // Services that answer with another interface: each round fails.
        OemServices.register(app, OemServices.Service("x"), OemServices.Service("x"), OemServices.Service("x"))
        val t0 = Instant.parse("2026-12-16T10:00:00Z")
        // Each round uses the same start time plus an offset; with 60 passed here, the result is
        // reused at 59 s and replaced at 60 s.
        fun collect(seconds: Long) = onWorker { OemIntegrationRuntime.collect(app, t0.plusSeconds(seconds), 60) }
        val first = collect(0)
        assertSame(first, collect(59))
        val second = collect(60)
        assertNotSame(first, second)
        // The third failed round, at 120 s, opens the circuit until 120 + 900 = 1 020 s.
        val third = collect(120)
        // The head unit's services come back, but the circuit is open for 900 s after the third failure.
        oemServices()
        // At 400 s the circuit is still open, so the third snapshot is returned as it is, although
        // the services now answer correctly.
        assertSame(third, collect(400))
        // At 1 020 s the circuit has closed, and a new round sees the restored tsp service.
        assertEquals("available", collect(1_020).capabilities.first { it.name == "vehicle.oem.tsp" }.state)
    }

    @Test
    fun laboratoryGearAndIgnitionTrustOnlyAFreshSnapshot() {
        val now = Instant.parse("2026-12-16T10:00:00Z")
        // Builds a model whose snapshot was taken age seconds before now (10 by default; a
        // negative age lies in the future), with reads enabled unless turned off.
        fun model(vararg fields: Pair<String, String>, age: Long = 10, reads: Boolean = true) = AgentUiModel(
            carSnapshot = AndroidCarPublicSnapshot(true, fields.map { AndroidCarPublicField(it.first, it.second, null, "c") }, now.minusSeconds(age)),
            androidCarPublicReadsEnabled = reads,
        )
        val selected = "vehicle.transmission.gear_selected"
        val current = "vehicle.transmission.gear_current"
        assertEquals(LabGear.PARK, model(selected to "park").labGear(now))
        // 45 s is already too old for gear, and a snapshot dated after now is not trusted either.
        assertEquals(LabGear.UNKNOWN, model(selected to "park", age = 45).labGear(now))
        assertEquals(LabGear.UNKNOWN, model(selected to "park", age = -1).labGear(now))
        // When the current gear disagrees with the selected one, the current gear wins.
        assertEquals(LabGear.REVERSE, model(selected to "park", current to "reverse").labGear(now))
        assertEquals(LabGear.OTHER, model(selected to "park", current to "drive").labGear(now))
        // An unknown selection falls back to the current gear.
        assertEquals(LabGear.PARK, model(selected to "unknown", current to "park").labGear(now))
        // With car reads disabled, even a fresh park is ignored.
        assertEquals(LabGear.UNKNOWN, model(selected to "park", reads = false).labGear(now))
        assertEquals(LabIgnition.ON, model("vehicle.ignition.state" to "on").labIgnition(now))
        // Ignition rejects 46 s as stale and maps an unrecognised value to UNKNOWN.
        assertEquals(LabIgnition.UNKNOWN, model("vehicle.ignition.state" to "on", age = 46).labIgnition(now))
        assertEquals(LabIgnition.UNKNOWN, model("vehicle.ignition.state" to "sideways").labIgnition(now))
    }

    @Test
    fun settingsDiagnosticsShowTheCarAndOemReadings() {
        parkedCar()
        oemServices()
        backend = Backend.start()
        val controller = AgentController.get(app)
        val vehicleId = pairVehicle(controller)
        // Both car and OEM reads are enabled, so the diagnostics screen has both sections to list.
        call("PUT", "/stub/vehicles/$vehicleId/config", JSONObject().put("androidCarPublicReadsEnabled", true)
            .put("oemBinderReadsEnabled", true).put("telemetryIntervalSeconds", 30))
        val service = Robolectric.buildService(AgentRuntimeService::class.java).create().startCommand(0, 1)
        try {
            // use closes the activity controller at the end of the block, before the service is
            // destroyed.
            Robolectric.buildActivity(MainActivity::class.java).setup().use {
                // Waits up to 30 s for the runtime to put an OEM snapshot into the model before
                // navigating.
                until("readings", 30_000) { controller.models.value.oemSnapshot != null }
                click("Ajustes")
                click("Mostrar diagnóstico")
                waitFor("vehicle.oem.tsp: available")
                save("diagnostics.png")
                // All semantics texts joined into one string, so each check is a substring search
                // for a "field: value" line.
                val texts = allTexts().joinToString("\n")
                assertTrue("vehicle.transmission.gear_selected: park" in texts)
                assertTrue("vehicle.oem.tsp.region: brazil" in texts)
                // Both section headers must show, together with exactly two enabled labels, one
                // for each read type turned on in the config.
                assertEquals(2, listOf("Leituras do carro", "Leituras OEM").count { it in allTexts() })
                assertTrue(allTexts().count { it == "ativadas" } == 2)
            }
        } finally {
            service.destroy()
        }
    }
}
