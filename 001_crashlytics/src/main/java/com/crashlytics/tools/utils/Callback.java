/*
 * Generic one-method hook through which a result of type T is handed back.
 */
package com.crashlytics.tools.utils;

public interface Callback<T> {
    public void call(T result);
}
