/*
 * Dockable panel that shows an editor for whatever is selected in the pipeline workspace. A
 * listener reacts to selection changes. A single selected component starts a UILoader SwingWorker,
 * which builds the panel: the block prototype's editing UI, an empty panel when the prototype
 * gives none, or a pipeline-level editor when the canvas container is selected. done() installs
 * the panel only if that same component is still the sole selection. Any other selection shows a
 * "Select a Block" placeholder. Every content swap first calls commitEdit, so a
 * PipelineBlockEditor being replaced writes its pending values.
 */
package com.garvozo.ignition.alarming.designer.workspace;

import com.garvozo.ignition.alarming.common.pipelines.DropoutCondition;
import com.garvozo.ignition.alarming.common.pipelines.PipelineDescriptor;
import com.garvozo.ignition.alarming.designer.api.PipelineBlockEditor;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.designer.blockandconnector.BlockComponent;
import com.garvozo.ignition.designer.blockandconnector.BlockDesignableContainer;
import com.garvozo.ignition.designer.designable.DesignableWorkspaceAdapter;
import com.garvozo.ignition.designer.designable.DesignableWorkspaceListener;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspaceFrame;
import com.garvozo.ignition.designer.sqltags.editor.borders.CategorySectionBorder;
import com.jidesoft.docking.DockableFrame;

import java.awt.Container;
import java.awt.event.ItemEvent;
import java.util.EnumSet;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

public class BlockEditorFrame extends DockableFrame implements ResourceWorkspaceFrame {
    public static final String DOCKING_KEY = "Pipeline Property Editor";

    DesignerContext context;
    PipelineBlockWorkspace workspace;

    private JPanel noSelection;
    private JPanel noEditor;

    /**
     * The component currently installed as content. It is tracked so that commitEdit can reach it.
     */
    private JComponent editor;


    public BlockEditorFrame(DesignerContext context, PipelineBlockWorkspace workspace) {
        super(DOCKING_KEY, VectorIcons.get("property-edit"));
        this.context = context;
        this.workspace = workspace;
        // Field initializers run before the constructor body, so selectionListener is already
        // built when it is registered here.
        workspace.addDesignableWorkspaceListener(selectionListener);

        initComponents();
        setContentPane(noSelection);
    }

    private void initComponents() {
        noSelection = new JPanel(new MigLayout("fill"));
        noSelection.add(new JLabel("Select a Block"), "push, ay 50%, ax 50%");

        noEditor = new JPanel();
    }

    private DesignableWorkspaceListener selectionListener = new DesignableWorkspaceAdapter() {
        @Override
        public void itemSelectionChanged(List<JComponent> newSelection) {
            // A null, empty or multiple selection falls back to the placeholder.
            if (newSelection != null && newSelection.size() == 1) {
                JComponent comp = newSelection.get(0);
                // Each selection change starts a new worker. Earlier workers keep running, and
                // done() discards their results.
                new UILoader(comp).execute();
            } else {
                setContentPane(noSelection);
            }
        }
    };

    private class UILoader extends SwingWorker<JComponent, Void> {
        JComponent comp;

        public UILoader(JComponent selection) {
            this.comp = selection;
        }

        @Override
        protected JComponent doInBackground() throws Exception {
            // Only a BlockComponent that wraps a PipelineBlock gets a prototype editor. The
            // prototype builds it against the block's live backing set.
            if (comp instanceof BlockComponent && ((BlockComponent)comp).getBlock() instanceof PipelineBlock) {
                PipelineBlock block = (PipelineBlock) ((BlockComponent)comp).getBlock();
                JComponent panel = block.getPrototype().createEditingUI(context, block.getBackingSet());
                if (panel != null) {
                    return panel;
                } else {
                    return noEditor;
                }
            } else if (comp instanceof BlockDesignableContainer) {
                BlockDesignableContainer pdc = (BlockDesignableContainer)comp;
                JComponent panel = new PipelinePropertyEditor(pdc);
                return panel;
            }

            // Any other kind of component gives null, and done() then leaves the current content
            // in place.
            return null;
        }

        @Override
        protected void done() {
            try {
                JComponent panel = get();
                // The identity check drops stale results. Example: select A, then B. If A's worker
                // finishes after B has been selected, the workspace's single item is B, not A, so
                // A's panel is discarded.
                if (panel != null && workspace.getSelectedItemsCount() == 1 && workspace.getSelectedItems().get(0) == comp) {
                    setContentPane(panel);
                }
            } catch (Exception e) {
                // An exception thrown in doInBackground reaches this point wrapped in an
                // ExecutionException from get().
                ErrorUtil.showError(e);
            }
        }
    }

    @Override
    public void setContentPane(Container container) {
        // Pending values of the outgoing editor are written before it is replaced. This also
        // happens when the placeholder is shown.
        commitEdit();
        super.setContentPane(container);
        // The container must be a JComponent. Both panels and the placeholder are.
        editor = (JComponent) container;
        revalidate();
        repaint();
    }

    @Override
    public void commitEdit() {
        if (editor instanceof PipelineBlockEditor) {
            ((PipelineBlockEditor) editor).commitEdit();
        }
    }

    @Override
    public boolean isInitiallyVisible() {
        return true;
    }

    /**
     * Edits pipeline-level settings. A dropout-condition checkbox writes on every toggle, but the
     * enabled flag is written only when commitEdit runs.
     */
    private class PipelinePropertyEditor extends JPanel implements PipelineBlockEditor {
        PropertySet pipeline;
        JCheckBox enabled;

        public PipelinePropertyEditor(BlockDesignableContainer container) {
            super(new MigLayout("fillx, ins 0"));
            pipeline = ((PipelineBlockModel)container.getModel()).getPipeline();
            setBorder(new CategorySectionBorder("alarm.PipelinePropertyEditor.Header"));

            add(HeaderLabel.forKey("alarm.PipelinePropertyEditor.DropoutCondition"), "wrap");
            for (DropoutCondition c : DropoutCondition.values()) {
                add(createCB(c), "gapleft 1mm, wrap");
            }

            add(HeaderLabel.forKey("alarm.PipelinePropertyEditor.Enabled"), "wrap");
            enabled = new JCheckBox(BundleUtil.i18n("words.enabled"), pipeline.getNonNull(PipelineDescriptor.ENABLED, true));
            add(enabled, "gapleft 1mm");
        }

        /**
         * An unset DROPOUT_CONDITIONS value counts as all conditions, so each box starts checked.
         */
        private JCheckBox createCB(DropoutCondition condition) {
            JCheckBox box = new JCheckBox(condition.toString());
            EnumSet<DropoutCondition> set = pipeline.getNonNull(PipelineDescriptor.DROPOUT_CONDITIONS,
                EnumSet.allOf(DropoutCondition.class));
            box.setSelected(set.contains(condition));
            box.addItemListener(e -> {
                boolean b = (e.getStateChange() == ItemEvent.SELECTED);
                // Works on a copy of the stored set and stores the copy, so the existing set
                // object is never changed in place. Example: when nothing is stored yet,
                // unchecking one condition stores every condition except that one.
                EnumSet<DropoutCondition> set1 = EnumSet.copyOf(pipeline.getNonNull(PipelineDescriptor.DROPOUT_CONDITIONS,
                    EnumSet.allOf(DropoutCondition.class)));
                if (b) {
                    set1.add(condition);
                } else {
                    set1.remove(condition);
                }
                pipeline.set(PipelineDescriptor.DROPOUT_CONDITIONS, set1);
            });
            return box;
        }

        @Override
        public void commitEdit() {
            pipeline.set(PipelineDescriptor.ENABLED, enabled.isSelected());
        }
    }
}
