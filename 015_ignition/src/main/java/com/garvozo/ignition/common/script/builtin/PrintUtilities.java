/*
 * Exposes printer lookup to scripts at system.print. One function lists the name of each print
 * service found through PrinterJob, and the other returns the name of the default print service. A
 * static block registers a resource bundle under the class's simple name, which is the same prefix
 * each function's docBundlePrefix uses.
 */
package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.SystemLibrary;

import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

@SuppressWarnings("unused")
@SystemLibrary(mountPath = "system.print")
public class PrintUtilities {

    static {
        // The third argument is the fully qualified class name with dots replaced by slashes,
        // giving the bundle a resource-style path.
        BundleUtil.get().addBundle(
            PrintUtilities.class.getSimpleName(),
            PrintUtilities.class.getClassLoader(),
            PrintUtilities.class.getName().replace('.', '/')
        );
    }

    @JythonElement(docBundlePrefix = "PrintUtilities")
    public static List<String> getPrinterNames() {
        PrintService[] services = PrinterJob.lookupPrintServices();
        // Names keep the order of the returned services, and no services gives an empty list.
        List<String> printers = new ArrayList<>();
        for (PrintService service : services) {
            printers.add(service.getName());
        }

        return printers;
    }

    @JythonElement(docBundlePrefix = "PrintUtilities")
    public static String getDefaultPrinterName() {
        PrintService service = PrintServiceLookup.lookupDefaultPrintService();
        if (service == null) {
            // Scripts get None when no default print service is set.
            return null;
        }

        return service.getName();
    }

}
