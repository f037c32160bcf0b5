/*
 * IOException subclass carrying an integer code, so IOException handlers also catch it.
 */
package com.melririo.welfare.data

import java.io.IOException

class RcException(val code: Int, override val message: String) : IOException(message)
