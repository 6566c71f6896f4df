/*
 * Keeps one shared Logger, reachable from Java as a static field or through a static getter.
 */
package io.gallero.sdk.util.log

object LoggerProvider {
    @JvmField
    val logger: Logger = Logger()

    @JvmStatic
    fun getLogger(): Logger = logger
}
