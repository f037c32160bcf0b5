package com.melririo.welfare.ui

/** Tones for banners. */
enum class BannerTone { Warn, Info }
