/*
 * Holds one static native that builds lane control images for a lane sign.
 */
package ru.alneria.sdk.navigation;

import java.util.List;

public final class NavigationGlobal {

    public static final native List<LanesControlImage> $getLanesControlImagesInternal(LaneSign sign, int lanesCount, boolean forwardSlightlyAsDifferent);
}
