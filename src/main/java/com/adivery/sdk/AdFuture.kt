/*
 * Wraps CompletableFuture for background work on its default async pool; onUiThread posts work to
 * the main looper.
 */
package com.adivery.sdk

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CompletableFuture

/**
 * Work on a background thread
 */
class AdFuture<T>(private val future: CompletableFuture<T?>) {

    /**
     * Runs once the future completes; if it failed, the action is skipped and the returned future
     * fails too.
     */
    fun thenAcceptAsync(action: (T?) -> Unit): AdFuture<Void> =
            AdFuture(future.thenAcceptAsync { action(it) })

    companion object {
        fun runAsync(action: () -> Unit): AdFuture<Void> = AdFuture(CompletableFuture.runAsync(action))

        fun <T> supplyAsync(supplier: () -> T?): AdFuture<T> =
                AdFuture(CompletableFuture.supplyAsync(supplier))
    }
}

fun onUiThread(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
}
