/*
 * Shows each session returned by the gateway session manager as one fragment in a status panel,
 * numbered by creation time. Each fragment holds its session through a detachable model keyed by
 * session id, so the session is looked up again on later requests. Labels read session attributes
 * and times through wrapping models that handle a missing session. A per-fragment flag, flipped
 * over Ajax, shows or hides the session's sorted tag subscriptions. Admins also get a terminate
 * link for recently active runtime sessions and a prune link for idle ones.
 */
package com.garvozo.ignition.gateway.web.pages.status;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.GWSession;
import com.garvozo.ignition.gateway.servlets.Gateway;
import com.garvozo.ignition.gateway.tags.subscriptions.ClientSessionSubscriptionManager;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.StatusPanel;
import com.garvozo.ignition.gateway.web.models.AlteringModel;
import com.garvozo.ignition.gateway.web.util.JavascriptEventConfirmation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.servlet.http.HttpSession;

import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.IWrapModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.model.StringResourceModel;

public class SessionStatus extends Panel {

    public SessionStatus(String id) {
        super(id);

        // The list is reloaded on each request after detach and sorted oldest first, so the row
        // numbers run in order of session age.
        IModel<List<ClientReqSession>> sessionModel = new LoadableDetachableModel<List<ClientReqSession>>() {
            @Override
            protected List<ClientReqSession> load() {
                return IgnitionGateway.get().getGatewaySessionManager().findSessions().stream()
                    .sorted(Comparator.comparingLong(HttpSession::getCreationTime))
                    .collect(Collectors.toList());
            }
        };

        add(new StatusPanel<ClientReqSession>("sessions", "Status.Sessions.Title", sessionModel) {

            @Override
            protected Component newItemComponent(String id, ClientReqSession modelObject) {
                return new SessionFragment(id, modelObject);
            }

            @Override
            protected Component newItemNameLabel(String id, int idx, ClientReqSession session) {
                // The title names the session kind: the designer name, the client name, or the
                // client name prefixed with Mobile when the session has a mobile.uuid attribute.
                String sessionType;
                if (session.isDesigner()) {
                    sessionType = BundleUtil.get().getDesignerName();
                } else {
                    sessionType = BundleUtil.get().getClientName();
                    if (session.getAttribute("mobile.uuid") != null) {
                        sessionType = "Mobile " + sessionType;
                    }
                }

                // The resource gets a one-based row number and the kind. For idx 0 on a mobile
                // client it fills in 1 and "Mobile " plus the client name.
                return new org.apache.wicket.markup.html.basic.Label(
                    id,
                    new StringResourceModel(
                        "Status.Sessions.SubTitle",
                        this,
                        null,
                        idx + 1,
                        sessionType
                    )
                );
            }


        });

    }

    /**
     * Serves the session given at construction on the first request, then looks it up again by its
     * id after a detach. Overriding load with GWSession as the return type means GWSession is a
     * ClientReqSession.
     */
    private static class SessionModel extends LoadableDetachableModel<ClientReqSession> {

        String id;

        SessionModel(ClientReqSession o) {
            super(o);
            // Only the id is kept for reloading, so every later load depends on this value alone.
            this.id = o.getId();
        }

        @Override
        protected GWSession load() {
            return IgnitionGateway.get().getGatewaySessionManager().findSession(id);
        }

    }

    /**
     * Read-only view of one named attribute of the wrapped session, giving null when the session
     * model yields null. Writing throws UnsupportedOperationException.
     */
    private static class AttributeModel<T> implements IWrapModel<T> {

        IModel<ClientReqSession> model;
        String attribute;


        AttributeModel(IModel<ClientReqSession> model, String attribute) {
            this.model = model;
            this.attribute = attribute;
        }

        @Override
        public T getObject() {
            ClientReqSession session = model.getObject();
            // A missing session yields null rather than an exception. The cast to T is unchecked,
            // and every use in this panel declares T as Object.
            if (session == null)
                return null;
            else
                return (T) session.getAttribute(attribute);
        }

        @Override
        public void setObject(Object object) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void detach() {
            // Passing detach through lets the wrapped session model drop its loaded session at the
            // end of the request.
            model.detach();
        }

        @Override
        public IModel<?> getWrappedModel() {
            return model;
        }
    }

    private class SessionFragment extends Fragment {

        /**
         * Per-fragment view state that starts false, so the tag list starts hidden. Only the
         * toggle link flips it.
         */
        private boolean showTags = false;
        private final WebMarkupContainer tagsContainer;

        public SessionFragment(String id, ClientReqSession session) {
            // The fragment's markup comes from the block with id session in the enclosing
            // SessionStatus markup.
            super(id, "session", SessionStatus.this);

            // Child components read this model rather than the session object passed in, so their
            // values follow each reload.
            IModel<ClientReqSession> model = new SessionModel(session);
            setDefaultModel(model);


            SessionFragment item = this;
            // Computed once from the passed session, so the mobile-only labels keep this
            // visibility for the fragment's lifetime even if the attribute changes later.
            final boolean mobile = session.getAttribute("mobile.uuid") != null;
            item.add(new Label("id", new PropertyModel<String>(model, "getPublicId")));
            item.add(new Label("username", new AttributeModel<Object>(model, "userName")));
            item.add(new Label("project", new AttributeModel<Object>(model, "projectName")));

            item.add(new Label("lifetime", new AlteringModel<Long, String>(new PropertyModel<Long>(model, "creationTime")) {
                @Override
                protected String alter(Long time) {
                    // Shows the time elapsed since creation. A session created 90 000 ms before
                    // now is shown as formatDuration(90000), and a null time prints n/a.
                    return time == null ? "n/a" : FormatUtil.formatDuration(System.currentTimeMillis() - time);
                }
            }));

            item.add(new Label("lastcomm", new AlteringModel<Long, String>(new PropertyModel<Long>(model, "lastAccessedTime")) {
                @Override
                protected String alter(Long time) {
                    return time == null ? "n/a" : FormatUtil.formatDuration(System.currentTimeMillis() - time);
                }
            }));

            item.add(new Label("timeout", new AlteringModel<Integer, String>(new PropertyModel<Integer>(model, "maxInactiveInterval")) {
                @Override
                protected String alter(Integer time) {
                    // maxInactiveInterval is in seconds, so 1800 becomes 1 800 000 ms before
                    // formatting.
                    return time == null ? "n/a" : FormatUtil.formatDuration(time * 1000);
                }
            }));

            item.add(new Label("address", new AlteringModel<ClientReqSession, String>(model) {
                @Override
                protected String alter(ClientReqSession session) {
                    if (session == null)
                        return BundleUtil.get().getString(getLocale(), "words.none");
                    else {
                        String host = (String) session.getAttribute("remoteHost");
                        String addr = (String) session.getAttribute("remoteAddr");
                        // A null host prints null. A host equal to the address prints once, and
                        // otherwise the address follows in parentheses, as host (addr).
                        return host == null ? "null" : host.equals(addr) ? host : host + " (" + addr + ")";
                    }
                }
            }));

            item.add(new Label("timezone", new AlteringModel<ClientReqSession, String>(model) {
                @Override
                protected String alter(ClientReqSession session) {
                    if (session == null)
                        return BundleUtil.get().getString(getLocale(), "words.none");
                    else {
                        TimeZone tz = (TimeZone) session.getAttribute("timezone");
                        String tzString = "null";
                        if (tz != null) {
                            // Uses the same hour and minute split as the gateway statistics. A raw
                            // offset of +19 800 000 ms gives 5 and 30, printed GMT+5:30.
                            int offset = tz.getRawOffset() / (60 * 60 * 1000);
                            int minutes = (Math.abs(tz.getRawOffset()) - Math.abs(offset * (60 * 60 * 1000))) / (60 * 1000);
                            tzString = String.format("%-18s [GMT%+d:%02d]", tz.getID(), offset, minutes);
                        }
                        return tzString;
                    }
                }
            }));

            // mobile-specific properties
            item.add(new Label("mobileUUID", new AttributeModel<Object>(model, "mobile.uuid")) {
                @Override
                public boolean isVisible() {
                    return mobile;
                }
            });
            item.add(new Label("mobileRemoteAddr", new AttributeModel<Object>(model, "mobile.remoteAddr")) {
                @Override
                public boolean isVisible() {
                    return mobile;
                }
            });
            item.add(new Label("clientPID", new AttributeModel<Object>(model, "client.pid")) {
                @Override
                public boolean isVisible() {
                    return mobile;
                }
            });
            // end mobile-specific properties

            IModel<List<TagPath>> tagPathsModel = new AlteringModel<ClientReqSession, List<TagPath>>(model) {
                @Override
                protected List<TagPath> alter(ClientReqSession session) {
                    // Runs on each read of this model, so the tag count and the list view each
                    // query the subscription manager. A null result becomes an empty list, so both
                    // see zero tags.
                    List<TagPath> paths = ClientSessionSubscriptionManager
                            .get((GatewayContext) Application.get())
                            .getSubscribedPathsForSession(session);

                    if (paths == null) {
                        paths = new ArrayList<>(0);
                    }

                    // Sorts the list returned by the manager in place with TAG_COMPARATOR.
                    paths.sort(TAG_COMPARATOR);

                    return paths;
                }
            };

            // The property expression size reads List.size() of the loaded path list.
            item.add(new Label("tagcount", new PropertyModel<Integer>(tagPathsModel, "size")));

            Label showTagsText = new Label("toggle-tags-text", new AbstractReadOnlyModel<String>() {
                @Override
                public String getObject() {
                    // Reads showTags at render time, so re-adding this label to an Ajax target
                    // after a toggle switches its text between show and hide.
                    return BundleUtil.get().getString(showTags ? "words.hide" : "words.show").toLowerCase();
                }
            });
            // The output id lets the Ajax response find and replace this label in the page.
            showTagsText.setOutputMarkupId(true);

            AjaxLink showTagsLink = new AjaxLink("toggle-tags") {
                @Override
                public void onClick(AjaxRequestTarget target) {
                    showTags = !showTags;
                    // tagsContainer is assigned below, after this anonymous class is created. That
                    // works because onClick runs only on a later request, when the final field is
                    // already set.
                    target.add(tagsContainer);
                    target.add(showTagsText);
                }
            };
            showTagsLink.add(showTagsText);
            item.add(showTagsLink);


            tagsContainer = new WebMarkupContainer("tags-container") {
                @Override
                public boolean isVisible() {
                    // Visibility is read from showTags on every render rather than set once.
                    return SessionFragment.this.showTags;
                }
            };
            tagsContainer.setOutputMarkupId(true);
            // A hidden container still renders a placeholder tag, so an Ajax update can show it
            // again in the same place.
            tagsContainer.setOutputMarkupPlaceholderTag(true);
            item.add(tagsContainer);

            ListView<TagPath> tagPaths = new ListView<TagPath>("tags", tagPathsModel) {

                @Override
                protected void populateItem(ListItem<TagPath> item) {
                    // Each row prints the string form of its TagPath model object.
                    item.add(new Label("path", item.getDefaultModelObjectAsString()));
                }
            };
            tagsContainer.add(tagPaths);

            Link terminateLink = new Link<ClientReqSession>("terminate", model) {
                @Override
                public void onClick() {
                    GWSession session = (GWSession) getModelObject();
                    if (session != null) {
                        // Terminating only queues a remote-terminate notification on the session,
                        // carrying the acting user's name or unauthenticated. The session is not
                        // invalidated here.
                        session.addNotification(
                            "ignition",
                            "remote-terminate",
                            (Serializable) IgnitionSession.get().getUser().getWebAuthUser().map(WebAuthUser::getUserName).orElse("unauthenticated")
                        );
                    }
                }

                @Override
                public boolean isVisible() {
                    GWSession sess = (GWSession) getModelObject();
                    long now = System.currentTimeMillis();

                    // only show this option to admins, and only to sessions that have pinged within the last 10 seconds
                    return IgnitionSession.get().isAdmin() && Gateway.isSessionRuntime(sess) &&
                            now - sess.getLastAccessedTime() < 10 * 1000;
                }
            };
            terminateLink.add(new JavascriptEventConfirmation("onclick", "Status.Sessions.TerminateConfirm"));
            item.add(terminateLink);

            Link pruneLink = new Link<ClientReqSession>("prune", model) {
                @Override
                public void onClick() {
                    GWSession session = (GWSession) getModelObject();
                    if (session != null) {
                        // The session is invalidated, then removed from the gateway session
                        // manager that the list and SessionModel read from.
                        session.invalidate();
                        IgnitionGateway.get().getGatewaySessionManager().remove(session);
                    }
                }

                @Override
                public boolean isVisible() {
                    GWSession sess = (GWSession) getModelObject();
                    long now = System.currentTimeMillis();

                    // only show this option to admins, and only to sessions that have NOT pinged within the last 10 seconds
                    return IgnitionSession.get().isAdmin() && sess != null &&
                            (now - sess.getLastAccessedTime() > 10 * 1000);
                }
            };
            item.add(pruneLink);
        }
    }

    /**
     * Take source default with path [a, b] against source Default with path [a]. The sources match
     * ignoring case, component a ties, and the longer path returns 1, so [a] sorts first.
     */
    private static final Comparator<TagPath> TAG_COMPARATOR = (foo, bar) -> {
        // Group and sort by the source tag provider
        int srcCmp = foo.getSource().compareToIgnoreCase(bar.getSource());
        if (srcCmp == 0) {
            // Sort each tag by path component
            for (int i = 0; i < foo.getPathLength() && i < bar.getPathLength(); i++) {
                int c = foo.getPathComponent(i).compareToIgnoreCase(bar.getPathComponent(i));
                if (c != 0) {
                    return c;
                }
            }
            // One is potentially a subpath of another, so sort with the smaller path first
            if (foo.getPathLength() == bar.getPathLength()) {
                String fp = foo.getProperty() == null ? null : foo.getProperty().getName();
                String fb = bar.getProperty() == null ? null : bar.getProperty().getName();
                // Reached only when the source and all components match and the lengths are equal.
                // A path with no property passes null to compareNullLow.
                return TypeUtilities.compareNullLow(fp, fb);
            } else {
                return (foo.getPathLength() > bar.getPathLength()) ? 1 : -1;
            }
        } else {
            return srcCmp;
        }
    };
}
