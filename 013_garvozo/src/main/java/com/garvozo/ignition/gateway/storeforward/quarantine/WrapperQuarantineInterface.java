package com.garvozo.ignition.gateway.storeforward.quarantine;

import com.garvozo.ignition.gateway.storeforward.data.PersistentData;

import java.util.List;

/**
 * The root wrapper for creating a wrapped limit data store. This class should fully implement the QuarantineInterface,
 * and then other wrappers can wrap this wrapper class by extending it.
 */
public class WrapperQuarantineInterface<T extends PersistentData> implements QuarantineInterface<T> {

    /**
     * The inner quarantine implementation.
     */
    private final QuarantineInterface<T> quarantineInterface;

    /**
     * Every call is forwarded unchanged to this inner implementation, so subclasses only override
     * the calls they need to alter.
     */
    public WrapperQuarantineInterface(final QuarantineInterface<T> quarantineInterface) {
        // The inner implementation is stored as given; a null here only fails later, on the first
        // forwarded call.
        this.quarantineInterface = quarantineInterface;
    }

    /**
     * See {@link QuarantineInterface#storeQuarantined(List, Exception)} for more information.
     *
     * @param data          The data to store.
     * @param failureReason The failure reason for why the data was quarantined.
     */
    @Override
    public void storeQuarantined(List<T> data, Exception failureReason) throws Exception {
        // Exceptions from the inner store propagate untouched, so callers see the same failures as
        // without the wrapper.
        this.quarantineInterface.storeQuarantined(data, failureReason);
    }

    /**
     * See {@link QuarantineInterface#retryQuarantined(List)} for more information.
     *
     * @param ids The data IDs to mark for retry.
     */
    @Override
    public void retryQuarantined(List<Integer> ids) {
        this.quarantineInterface.retryQuarantined(ids);
    }

    /**
     * See {@link QuarantineInterface#deleteQuarantined(List)} for more information.
     *
     * @param ids The data IDs to delete.
     */
    @Override
    public void deleteQuarantined(List<Integer> ids) {
        this.quarantineInterface.deleteQuarantined(ids);
    }

    /**
     * See {@link QuarantineInterface#retrieveQuarantined(List)} for more information.
     *
     * @param ids The list of IDs to retrieve.
     * @return The list of data objects retrieved.
     */
    @Override
    public List<T> retrieveQuarantined(List<Integer> ids) throws Exception {
        return this.quarantineInterface.retrieveQuarantined(ids);
    }

    /**
     * See {@link QuarantineInterface#getQuarantinedDataInfo()} for more information.
     *
     * @return The list of information about the quarantined data.
     */
    @Override
    public List<QuarantinedDataInfo> getQuarantinedDataInfo() {
        return this.quarantineInterface.getQuarantinedDataInfo();
    }

    /**
     * See {@link QuarantineInterface#getQuarantinedCount()} for more information.
     */
    @Override
    public int getQuarantinedCount() {
        // The count comes straight from the inner implementation, so any filtering a subclass
        // applies in other overrides is not reflected here unless this is overridden too.
        return this.quarantineInterface.getQuarantinedCount();

    }
}
