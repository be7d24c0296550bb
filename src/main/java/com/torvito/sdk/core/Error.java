/*
 * The two failure kinds a Result can carry: a network failure or being offline.
 */
package com.torvito.sdk.core;

public enum Error {
    NETWORK,
    OFFLINE
}
