/*
 * Base class for OPC browse tree nodes whose children load asynchronously. It keeps the browse
 * executor and passes every browse call through it. It also supplies the loading placeholder and
 * the error placeholder that the asynchronous parent shows in place of children. The error
 * placeholder's text and tooltip come from the exception. Its other getters return neutral
 * defaults (plain font, not meta, null element, driver and type) that subclasses such as
 * OPCFolderNode override.
 */
package com.garvozo.ignition.designer.sqltags.opcbrowser;

import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.tree.AbstractAsynchronousTreeNode;
import com.garvozo.ignition.common.IExceptionFacade;
import com.garvozo.ignition.common.exceptions.DefaultNotDefinedException;
import com.garvozo.ignition.common.opc.BrowseElement;

import java.awt.Font;
import java.util.Collection;

import javax.swing.tree.DefaultTreeModel;

public abstract class AbstractOPCTreeNode extends AbstractAsynchronousTreeNode<OPCTreeNode> implements OPCTreeNode {
    protected OpcBrowseExecutor browser;
    protected String tooltip = null;

    public AbstractOPCTreeNode(OpcBrowseExecutor browser, DefaultTreeModel treeModel, OPCTreeNode parent) {
        super(treeModel, parent);
        this.browser = browser;
    }

    protected Collection<BrowseElement> browse(BrowseElement root) {
        return browser.browse(root);
    }

    @Override
    protected OPCTreeNode newLoadingNode() {
        return new LoadingNode(this);
    }

    @Override
    protected OPCTreeNode newErrorNode(Throwable ex) {
        String text = null;
        String msg = null;

        // The wrapped cause is matched by its recorded original class name, compared
        // case-insensitively, not by its Java type, so only a gateway failure carrying a
        // default-not-defined cause gets the fixed provider message.
        if (ex instanceof GatewayException &&
            ex.getCause() != null &&
            ex.getCause() instanceof IExceptionFacade &&
            (((IExceptionFacade) ex.getCause()).getOriginalClassname().equalsIgnoreCase(DefaultNotDefinedException.class.getName()))) {

            text = "Default provider not defined.";
            msg = "The default provider was not specified for this project.";
        } else {
            // In this branch text stays null and reaches ErrorNode as is, so only the tooltip
            // message differs: a gateway exception's response message, otherwise the plain
            // exception message.
            msg = ex instanceof GatewayException ?
                  ((GatewayException) ex).getResponseMessage() :
                  ex.getMessage();
        }

        return new ErrorNode(this, msg, text);
    }

    protected void showLoadingError(Exception ex) {
        // Codes 50000 through 51000 inclusive are shown as browse errors numbered from zero, so
        // code 50012 shows "Browse error 12: " plus the response message. Every other exception
        // gets the generic message with the exception attached.
        if (ex instanceof GatewayException && ((GatewayException) ex).getErrorCode() >= 50000 && ((GatewayException) ex).getErrorCode() <= 51000) {
            ErrorUtil.showError("Browse error " + (((GatewayException) ex).getErrorCode() - 50000) + ": " + ((GatewayException) ex).getResponseMessage());
        } else {
            ErrorUtil.showError("Error browsing OPC.", ex);
        }
    }

    public int getFontStyle() {
        return Font.PLAIN;
    }

    public boolean isMetaNode() {
        return false;
    }

    public String getTooltipText() {
        return tooltip;
    }

    /**
     * A null element marks a node with nothing to browse or copy. The popup copy action and
     * getSelectedItem's item check rely on that.
     */
    public BrowseElement getBrowseElement() {
        return null;
    }

    public String getDriverName() {
        return null;
    }

    public OPCItemType getItemType() {
        return null;
    }
}
