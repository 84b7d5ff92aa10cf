/*
 * Keeps the gateway's registry of top-level entities, seeded in the constructor with jvm, host,
 * configuration and status entities plus a Designer Sessions child. Entities are held both in a
 * list, which keeps registration order for listings and section searches, and in a map keyed by
 * lowercased name for case-insensitive lookup and duplicate checks. One read-write lock guards
 * both, so lookups, copies and tree walks can run in parallel while registration runs alone.
 */
package com.garvozo.ignition.gateway.entity;

import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.metrics.MetricBuilder;
import com.garvozo.ignition.gateway.model.entity.Entity;
import com.garvozo.ignition.gateway.model.entity.EntityBuilder;
import com.garvozo.ignition.gateway.model.entity.EntityManager;
import com.garvozo.ignition.gateway.model.entity.NavigationComponent;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

public class EntityManagerImpl implements EntityManager {
    /**
     * A single lock covers entityList and entitiesByName so that the two never disagree about
     * which entities exist.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final List<Entity> entityList = new ArrayList<>();

    private final Map<String, Entity> entitiesByName = new HashMap<>();

    private final IgnitionGateway context;

    public EntityManagerImpl(IgnitionGateway context) {
        this.context = context;

        // Runs during construction, so the platform entities exist before the manager is handed
        // out, and later registrations reusing these names fail.
        registerPlatformEntities();
    }

    @Override
    public Optional<Entity> find(String name) {
        lock.readLock().lock();
        try {
            // Keys are stored lowercased, so find("JVM") and find("jvm") both return the jvm
            // entity; a null name throws NullPointerException.
            return Optional.ofNullable(entitiesByName.get(name.toLowerCase()));
        } finally {
            lock.readLock().unlock();
        }
    }

    private void registerPlatformEntities() {
        // The builder consumer runs immediately inside register, so detail values such as the
        // runtime version, pid and garbage collector names are captured once, at construction.
        register("jvm", builder -> builder
            .description(desc -> desc
                .description("Java Runtime Environment")
                .addDetail("version", Runtime.version().toString())
                .addDetail("pid", Long.toString(context.getProcessId())))

            .diagnostics(context, diagnostics -> diagnostics
                .metric("cpu", "ignition.performance.cpu")
                .metric("uptime", "ignition.uptime")
                .metric("available-processors", "ignition.performance.available-processors"))

            .children(List.of(
                new EntityBuilder("threads")
                    .description("Thread Information")
                    .diagnostics(context, diagnostics -> diagnostics
                        .metric("total", "ignition.performance.threads.total")
                        .metric("running", "ignition.performance.threads.running")
                        .metric("blocked", "ignition.performance.threads.blocked")
                        .metric("waiting", "ignition.performance.threads.waiting")
                        .metric("timed-waiting", "ignition.performance.threads.timed-waiting")
                        .metric("peak", "ignition.performance.threads.peak")
                        .healthcheck("deadlock", "jvm.threads.deadlock")
                    ).build(),

                new EntityBuilder("memory")
                    .description(desc -> desc
                        .description("Memory Information")
                        .addDetail("gc", ManagementFactory
                            .getGarbageCollectorMXBeans()
                            .stream()
                            .map(gc -> gc.getName())
                            .collect(Collectors.joining(", "))
                        )
                    )

                    .diagnostics(context, diagnostics -> diagnostics
                        .metric("heap", "ignition.performance.heap")
                        .metric("heap-used", "ignition.performance.heap-used")
                        .metric("heap-max", "ignition.performance.heap-max")
                        .metric("non-heap", "ignition.performance.non-heap")
                        .metric("non-heap-pct", "ignition.performance.non-heap-pct")
                        .metric("committed-non-heap", "ignition.performance.committed-non-heap")
                        .healthcheck("high-memory", "jvm.heap.highMemUsage")
                    ).build()

            ))
        );

        register("host", builder -> builder
            .description(desc -> desc
                .description("Host System")
                .addDetail("os", System.getProperty("os.name"))
                .addDetail("arch", System.getProperty("os.arch"))
                .addDetail("version", System.getProperty("os.version"))
            )
            .diagnostics(context, diagnostics -> diagnostics
                .metric("disk", "ignition.performance.disk")
                .metric("system-load-average","ignition.performance.system-load-average")
                .healthcheck("disk-full", "host.disk.fullDisk")
            )
        );

        // The context is passed on because ConfigurationEntity discovers its resource-type
        // children on demand.
        register(new ConfigurationEntity(context));

        register(new DefaultMutableEntity("status"));

        addDesignerSessionOverview();
    }

    /**
     * Register a new {@link Entity} to provide diagnostics and health evaluation.
     *
     * @param entity the entity to register.
     * @return the EntityManager, for chaining.
     */
    public EntityManager register(Entity entity) {
        lock.writeLock().lock();
        try {
            // The duplicate check and both insertions share one write lock, so two threads
            // registering "Host" and "host" cannot both succeed. The second thread gets
            // IllegalArgumentException and nothing is added for it.
            String nameLower = entity.getName().toLowerCase();
            if (entitiesByName.containsKey(nameLower)) {
                throw new IllegalArgumentException("An entity with the name '%s' already exists.".formatted(entity.getName()));
            }
            entityList.add(entity);
            entitiesByName.put(nameLower, entity);
        } finally {
            lock.writeLock().unlock();
        }
        return this;
    }

    /**
     * Register a new {@link Entity}, using an {@link EntityBuilder} specification.
     *
     * @param name             the name of the entity.
     * @param builderConsumer  spec-configuring function.
     * @return  the EntityManager, for chaining.
     */
    public EntityManager register(String name, Consumer<EntityBuilder> builderConsumer) {
        EntityBuilder builder = new EntityBuilder(name);
        // The consumer runs before build, so any values it reads are fixed at registration. A name
        // clash is detected only after building, inside register(Entity).
        builderConsumer.accept(builder);

        return register(builder.build());
    }

    /**
     * @return  A copy of all entities registered.
     */
    @Override
    public List<Entity> getEntities() {
        lock.readLock().lock();
        try {
            // The copy is immutable and is taken under the read lock, so callers can iterate over
            // it while other threads register.
            return List.copyOf(entityList);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Get all {@link Entity}s that are the top-level entity for a section AND any of their child
     * entities matching.
     *
     * @param sections  {@link NavigationComponent#getSection() } to find
     * @param depth     depth to search.
     * @return          Path, Entity pairs that may be identified as items for the desired navigation sections.
     */
    @Override
    public List<Pair<StringPath, Entity>> getEntitiesForSection(Set<String> sections, int depth) {
        lock.readLock().lock();
        try {
            List<Pair<StringPath, Entity>> entitiesForSection = new ArrayList<>();
            // Each top-level entity is walked depth-first, parent before children. With depth 0
            // only top-level entities are tested; with depth 1 their direct children are tested
            // too. Entities without navigation are skipped, and matches appear in visit order,
            // beginning with registration order.
            entityList.forEach(entity -> visit(StringPath.of(entity.getName()), entity, depth, (path, e) ->
                e.getNavigation().ifPresent(nav -> {
                    if (sections.contains(nav.getSection())) {
                        entitiesForSection.add(Pair.of(path, e));
                    }
                })));
            return entitiesForSection;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Recursion stops when depth reaches zero or an entity has no children component, and a
     * negative depth behaves like zero. Each level lowers depth by one and extends the parent's
     * path with the child's name.
     */
    private void visit(StringPath path, Entity entity, int depth, BiConsumer<StringPath, Entity> visitor) {
        visitor.accept(path, entity);
        if (depth > 0) {
            entity.getChildren().ifPresent(children ->
                children.getChildren().forEach(child ->
                    visit(path.getChildPath(child.getName()), child, depth - 1, visitor)));
        }
    }

    private void addDesignerSessionOverview() {
        getStatusEntity()
            .addChild("Designer Sessions", spec -> spec
                .navigation("Platform", nav -> nav
                    .navAction("view", "/app/home/designer/connections")
                    .includeInDiagnosticOverview()
                )
                .description(meta -> meta
                    .description("Designer Sessions")
                    .iconUrl("/res/sys/icons/designersession.svg")
                )
                // 2 selects designer sessions
                .diagnostics(d -> d.metric("active", () -> MetricBuilder.newBuilder()
                    .description("Designer Sessions")
                    .units("Sessions")
                    .buildGauge(() -> context.getGatewaySessionManager().findSessions(2).size())
                ))
            );
    }
}
