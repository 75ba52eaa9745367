// Stand-in for the Fabric SDK's Kit (not served), the type of what Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
