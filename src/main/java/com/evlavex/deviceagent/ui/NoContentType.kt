/*
 * Content-type function that returns null for every item, whatever is passed.
 */
package com.evlavex.deviceagent.ui

internal object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
