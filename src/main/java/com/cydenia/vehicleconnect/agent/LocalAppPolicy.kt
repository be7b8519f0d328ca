/*
 * Returns true only when the package is not this app, is not a system app, is exported and
 * enabled, and matches no blocked prefix.
 */
package com.cydenia.vehicleconnect.agent

object LocalAppPolicy {
    // Package prefixes of vehicle and engineering apps that are never permitted.
    private val engineeringOrVehicle = listOf(
        "com.desaysv.",
        "com.chery.",
        "com.skyworthauto.",
        "com.frodrigues.jconfig",
        "br.com.cydenia.jconnect."
    )

    fun permitted(
        packageName: String,
        ownPackage: String,
        system: Boolean,
        exported: Boolean,
        enabled: Boolean
    ): Boolean = packageName != ownPackage &&
        !system &&
        exported &&
        enabled &&
        engineeringOrVehicle.none(packageName::startsWith) &&
        packageName.matches(Regex("""[A-Za-z][A-Za-z0-9_]*(\.[A-Za-z0-9_]+)+"""))
}
