package ru.alneria.sdk.map

/**
 * Вид отрисовки карты: SurfaceView или TextureView.
 */
enum class MapRenderMode {
    SURFACE, TEXTURE
}
