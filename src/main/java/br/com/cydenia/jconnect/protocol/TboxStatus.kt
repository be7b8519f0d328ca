package br.com.cydenia.jconnect.protocol

/**
 * The tbox connection event read from CarLan: an integer "status" under the connect-status event
 * id, or a fixed error code that says why no value could be read.
 */
data class TboxStatus(val value: Long?, val error: String?) {
    companion object {
        const val CONNECT_STATUS_EVENT = 0x000B_0001

        fun decode(eventId: Int, hasStatus: Boolean, raw: Any?): TboxStatus = when {
            eventId != CONNECT_STATUS_EVENT -> TboxStatus(null, "event_mismatch")
            !hasStatus -> TboxStatus(null, "status_missing")
            raw is Int || raw is Long || raw is Short || raw is Byte -> TboxStatus((raw as Number).toLong(), null)
            else -> TboxStatus(null, "status_type_mismatch")
        }
    }
}
