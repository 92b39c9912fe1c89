/*
 * Mutable box holding one public value that callers may read or replace.
 */
package com.kk.union.util;

public class ValueHolder<T> {
    public T value;

    public ValueHolder(T value) {
        this.value = value;
    }
}
