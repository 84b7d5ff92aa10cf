/*
 * Unchecked exception that carries the tag path that was not found and sets no message.
 */
package com.garvozo.ignition.common.sqltags.exceptions;

import com.garvozo.ignition.common.sqltags.model.TagPath;

public class TagNotFoundException extends RuntimeException{
    
    private TagPath path;
    
    public TagNotFoundException(TagPath path){
        this.path = path;
    }

    public TagPath getPath() {
        return path;
    }
}
