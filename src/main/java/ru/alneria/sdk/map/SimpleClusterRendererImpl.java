/*
 * Binds a native pointer to SimpleClusterRenderer, and renderCluster builds a cluster's options in
 * native code.
 */
package ru.alneria.sdk.map;

import ru.alneria.sdk.NativeObject;

final class SimpleClusterRendererImpl extends NativeObject implements SimpleClusterRenderer {
    public SimpleClusterRendererImpl(long ptr) {
        super(ptr);
    }

    @Override
    public native SimpleClusterOptions renderCluster(SimpleClusterObject object);
}
