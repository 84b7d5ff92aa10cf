/*
 * Serves holiday RPC calls by forwarding each one to the gateway's schedule manager, looked up
 * from the context on every call. Reads are open to any client ("unrestricted"), while add, edit
 * and remove need "user" permission. Changes run inside UIResponse.wrap, which passes the manager
 * a response object to report into and returns it built for the caller's locale.
 */
package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.common.messages.UIResponse;
import com.garvozo.ignition.common.user.rpc.HolidayRpc;
import com.garvozo.ignition.common.user.schedule.HolidayModel;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;

import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * This is the local/gateway implementation of {@link HolidayRpc}
 */
public class HolidayRpcImpl implements HolidayRpc {
    private final GatewayContext context;

    /**
     * Instantiates a new Holiday rpc impl.
     *
     * @param context the context
     */
    public HolidayRpcImpl(GatewayContext context) {
        this.context = context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public @NonNull List<HolidayModel> getHolidays() {
        return context.getScheduleManager().getHolidays();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public @Nullable HolidayModel getHoliday(String holidayName) {
        // May return null when the manager has no holiday by that name.
        return context.getScheduleManager().getHoliday(holidayName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public @NonNull List<String> getHolidayNames() {
        // Derives the names from the full holiday list, keeping its order; Stream.toList gives an
        // unmodifiable list.
        return context.getScheduleManager().getHolidays().stream()
            .map(HolidayModel::getName)
            .toList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "user")
    public UIResponse removeHolidays(Locale locale, List<String> holidays) {
        return UIResponse.wrap(locale, ui -> {
            // Each name is removed in turn against the same response, so all outcomes collect in
            // one reply; an empty list changes nothing but still returns a response.
            for (String holiday : holidays) {
                context.getScheduleManager().removeHoliday(holiday, ui);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "user")
    public UIResponse addHoliday(Locale locale, HolidayModel holiday) {
        return UIResponse.wrap(locale, ui -> context.getScheduleManager().addHoliday(holiday, ui));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "user")
    public UIResponse editHoliday(Locale locale, String name, HolidayModel holiday) {
        // name selects the stored holiday, whose contents are replaced by holiday.
        return UIResponse.wrap(locale, ui -> context.getScheduleManager().editHoliday(name, holiday, ui));
    }
}
