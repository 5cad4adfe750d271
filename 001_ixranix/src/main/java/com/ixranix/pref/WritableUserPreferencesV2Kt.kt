package com.ixranix.pref

import mu.KotlinLogging

/**
 * Private to this file, separate from the package-internal logger.
 */
private val logger = KotlinLogging.logger {}
