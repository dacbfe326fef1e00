/*
 * Stand-in for the MobFox ad SDK's Ad: the loaded ad handed to an AdListener. No ad is ever
 * loaded here, so no instance is ever passed.
 */
package com.adsdk.sdk;

public interface Ad {
}
