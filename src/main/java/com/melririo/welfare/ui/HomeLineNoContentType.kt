/*
 * Returns null as the content type for every home line.
 */
package com.melririo.welfare.ui

// Default content type for home lines: none.
private object HomeLineNoContentType : (HomeLine) -> Any? {
    override fun invoke(item: HomeLine): Nothing? = null
}
