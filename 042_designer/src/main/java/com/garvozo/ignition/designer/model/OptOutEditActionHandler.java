/*
 * Edit handler that refuses every edit: each capability check returns false, delete and paste do
 * nothing, and copy and cut return null, which EditActionHandler allows when the operation cannot
 * be performed.
 */
package com.garvozo.ignition.designer.model;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;

public class OptOutEditActionHandler extends AbstractEditActionHandler {
    
    @Override
    public boolean canDelete() {
        return false;
    }
    
    @Override
    public boolean canCopy() {
        return false;
    }
    
    @Override
    public boolean canPaste(Clipboard clipboard) {
        return false;
    }
    
    @Override
    public void doDelete() {
        
    }
    
    @Override
    public Transferable doCopy() {
        return null;
    }
    
    @Override
    public Transferable doCut() {
        return null;
    }
    
    @Override
    public void doPaste(Transferable clipboardContents) {
        
    }
}
