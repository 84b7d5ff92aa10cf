/*
 * Shows a color palette above two links that save it to, or load it from, a CSV file with one hex
 * color per cell and one palette row per line. Picks made in the palette go through
 * PaletteWrappingModel, which passes them to the shared selection model and also records them in
 * RecentColorList. Export walks paletteModel row by row. Import checks the whole file's shape and
 * every cell before it replaces the palette in a single bulkLoad call, so a rejected file leaves
 * the palette as it was.
 */
package com.garvozo.ignition.client.util.gui.color.picker;

import com.garvozo.ignition.client.script.ClientFileUtilities;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.ignition.client.util.gui.color.ColorPaletteModel;
import com.garvozo.ignition.client.util.gui.color.ColorPalettePanel;
import com.garvozo.ignition.client.util.gui.color.RecentColorList;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.csv.CSVReader;
import com.garvozo.ignition.common.util.csv.CSVWriter;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 * <p>Wraps up the palette and its import/export actions.</p>
 */
class PalettePanel extends JPanel{
	
	ColorPaletteModel paletteModel;
	ColorPalettePanel palette;
	ColorSelectionModel selectionModel;
	Action exportAction;
	Action importAction;
	
	PalettePanel(ColorPaletteModel paletteModel, ColorSelectionModel selectionModel) {

		super(new MigLayout("ins 0"));

		this.paletteModel = paletteModel;
		this.selectionModel = selectionModel;
		// The palette gets the wrapping model rather than selectionModel itself, so its picks also
		// reach the recent-color list.
		palette = new ColorPalettePanel(paletteModel, new PaletteWrappingModel(selectionModel), 18);

		exportAction = new BaseAction("ColorPicker.ExportPalette"){
			
			public void actionPerformed(ActionEvent e) {

				exportToCSV();
			}
		};
		
		importAction = new BaseAction("ColorPicker.ImportPalette"){
			
			public void actionPerformed(ActionEvent e) {

				importFromCSV();
			}
		};
		
		add(palette, "spanx 2, wrap");
		add(new LinkButton(exportAction));
		add(new LinkButton(importAction), "al right");
	}
	
	/**
	 * The two actions are disabled as well, so their link buttons can't open a file dialog while
	 * the panel is off.
	 */
	public void setEnabled(boolean en) {
		
		super.setEnabled(en);
		exportAction.setEnabled(en);
		importAction.setEnabled(en);
		palette.setEnabled(en);
	}
	

	
	void exportToCSV() {
		
		JFileChooser chooser = ClientFileUtilities.getChooser(JFileChooser.SAVE_DIALOG, "CSV Files", "csv");
		int opt = chooser.showSaveDialog(this);
		
		if (opt == JFileChooser.APPROVE_OPTION) {
			
			File f = chooser.getSelectedFile();
			
			if (f.exists()) {
				
				// An existing file is overwritten only when the dialog returns Boolean.TRUE; any
				// other answer, null included, stops the export.
				if (!Boolean.TRUE.equals(ErrorUtil.showConfirm(
						BundleUtil.get().getString("phrase.Overwrite")
						,BundleUtil.get().getString("words.confirm")))) {
					
					return;
				}
			}
			
			try{
				
				FileWriter fw = new FileWriter(f);
				CSVWriter csv = new CSVWriter(fw);
				// One list is reused for every row and cleared after each writeNext, so each CSV
				// line holds only that row's cells.
				List<String> line = new ArrayList<String>(paletteModel.getColumnCount());
				
				for(int r = 0; r < paletteModel.getRowCount(); r++){
					
					for(int c = 0; c < paletteModel.getColumnCount(); c++){
						
						Color color = paletteModel.getColor(r, c);
						int red = color.getRed();
						int green = color.getGreen();
						int blue = color.getBlue();
						int alpha = color.getAlpha();
						String toString;
						// Opaque colors get six hex digits and others get the alpha as two more:
						// opaque red is "#FF0000", red with alpha 128 is "#FF000080".
						if(alpha == 255){
							toString = String.format("#%02X%02X%02X", red, green, blue);
						} else{
							toString = String.format("#%02X%02X%02X%02X", red, green, blue, alpha);
						}
						line.add(toString);
					}
					
					csv.writeNext(line);
					line.clear();
				}
				
				csv.close();
			} catch(IOException e){
				
				ErrorUtil.showError(e);
			}
		}
	}
	
	void importFromCSV() {
		
		JFileChooser chooser = ClientFileUtilities.getChooser(JFileChooser.OPEN_DIALOG, "CSV Files", "csv");
		int opt = chooser.showOpenDialog(this);
		if (opt == JFileChooser.APPROVE_OPTION) {
			
			File f = chooser.getSelectedFile();
			
			// A path that is missing, is a directory or can't be read is passed over without a
			// message.
			if(f.exists() && f.isFile() && f.canRead()){
				
				// try-with-resources closes the reader on the early returns below as well as on
				// errors.
				try(FileReader fileReader = new FileReader(f)){
					
					CSVReader reader = new CSVReader(fileReader);
					String[] line = reader.readNext();
					
					if(line == null || line.length < 1){
						
						ErrorUtil.showError(BundleUtil.get().getString("ColorPicker.EmptyFile"));
						return; // File empty
					}
					
					// The first line fixes the column count, which must be from 1 to 20.
					if(line.length > 20){
						ErrorUtil.showError(BundleUtil.get().getString("ColorPicker.TooWide"));
						return; // File too wide
					}
					
					int cols = line.length;
					
					List<Color> colors = new ArrayList<Color>();
					
					int lineNum = 1;
					while(line != null){
						
						// Each line needs at least cols cells, and any cells past cols are
						// ignored; lineNum counts from 1 for the message.
						if(line.length < cols){
							ErrorUtil.showError(BundleUtil.get().getString("ColorPicker.NotRectangular", lineNum, cols));
							return; //Line length does not match
						}
						
						for(int r = 0; r < cols; r++){
							
							try{
								Color color = TypeUtilities.toColor(line[r]);
								colors.add(color);
							} catch(ClassCastException ex){
								// TypeUtilities.toColor reports an unparseable value with a ClassCastException
								ErrorUtil.showError(BundleUtil.get().getString("ColorPicker.NotAColor", lineNum, r + 1), ex);
								return; //Line with problem color
							}
						}
						
						line = reader.readNext();
						lineNum++;
					}
					
					// Nothing reaches the model before this point; the colors were collected row
					// by row, so a file of 3 lines and 4 columns hands over 12 colors and a width
					// of 4.
					paletteModel.bulkLoad(colors, cols);
				} catch(IOException e){
					
					ErrorUtil.showError(e);
				}
			}
		}
	}
	
	/**
	 * Forwards every call to the wrapped model, and setSelectedColor also adds the color to
	 * RecentColorList. Listeners go straight to the wrapped model, so they hear its changes from
	 * any source.
	 */
	private static class PaletteWrappingModel implements ColorSelectionModel {

		ColorSelectionModel model;
		
		public PaletteWrappingModel(ColorSelectionModel model) {
			
			this.model = model;
		}
		
		public Color getSelectedColor() {
			
			return model.getSelectedColor();
		}

		public void setSelectedColor(Color color) {
			
			model.setSelectedColor(color);
			RecentColorList.getInstance().addColor(color);
		}

		public void addChangeListener(ChangeListener listener) {
			
			model.addChangeListener(listener);
		}

		public void removeChangeListener(ChangeListener listener) {
			
			model.removeChangeListener(listener);
		}
	}
}
