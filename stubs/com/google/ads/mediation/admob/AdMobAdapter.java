// Stand-in in this project for the Google Mobile Ads AdMob adapter; only its class names network extras.
package com.google.ads.mediation.admob;

/**
 * Empty in this stub, unlike the Google Mobile Ads adapter, which loads and serves AdMob ads.
 */
public class AdMobAdapter {}
