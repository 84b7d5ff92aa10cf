/*
 * Supplies tag search and replace to the designer's find/replace framework. A popup of checkboxes
 * lets the user choose tag providers, and the executor turns that choice, or the default provider,
 * into a filter. It sends the filter and pattern to the Gateway in one RPC and wraps each returned
 * result as a search object. Edits made through setText are queued in a list that is guarded by
 * locking on the list itself. A delayed daemon thread then runs a progress task that sends the
 * whole queue to the Gateway in one call. On success it updates every edited search object and
 * notifies the replace listener.
 */
package com.garvozo.ignition.designer.tags.search;

import com.google.common.collect.ImmutableMap;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.PopupWrapper;
import com.garvozo.ignition.client.util.gui.progress.AsyncClientTask;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.search.BasicSearchParameters;
import com.garvozo.ignition.common.search.SearchParameters;
import com.garvozo.ignition.common.search.SearchReplacement;
import com.garvozo.ignition.common.search.SearchResult;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.tags.search.TagSearchFilter;
import com.garvozo.ignition.common.tags.search.TagSearchResult;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.findreplace.AbstractSearchProvider;
import com.garvozo.ignition.designer.findreplace.AsyncReplaceListener;
import com.garvozo.ignition.designer.findreplace.DefaultSearchExecutor;
import com.garvozo.ignition.designer.findreplace.SearchExecutor;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.findreplace.SearchObjectPredicate;
import com.garvozo.ignition.designer.findreplace.SearchProvider;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.jidesoft.swing.JideButton;

import java.awt.EventQueue;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class TagSearchProvider extends AbstractSearchProvider {

    private final LoggerEx log = LoggerEx.newBuilder().build("findreplace.tags");

    /**
     * Serves both as the provider's display name and as the key under which the filter is passed
     * to the Gateway in search.
     */
    public static String PROVIDER_NAME = "Tags";
    public static final String ID = "ignition.tags";
    protected static Icon TAG_ICON = IconUtil.getRootIcon("tags/tag.png");

    private final DesignerContext context;
    private final PopupWrapper popup = new PopupWrapper();

    /**
     * Pending edits, read and written only while holding this list's own lock (setText and
     * runTagEdit). It is cleared only after the Gateway replace call returns.
     */
    private final ArrayList<TagReplacement> tagReplacements = new ArrayList<>();
    /**
     * Non-null while a batch is pending. It is set by maybeStartEditTask and reset to null at the
     * end of runTagEdit, so the next edit after that starts a fresh batch.
     */
    private DelayedReplaceTask tagEditTask;
    /**
     * Holds a single listener: a later add replaces the earlier one, and notifySearchClosed drops
     * it.
     */
    private AsyncReplaceListener replaceListener;

    public TagSearchProvider(DesignerContext context) {
        this.context = context;
    }

    @Override
    public List<Object> getCategories() {
        // Categories not used for tag search
        return null;
    }

    protected DesignerContext getContext() {
        return context;
    }

    @Override
    public String getName() {
        return PROVIDER_NAME;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getSelectableObjectBaseKey() {
        return "tags.searchreplace.object";
    }


    @Override
    public boolean hasSelectableObjects() {
        return true;
    }


    @Override
    public void selectObjects(SelectedObjectsHandler handler) {
        // The selection popup is built and shown only when hidePopup returns false; when it
        // returns true, the call ends with nothing shown.
        if (!popup.hidePopup()) {
            popup.showPopup(handler.getSelectionComponent(), new SelectionUI(handler));
        }
    }

    /**
     * Shows one checkbox per provider with a non-blank name. Every checkbox change rebuilds the
     * full selection and hands it to the handler.
     */
    private class SelectionUI extends JPanel implements ItemListener {

            SelectedObjectsHandler handler;
            List<ProviderCheckBox> boxes = new ArrayList<>();

        public SelectionUI(SelectedObjectsHandler handler) {
            super(null);

            this.handler = handler;
            List<TagProviderProps> providers = context.getTagManager().getProviderProperties();
            List<Object> prevSelection = handler.getPreviousSelection();


            JideButton closeBtn = new JideButton(IconUtil.getRootIcon("close.png"));
            closeBtn.setButtonStyle(2);
            closeBtn.addActionListener(e -> popup.hidePopup());

            setOpaque(true);
            setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

            // The first column is a fixed 2px gutter; each checkbox uses "skip" to land in the
            // second column under the header.
            setLayout(new MigLayout("fill,gapy 0, ins 0 5px 5px 0", "[2px!][]"));

            add(new HeaderLabel("Tag providers"), "spanx 2, growx, split");
            add(closeBtn, "alignx 100%, wrap r");

            List<String> providerNames = providers.stream().map(TagProviderProps::getName).collect(Collectors.toList());
            for (int i = 0; i < providerNames.size(); i++) {
                String name = providerNames.get(i);

                if (StringUtils.isBlank(name)) {
                    continue;
                }

                // A box starts checked only when a previous selection exists and contains its
                // name.
                ProviderCheckBox box = new ProviderCheckBox(name, prevSelection != null && prevSelection.contains(name));
                // Wraps after every index except the last one in the full provider list. For
                // example, with three names, boxes 0 and 1 wrap and box 2 does not.
                boolean body = i < providerNames.size() - 1;
                add(box, "skip,gapy 0" + (body ? ",wrap" : ""));
                boxes.add(box);
            }
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            // The selection is rebuilt from all boxes rather than from the event, so it always
            // follows provider-list order.
            List<Object> newSelection = new ArrayList<>();
            for (ProviderCheckBox box : boxes) {
                if (box.isSelected()) {
                    newSelection.add(box.getProviderName());
                }
            }
            handler.setSelectedObjects(newSelection);
        }

        private class ProviderCheckBox extends JCheckBox {

            String providerName;

            public ProviderCheckBox(String name, boolean selected) {
                super(name, selected);
                providerName = name;

                // Each box reports to the enclosing SelectionUI, which rereads every box on any
                // change.
                addItemListener(SelectionUI.this);
            }

            public String getProviderName() {
                return providerName;
            }

        }
    }

    @Override
    public Optional<SearchExecutor> getExecutor(SearchObjectPredicate predicate) {
        // A new executor is created on every call, so filter state is never shared between
        // searches.
        return Optional.of(new TagSearchExecutor(predicate, this));
    }

    @Override
    public void addAsyncReplaceListener(AsyncReplaceListener listener) {
        replaceListener = listener;
    }

    @Override
    public void notifySearchClosed() {
        replaceListener = null;
    }

    @Override
    public Iterator<SearchObject> retrieveSearchableObjects(Collection<Object> categories,
                                                            List<Object> searchObjects,
                                                            TaskProgressListener taskProgress) {
        // Returns null; this provider's results come from TagSearchExecutor.search instead.
        return null;
    }


    @Override
    public String selectedObjectsToString(List<Object> selectedObjects) {

        String baseKey = getSelectableObjectBaseKey();
        // Null or empty uses the ".Default" text. Otherwise, for example, ["a","b"] selects
        // ".Many" with arguments 2 and "[a, b]", and ["a"] selects ".One" with 1 and "[a]".
        if (selectedObjects == null || selectedObjects.isEmpty()) {
            return BundleUtil.i18n(baseKey + ".Default");
        } else {
            StringJoiner joiner = new StringJoiner(", ", "[", "]");

            for (Object selectionObject : selectedObjects) {
                joiner.add(selectionObject.toString());
            }
            String key = baseKey + (selectedObjects.size() > 1 ? ".Many" : ".One");
            return BundleUtil.i18n(key, selectedObjects.size(), joiner);
        }
    }

    /**
     * Calls the Gateway's SearchReplaceRpc.searchAsync with the parameters as its single argument.
     * Any exception is logged and yields null, which search treats as no results.
     */
    private List<SearchResult> searchGateway(SearchParameters params) {
        try {
            return (List<SearchResult>) GatewayConnectionManager.getInstance()
                .getGatewayInterface()
                .invoke("SearchReplaceRpc.searchAsync", new Serializable[]{params});
        } catch (Exception e) {
            log.error("Error searching Gateway tags: ", e);
        }
        return null;
    }

    private class TagSearchExecutor extends DefaultSearchExecutor {

        /**
         * Set by initialize. If building it throws, the error is logged and the field keeps its
         * prior value, which is null on a new executor.
         */
        TagSearchFilter filter;

        public TagSearchExecutor(SearchObjectPredicate predicate, SearchProvider provider) {
            super(predicate, provider);
        }

        @Override
        public void initialize(Collection<Object> categories, List<Object> selectedObjects) {
            List<String> providers;
            // With no selection, the default provider is searched. If that lookup fails, an error
            // is shown and the list holds the empty string returned by getDefaultProvider.
            if (selectedObjects == null || selectedObjects.isEmpty()) {
                providers = Arrays.asList(getDefaultProvider());
            } else {
                providers = new ArrayList(selectedObjects);
            }

            try {
                filter = new TagSearchFilter(
                    TagPathParser.parse(""),
                    providers);
            } catch (Exception e) {
                log.error("Error initializing tag search: ", e);
            }
        }

        private String getDefaultProvider() {
            try {
                return context.getTagManager().getDefaultProvider().getName();
            } catch (Exception e) {
                ErrorUtil.showError("Error retrieving default tag provider: ", e);
            }
            return "";
        }

        @Override
        public void search() {
            // Nothing is searched without a listener. Otherwise one RPC carries the filter keyed
            // by PROVIDER_NAME and the pattern, and all wrapped results go to the listener in a
            // single found call.
            if (listener != null) {
                List<SearchResult> results = searchGateway(new BasicSearchParameters(
                    ImmutableMap.of(PROVIDER_NAME, filter),
                    predicate.getPatternText(),
                    true));

                if (results != null) {
                    listener.found(results.stream()
                        .map(result -> new TagSearchObject(result))
                        .collect(Collectors.toList()));
                }
            }
        }

        @Override
        public void setProgressListener(TaskProgressListener progress) {
            super.setProgressListener(progress);
            // Set to indeterminate because the search is one Gateway call with no intermediate
            // steps to report.
            progress.setIndeterminate(true);
        }
    }




    /**
     * Caches text, path and mutability from a Gateway result. The constructor casts to
     * TagSearchResult, so any other result type throws ClassCastException there.
     */
    private class TagSearchObject implements SearchObject {

        SearchResult result;

        String text;
        TagPath path;
        boolean mutable;

        TagSearchObject(SearchResult gatewaySearchResult) {
            result = gatewaySearchResult;
            text = result.getText();
            path = ((TagSearchResult)result).getTagPath();
            mutable = result.isMutable();
        }

        @Override
        public Icon getIcon() {
            return TAG_ICON;
        }

        /**
         * The name of the object this result belongs to.
         * @return The full path of the tag.
         */
        @Override
        public String getOwnerName() {
            return path.toStringFull();
        }

        @Override
        public String getName() {
            return result.getName();
        }

        @Override
        public String getText() {
            return text;
        }

        @Override
        public void setText(String value) throws IllegalArgumentException {

            // The displayed text is not changed here; the edit is only queued under the list lock.
            // The text changes in update once the Gateway batch succeeds.
            if (mutable) {
                synchronized(tagReplacements) {
                    tagReplacements.add(
                        new TagReplacement(this, new SearchReplacement(result, value)));
                    maybeStartEditTask();
                }
            } else {
                throw new IllegalArgumentException("Search result is immutable.");
            }
        }

        /**
         * Runs on the event thread after a successful batch. When the Name property was edited,
         * the path becomes a sibling with the new name; for example, Folder/Old renamed to New
         * becomes Folder/New.
         */
        void update(SearchReplacement replace) {
            // only update the display if things went well
            text = replace.getReplacementText();
            // update path/mutable based on replacement
            Property<?> prop = ((TagSearchResult)replace.getSearchResult()).getProperty();
            if (WellKnownTagProps.Name.equals(prop)) {
                mutable = false;    // a renamed tag can't be edited again from this result
                path = path.getParentPath().getChildPath(text);
            }
        }

        @Override
        public boolean isMutable() {
            return mutable;
        }


        @Override
        public void locate() {
            // A local shadowing the field: it takes the field's path, so after a rename it
            // points at the renamed tag.
            TagPath path = result instanceof TagSearchResult ?
                this.path :
                TagPathParser.parseSafe(result.getLocation());
            // Opens the tag editor at the resolved path.
            context.getTagEditor()
                .editTag(path);
        }
    }

    /**
     * Called from setText while the list lock is held, so at most one delayed task is pending.
     * Edits arriving before runTagEdit takes the lock join the same batch.
     */
    protected void maybeStartEditTask() {
        if (tagEditTask == null) {
            // Edits are buffered for 500ms and sent to the Gateway together
            tagEditTask = new DelayedReplaceTask(500, () -> context.getProgressManager().runTask(new AsyncClientTask() {
                @Override
                public void run(TaskProgressListener progress) {
                    runTagEdit(progress);
                }

                @Override
                public String getTaskTitle() {
                    return "Applying tag modifications...";
                }

                @Override
                public boolean canCancel() {
                    return true;
                }
            }, true));

            tagEditTask.start();
        }
    }

    /**
     * The lock is held across the Gateway call, so setText calls block until the batch finishes.
     */
    protected void runTagEdit(TaskProgressListener progress) {
        synchronized (tagReplacements) {
            try {
                progress.setIndeterminate(true);
                // Both copies follow queue order, so edit i and replacement i always refer to the
                // same search object.
                List<TagReplacement> replacements = new ArrayList<>(tagReplacements);
                ArrayList<SearchReplacement> edits = new ArrayList<>(tagReplacements.size());
                tagReplacements.forEach(r -> edits.add(r.replacement));
                List<QualityCode> results = (List<QualityCode>)GatewayConnectionManager.getInstance()
                                                                      .getGatewayInterface()
                                                                      .invoke("SearchReplaceRpc.replaceAsync", new Serializable[]{edits});
                // Reached only if invoke returns normally. On an exception the queue is kept, and
                // the next edit starts a task that resends it along with the new edit.
                tagReplacements.clear();

                EDTUtil.invokeLater(() -> {
                    // The worst code decides the whole batch. For example, [Good, Good, Bad] shows
                    // the error and updates no search object.
                    QualityCode q = QualityCode.worstOfAll(results.toArray(new QualityCode[0]));
                    if (q.isBadOrError()) {
                        // Uses the diagnostic message when present; otherwise it falls back to the
                        // localized failure text, which includes the quality's name.
                        String message = Objects.toString(q.getDiagnosticMessage(), BundleUtil.i18n("searchreplace.dialog.failure.message", q.getName()));
                        ErrorUtil.showError(message, BundleUtil.i18n("searchreplace.dialog.failure.title"));
                    } else {
                        IntStream.range(0, edits.size()).forEach(i -> replacements.get(i).searchObject.update(edits.get(i)));
                        if (replaceListener != null) {
                            replaceListener.asyncReplaceFinished();
                        }
                        ErrorUtil.showInfo(BundleUtil.i18n("searchreplace.dialog.complete.message"), BundleUtil.i18n("searchreplace.dialog.complete.title"));
                    }
                }, 50);

            } catch(Exception e) {
               ErrorUtil.showError("Error modifying tag property.", e);
            }
            // Reset even after a failure, so a later edit can always schedule a new batch.
            tagEditTask = null;
        }
    }

    /**
     * Pairs a queued replacement with the search object whose display must be updated once the
     * Gateway accepts it.
     */
    private static class TagReplacement {
        private final TagSearchObject searchObject;
        private final SearchReplacement replacement;

        TagReplacement(TagSearchObject searchObject, SearchReplacement replacement) {
            this.searchObject = searchObject;
            this.replacement  = replacement;
    }

        }

    /**
     * Utility delay task timer for combining gateway interface RPC calls.
     */
    protected static class DelayedReplaceTask extends Thread {

        private final int waitTime;
        private final Runnable task;
        private Exception lastError;

        public DelayedReplaceTask(int wait, Runnable task) {
            // As a daemon, a pending batch does not keep the JVM alive.
            setDaemon(true);
            this.waitTime = wait;
            this.task = task;
        }

        @Override
        public void run() {
            try {
                // Sleeps waitTime milliseconds and then runs the task on this thread. Any
                // exception, including interruption during the sleep, is stored and shown on the
                // event thread.
                Thread.sleep(waitTime);
                task.run();
            } catch(Exception e) {
                lastError = e;
                EventQueue.invokeLater(this::showError);
            }
        }

        public void showError() {
            // Does nothing when run has not recorded an error.
            if (lastError != null) {
                ErrorUtil.showError(lastError);
            }
        }
    }

}
