// Stand-in in this project for the consent SDK's DebugGeography.
package com.google.ads.consent;

/**
 * Only EEA here, while the consent SDK's enum also has DEBUG_GEOGRAPHY_DISABLED and
 * DEBUG_GEOGRAPHY_NOT_EEA.
 */
public enum DebugGeography { DEBUG_GEOGRAPHY_EEA }
