// Stand-in for io.fabric.sdk.android.Kit (Fabric), not the real library.
package io.fabric.sdk.android;

public abstract class Kit {}
