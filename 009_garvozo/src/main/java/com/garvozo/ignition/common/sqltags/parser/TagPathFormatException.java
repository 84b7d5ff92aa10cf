/*
 * Checked IOException subclass carrying a reason message for tag path format errors.
 */
package com.garvozo.ignition.common.sqltags.parser;

import java.io.IOException;

public class TagPathFormatException extends IOException{

    public TagPathFormatException(String reason){
        super(reason);
    }
}
