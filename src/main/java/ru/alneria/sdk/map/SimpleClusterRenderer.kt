/*
 * Turns a cluster object into the options used to draw it.
 */
package ru.alneria.sdk.map

interface SimpleClusterRenderer {
    fun renderCluster(cluster: SimpleClusterObject): SimpleClusterOptions
}
