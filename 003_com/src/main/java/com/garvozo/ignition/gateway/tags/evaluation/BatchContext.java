package com.garvozo.ignition.gateway.tags.evaluation;

import java.util.function.Supplier;

/**
 * The three lookups differ only in what happens for an unknown id: the first throws, the second
 * builds an instance of the given class, the third calls the supplier.
 */
public interface BatchContext {

    /**
     * Get a batch operation for this context.
     *
     * @param idAttr the id of a known batch operation
     * @param <T>    the instance type of the batch operation
     * @return the batch operation of the given id
     * @throws IllegalArgumentException if the id attr is unmapped, or the operation's type is not assignable to the
     *                                  expected type
     */
    <T extends BatchOperation> T getBatchOperation(String idAttr) throws IllegalArgumentException;

    /**
     * Get a batch operation for this context. If the id is known an instance will be returned. If the id is not known
     * the target instance will be created.
     *
     * @param idAttr the id of a batch operation
     * @param target the expected operation instance
     * @param <T>    the instance type of the batch operation
     * @return the batch operation of the given id
     * @throws IllegalArgumentException if the request instance can not be mapped in its entirety to a request for a batch operation
     */
    <T extends BatchOperation> T getBatchOperation(String idAttr, Class<T> target);

    /**
     * Get a batch operation for this context. If the id is known an instance will be returned. If the id is unknown a
     * expected operation will be allowed to create a supplied implalmentation.
     *
     * @param idAttr   the id of the batch operation
     * @param supplier a function that can supply an implementation of the batch operation based on the req values
     * @param <T>      the instance type of the batch operation
     * @return the batch operation of the given id
     * @throws IllegalArgumentException if the request instance can not be mapped in its entirety to a request for a batch operation
     */
    <T extends BatchOperation> T getBatchOperation(String idAttr, Supplier<T> supplier);
}
