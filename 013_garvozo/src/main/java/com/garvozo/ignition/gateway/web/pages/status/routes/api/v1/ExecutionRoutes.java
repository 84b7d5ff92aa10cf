/*
 * Reports task statistics from the gateway's execution engines as two read-only list endpoints:
 * one for the shared pool and one for the private pools. Both handlers use buildTaskOwnerRecords,
 * which walks an engine's task owners and each owner's tasks. It turns each task's StatMetric and
 * timings into TaskRecord values nested under a TaskOwnerRecord. The private endpoint wraps each
 * engine's owners in an ExecutorRecord. Records are serialized with the shared Gson, and their
 * OpenAPI schemas come from SchemaUtil.fromType, with @ListType supplying the element type of each
 * list component.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes.api.v1;

import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.execution.impl.BasicExecutionEngine;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;

import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;

public class ExecutionRoutes {
    /**
     * OpenAPI tag shared by both executor routes.
     */
    public static final String API_GROUP = "executors";
    private static final Gson GSON = new GsonBuilder().create();

    public void mount(RouteGroup routes) {
        // Each item is an ExecutorRecord, one per private engine. The search fields cover both the
        // engine-level and the nested owner and task names.
        routes.newRoute("/executors/private")
            .itemListHandler(this::getPrivateExecutors)
            .itemSerializer(GSON)
            .searchFields("executorName", "taskOwners", "ownerName", "name")
            .itemSchema(SchemaUtil.fromType(ExecutorRecord.class))
            .requirePermission(PermissionType.READ)
            .openApi(api -> api
                .tag(API_GROUP)
                .summary("Private")
                .description("Details on the executors running on private execution pools on this Ignition Gateway.")
                .response(200, "Executor details returned successfully.")
            )
            .nocache()
            .mount();

        // Items here are TaskOwnerRecord values directly, with no engine wrapper, because there is
        // only one shared engine.
        routes.newRoute("/executors/shared")
            .itemListHandler(this::getSharedExecutors)
            .itemSerializer(GSON)
            .searchFields("executorName", "taskOwners", "name")
            .itemSchema(SchemaUtil.fromType(TaskOwnerRecord.class))
            .requirePermission(PermissionType.READ)
            .openApi(api -> api
                .tag(API_GROUP)
                .summary("Shared")
                .description("Details on the executors running on the shared execution pool.")
                .response(200, "Executor details returned successfully.")
            )
            .nocache()
            .mount();
    }


    //GET the executors running in the shared execution pool
    private List<TaskOwnerRecord> getSharedExecutors(RequestContext request, HttpServletResponse response) {
        // The engine comes from the gateway singleton, not from the request context.
        BasicExecutionEngine manager = IgnitionGateway.get().getExecutionManager();
        return buildTaskOwnerRecords(manager);
    }


    //GET the executors running in the private execution pools
    private List<ExecutorRecord> getPrivateExecutors(RequestContext request, HttpServletResponse response) {
        List<ExecutorRecord> executors = new ArrayList<>();

        // Adds one ExecutorRecord per private engine, in the order of the returned collection.
        // With no private engines the result is an empty list.
        for (BasicExecutionEngine m : IgnitionGateway.get().getPrivateExecutionManagers()) {
            executors.add(new ExecutorRecord(m.getName(), buildTaskOwnerRecords(m)));
        }
        return executors;
    }

    /**
     * Queries the tasks for each owner separately. An owner with no tasks still appears, with an
     * empty task list.
     */
    private List<TaskOwnerRecord> buildTaskOwnerRecords(BasicExecutionEngine manager) {
        List<TaskOwnerRecord> taskOwners = new ArrayList<>();

        manager.getTaskOwners().forEach(o -> {
            List<TaskRecord> tasks = new ArrayList<>();
            manager.getTasks(o).forEach(task -> {
                // Maps the stat's average to duration, its total to total and its throughput to
                // throughput. The last-run duration and the delay come from the task itself.
                StatMetric stat = task.getStatMetric();
                tasks.add(new TaskRecord(
                    stat.getAvg(),
                    stat.getTotal(),
                    task.getLastRunDuration(),
                    task.getDelay(),
                    task.getTaskName(),
                    stat.getThroughput()));
            });
            taskOwners.add(new TaskOwnerRecord(o, tasks));
        });

        return taskOwners;
    }

    /**
     * The component names become JSON keys and match the search fields of the private route.
     */
    private record ExecutorRecord(
        String executorName,
        @ListType(TaskOwnerRecord.class) List<TaskOwnerRecord> taskOwners
    ) {}

    private record TaskOwnerRecord(
        String ownerName,
        @ListType(TaskRecord.class) List<TaskRecord> tasks
    ) {}

    /**
     * duration holds the StatMetric average, not the last run; the last run is held in
     * lastDuration.
     */
    private record TaskRecord(
        double duration,
        long total,
        long lastDuration,
        long delay,
        String name,
        double throughput
    ) {}
}
