// Working replacement for DataFixerUpper's DynamicOps (a data format the codecs read and write); not the library.
package com.mojang.serialization;

public interface DynamicOps<T> {
}
