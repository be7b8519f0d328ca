/*
 * Exception that carries a numeric status and a string code alongside its message.
 */
package com.cydenia.vehicleconnect.agent

class ApiFailure(val status: Int, val code: String, override val message: String) : Exception(message)
