/*
 * Wraps a nullable value so it can pass through Rx streams, which reject null items.
 */
package com.galdazo.actions.sync

data class Optional<out T>(val value: T?)
