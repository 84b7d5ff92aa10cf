/*
 * Payload-free request; its shouldLog method returns true.
 */
package com.garvozo.catapult.requests;

public class GetThreadDumpRequest implements GcuRequest {
    @Override
    public boolean shouldLog() {
        return true;
    }
}
