/*
 * Decides lab state from clock samples and vehicle snapshots. Two clock readings are compared to
 * produce a sleep and wake event pair. Snapshot fields are read only when public car reads are
 * enabled and the snapshot is available. Gear and ignition readings count as unknown when the
 * sample is older than 45 seconds or dated after now. The resulting gear then decides whether
 * capture may start or must abort.
 */
package com.cydenia.vehicleconnect.agent.lab

import com.cydenia.vehicleconnect.agent.AgentUiModel
import java.time.Instant

fun suspensionEvents(
    previous: PowerClocks,
    current: PowerClocks,
    interactive: Boolean,
    ignition: LabIgnition,
): List<LabEvent> {
    // Time not counted by the uptime clock between the two samples is time spent suspended.
    val suspended = (current.elapsed - previous.elapsed) - (current.uptime - previous.uptime)
    // Gaps under 60000, or an uptime clock that went backwards, give no events. Example: elapsed
    // +200000 and uptime +50000 give 150000 suspended, so SLEEP is dated at wall minus 150000.
    if (current.uptime - previous.uptime < 0 || suspended < 60_000) return emptyList()
    return listOf(
        LabEvent(LabEventType.SLEEP, current.wall - suspended, true),
        LabEvent(LabEventType.WAKE, current.wall, true, interactive, ignition),
    )
}

fun LabGear.canStart(manualPark: Boolean): Boolean =
    this == LabGear.PARK || (this == LabGear.UNKNOWN && manualPark)

/**
 * Reverse is checked before the park rule, so it always reports REVERSE; null means capture may go
 * on.
 */
fun LabGear.captureAbort(manualPark: Boolean): CameraCode? = when {
    this == LabGear.REVERSE -> CameraCode.REVERSE
    !canStart(manualPark) -> CameraCode.PARK_REQUIRED
    else -> null
}

/**
 * Gives null when reads are disabled, the snapshot is missing or unavailable, the field is absent,
 * or its value is not a String.
 */
private fun AgentUiModel.carValue(name: String): String? =
    carSnapshot.takeIf { androidCarPublicReadsEnabled && it != null && it.available }
        ?.fields
        ?.firstOrNull { it.field == name }
        ?.value
        as? String

fun AgentUiModel.labGear(now: Instant = Instant.now()): LabGear {
    val values = listOfNotNull(
        carValue("vehicle.transmission.gear_selected"),
        carValue("vehicle.transmission.gear_current"),
    ).filterNot { it == "unknown" }

    if ("reverse" in values) {
        return LabGear.REVERSE
    }
    // Any known value other than park wins, so one field reading drive and the other park gives
    // OTHER.
    if (values.any { it != "park" }) {
        return LabGear.OTHER
    }
    // Park is only trusted when the snapshot was sampled within the last 45 seconds.
    val sampledAt = carSnapshot?.sampledAt
    // The sample must be no later than now and younger than 45 seconds: 44 seconds old passes and
    // exactly 45 fails. With no known values, the result is UNKNOWN.
    return if ("park" in values && sampledAt != null && !sampledAt.isAfter(now) && sampledAt.plusSeconds(45).isAfter(now)) {
        LabGear.PARK
    } else {
        LabGear.UNKNOWN
    }
}

fun AgentUiModel.labIgnition(now: Instant = Instant.now()): LabIgnition {
    val sampledAt = carSnapshot?.sampledAt ?: return LabIgnition.UNKNOWN
    if (sampledAt.isAfter(now) || !sampledAt.plusSeconds(45).isAfter(now)) {
        return LabIgnition.UNKNOWN
    }
    val raw = carValue("vehicle.ignition.state")
    // Matches the raw value to an enum name, ignoring case; a null or unrecognised value gives
    // UNKNOWN.
    return LabIgnition.entries.firstOrNull { it.name.equals(raw, ignoreCase = true) }
        ?: LabIgnition.UNKNOWN
}
