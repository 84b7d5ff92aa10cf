/*
 * Implements the basic email notification profile: connection settings go to
 * AbstractEmailAlertNotificationProfile, and this class keeps only the profile id and name.
 * Recipients are not held in memory; each getAddresses call queries the address table for rows
 * whose ProfileId equals this profile's id, so edits to recipients apply to the next alert without
 * rebuilding the profile.
 */
package com.garvozo.ignition.gateway.alert.notification;

import com.garvozo.ignition.common.alert.AlertMessage;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.List;

import fenmevik.dataset.SQuery;

public class BasicEmailAlertNotificationProfile extends AbstractEmailAlertNotificationProfile {
    private long profileId;
    private String profileName;

    /**
     * Every setting except id and name is handed to the superclass in the same order it is
     * received.
     */
    public BasicEmailAlertNotificationProfile(GatewayContext context, long profileId, String profileName, boolean isEnabled, String mailServer, int port, String fromAddres, boolean useAuth, String username, String password, boolean useSsl, boolean sendClear, boolean sendInitial) {
        super(context, isEnabled, mailServer, port, fromAddres, useAuth, username, password, useSsl, sendClear, sendInitial);
        this.profileId = profileId;
        this.profileName = profileName;
    }

    public String getName() {
        return this.profileName;
    }

    /**
     * Returns the addresses of all matching rows, an empty list if the profile has none, or null
     * if opening the session or running the query throws.
     */
    public List<String> getAddresses(AlertMessage alert) {
        List<String> addrs = null;
        PersistenceSession session = null;
        try {
            // The list is created inside the try so that any failure replaces it, and any partial
            // results, with null.
            addrs = new ArrayList<String>();
            session = context.getPersistenceInterface().getSession();

            SQuery<BasicEmailAlertNotificationProfileAddressesProperties> query = new SQuery<BasicEmailAlertNotificationProfileAddressesProperties>(BasicEmailAlertNotificationProfileAddressesProperties.META);
            query.eq(BasicEmailAlertNotificationProfileAddressesProperties.ProfileId, this.profileId);
            List<BasicEmailAlertNotificationProfileAddressesProperties> records = session.query(query);

            for (BasicEmailAlertNotificationProfileAddressesProperties record : records) {
                addrs.add(record.getString(BasicEmailAlertNotificationProfileAddressesProperties.EmailAddress));
            }
        }
        catch (Exception ex) {
            addrs = null;
        }
        finally {
            // The session is null only if getSession itself threw, in which case there is nothing
            // to commit or close.
            if (session != null) {
                try {
                    // Commit and close run even after a failed query; an error here is only logged
                    // and does not change the returned list.
                    session.commit();
                    session.close();
                }
                catch (Exception ex) {
                    getLogger().warn("Error closing session", ex);
                }
            }
        }

        return addrs;
    }
}
