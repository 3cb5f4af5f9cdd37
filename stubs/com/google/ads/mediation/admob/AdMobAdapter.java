// Stand-in for Google Mobile Ads' AdMobAdapter; only its class is used, as the key of the extras bundle.
package com.google.ads.mediation.admob;

public class AdMobAdapter {}
