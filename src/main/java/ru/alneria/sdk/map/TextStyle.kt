package ru.alneria.sdk.map

/**
 * A procedure for setting different styles for the text object.
 * The map chart object can be supplemented with text.
 * The text style (color, halo, size) and placement are determined by the given structure.
 *
 * @property fontSize Font size in logical pixels.
 * @property color Font color.
 * @property strokeWidth Width of the halo around the text.
 * @property strokeColor The color of the halo around the text.
 * @property textPlacement Placement of the label text relative to its base point.
 * @property textOffset Effective text offset in logical pixels relative to the base point
 *   in the direction specified by the label location parameter.
 */
data class TextStyle(
    val fontSize: LogicalPixel = LogicalPixel(8.0f),
    val color: Color = Color(),
    val strokeWidth: LogicalPixel = LogicalPixel(0.35f),
    val strokeColor: Color = Color(0xFFFFFFFF.toInt()),
    val textPlacement: TextPlacement = TextPlacement.BOTTOM_CENTER,
    val textOffset: LogicalPixel = LogicalPixel(0.0f)
)
