/*
 * Listener contract whose events carry a message; search results add nullable details.
 */
package com.syvitia

interface SyviTiaCallback {
    fun onNewEvent(event: Event)

    open class Event(val message: String)

    data class SearchEvent(
        val title: String?,
        val description: String?,
        val startAt: String?
    ) : Event("Found event")
}
