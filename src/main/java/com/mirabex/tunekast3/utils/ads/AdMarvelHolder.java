package com.mirabex.tunekast3.utils.ads;

import com.google.inject.Singleton;

/**
 * Process-wide holder of the ad SDK's own state, created once at start (Application). The ad
 * service here is a stand-in that keeps no state, so there is nothing to hold.
 */
@Singleton
public class AdMarvelHolder {
}
