/*
 * Edits the per-project designer startup settings: the gateway comm mode, chosen from a combo box.
 * The constructor fills a mode-ordered map of options before building the components, because the
 * combo box is filled from that map. initProps selects the option that matches the stored mode,
 * and commit builds a fresh props object from the selection. Category, resource type, title key
 * and scope tell the property editor where the panel belongs and what it saves.
 */
package com.garvozo.ignition.designer.propertyeditor.frameworkprops;

import com.garvozo.ignition.client.util.gui.InlineTipLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gateway.GatewayConstants;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.designer.model.DesignerGeneralProps;
import com.garvozo.ignition.designer.propertyeditor.AbstractPropertyEditorPanel;

import java.awt.Font;
import java.util.ArrayList;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class DesignerGeneralPropsPanel extends AbstractPropertyEditorPanel implements GatewayConstants {

	private JComboBox initialCommMode;

	/**
	 * Keyed by mode so that initProps can look up the option for a stored mode. It is sorted, so
	 * the combo box lists the modes in ascending order.
	 */
	private SortedMap<Integer, CommOption> optionMap = new TreeMap<Integer, CommOption>();

	public DesignerGeneralPropsPanel() {

		// 1 = offline, 2 = read-only, 3 = read/write
		optionMap.put(1, new CommOption(1, "Actions.GWOff.Name"));
		optionMap.put(2, new CommOption(2, "Actions.GWRO.Name"));
		optionMap.put(3, new CommOption(3, "Actions.GWRW.Name"));

		// Must come after the map is filled, because initComponents copies the map values into the
		// combo box. listenTo then needs the combo box to exist.
		initComponents();
		listenTo(initialCommMode);
	}

	private void initComponents() {
		// Column 0 is a fixed 2px indent: the header spans from it, while labels and fields start
		// at column 1.
		setLayout(new MigLayout("hidemode 3", "[2px!][][grow]", "[]10px[][][]"));

		InlineTipLabel lblNoteThatThese = new InlineTipLabel("Note that these preferences are saved on a per-project basis.");
		add(lblNoteThatThese, "cell 1 0 2 1,alignx center");

		JLabel lblStartupOptions = new JLabel("Startup Options");
		lblStartupOptions.setFont(new Font("Dialog", Font.BOLD, 11));
		add(lblStartupOptions, "cell 0 1 3 1");

		JLabel lblInitialGatewayComm = new JLabel("Initial Gateway Comm Mode");
		add(lblInitialGatewayComm, "cell 1 2");

		initialCommMode = new JComboBox(new ArrayList(optionMap.values()).toArray());
		initialCommMode.setName("prop-designer-general-comm-mode-dropdown");
		add(initialCommMode, "cell 2 2,growx");
	}



	/**
	 * Pairs a mode with a bundle key. toString resolves the key so the combo box shows localized
	 * text, and compareTo orders options by mode.
	 */
	private static class CommOption implements Comparable {

		int mode;
		String text;

		public CommOption(int mode, String text) {
			this.mode = mode;
			this.text = text;
		}

		@Override
		public String toString() {
			return BundleUtil.get().getStringLenient(text);
		}

		public int compareTo(Object other) {
			return new Integer(mode).compareTo(((CommOption) other).mode);
		}
	}

	@Override
	public void initProps(Object value) {
		// A null value falls back to a default props object, whose mode then decides the initial
		// selection.
		DesignerGeneralProps props = value == null ? new DesignerGeneralProps() : (DesignerGeneralProps) value;

		initialCommMode.setSelectedItem(optionMap.get(props.getGatewayCommMode()));
	}

	@Override
	public Object commit() {
		DesignerGeneralProps props = new DesignerGeneralProps();
		// Reads the mode back from the selected option into a new object, not the one passed to
		// initProps.
		props.setGatewayCommMode(((CommOption) initialCommMode.getSelectedItem()).mode);
		return props;
	}

	public String getCategory() {
		return "project.design";
	}

	public ResourceType getResourceType() {
		return DesignerGeneralProps.RESOURCE_TYPE;
	}

	public String getTitleKey() {
		return "ProjectProps.Designer.General.Title";
	}

	public int getResourceScope() {
		return 2;
	}
}
