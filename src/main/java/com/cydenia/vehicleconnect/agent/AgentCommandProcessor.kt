/*
 * Maps a command to its result: null when expired, success for agent.ping, otherwise an
 * unsupported-command failure.
 */
package com.cydenia.vehicleconnect.agent

import java.time.Instant

object AgentCommandProcessor {
    fun evaluate(command: AgentCommand, now: Instant): AgentCommandExecution? {
        // Expiry is inclusive, so a now equal to expiresAt yields null.
        if (!now.isBefore(command.expiresAt)) return null
        return if (command.capability == "agent.ping") {
            AgentCommandExecution("succeeded", "agent_replied", now)
        } else {
            AgentCommandExecution("failed", "unsupported_command", now)
        }
    }
}
