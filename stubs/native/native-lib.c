/*
 * Stand-in for the app's own native library "native-lib" (GoogleMapView loads it): its two
 * methods name the tags of the map's watermark and copyright views. That text is not given here,
 * so both answer no tag and GoogleMapView hides no view.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_ru_zenrenix_taxophone_view_view_map_maps_GoogleMapView_getWatermark(JNIEnv *env, jobject self) {
    return NULL;
}

JNIEXPORT jstring JNICALL
Java_ru_zenrenix_taxophone_view_view_map_maps_GoogleMapView_getCopyrights(JNIEnv *env, jobject self) {
    return NULL;
}
