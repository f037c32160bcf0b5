/*
 * Implements a one-argument function type that always returns null.
 */
package com.melririo.welfare.ui

// Yields null for every list item.
object NoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
