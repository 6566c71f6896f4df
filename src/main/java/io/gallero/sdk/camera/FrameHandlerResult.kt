package io.gallero.sdk.camera

/**
 * Success carries only a value and Failure only an error; each fixes its other type argument to
 * Nothing, and both type parameters are covariant, so either one is a FrameHandlerResult<T, E>.
 */
sealed class FrameHandlerResult<out T, out E> {
    class Success<T>(val value: T) : FrameHandlerResult<T, Nothing>()
    class Failure<E>(val error: E) : FrameHandlerResult<Nothing, E>()
}
