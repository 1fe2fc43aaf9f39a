/*
 * Content-type function for the selected list that returns null for any item.
 */
package com.evlavex.deviceagent.ui

internal object NoSelectedContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
