/*
 * Stand-in for Kit of the Fabric SDK (not served by Maven Central). Written from the app's calls.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
