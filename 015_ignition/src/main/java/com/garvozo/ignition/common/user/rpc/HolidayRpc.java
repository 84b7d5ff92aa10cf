/*
 * Declares the remote calls for listing, fetching, adding, editing and removing holidays under the
 * "holiday" RPC package. The serializer registers the HolidayModel adapter for holiday payloads.
 * Each change call takes a Locale and returns a UIResponse; edits address the holiday by its
 * current name.
 */
package com.garvozo.ignition.common.user.rpc;

import com.garvozo.ignition.common.messages.UIResponse;
import com.garvozo.ignition.common.rpc.RpcInterface;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.user.schedule.HolidayModel;

import java.util.List;
import java.util.Locale;

@RpcInterface(packageId = "holiday")
public interface HolidayRpc {
    ProtoRpcSerializer SERIALIZER = ProtoRpcSerializer.newBuilder()
            .addGsonAdapter(HolidayModel.class, new HolidayModel.GsonAdapter())
            .build();

    List<HolidayModel> getHolidays();

    HolidayModel getHoliday(String holidayName);

    List<String> getHolidayNames();

    UIResponse removeHolidays(
            Locale locale,
            List<String> holidaysName);

    UIResponse addHoliday(
            Locale locale,
            HolidayModel holidayModel);

    UIResponse editHoliday(
        Locale locale,
        String holidayName,
        HolidayModel holidayModel);

}
