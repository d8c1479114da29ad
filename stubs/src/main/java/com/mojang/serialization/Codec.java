// Working replacement for DataFixerUpper's Codec; not the library.
package com.mojang.serialization;

/** Turns values of A into a data format given by its ops, and back. */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
