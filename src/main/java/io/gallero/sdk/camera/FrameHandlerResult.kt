package io.gallero.sdk.camera

/**
 * Success carries only a value and Failure only an error; each fixes its other type argument to
 * Nothing.
 */
sealed class FrameHandlerResult<T, E> {
    class Success<T>(val value: T) : FrameHandlerResult<T, Nothing>()
    class Failure<E>(val error: E) : FrameHandlerResult<Nothing, E>()
}
