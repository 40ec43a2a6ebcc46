package ru.alneria.sdk

/**
 * Файл, который читает SDK (например, стиль карты).
 */
class File(nativePtr: Long) : NativeObject(nativePtr) {
    companion object {
        /**
         * Файл из assets приложения.
         */
        @JvmStatic external fun fromAsset(context: Context, asset: String): File
    }
}
