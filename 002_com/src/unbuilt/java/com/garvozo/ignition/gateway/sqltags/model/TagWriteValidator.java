/*
 * Checks one tag write request for OperationAggregator. It returns the quality that blocks the
 * write, or null when the write may go ahead. Checks run in order: the tag must exist, the target
 * property must be writable, a folder accepts only Name writes, and a Value write needs an
 * executable tag with sufficient access rights.
 */
package com.garvozo.ignition.gateway.sqltags.model;

import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.model.values.QualityUtils;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagCollection;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.TagQualities;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.util.OperationAggregator;

public class TagWriteValidator implements OperationAggregator.InputValidator<WriteRequest<TagPath>, Quality> {

    private TagCollection tags;
    private AuthenticatedUser user;
    private boolean isSystem = false;
    
    public TagWriteValidator(TagCollection tags, AuthenticatedUser user, boolean isSystem) {
        this.tags = tags;
        this.user = user;
        this.isSystem = isSystem;
    }
    
    @Override
    public Quality validateEntry(WriteRequest<TagPath> value) {
        // A null request yields null, the same as a request that passes.
        if (value == null)
            return null;
        
        Tag tag = tags.getTag(value.getTarget());
        
        if (tag == null)
            return TagQualities.NOT_FOUND;
            
        if (!value.getTarget().getProperty().isWriteable())
            return TagQualities.NOT_WRITABLE;
        
        // For example, writing Value on a folder returns NOT_WRITABLE derived with the
        // folder-specific message key, while renaming the folder passes this check.
        if (tag.getType() == TagType.Folder && value.getTarget().getProperty() != TagProp.Name)
            return QualityUtils.derive(TagQualities.NOT_WRITABLE, "TagQualities.Common.FOLDER_NOT_WRITABLE");
        
        if (TagProp.Value.equals(value.getTarget().getProperty())) {
            // Only executable tags accept value writes.
            if (!(tag instanceof ExecutableTag))
                return TagQualities.NOT_WRITABLE;

            AccessRightsType rights = tag.getAccessRights();
            TagPermissionsModel permissions = tag.getPermissionModel();
            
            // Read_Only rejects every caller, system included. A system write skips the user
            // checks. Otherwise a null user is rejected, and Custom rights need a permission model
            // that grants write to the user's roles. For example, rights of Custom with no
            // permission model reject a non-system user, while any other rights with a user
            // present pass.
            if (rights == AccessRightsType.Read_Only || (!isSystem && (user == null || (rights == AccessRightsType.Custom && (permissions == null || !permissions.hasWriteAccess(user.getRoles()))))))
                return TagQualities.NOT_WRITABLE;
        }
        
        // no error       
        return null;
    }

}
