package ru.alneria.sdk.map

/**
 * Initialization options for cluster element.
 *
 * @property icon Icon to display on the cluster marker. May be omitted ([null] value).
 *   Use this parameter to provide custom icon. If [icon] is [null], use [iconWidth]
 *   parameter or leave it default.
 * @property iconMapDirection Icon direction [MapDirection]. May be omitted ([null] value).
 * @property anchor The position of the marker icon relative to its location.
 *   Anchor is set in relative units of the icon's size.
 * @property text Text label displayed on a cluster marker.
 * @property textStyle Structure describing cluster marker text style.
 * @property iconOpacity Opacity property of cluster icon.
 * @property iconWidth Width of the cluster icon. This parameter should be ignored if [icon] is not [null].
 * [LogicalPixel] units are used.
 * @property userData Arbitrary user data associated with this cluster.
 * @property zIndex The ordering of marker icons.
 * Higher values are displayed above the lower ones. Default value is [ZIndex](0).
 * @property animatedAppearance If true, then when adding or removing this item to MapObjectManager
 * it will be inserted with animation.
 */
data class SimpleClusterOptions(
    val icon: Image?,
    val iconMapDirection: MapDirection? = null,
    val anchor: Anchor = Anchor(0.5f, 0.5f),
    val text: String? = null,
    val textStyle: TextStyle? = null,
    val iconOpacity: Opacity = Opacity(1.0f),
    val iconWidth: LogicalPixel = LogicalPixel(0.0f),
    val userData: Any? = null,
    val zIndex: ZIndex = ZIndex(0),
    val animatedAppearance: Boolean = true
)
