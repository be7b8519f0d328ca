package com.cydenia.vehicleconnect.agent

import com.cydenia.vehicleconnect.agent.ComposeTestKit.allTexts
import com.cydenia.vehicleconnect.agent.ComposeTestKit.click
import com.cydenia.vehicleconnect.agent.ComposeTestKit.idle
import com.cydenia.vehicleconnect.agent.Screens.save
import com.cydenia.vehicleconnect.agent.Screens.waitFor
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
class MainActivityTest {
    @Test
    fun startsAndWalksTheDestinationsAndTheLaboratory() {
        val backend = Backend.start()
        try {
            walk()
        } finally {
            backend.stop()
            TestAgentApplication.restartProcess()
        }
    }

    private fun walk() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            // The backend stand-in answers on loopback: ready to pair.
            // "Pareie seu celular" is also the headline before the check, so wait for its outcome.
            waitFor("Aguardando pareamento")
            assertTrue("Pareie seu celular" in allTexts())
            save("status.png")

            click("Celulares")
            waitFor("Celulares pareados")
            assertTrue("Nenhum celular pareado." in allTexts())
            save("phones.png")

            click("Ajustes")
            click("Mostrar diagnóstico")
            waitFor("Impressão digital")
            // The device identity came from the key store: a 6-byte fingerprint, no placeholder.
            assertTrue(allTexts().any { Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}").matches(it) })
            assertFalse("preparando…" in allTexts())
            save("settings.png")

            click("Laboratório")
            waitFor("Acordou e dormiu")
            assertTrue(listOf("Energia", "GPS", "Câmeras", "Descoberta").all { it in allTexts() })
            // MainActivity journals its own start.
            waitFor("App iniciado")
            save("laboratory.png")
            idle()
        }
    }
}
