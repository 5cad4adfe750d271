package com.ixranix.pref

import mu.KotlinLogging

internal val logger = KotlinLogging.logger {}

/**
 * Only read when migrating; every save goes to the V2 file name.
 */
internal const val PREFERENCE_FILES_V1 = "preferences.json"
internal const val PREFERENCE_FILES_V2 = "preferences-2.json"
