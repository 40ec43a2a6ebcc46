package ru.alneria.sdk.map

/**
 * Данные изображения: PNG, SVG или RGBA_8888 (тогда с размером).
 */
class ImageData(val data: ByteArray, val format: ImageFormat, val size: ScreenSize = ScreenSize())
