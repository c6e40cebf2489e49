// Stand-in for DataFixerUpper's DynamicOps: a serialized format, only the members this project calls.
package com.mojang.serialization;

public interface DynamicOps<T> {
    /** The format's empty value. */
    T empty();
}
