package com.melririo.welfare.ui

/** Default content type: every item has the same (null) type. */
val ChatItemNoType: (ChatLine) -> Any? = { null }
