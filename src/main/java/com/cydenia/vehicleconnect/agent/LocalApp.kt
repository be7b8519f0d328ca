/*
 * Describes an app by component and label, with an optional icon defaulting to null.
 */
package com.cydenia.vehicleconnect.agent

import android.graphics.Bitmap

data class LocalApp(
    val component: String,
    val label: String,
    val icon: Bitmap? = null
)
