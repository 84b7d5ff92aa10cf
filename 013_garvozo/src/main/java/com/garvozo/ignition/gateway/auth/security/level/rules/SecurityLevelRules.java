/*
 * Builds a tree of security level rule nodes from configuration and evaluates its top-level nodes
 * against a request context. create sorts each top-level config: one matching the reserved
 * Authenticated level goes through createAuthenticatedSecurityLevelRuleNode, and one matching
 * SecurityZones is skipped with a warning. Every other config goes through
 * createSecurityLevelRuleNode, which recurses into children and asks the factory for each node's
 * rule. Node contexts chain to their parent, so a node's path is the parent path plus "/" plus its
 * name. evaluate runs every top-level node, hiding the user from all but the authenticated node,
 * and gathers the present results into a set.
 */
package com.garvozo.ignition.gateway.auth.security.level.rules;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.security.level.SecurityLevelEvaluationContext;
import com.garvozo.ignition.gateway.auth.web.attr.AttributeSource;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.MDC;

public class SecurityLevelRules {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.SecurityLevelRules");

    /**
     * A wrapper that always returns {@link Optional#empty()} for {@link #getUser()}, so that rules which are not
     * authenticated-only cannot see the current user.
     */
    private record SecurityLevelEvaluationContextWrapper(SecurityLevelEvaluationContext context)
        implements SecurityLevelEvaluationContext {

        /**
         * @param context the security level evaluation context to wrap
         * @throws NullPointerException if {@code context} is {@code null}
         */
        private SecurityLevelEvaluationContextWrapper(SecurityLevelEvaluationContext context) {
            this.context = Objects.requireNonNull(context, "context cannot be null");
        }

        @Override
        public ImmutableCollection<String> getSecurityZones() {
            return context().getSecurityZones();
        }

        @Override
        public Optional<AttributeSource> getAttributeSource() {
            return context().getAttributeSource();
        }

        @Override
        public Optional<WebAuthUser> getUser() {
            return Optional.empty();
        }

    }

    /**
     * Context for every non-root node: it keeps the parent's context and this node's own config,
     * taking the gateway context from the parent chain and building its path by extension.
     */
    private static class SecurityLevelRuleNodeContextImpl implements SecurityLevelRuleNodeContext {

        private final SecurityLevelRuleNodeContext context;
        private final SecurityLevelRuleNodeConfig config;

        /**
         * @param config the security level rule node config
         * @param context the security level rule node context
         * @throws NullPointerException if {@code config} or {@code context} is {@code null}
         */
        private SecurityLevelRuleNodeContextImpl(SecurityLevelRuleNodeContext context, SecurityLevelRuleNodeConfig config) {
            this.context = Objects.requireNonNull(context, "context cannot be null");
            this.config = Objects.requireNonNull(config, "config cannot be null");
        }

        @Override
        public GatewayContext context() {
            return context.context();
        }

        @Override
        public SecurityLevelRuleNodeConfig config() {
            return config;
        }

        @Override
        public String name() {
            return config().getName();
        }

        @Override
        public String path() {
            // Recurses through parent contexts up to the root, whose path is its bare name; for
            // root "A", child "B" and grandchild "C" the grandchild's path is "A/B/C".
            return context.path() + "/" + name();
        }

    }

    /**
     * Pairs a node's context with its rule config so the factory sees both the rule settings and
     * where in the tree the rule sits.
     */
    private record SecurityLevelRuleContextImpl(SecurityLevelRuleNodeContext context, SecurityLevelRuleConfig config)
        implements SecurityLevelRuleContext {

        /**
         * @param context the security level rule node context
         * @param config the security level rule config
         * @throws NullPointerException if {@code context} or {@code config} is {@code null}
         */
        private SecurityLevelRuleContextImpl(SecurityLevelRuleNodeContext context, SecurityLevelRuleConfig config) {
            this.context = Objects.requireNonNull(context, "context cannot be null");
            this.config = Objects.requireNonNull(config, "config cannot be null");
        }

    }

    @SuppressWarnings("OptionalUsedAsFieldOrParameterType")
    private static Optional<SecurityLevelRule> createSecurityLevelRule(SecurityLevelRuleContext context, SecurityLevelRuleFactory factory) {
        // Tags all logging during factory.create, including the warning below, with the node path;
        // the finally block removes it whether create returns or throws, so the tag does not carry
        // into later logging on the same thread.
        MDC.put("security-level-path", context.context().path());
        final SecurityLevelRule rule;
        try {
            // Any Exception from the factory turns into an empty result, so one rule that cannot
            // be built drops only that rule and the rest of the tree still builds.
            rule = factory.create(context);
        }
        catch (Exception e) {
            LOG.warn("Unable to create security level rule", e);
            return Optional.empty();
        }
        finally {
            MDC.remove("security-level-path");
        }
        return Optional.of(rule);
    }

    @SuppressWarnings("OptionalUsedAsFieldOrParameterType")
    private static Optional<SecurityLevelRuleNode> createSecurityLevelRuleNode(SecurityLevelRuleNodeContext context, SecurityLevelRuleFactory factory) {
        final SecurityLevelRuleNodeConfig config = context.config();

        // Recursively build any child nodes
        final ImmutableCollection<SecurityLevelRuleNodeConfig> childConfigs = config.getChildren();
        final ImmutableCollection<SecurityLevelRuleNode> children;
        if (childConfigs.isEmpty()) {
            children = ImmutableSet.of();
        }
        else {
            // ImmutableSet keeps children in the order their configs iterate.
            final ImmutableSet.Builder<SecurityLevelRuleNode> childrenBuilder = ImmutableSet.builderWithExpectedSize(childConfigs.size());
            for (final SecurityLevelRuleNodeConfig childConfig : childConfigs) {
                // The child context wraps this context, so the child's path extends this node's
                // path.
                final SecurityLevelRuleNodeContext childContext = new SecurityLevelRuleNodeContextImpl(context, childConfig);
                createSecurityLevelRuleNode(childContext, factory).ifPresent(childrenBuilder::add);
            }
            children = childrenBuilder.build();
        }

        final Optional<SecurityLevelRuleConfig> optRuleConfig = config.getRule();
        if (optRuleConfig.isPresent()) {
            final SecurityLevelRuleConfig ruleConfig = optRuleConfig.get();
            final SecurityLevelRuleContext ruleContext = new SecurityLevelRuleContextImpl(context, ruleConfig);
            final Optional<SecurityLevelRule> optRule = createSecurityLevelRule(ruleContext, factory);
            if (optRule.isPresent()) {
                // A rule config whose factory call fails falls through to the children-only case
                // below.
                return Optional.of(new SecurityLevelRuleNode(children, config, optRule.get()));
            }
        }

        // There's no usable rule, so if there weren't any children then there's no point in having a rule node
        if (children.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(new SecurityLevelRuleNode(children, config));
    }

    @SuppressWarnings("OptionalUsedAsFieldOrParameterType")
    private static Optional<AuthenticatedSecurityLevelRuleNode> createAuthenticatedSecurityLevelRuleNode(SecurityLevelRuleNodeContext context,
                                                                                                         SecurityLevelRuleFactory factory) {
        final SecurityLevelRuleNodeConfig config = context.config();
        final ImmutableCollection<SecurityLevelRuleNodeConfig> childConfigs = config.getChildren();

        // Recursively build any child nodes
        if (childConfigs.isEmpty()) {
            return Optional.empty();
        }

        final ImmutableSet.Builder<SecurityLevelRuleNode> childrenBuilder = ImmutableSet.builderWithExpectedSize(childConfigs.size());
        for (final SecurityLevelRuleNodeConfig childConfig : childConfigs) {
            final String childName = childConfig.getName();
            // The Roles check covers direct children only; skipping the child also skips its whole
            // subtree because recursion never reaches it, while deeper nodes go through
            // createSecurityLevelRuleNode without this check.
            if (ReservedSecurityLevel.Roles.matches(childName)) {
                // Don't allow this reserved context
                LOG.warnf("Security level rules cannot be set for /Authenticated/Roles or its descendants");
                continue;
            }

            final SecurityLevelRuleNodeContext childContext = new SecurityLevelRuleNodeContextImpl(context, childConfig);
            createSecurityLevelRuleNode(childContext, factory).ifPresent(childrenBuilder::add);
        }
        final ImmutableCollection<SecurityLevelRuleNode> children = childrenBuilder.build();

        final Optional<SecurityLevelRuleConfig> optRuleConfig = config.getRule();
        if (optRuleConfig.isPresent()) {
            // Only a warning: no rule is created for this node, and building continues with the
            // children already built.
            LOG.warnf("Security level rules cannot be set for /Authenticated");
        }

        if (children.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(new AuthenticatedSecurityLevelRuleNode(children));
    }

    /**
     * Context for top-level nodes: it holds the gateway context directly, and its path is just the
     * node name, which ends the path recursion of the child contexts.
     */
    private record RootSecurityLevelRuleNodeContext(GatewayContext context, SecurityLevelRuleNodeConfig config)
        implements SecurityLevelRuleNodeContext {

        /**
         * @param context the gateway context
         * @param config the security level rule node config
         * @throws NullPointerException if {@code context} or {@code config} is {@code null}
         */
        private RootSecurityLevelRuleNodeContext(GatewayContext context, SecurityLevelRuleNodeConfig config) {
            this.context = Objects.requireNonNull(context, "context cannot be null");
            this.config = Objects.requireNonNull(config, "config cannot be null");
        }

        @Override
        public String name() {
            return config.getName();
        }

        @Override
        public String path() {
            // Just return the name of the root node
            return name();
        }

    }

    /**
     * Top-level nodes in config order; evaluate walks them in this order.
     */
    private final ImmutableSet<AbstractSecurityLevelRuleNode> nodes;

    private SecurityLevelRules() {
        nodes = ImmutableSet.of();
    }

    /**
     * @param nodes the top-level security level rule nodes
     * @throws NullPointerException if {@code nodes} is {@code null}
     */
    private SecurityLevelRules(ImmutableCollection<AbstractSecurityLevelRuleNode> nodes) {
        this.nodes = ImmutableSet.copyOf(Objects.requireNonNull(nodes, "nodes cannot be null"));
    }

    /**
     * Each top-level node contributes at most one result; empty results add nothing, results equal
     * to an earlier one collapse in the set, and with no nodes the returned collection is empty.
     */
    public ImmutableCollection<SecurityLevelConfig> evaluate(SecurityLevelEvaluationContext context) {
        final ImmutableSet.Builder<SecurityLevelConfig> resultsBuilder = ImmutableSet.builder();
        for (final AbstractSecurityLevelRuleNode node : nodes) {
            SecurityLevelEvaluationContext nodeContext = context;
            // Only the Authenticated node gets the real context; each other node gets a wrapper
            // whose user is always empty.
            if (!(node instanceof AuthenticatedSecurityLevelRuleNode)) {
                /*
                This is not an authenticated-only rule, so set aside any current user information to keep rules from
                depending on user roles when they're not supposed to
                 */
                nodeContext = new SecurityLevelEvaluationContextWrapper(context);
            }

            final Optional<SecurityLevelConfig> optNodeResult = node.evaluate(nodeContext);
            if (optNodeResult.isPresent()) {
                final SecurityLevelConfig nodeResult = optNodeResult.get();
                resultsBuilder.add(nodeResult);
            }
        }
        return resultsBuilder.build();
    }

    public static SecurityLevelRules empty() {
        return new SecurityLevelRules();
    }

    /**
     * An empty node list gives the same empty result as empty(). Authenticated is tested before
     * SecurityZones, and a config matching neither is built as an ordinary node.
     */
    public static SecurityLevelRules create(GatewayContext context, SecurityLevelRulesConfig config, SecurityLevelRuleFactory factory) {
        final ImmutableCollection<SecurityLevelRuleNodeConfig> nodeConfigs = config.getNodes();
        if (nodeConfigs.isEmpty()) {
            return new SecurityLevelRules();
        }

        final ImmutableSet.Builder<AbstractSecurityLevelRuleNode> nodesBuilder = ImmutableSet.builderWithExpectedSize(nodeConfigs.size());
        for (final SecurityLevelRuleNodeConfig nodeConfig : nodeConfigs) {
            final String name = nodeConfig.getName();
            final SecurityLevelRuleNodeContext nodeContext = new RootSecurityLevelRuleNodeContext(context, nodeConfig);
            if (ReservedSecurityLevel.Authenticated.matches(name)) {
                createAuthenticatedSecurityLevelRuleNode(nodeContext, factory).ifPresent(nodesBuilder::add);
            }
            else if (ReservedSecurityLevel.SecurityZones.matches(name)) {
                // Nothing is built for this config, so its whole subtree is dropped.
                LOG.warn("Security level rules cannot be set for /SecurityZones or its descendants");
            }
            else {
                createSecurityLevelRuleNode(nodeContext, factory).ifPresent(nodesBuilder::add);
            }
        }
        final ImmutableCollection<AbstractSecurityLevelRuleNode> nodes = nodesBuilder.build();

        return new SecurityLevelRules(nodes);
    }

}
