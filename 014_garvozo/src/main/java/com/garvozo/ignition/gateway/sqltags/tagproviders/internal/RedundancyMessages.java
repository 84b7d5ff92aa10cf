package com.garvozo.ignition.gateway.sqltags.tagproviders.internal;

import com.garvozo.ignition.common.sqltags.model.ScanClass;
import com.garvozo.ignition.common.sqltags.model.TagManagerBase;
import com.garvozo.ignition.common.sqltags.model.TagNode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.tags.TagDiff;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable payloads for sharing tag and scan class changes between redundant gateways; each
 * message holds its data as given, with no copying.
 */
public class RedundancyMessages {
	
	/**
	 * An object encapsulating the information to add tags
	 *
	 */
	public static class AddTagMessage implements Serializable {
		private TagPath parentFolder;
		private List<TagNode> tags;		
		private TagManagerBase.CollisionPolicy policy;
		
		/**
		 * Create the message
		 * 
		 * @param parentFolder the parent folder to add the tags to
		 * @param tags the list of tag defs
		 * @param policy the collision policy
		 * 
		 */
		public AddTagMessage(TagPath parentFolder, List<TagNode> tags, TagManagerBase.CollisionPolicy policy) {
			this.parentFolder = parentFolder;
			this.tags = tags;
			this.policy = policy;			
		}
		
		/**
		 * @return the parentFolder
		 */
		public TagPath getParentFolder() {
			return parentFolder;
		}
		
		/**
		 * @param parentFolder the parentFolder to set
		 */
		public void setParentFolder(TagPath parentFolder) {
			this.parentFolder = parentFolder;
		}
		
		/**
		 * @return the tags
		 */
		public List<TagNode> getTags() {
			return tags;
		}
		
		/**
		 * @param tags the tags to set
		 */
		public void setTags(List<TagNode> tags) {
			this.tags = tags;
		}
		
		/**
		 * @return the policy
		 */
		public TagManagerBase.CollisionPolicy getPolicy() {
			return policy;
		}
		
		/**
		 * @param policy the policy to set
		 */
		public void setPolicy(TagManagerBase.CollisionPolicy policy) {
			this.policy = policy;
		}		
	}
	
	/**
	 * Identifies the folder by its old path so the receiver can find it before applying the new
	 * name.
	 */
	public static class RenameFolderMessage implements Serializable {
		private TagPath previousPath;		
		private String newName;
		
		/**
		 * Create a folder rename message
		 * @param prevPath the previous path to the folder
		 * @param newName the new folder name
		 */
		public RenameFolderMessage(TagPath prevPath, String newName) {			
			this.previousPath = prevPath;			
			this.newName = newName;
		}
		
		/**
		 * @return the newName
		 */
		public String getNewName() {
			return newName;
		}
		
		/**
		 * @return the previousPath
		 */
		public TagPath getPreviousPath() {
			return previousPath;
		}
	}
	
	/**
	 * An object to represent a message to modify tags
	 */
	public static class EditTagMessage implements Serializable {
		private List<TagPath> paths;
		private TagDiff edit;
		
		/**
		 * Creates a edit tag message
		 * @param paths the list of paths to modify
		 * @param edit the tag diff
		 */
		public EditTagMessage(List<TagPath> paths, TagDiff edit) {
			this.paths = paths;
			this.edit = edit;			
		}
		
		/**
		 * @return the paths
		 */
		public List<TagPath> getPaths() {
			return paths;
		}
		
		/**
		 * @param paths the paths to set
		 */
		public void setPaths(List<TagPath> paths) {
			this.paths = paths;
		}
		
		/**
		 * @return the edit
		 */
		public TagDiff getEdit() {
			return edit;
		}
		
		/**
		 * @param edit the edit to set
		 */
		public void setEdit(TagDiff edit) {
			this.edit = edit;
		}		
	}
	
	/**
	 * An object representing a message to remove tags in a redundant system
	 */
	public static class RemoveTagsMessage implements Serializable {
		private List<TagPath> paths;
		
		/**
		 * Constructor.
		 * @param paths the list of paths that should be removed
		 */
		public RemoveTagsMessage(List<TagPath> paths) {
			this.paths = paths;			
		}
		
		/**
		 * @return the paths
		 */
		public List<TagPath> getPaths() {
			return paths;
		}
		
		/**
		 * @param paths the paths to set
		 */
		public void setPaths(List<TagPath> paths) {
			this.paths = paths;
		}		
	}
	
	/**
	 * Carries full scan class definitions so the receiver can create them as given.
	 */
	public static class AddScanClassesMessage implements Serializable {
		
		private List<ScanClass> scanClasses;
		
		/**
		 * Create a new AddScanClassesMessage
		 * @param scanClasses the list of scan classes to add
		 */
		public AddScanClassesMessage(List<ScanClass> scanClasses) {
			this.scanClasses = scanClasses;			
		}
		
		/**
		 * @return the scanClasses
		 */
		public List<ScanClass> getScanClasses() {
			return scanClasses;
		}
		
		/**
		 * @param scanClasses the scanClasses to set
		 */
		public void setScanClasses(List<ScanClass> scanClasses) {
			this.scanClasses = scanClasses;
		}
	}
	
	/**
	 * Class for sharing a modify operation related to scan classes
	 */
	public static class ModifyScanClassesMessage implements Serializable {
		
		private ScanClass scanClass;
		private String oldName;
		
		/**
		 * Create a new ModifyScanClassesMessage
		 * 
		 * @param name the name of the scan class to modify
		 * @param scanClass the new class definition
		 */
		public ModifyScanClassesMessage(String name, ScanClass scanClass) {
			this.oldName = name;
			this.scanClass = scanClass;			
		}
		
		/**
		 * @return the scanClass
		 */
		public ScanClass getScanClass() {
			return scanClass;
		}
		
		/**
		 * @return the name of the original scan class
		 */
		public String getName() {
			return oldName;
		}
		
		/**
		 * @param scanClass the scanClass to set
		 */
		public void setScanClass(ScanClass scanClass) {
			this.scanClass = scanClass;
		}
		
		/**
		 * @param name the name to set
		 */
		public void setName(String name) {
			this.oldName = name;
		}				
	}
	
	/**
	 * Class for sharing a remove operation related to scan classes
	 */
	public static class RemoveScanClassesMessage implements Serializable {
		private List<String> scanClasses;
		
		/**
		 * Create a new RemoveScanClassesMessage
		 * 
		 * @param scanClasses the list of scan class names to remove
		 */
		public RemoveScanClassesMessage(List<String> scanClasses) {
			this.scanClasses = scanClasses;			
		}
		
		/**
		 * @return the scanClasses
		 */
		public List<String> getScanClasses() {
			return scanClasses;
		}
		
		/**
		 * @param scanClasses the scanClasses to set
		 */
		public void setScanClasses(List<String> scanClasses) {
			this.scanClasses = scanClasses;
		}		
	}
}
