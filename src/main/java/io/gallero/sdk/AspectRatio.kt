/*
 * Holds an aspect ratio as a width and a height in doubles.
 */
package io.gallero.sdk

data class AspectRatio(
    val width: Double,
    val height: Double
)
