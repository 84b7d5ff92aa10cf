/*
 * Imports alarm pipelines from an XML file the user picks. The file is deserialized with the
 * designer context's deserializer. Warnings are logged one by one and summed up in a single
 * dialog. Each root object that is a PipelineDescriptor is serialized again and created as a
 * project resource under the folder path stored in its own properties. Failures are reported at
 * each step, so one bad object does not stop the others from being imported.
 */
package com.garvozo.ignition.alarming.designer.nav;

import com.garvozo.ignition.alarming.common.pipelines.PipelineDescriptor;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.script.ClientFileUtilities;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.IgnitionDesigner;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import javax.swing.JFileChooser;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

@Deprecated
class ImportPipelineAction extends BaseAction {
	
	/**
	 * Property each imported descriptor must carry; importPipeline reads it to decide where in the
	 * tree the new resource goes.
	 */
	private static final Property<String> FOLDER = new BasicProperty<String>("folder-path", String.class);
	
	private final DesignerContext context;
	private final LoggerEx log = LogUtil.getLogger("PipelineImporter");
	
	
	ImportPipelineAction(DesignerContext context) {
		super("alarm.PipelineNav.Import", VectorIcons.get("import"));
		this.context = context;
	}
	
	@Override
	public void actionPerformed(ActionEvent evt) {
		JFileChooser chooser = ClientFileUtilities.getChooser(
				JFileChooser.FILES_ONLY,
				BundleUtil.i18n("alarm.PipelineNav.Import.Name"),
				"xml");
		
		// showDialog blocks until the chooser closes; a cancel or error result skips the whole
		// import.
		int ret = chooser.showDialog(
				IgnitionDesigner.getFrame(),
				BundleUtil.i18n("alarm.PipelineNav.Import.ApproveButtonText"));
		
		if (ret == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			
			// Stays null if opening or deserializing the file throws, which skips the import loop
			// below.
			List<Object> rootObjects = null;
			XMLDeserializer deser = context.createDeserializer();
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				DeserializationContext ctx = deser.deserialize(fis);
				// Warnings do not abort the import; for example three warnings give three log
				// entries and one dialog showing 3, and the root objects are still imported
				// afterwards.
				if (!ctx.getWarnings().isEmpty()) {
					for (SerializationException ex : ctx.getWarnings()) {
						log.warn("Deserialization warning", ex);
					}
					
					ErrorUtil.showWarning(BundleUtil.i18n("alarm.PipelineNav.Import.Warnings", ctx.getWarnings().size()));
				}
				
				rootObjects = ctx.getRootObjects();
			}
			catch (Exception ex) {
				ErrorUtil.showError(ex);
			}
			finally {
				// Runs on success and failure alike; fis is still null here if the FileInputStream
				// constructor threw.
				IOUtils.closeQuietly(fis);
			}
			
			if (rootObjects != null) {
				// Root objects are handled one at a time: a failing pipeline shows its own error
				// and the loop goes on, and every non-pipeline object shows a separate wrong-type
				// error.
				for (Object obj : rootObjects) {
					if (obj instanceof PipelineDescriptor) {
						try {
							importPipeline((PipelineDescriptor)obj);
						}
						catch (Exception ex) {
							ErrorUtil.showError(ex);
						}
					}
					else {
						log.warn("Non-pipeline encountered: " + obj.getClass());
						ErrorUtil.showError(BundleUtil.i18n("alarm.PipelineNav.Import.WrongType"), (Throwable) null, false);
					}
				}
			}
			
		}
	}
	
	private void importPipeline(PipelineDescriptor pipeline) throws Exception {
		// A missing, empty or whitespace-only path throws, which the caller shows as an error
		// dialog for this pipeline only.
		String pathStr = pipeline.get(FOLDER);
		if (StringUtils.isBlank(pathStr))
			throw new Exception("Folder path missing.");
		
		XMLSerializer serializer = context.createSerializer();
		byte[] bytes = serializer.serializeBinary(pipeline, true);
		
		// Targets the currently open project, at the folder path under the pipeline resource type,
		// with application scope 1, the same scope the folder nodes pass to their FolderNode
		// superclass.
		Resource resource = Resource.newBuilder()
				.setResourceCollectionName(context.getProject().getName())
				.setResourcePath(PipelineDescriptor.RESOURCE_TYPE.subPath(pathStr))
				.setApplicationScope(1)
				.putData(bytes)
				.build();
		
		context.getProject().createResource(resource);
		
	}
}
