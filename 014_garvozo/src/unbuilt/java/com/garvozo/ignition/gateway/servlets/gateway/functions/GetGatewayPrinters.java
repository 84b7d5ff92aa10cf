/*
 * Lists the names of the print services that the gateway's Java runtime can see, as found by
 * PrintServiceLookup with no flavor or attribute filter.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.servlet.http.HttpSession;

public class GetGatewayPrinters extends AbstractGatewayFunction {

    public GetGatewayPrinters() {
    }

    @GatewayFunction
    public List<String> getPrinterNames(GatewayContext context, HttpSession session, String projectName) {
        // Null flavor and null attributes ask for every print service. The lookup returns an
        // array, empty when no printers exist.
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
        if (printServices.length > 0) {
            List<String> printerNames = new ArrayList<>(printServices.length);
            for (PrintService printService : printServices) {
                printerNames.add(printService.getName());
            }
            return printerNames;
        }
        // With no printers, an empty LinkedList is returned rather than null.
        return new LinkedList<>();
    }
}
