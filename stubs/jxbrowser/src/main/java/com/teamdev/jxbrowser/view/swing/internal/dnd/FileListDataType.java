// Stand-in for the engine's conversion of dropped files for the page.
package com.teamdev.jxbrowser.view.swing.internal.dnd;

import com.teamdev.jxbrowser.browser.internal.rpc.DropData;
import com.teamdev.jxbrowser.browser.internal.rpc.DropMetadata;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.List;

final class FileListDataType extends DataType {

    static final RichDataFlavor<List<File>> fileListFlavor = new RichDataFlavor<>(MimeType.newInstance("application/x-java-file-list")) {
        @Override
        boolean isPresentedIn(Transferable transferable) {
            return transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
        }

        @Override
        @SuppressWarnings("unchecked")
        List<File> read(Transferable transferable) {
            try {
                return (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
            } catch (UnsupportedFlavorException | IOException e) {
                throw new IllegalStateException(e);
            }
        }
    };

    @Override
    public void fillDropData(Transferable transferable, DropData.Builder dropData) {
        if (fileListFlavor.isPresentedIn(transferable)) {
            for (File file : fileListFlavor.read(transferable)) {
                dropData.addFilePath(file.getAbsolutePath());
            }
        }
    }

    @Override
    public void fillMetadata(DropMetadata.Builder metadata) {
        metadata.setContainsFiles(true);
    }

    @Override
    protected List<RichDataFlavor<List<File>>> supportedFlavors() {
        return List.of(fileListFlavor);
    }
}
