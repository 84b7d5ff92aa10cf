package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Per-thread stack of script contexts; the most recently pushed one is current. Frames pushed on
 * one thread are not seen by others.
 */
public class ScriptContext {
    /**
     * After remove(), the next get() builds a fresh empty deque through this initializer.
     */
    private static final ThreadLocal<Deque<Context>> THREAD_LOCAL = ThreadLocal.withInitial(ArrayDeque::new);

    public interface Context {
        @Nullable String projectName();

        @Nullable String datasourceName();

        @Nullable String defaultTagProvider();

        @Nullable TagPath relativePathRoot();

        @Nullable Locale locale();

        @Nullable String description();

        @Nullable TagReferenceLocation tagReferenceLocation();
    }

    /**
     * @return the current {@link Context} if present on the stack
     */
    public static Optional<Context> get() {
        // push adds at the tail, so peekLast gives the newest frame. An empty stack yields an
        // empty Optional.
        return Optional.ofNullable(THREAD_LOCAL.get().peekLast());
    }

    /**
     * Push a new {@link Context} onto the thread-local stack.
     *
     * @param context the new {@link Context} to set before script execution
     * @return a {@link ContextCloseable} to close the context frame when no longer in use.
     * @see #newBuilder
     */
    public static ContextCloseable push(@NonNull Context context) {
        // The context is pushed by the ContextCloseable constructor. Use it in try-with-resources
        // so the frame is popped even when the script throws.
        return new ContextCloseable(context);
    }

    /**
     * Push a new {@link Context} onto the thread-local stack, using an initial context
     * set to modify.
     *
     * @param context an action on a {@link ContextBuilder} to define the new {@link Context}
     *                to be pushed onto the thread-local stack
     * @return a {@link ContextCloseable} to close the context frame when no longer in use.
     * @see #push
     * @see #newBuilder
     */
    public static ContextCloseable push(@NonNull Consumer<ContextBuilder> context) {
        // Starts from a copy of the current context, so fields the consumer does not set are
        // inherited from the enclosing frame.
        ContextBuilder builder = newBuilder();
        context.accept(builder);

        return push(builder.build());
    }

    /**
     * Safely pop a {@link Context} from the thread-local stack.
     *
     * @return the popped {@link Context} if present
     */
    public static Optional<Context> pop() {
        Deque<Context> contextStack = THREAD_LOCAL.get();

        // Polling an empty stack returns null, so a pop without a matching push gives an empty
        // Optional rather than throwing.
        Context context = contextStack.pollLast();

        // Dropping the thread-local once the stack is empty leaves no deque attached to an idle
        // thread.
        if (contextStack.isEmpty()) {
            THREAD_LOCAL.remove();
        }

        return Optional.ofNullable(context);
    }

    /**
     * Removes every context pushed on the current thread. Pooled threads call this so a task never sees the context
     * of an earlier one.
     */
    public static void clear() {
        THREAD_LOCAL.remove();
    }

    public static Optional<String> getDefaultProject() {
        // Empty both when no context is pushed and when the current context has this field null,
        // since Optional.map turns null into empty.
        return get().map(Context::projectName);
    }

    public static Optional<String> getDefaultDatasource() {
        return get().map(Context::datasourceName);
    }

    public static Optional<String> getDefaultTagProvider() {
        return get().map(Context::defaultTagProvider);
    }

    public static Optional<TagPath> getRelativeTagPathRoot() {
        return get().map(Context::relativePathRoot);
    }

    public static Optional<Locale> getLocale() {
        return get().map(Context::locale);
    }

    public static Optional<String> getDescription() {
        return get().map(Context::description);
    }

    /**
     * @return the default tag provider of the current context, or null if there is none.
     */
    public static @Nullable String defaultTagProvider() {
        return getDefaultTagProvider().orElse(null);
    }

    /**
     * @return the description of the code running in the current context, or null if there is none.
     */
    public static @Nullable String description() {
        return getDescription().orElse(null);
    }

    /**
     * Pushes a frame that keeps the current context and sets its description. The frame stays until
     * popped or until {@link #clear()}, e.g. when the thread's work is done.
     */
    public static void setDescription(@Nullable String description) {
        push(builder -> builder.description(description));
    }

    public static Optional<TagReferenceLocation> getTagReferenceLocation() {
        return get().map(Context::tagReferenceLocation);
    }

    public static final class ContextCloseable implements AutoCloseable {
        public ContextCloseable(Context context) {
            Objects.requireNonNull(context, "context must not be null");
            THREAD_LOCAL.get().add(context);
        }

        @Override
        public void close() {
            // Pops whatever frame is newest, not necessarily this one, so closes must happen in
            // the reverse order of pushes.
            pop();
        }
    }

    /**
     * Create a new {@link ContextBuilder}. Will auto-populate from the current {@link Context} if present.
     *
     * @return a {@link ContextBuilder} with values initialized from the current {@link Context},
     * or left null if there is no current context.
     */
    public static ContextBuilder newBuilder() {
        return new ContextBuilder(get().orElse(null));
    }

    public static final class ContextBuilder {
        private String defaultProject;
        private String defaultDatasource;
        private String defaultTagProvider;
        private TagPath relativePathRoot;
        private Locale locale;
        private String description;
        private TagReferenceLocation tagReferenceLocation;

        /**
         * A null base leaves every field null.
         */
        public ContextBuilder(@Nullable Context baseContext) {
            this.defaultProject = baseContext != null ? baseContext.projectName() : null;
            this.defaultDatasource = baseContext != null ? baseContext.datasourceName() : null;
            this.defaultTagProvider = baseContext != null ? baseContext.defaultTagProvider() : null;
            this.relativePathRoot = baseContext != null ? baseContext.relativePathRoot() : null;
            this.locale = baseContext != null ? baseContext.locale() : null;
            this.description = baseContext != null ? baseContext.description() : null;
            this.tagReferenceLocation = baseContext != null ? baseContext.tagReferenceLocation() : null;
        }

        public ContextBuilder project(String defaultProject) {
            this.defaultProject = defaultProject;
            return this;
        }

        public ContextBuilder datasource(String defaultDatasource) {
            this.defaultDatasource = defaultDatasource;
            return this;
        }

        public ContextBuilder tagProvider(String defaultTagProvider) {
            this.defaultTagProvider = defaultTagProvider;
            return this;
        }

        public ContextBuilder relativePathRoot(TagPath relativePathRoot) {
            this.relativePathRoot = relativePathRoot;
            return this;
        }

        public ContextBuilder locale(Locale locale) {
            this.locale = locale;
            return this;
        }

        public ContextBuilder description(String description) {
            this.description = description;
            return this;
        }

        public ContextBuilder tagReferenceLocation(TagReferenceLocation tagReferenceLocation) {
            this.tagReferenceLocation = tagReferenceLocation;
            return this;
        }

        public Context build() {
            return new ContextImpl(
                defaultProject,
                defaultDatasource,
                defaultTagProvider,
                relativePathRoot,
                locale,
                description,
                tagReferenceLocation);
        }
    }

    private record ContextImpl(
        String projectName,
        String datasourceName,
        String defaultTagProvider,
        TagPath relativePathRoot,
        Locale locale,
        String description,
        TagReferenceLocation tagReferenceLocation) implements Context {
    }
}
