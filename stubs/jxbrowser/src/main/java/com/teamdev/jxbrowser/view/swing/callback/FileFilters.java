// Stand-in helper of the engine's default Swing file callbacks: a file chooser filter from the
// extensions a page accepts.
package com.teamdev.jxbrowser.view.swing.callback;

import java.util.List;

import javax.swing.filechooser.FileNameExtensionFilter;

final class FileFilters {

    private FileFilters() {
    }

    /**
     * @param extensions extensions as pages give them: ".png", "*.png" or "png"
     */
    static FileNameExtensionFilter of(String description, List<String> extensions) {
        return new FileNameExtensionFilter(description,
            extensions.stream().map(e -> e.replaceFirst("^\\*?\\.", "")).toArray(String[]::new));
    }
}
