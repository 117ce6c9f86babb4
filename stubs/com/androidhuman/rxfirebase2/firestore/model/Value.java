// Stand-in for com.androidhuman.rxfirebase2.firestore.model.Value (RxFirebase), not the real library.
package com.androidhuman.rxfirebase2.firestore.model;

/** A value that may be absent (a missing document). */
public abstract class Value<T> {
    Value() {}

    public static <T> Value<T> of(final T value) {
        return new Value<T>() {
            @Override
            public T value() {
                if (value == null) throw new IllegalStateException("No value");
                return value;
            }
        };
    }

    public abstract T value();
}
