package com.torlanex.android.events.model

/**
 * Marker interface.
 */
interface EventMarker
