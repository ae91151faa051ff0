/*
 * A single test per restored purchase. BaseRestoreFlow keeps a purchase only when all its filters
 * return true.
 */
package com.ixriza.sdk.billing.internal;

/**
 * Decides which restored purchases are validated.
 */
public interface OrderFilter<T> {
    boolean accept(T purchase, int productType);
}
