/*
 * Callback interface that is handed a Future once that future is done.
 */
package com.samsung.directormode.utils.threading;

public interface FutureListener<T>
{

    void onFutureDone(Future<T> future);

}
