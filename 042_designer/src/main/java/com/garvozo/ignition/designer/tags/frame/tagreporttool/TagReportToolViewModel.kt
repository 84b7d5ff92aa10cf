/*
 * Keeps the search being edited as a TagReportModel in a state flow and derives from it the built
 * query, the selections for the quality and UDT tree pickers, and two JSON renderings. Edits go
 * through modifySearch, which replaces the model atomically; loadJson and loadSavedSearch rebuild
 * it from pasted or stored JSON. Columns and saved reports live in the SearchStore, whose writes
 * run on the IO dispatcher in the given scope and turn failures into Warning events. runSearch
 * joins the current model and columns into a SearchRequest on a replaying shared flow, and
 * warnings go out on a separate buffered shared flow.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.gson.JsonParser
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.tags.attribute.CommonTagAttributes
import com.garvozo.ignition.common.tags.browsing.TypeDefBrowseValue
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagConstants
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath
import com.garvozo.ignition.common.tags.paths.SourceAlteredTagPath
import com.garvozo.ignition.common.tags.query.TagQuery
import com.garvozo.ignition.common.tags.query.TagReportSearch
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.frame.tagreporttool.filter.QualityCodeFilterTreeNode
import com.garvozo.ignition.designer.tags.frame.tagreporttool.filter.TraitsFilter
import com.garvozo.ignition.designer.tags.frame.tagreporttool.filter.TypesFilter
import com.garvozo.ignition.designer.tags.frame.tagreporttool.filter.UdtFilterTreeNode
import com.garvozo.ignition.designer.tags.frame.tagreporttool.results.TagReportColumnConfig
import com.garvozo.ignition.designer.tags.suspend
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State of the tag report tool: the filters of the search being edited, the report columns, the
 * saved reports, and the searches to run. The panels of the dialog read and change it.
 */
class TagReportToolViewModel(
    private val context: DesignerContext,
    private val scope: CoroutineScope,
    private val searchStore: SearchStore,
    @Suppress("unused") private val queryRunner: ClientTagQueryRunner,
    initialState: TagReportToolDialog.InitialState,
    providerName: String,
) {
    /**
     * A problem to show to the user in a dialog.
     */
    data class Warning(val title: String, val message: String)

    /**
     * A search to run: the [query], which returns the properties of the report [columns].
     */
    data class SearchRequest(val query: TagQuery, val columns: List<TagReportColumnConfig>)

    /**
     * readTypes reads provider.value when udtRootNode is collected, not when the view model is
     * built.
     */
    private val _provider = MutableStateFlow(providerName)
    val provider: StateFlow<String> = _provider.asStateFlow()

    /**
     * Baseline model: the types filter lists the provider's atomic value sources, and traits are
     * the fixed TRAITS set; clear() and the initial state both start from it.
     */
    private val emptyModel = TagReportModel(
        types = TypesFilter(valueSources(providerName)),
        traits = TraitsFilter(TRAITS),
    )

    /**
     * The initial query is applied to emptyModel, so the dialog opens with the filters of the
     * query it was given.
     */
    private val _search = MutableStateFlow(emptyModel.applyQuery(initialState.query))
    val search: StateFlow<TagReportModel> = _search.asStateFlow()

    /**
     * This query has no return properties; runSearch adds them from the columns.
     */
    val query: Flow<TagQuery> = search.map { it.buildQuery().build() }

    val columns: StateFlow<List<TagReportColumnConfig>> = searchStore.columns

    val savedSearches: StateFlow<List<TagReportSearch>> = searchStore.savedSearches

    /**
     * The extra buffer lets warn's tryEmit hand off up to 8 pending warnings without suspending;
     * with no subscriber, emitted warnings are dropped.
     */
    private val _showWarning = MutableSharedFlow<Warning>(extraBufferCapacity = 8)
    val showWarning: SharedFlow<Warning> = _showWarning.asSharedFlow()

    /**
     * replay = 1 keeps the last request, so a collector that subscribes after init's runSearch
     * still receives it.
     */
    private val _searchRequests = MutableSharedFlow<SearchRequest>(replay = 1, extraBufferCapacity = 1)

    /**
     * Each search the user starts; the latest one is replayed to a late collector.
     */
    val searchRequests: SharedFlow<SearchRequest> = _searchRequests.asSharedFlow()

    /**
     * Turns the model's quality codes into tree paths; updateQualitySelections does the reverse.
     */
    val qualitySelections: Flow<Array<TreeComboBoxPanel.SelectionPath<out QualityCode>>> =
        search.map { QualityCodeFilterTreeNode.toPaths(it.quality) }

    /**
     * The UDT definitions of the provider, read once when collected.
     */
    val udtRootNode: Flow<UdtFilterTreeNode> = flow { emit(UdtFilterTreeNode.createRoot(readTypes())) }

    /**
     * Each ancestor type is a slash-joined path: "Motors/Pump" becomes the parts ["Motors",
     * "Pump"] with a null value, and updateUdtSelections joins them back.
     */
    val udtSelections: Flow<Array<TreeComboBoxPanel.SelectionPath<out TypeDefBrowseValue>>> =
        search.map { model ->
            model.ancestorTypes
                .map { TreeComboBoxPanel.SelectionPath<TypeDefBrowseValue>(null, it.split('/').toTypedArray()) }
                .toTypedArray()
        }

    val jsonQueryOnly: Flow<String?> = query.map { gson.toJson(it) }

    /**
     * Emits again whenever the model or the columns change, once both have a value; the object has
     * the "query" and "columns" keys that loadJson accepts.
     */
    val jsonQueryAndColumns: Flow<String?> = combine(query, columns) { query, columns ->
        JsonObject().apply {
            add(QUERY, gson.toJsonTree(query))
            add(COLUMNS, TagReportColumnConfig.toJson(columns))
        }.let { gson.toJson(it) }
    }

    /**
     * The refresh runs in the background, and runCatching drops its failure, unlike
     * refreshSavedSearches, which warns.
     */
    init {
        scope.launch(Dispatchers.IO) {
            runCatching { searchStore.refresh() }
        }
        // Runs right away; the replaying searchRequests flow delivers it to the panel that
        // subscribes later.
        if (initialState.startSearch) {
            runSearch()
        }
    }

    /**
     * update may call block more than once under contention, so block should only compute a new
     * model from its receiver.
     */
    fun modifySearch(block: TagReportModel.() -> TagReportModel) {
        _search.update { it.block() }
    }

    fun updateQualitySelections(selections: Array<TreeComboBoxPanel.SelectionPath<out QualityCode>>) {
        modifySearch { copy(quality = QualityCodeFilterTreeNode.toCodes(selections)) }
    }

    fun updateUdtSelections(selections: Array<TreeComboBoxPanel.SelectionPath<out TypeDefBrowseValue>>) {
        // Each selected tree path is stored back as its parts joined by "/".
        modifySearch { copy(ancestorTypes = selections.map { it.parts.joinToString("/") }.toTypedArray()) }
    }

    fun setColumns(newColumns: List<TagReportColumnConfig>) {
        searchStore.setColumns(newColumns)
    }

    /**
     * Starts a search with the current filters and columns.
     */
    fun runSearch() {
        // The columns are read first; their properties become the query's return properties, in
        // column order.
        val columns = columns.value
        val query = search.value.buildQuery()
            .returnProperties(*columns.map { it.property }.toTypedArray())
            .build()
        val request = SearchRequest(query, columns)
        _searchRequests.tryEmit(request)
    }

    /**
     * Clears every filter; the name of the search and the columns are kept.
     */
    fun clear() {
        // The receiver is the current model, so only its name carries over into the empty model.
        modifySearch { emptyModel.copy(name = name) }
    }

    /**
     * Loads a query, or a query with its columns, pasted as JSON; text that is neither shows a
     * warning.
     */
    fun loadJson(json: String) {
        // Two shapes are accepted: an object such as {"query": {...}, "columns": [...]}, or a bare
        // query object.
        try {
            val element = JsonParser.parseString(json)
            val obj = element.takeIf { it.isJsonObject }?.asJsonObject
            // An object without a "query" key falls through to the bare-query parse.
            if (obj != null && obj.has(QUERY)) {
                applyQuery(gson.fromJson(obj.get(QUERY), TagQuery::class.java))
                // Columns are optional here; without the key, the stored columns stay as they are.
                obj.get(COLUMNS)?.let { searchStore.setColumns(TagReportColumnConfig.fromJson(it.toString())) }
            } else {
                applyQuery(gson.fromJson(element, TagQuery::class.java))
            }
        } catch (e: Exception) {
            // Any parse or conversion failure becomes a warning, with toString() used when the
            // exception has no message.
            warn(BundleUtil.i18n("TagReportToolDialog.Warning.InvalidJson.Title"), e.message ?: e.toString())
        }
    }

    /**
     * Loads a saved report: its name, filters and columns.
     */
    fun loadSavedSearch(saved: TagReportSearch) {
        try {
            // If the query fails to parse, nothing changes; if the columns fail afterwards, the
            // new filters stay and a warning is shown.
            val query = gson.fromJson(saved.query, TagQuery::class.java)
            // The name is set after applyQuery, so the saved name replaces the current one.
            _search.update { it.applyQuery(query).copy(name = saved.name) }
            // A null or blank column config keeps the current columns.
            saved.columnConfig?.takeIf { it.isNotBlank() }?.let { searchStore.setColumns(TagReportColumnConfig.fromJson(it)) }
        } catch (e: Exception) {
            warn(BundleUtil.i18n("TagReportToolDialog.Warning.LoadFailed.Title"), e.message ?: e.toString())
        }
    }

    /**
     * Saves the current filters and columns on the gateway under [name].
     */
    fun saveSearch(name: String) {
        // The name goes into the model at once, before the save runs, so it stays even if the save
        // fails.
        val model = search.value.copy(name = name)
        _search.value = model
        // The stored query has no return properties; the columns are stored separately as a JSON
        // string.
        val saved = TagReportSearch(
            name,
            gson.toJson(model.buildQuery().build()),
            gson.toJson(TagReportColumnConfig.toJson(columns.value)),
        )
        storeUpdate { searchStore.save(saved) }
    }

    fun deleteSavedSearch(saved: TagReportSearch) {
        storeUpdate { searchStore.delete(saved) }
    }

    fun refreshSavedSearches() {
        storeUpdate { searchStore.refresh() }
    }

    /**
     * Launched in scope, with the blocking call on IO; any exception from the store is reported as
     * a saved-reports warning.
     */
    private fun storeUpdate(block: () -> Unit) {
        scope.launch {
            try {
                withContext(Dispatchers.IO) { block() }
            } catch (e: Exception) {
                warn(BundleUtil.i18n("TagReportToolDialog.Warning.SavedReports.Title"), e.message ?: e.toString())
            }
        }
    }

    private fun applyQuery(query: TagQuery) {
        _search.update { it.applyQuery(query) }
    }

    private fun warn(title: String, message: String) {
        // If the buffer is full, tryEmit fails and the warning is dropped.
        _showWarning.tryEmit(Warning(title, message))
    }

    /**
     * The value sources (memory, OPC, expression ...) of the atomic tags the provider offers.
     */
    private fun valueSources(provider: String): List<String> =
        context.tagManager.getProviderProperties(provider)
            ?.allowedTypes
            ?.filter { it.objectType == TagObjectType.AtomicTag }
            ?.mapNotNull { it.subId }
            ?.distinct()
            ?: emptyList()

    /**
     * The read result is cast to a list without checking its elements.
     */
    @Suppress("UNCHECKED_CAST")
    private suspend fun readTypes(): List<TypeDefBrowseValue> = try {
        // The path points at the provider's UDT root and its TypeDefinitions property.
        val path = PropertyAlteredTagPath(
            SourceAlteredTagPath(TagConstants.UDT_ROOT_PATH, provider.value),
            RuntimeTagProps.TypeDefinitions,
        )
        // Waits up to 30 seconds; a timeout, an error, a missing result or a non-list value all
        // give an empty list, so the UDT tree is empty.
        context.tagManager.readAsync(listOf(path))
            .suspend(30, TimeUnit.SECONDS)
            .firstOrNull()
            ?.value as? List<TypeDefBrowseValue>
            ?: emptyList()
    } catch (e: Exception) {
        emptyList()
    }

    companion object {
        private const val QUERY = "query"
        private const val COLUMNS = "columns"

        /**
         * A single gson instance serves every query and column conversion in the view model.
         */
        private val gson = TagQuery.TagQueryGson.create()

        /**
         * The traits a search can filter by.
         */
        private val TRAITS = linkedSetOf(
            CommonTagAttributes.Alarms,
            CommonTagAttributes.History,
            CommonTagAttributes.Scripting,
            CommonTagAttributes.Scaling,
            CommonTagAttributes.Security,
            CommonTagAttributes.Disabled,
            CommonTagAttributes.Override,
        )
    }
}
