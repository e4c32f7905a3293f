// Stand-in for the Fabric SDK (not available here): the base type of a kit handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
