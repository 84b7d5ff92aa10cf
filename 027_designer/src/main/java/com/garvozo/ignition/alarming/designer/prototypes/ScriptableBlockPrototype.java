/*
 * Supplies the pipeline designer with a block type whose body is a Python-style script run for
 * each alarm event. The prototype reports its icons, lists the script as its only searchable
 * property, and builds a ScriptableBlockEditor on request. The editor wraps the stored body in a
 * fixed handleAlarm(event) function header for display. It fetches script hints from the gateway
 * in the background and offers a toolbar menu that inserts alarm property lookups. The edited body
 * is written back to the block only when commitEdit is called.
 */
package com.garvozo.ignition.alarming.designer.prototypes;

import com.garvozo.ignition.alarming.common.pipelines.ScriptableBlockProperties;
import com.garvozo.ignition.alarming.designer.api.AbstractBlockPrototype;
import com.garvozo.ignition.alarming.designer.api.PipelineBlockEditor;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.script.hints.ScriptFunctionHint;
import com.garvozo.ignition.designer.gui.AbstractPropertyMenuCustomizer;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.CustomMenuPopupAction;
import com.garvozo.ignition.designer.gui.ExpressionEditorContextMenu;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.scripteditor.component.ExtensionCodeEditor;
import com.garvozo.ignition.designer.scripteditor.component.ScriptIntelliHints;
import com.garvozo.ignition.designer.sqltags.editor.borders.CategorySectionBorder;
import com.jidesoft.editor.CodeEditor;

import java.awt.BorderLayout;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingWorker;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;

public class ScriptableBlockPrototype extends AbstractBlockPrototype {
    private static final Icon ICON = SvgIconUtil.getIcon(ScriptableBlockPrototype.class, "script", 32, 32);
    private static final Icon SMALL_ICON = VectorIcons.get("script");

    public ScriptableBlockPrototype() {
        super("com.garvozo.scriptableBlockFactory", "alarm.PipelineBlocks.Scriptable.Name");
    }

    @Override
    public Icon getIcon() {
        return ICON;
    }

    @Override
    public Icon getSmallIcon() {
        return SMALL_ICON;
    }

    @Override
    public JComponent createEditingUI(DesignerContext context, PropertySet block) {
        return new ScriptableBlockEditor(context, block);
    }

    @Override
    public Collection<Property<?>> getSearchableProperties(PropertySet block) {
        // Only the script text takes part in search, so a list sized for one entry is enough.
        Collection<Property<?>> searchables = new ArrayList<>(1);
        searchables.add(ScriptableBlockProperties.SCRIPT);
        return searchables;
    }

    /**
     * Holds the block it edits and changes nothing in it until commitEdit runs, so edits are
     * visible to the rest of the designer only after that call.
     */
    private class ScriptableBlockEditor extends JPanel implements ScriptableBlockProperties, PipelineBlockEditor {
        PropertySet block;
        ExtensionCodeEditor editor;
        JToolBar tbar;

        public ScriptableBlockEditor(DesignerContext context, PropertySet block) {
            super(new BorderLayout());
            this.block = block;
            editor = new ExtensionCodeEditor(context);
            // The block stores only the function body, and the editor shows it inside the
            // generated header.
            editor.setScript(buildFullScriptFor(block.getOrDefault(SCRIPT)));

            setBorder(new CategorySectionBorder("alarm.ScriptableBlock.Header"));

            add(editor, BorderLayout.CENTER);

            // The hint lookup is a gateway round trip, so it runs off the event thread and the
            // panel appears at once, with hints installed once the call returns.
            new SwingWorker<Map<String, List<ScriptFunctionHint>>, Void>() {
                @Override
                protected Map<String, List<ScriptFunctionHint>> doInBackground() throws Exception {
                    Map<String, List<ScriptFunctionHint>> hintsMap;

                    try {
                        // The raw Map cast is unchecked: the gateway result is trusted to map
                        // names to hint lists.
                        hintsMap = (Map) GatewayConnectionManager.getInstance().getGatewayInterface().invoke("IntelliHints.getHintsMap", new Serializable[0]);
                    } catch (GatewayException e) {
                        // A gateway failure falls back to an empty map, so done() still installs
                        // hints, just with no entries, instead of failing through get().
                        hintsMap = new HashMap<>();
                    }

                    return hintsMap;
                }

                @Override
                protected void done() {
                    try {
                        // done() runs on the event thread, so the editor component may be touched
                        // here; get() rethrows any other failure from doInBackground as
                        // ExecutionException.
                        ScriptIntelliHints.install(editor.getEditor(), get());
                    } catch (InterruptedException e) {
                        // nothing we can do about this
                    } catch (ExecutionException e) {
                        LogManager.getLogger(getClass()).error("Error initializing scripting hints.", e);
                    }
                }
            }.execute();

            tbar = new JToolBar(JToolBar.VERTICAL);
            tbar.setFloatable(false);
            tbar.setRollover(true);
            tbar.add(
                    CommonUI.createAccessoryButton(
                            new CustomMenuPopupAction(
                                    "TagEditor.Alarming.AlarmPropReference",
                                    VectorIcons.get("property"),
                                    new AbstractPropertyMenuCustomizer(
                                            new AlarmPropInsertHandler(editor.getEditor())) {
                                        @Override
                                        protected Collection<Property<?>> getProperties() {
                                            // A set merges the two property groups and
                                            // EventCanceled, so a property present in both groups
                                            // appears once in the menu.
                                            Set<Property<?>> ret = new HashSet<>(CommonAlarmProperties.BASIC_BINDABLE_PROPS);
                                            ret.addAll(CommonAlarmProperties.INFO_PROPERTIES);
                                            ret.add(CommonAlarmProperties.EventCanceled);
                                            return ret;
                                        }
                                    }
                            )
                    )
            );

            add(tbar, BorderLayout.EAST);
        }

        /**
         * Produces the script the editor shows: a handleAlarm function with one documented
         * argument, event, whose body is the stored script. A null, empty or whitespace-only
         * script becomes a single tab, so the function still has an indented body.
         */
        protected String buildFullScriptFor(@Nullable String script) {
            ExtensionCodeEditor.FunctionHeaderBuilder hb = ExtensionCodeEditor.headerBuilder();

            hb.name("handleAlarm");
            hb.desc(BundleUtil.i18n("alarm.PipelineBlocks.Scriptable.FuncDesc"));
            hb.arg("event", BundleUtil.i18n("alarm.PipelineBlocks.Scriptable.EventArgDesc"));

            return hb.defaultImpl(
                    StringUtils.isBlank(script) ? "\t" : script
            ).build();
        }

        @Override
        public void commitEdit() {
            // Stores editor.getUserScript(), which is what the block keeps, while the editor
            // itself holds the full script from buildFullScriptFor.
            block.set(SCRIPT, editor.getUserScript());
        }

        /**
         * Turns a property picked from the menu into script code that reads that property from the
         * event argument of handleAlarm.
         */
        protected class AlarmPropInsertHandler extends ExpressionEditorContextMenu.CodeEditorItemSelectionHandler {

            public AlarmPropInsertHandler(CodeEditor editor) {
                super(editor);
            }

            @Override
            public void itemSelected(String value) {
                // A selected value X is inserted as event['X'], indexing the event by the property
                // name.
                super.itemSelected("event['" + value + "']");
            }
        }
    }

}
