/*
 * Declares the remote calls for reading and managing schedules under the "schedule" RPC package,
 * and for asking which users a schedule covers at a given time. Change calls take a Locale and
 * return a UIResponse.
 */
package com.garvozo.ignition.common.user.rpc;

import com.garvozo.ignition.common.messages.UIResponse;
import com.garvozo.ignition.common.rpc.RpcInterface;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.user.PyUser;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.schedule.AbstractScheduleModel;
import com.garvozo.ignition.common.user.schedule.CompositeScheduleModel;

import java.util.List;
import java.util.Locale;

@RpcInterface(packageId = "schedule")
public interface ScheduleRpc {
    /**
     * PyUser gets its own exact-type adapter, while the hierarchy adapter makes every other User
     * implementation go through User.GsonAdapter.
     */
    ProtoRpcSerializer SERIALIZER = ProtoRpcSerializer.newBuilder()
        .customizeGson(builder -> {
            builder.registerTypeAdapter(PyUser.class, new PyUser.GsonAdapter());
            builder.registerTypeHierarchyAdapter(User.class, new User.GsonAdapter());
        })
        .addGsonAdapter(CompositeScheduleModel.class, new CompositeScheduleModel.GsonAdapter())
        .build();

    List<String> getScheduleNames();

    AbstractScheduleModel getScheduleModel(String schedName);

    List<AbstractScheduleModel> getScheduleModels();

    UIResponse addSchedule(Locale locale, AbstractScheduleModel schedule);

    /**
     * Builds a composite schedule from two existing schedules, referenced by name.
     */
    UIResponse addCompositeSchedule( Locale locale,
                                     String name,
                                     String description,
                                     String firstScheduleName,
                                     String secondScheduleName);

    UIResponse editSchedule(Locale locale, String name, AbstractScheduleModel schedule);

    UIResponse removeSchedules(
        Locale locale,
        List<String> schedules);

    UIResponse removeSchedule(
            Locale locale,
            String schedule);

    boolean isUserScheduled(User user, long dateOrTimestamp);

    /**
     * Returns users as User values, which the serializer's hierarchy adapter encodes.
     */
    List<User> getScheduledUsers(String scheduleName, long dateOrTimestamp) throws Exception;
}
