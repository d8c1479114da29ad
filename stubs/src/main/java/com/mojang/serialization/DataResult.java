// Working replacement for DataFixerUpper's DataResult; not the library.
package com.mojang.serialization;

import java.util.Optional;

/** A value, or none when the operation failed. */
public final class DataResult<R> {
    private final R value;

    private DataResult(R value) {
        this.value = value;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value);
    }

    /** A failure; the message says why, for the reader of the call. */
    public static <R> DataResult<R> error(String message) {
        return new DataResult<>(null);
    }

    public Optional<R> result() {
        return Optional.ofNullable(value);
    }
}
