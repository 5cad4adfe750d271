package com.ixranix.pref

/**
 * Marker for public preferences
 */
interface PublicPref
