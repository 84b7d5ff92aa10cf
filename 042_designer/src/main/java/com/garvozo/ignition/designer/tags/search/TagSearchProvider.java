/*
 * Plugs tag search into the designer's find and replace framework. Users pick tag providers from a
 * popup of checkboxes. The executor builds a filter over those providers, falling back to the
 * default provider when none are picked, sends the pattern to the gateway over a tag-search RPC
 * and wraps each hit in a TagSearchObject. Setting text on a mutable hit queues an edit, and a
 * scheduled runnable drains the queue and sends all queued edits in one background RPC. On success
 * it updates each hit and notifies the replace listener. pendingReplacements and replaceListener
 * are shared by the hits, that runnable and the dialog lifecycle.
 */
package com.garvozo.ignition.designer.tags.search;

import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.PopupWrapper;
import com.garvozo.ignition.client.util.gui.progress.Task;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.search.TagReplacementOp;
import com.garvozo.ignition.common.search.TagSearchParameters;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.tags.rpc.TagSearchRpc;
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
import com.garvozo.ignition.designer.tags.TagIcon;
import com.jidesoft.swing.JideButton;

import java.awt.EventQueue;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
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

    /**
     * Used to record failures while building the search filter or calling the gateway.
     */
    private  final LoggerEx log = LoggerEx.newBuilder().build("findreplace.tags");

    /**
     * Also serves as the map key under which the provider filter is passed in TagSearchParameters.
     */
    public static String PROVIDER_NAME = "Tags";

    public static final String ID = "ignition.tags";

    /**
     * One RPC proxy shared by every instance, used for both find and replace.
     */
    private static final TagSearchRpc TAG_SEARCH_RPC =
        GatewayConnection.getRpcInterface(TagSearchRpc.SERIALIZER, "ignition", TagSearchRpc.class);

    private final DesignerContext context;
    private final PopupWrapper popup = new PopupWrapper();
    /**
     * A thread-safe queue: setText on hits adds to it and replaceAllPending drains it.
     */
    private final BlockingQueue<TagReplacement> pendingReplacements = new LinkedBlockingQueue<>();
    /**
     * Set by the dialog and cleared by notifySearchClosed, so the completion handler checks it for
     * null before use.
     */
    private AsyncReplaceListener replaceListener;

    public TagSearchProvider(DesignerContext context) {
        this.context = context;
    }

    @Override
    public List<Object> getCategories() {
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
        // A new selection popup is built and shown only when hidePopup returns false.
        if (!popup.hidePopup()) {
            popup.showPopup(handler.getSelectionComponent(), new SelectionUI(handler));
        }
    }

    /**
     * Popup panel with one checkbox per named tag provider; every checkbox change recomputes and
     * reports the full selection.
     */
    private class SelectionUI extends JPanel implements ItemListener {

        SelectedObjectsHandler handler;

        List<ProviderCheckBox> boxes = new ArrayList<>();

        public SelectionUI(SelectedObjectsHandler handler) {
            super(null);
            this.handler = handler;

            final List<TagProviderProps> providers =
                    context.getTagManager().getProviderProperties();

            // Boxes whose provider name appears in the previous selection start checked; a null
            // previous selection leaves all boxes unchecked.
            List<Object> prevSelection = handler.getPreviousSelection();

            JideButton closeBtn = new JideButton(IconUtil.getRootIcon("close.png"));
            closeBtn.setButtonStyle(JideButton.FLAT_STYLE);
            closeBtn.addActionListener(e -> popup.hidePopup());

            setOpaque(true);
            setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
            setLayout(new MigLayout("fill,gapy 0, ins 0 5px 5px 0", "[2px!][]"));

            add(new HeaderLabel("Tag providers"), "spanx 2, growx, split");
            add(closeBtn, "alignx 100%, wrap r");


            final List<String> providerNames = providers.stream()
                    .map(TagProviderProps::getName)
                    .toList();

            // Blank provider names get no checkbox; "wrap" is added after every box except the one
            // at the last index of the name list.
            for (int i = 0; i < providerNames.size(); i++) {
                String name = providerNames.get(i);
                if (StringUtils.isBlank(name)) {
                    continue;
                }
                ProviderCheckBox box = new ProviderCheckBox(name,
                        prevSelection != null &&
                                prevSelection.contains(name));
                boolean wrap = i < providerNames.size() - 1;
                add(box, "skip,gapy 0" + (wrap ?
                        ",wrap" : ""));
                boxes.add(box);
            }
        }

        /**
         * The selection is rebuilt from all boxes on each change, so it always lists checked names
         * in provider order.
         */
        public void itemStateChanged(ItemEvent e) {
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

            /**
             * Keeps the provider name separately from the label and registers the enclosing panel
             * as its item listener.
             */
            public ProviderCheckBox(String name, boolean selected) {
                super(name, selected);
                providerName = name;
                addItemListener(SelectionUI.this);
            }

            public String getProviderName() {
                return providerName;
            }
        }
    }

    @Override
    public void addAsyncReplaceListener(AsyncReplaceListener listener) {
        // Only one listener is kept; a later call replaces the earlier one.
        replaceListener = listener;
    }

    @Override
    public void notifySearchClosed() {
        replaceListener = null;
    }

    @Override
    public Optional<SearchExecutor> getExecutor(SearchObjectPredicate predicate) {
        return Optional.of(new TagSearchExecutor(predicate, this));
    }

    @Override
    public Iterator<SearchObject> retrieveSearchableObjects(Collection<Object> categories, List<Object> searchObjects,
                                                            TaskProgressListener progress) {
        // Searching goes through TagSearchExecutor instead, so no searchable objects are produced
        // here.
        return null;
    }

    @Override
    public String selectedObjectsToString(List<Object> selectedObjects) {
        // Example: ["default", "edge"] uses key ".Many" with arguments 2 and "[default, edge]";
        // one provider uses ".One"; null or empty uses ".Default" with no arguments.
        String baseKey = getSelectableObjectBaseKey();

        // handle non-selections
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

    private class TagSearchExecutor extends DefaultSearchExecutor {

        /**
         * Built in initialize and read in search; it stays null if building it fails.
         */
        private TagSearchFilter filter;

        public TagSearchExecutor(SearchObjectPredicate predicate, SearchProvider provider) {
            super(predicate, provider);
        }

        @Override
        public void initialize(Collection<Object> categories, List<Object> selectedObjects) {
            List<String> providers;
            // With no selection only the default provider is searched; if looking it up fails,
            // getDefaultProvider shows an error and the list holds an empty name.
            if (selectedObjects == null || selectedObjects.isEmpty()) {
                providers = Collections.singletonList(getDefaultProvider());
            } else {
                providers = selectedObjects.stream()
                        .map(Objects::toString)
                        .collect(Collectors.toCollection(ArrayList::new));
            }
            try {
                filter = new TagSearchFilter(TagPathParser.parse(""), providers);

            } catch (Exception e) {
                log.error("Error initializing tag search: ", e);
            }
        }

        private String getDefaultProvider() {
            try {
                return context.getTagManager().getDefaultProvider().getName();
            }
            catch(Exception e) {
                ErrorUtil.showError("Error retrieving default tag provider: ", e);
            }
            return "";
        }

        @Override
        public void search() {
            // Nothing is searched without a listener, and a null result from a failed RPC reports
            // no hits at all.
            if (listener != null) {
                List<TagSearchResult> results = searchGateway(
                        new TagSearchParameters(Map.of(PROVIDER_NAME, filter), predicate.getPatternText(), true));

                if (results != null) {
                    listener.found(results.stream()
                            .map(searchResult -> new TagSearchObject(searchResult))
                            .collect(Collectors.toList()));
                }
            }
        }

        @Override
        public void setProgressListener(TaskProgressListener progress) {
            super.setProgressListener(progress);
            // A single gateway call reports no steps, so progress is shown as indeterminate.
            progress.setIndeterminate(true);
        }
    }

    /**
     * Errors are logged and turned into null, which search treats as nothing found.
     */
    private List<TagSearchResult> searchGateway(TagSearchParameters params) {
        try {
            return TAG_SEARCH_RPC.find(params);
        } catch (Exception e) {
            log.error("Error searching Gateway tags: ", e);
            return null;
        }
    }

    /**
     * Snapshot of a gateway hit; text, path and mutable change after a successful replacement via
     * update.
     */
    private class TagSearchObject implements SearchObject {

        private final TagSearchResult result;
        private String text;
        private TagPath path;
        private boolean mutable;

        TagSearchObject(TagSearchResult gatewaySearchResult) {
            result = gatewaySearchResult;
            text = result.getText();
            path = result.getTagPath();
            mutable = result.isMutable();
        }

        @Override
        public Icon getIcon() {
            return TagIcon.INSTANCE.get("generic");
        }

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
            // Mutable hits queue an edit and schedule the batch run; immutable hits reject the
            // change with an exception.
            if (mutable) {
                pendingReplacements.add(new TagReplacement(this,new TagReplacementOp(result, value)));
                queueEditTask();
            } else {
                throw new IllegalArgumentException("Search result is immutable.");
            }
        }

        /**
         * Called only after a successful batch. A replaced Name property makes the object
         * immutable and rebuilds its path under the same parent, so "Folder/Old" renamed to "New"
         * becomes "Folder/New".
         */
        void update(TagReplacementOp replace) {
            this.text = replace.getReplacementText();
            Property<?> prop = replace.getSearchResult().getProperty();
            // if this object represents a tag config, and the property has just been renamed, we need to update
            // the name in the object too.
            if (WellKnownTagProps.Name.equals(prop)) {
                this.mutable = false;
                this.path = path.getParentPath().getChildPath(text);
            }
        }

        @Override
        public boolean isMutable() {
            return mutable;
        }

        @Override
        public void locate() {
            context.getTagEditor().editTag(path);
        }
    }

    /**
     * Sends every queued replacement in one gateway call and applies the results on the event
     * thread.
     */
    private final Runnable replaceAllPending = new Runnable() {
        @Override
        public void run() {
            ArrayList<TagReplacement> toReplace = new ArrayList<>();
            // drainTo takes everything queued so far in one step; edits added afterwards wait for
            // the next run.
            pendingReplacements.drainTo(toReplace);
            List<TagReplacementOp> edits = new ArrayList<>(toReplace.size());
            // edits stays index-aligned with toReplace, which the update step relies on.
            for (TagReplacement e : toReplace) edits.add(e.replacement);
            // The RPC runs as a background task, and its completion handler is dispatched onto the
            // Swing event thread through invokeLater.
            Task.create("Replacing tags", null, () -> TAG_SEARCH_RPC.replace(edits))
                .runAsync(60)
                .whenCompleteAsync((results, ex) -> {
                    if (ex != null) {
                        ErrorUtil.showError("Error modifying tag property.", ex);
                    } else {
                        // One bad or error result fails the whole batch: an error dialog is shown
                        // and no hit is updated or marked immutable.
                        QualityCode q = QualityCode.worstOfAll(results.toArray(QualityCode[]::new));
                        if (q.isBadOrError()) {
                            String message = Objects.toString(q.getDiagnosticMessage(), BundleUtil.i18n("searchreplace.dialog.failure.message", q.getName()));
                            ErrorUtil.showError(message, BundleUtil.i18n("searchreplace.dialog.failure.title"));
                        } else {
                            // Only when all results are good, each hit is updated with the edit at
                            // its own index.
                            IntStream.range(0,toReplace.size()).forEach(i -> toReplace.get(i).searchObject.update(edits.get(i)));
                            if (replaceListener != null) replaceListener.asyncReplaceFinished();
                            ErrorUtil.showInfo(BundleUtil.i18n("searchreplace.dialog.complete.message"), BundleUtil.i18n("searchreplace.dialog.complete.title"));
                        }
                    }
                }, EventQueue::invokeLater);
        }
    };

    private void queueEditTask() {
        // Because the runnable drains the whole queue, edits queued before it runs are all sent in
        // the same RPC call.
        EDTUtil.coalescingInvokeLater(replaceAllPending, 250);
    }

    /**
     * Pairs a hit with its replacement so the hit can be updated after the batch succeeds.
     */
    private record TagReplacement(TagSearchObject searchObject, TagReplacementOp replacement) {}
}
