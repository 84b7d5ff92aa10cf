/*
 * Checks the reference table's first order and its sorting on header clicks, using two references
 * to one tag from the same timer script: a read at time 1000 with count 3 and a write at time 2000
 * with count 1. The panel sits on a real designer context over a one-project collection, a launch
 * context proxy that returns null for every call, and a designer gateway connection that is
 * installed in designer scope but never connected. Rows are told apart through column 0, whose
 * value the assertions compare with the reference objects themselves.
 */
package com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionContext;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.resourcecollection.NamedManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.tags.config.model.TagReference;
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation;
import com.garvozo.ignition.common.tags.config.model.TagReferencePath;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.designer.DesignerContextImpl;
import com.garvozo.ignition.designer.DesignerGatewayConnection;
import com.garvozo.ignition.designer.project.DesignerProjectTreeImpl;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.Test;

/** Tag browser > Diagnostics > Reference Log: the table of a tag's references, as the tab fills it. */
class ReferenceTablePanelTest {

    @Test
    void listsAndSortsTwoReferencesFromTheSamePlace() throws Exception {
        DesignerProjectTreeImpl project = new DesignerProjectTreeImpl(new RuntimeResourceCollection(
            List.of(new NamedManifest("demo", new ResourceCollectionManifest("Demo", "", true, false, ""))), Map.of()));
        LaunchContext launch = (LaunchContext) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{LaunchContext.class}, (proxy, method, args) -> null);
        // the designer's connection to its gateway, not yet connected
        ApplicationScope.init(ApplicationScope.DESIGNER);
        GatewayConnectionManager.setConnection(new DesignerGatewayConnection(GatewayConnectionContext.builder(launch).build()));
        ReferenceTablePanel panel = new ReferenceTablePanel(new DesignerContextImpl(null, launch, project));

        // one gateway timer script of the project reads the tag and then writes it
        TagReferencePath script = TagReferencePath.from(TagReferenceLocation.builder(
            new ResourceId("demo", ScriptConfig.TimerScript.RESOURCE_TYPE.childPath("Tick"))).build());
        TagPath tag = TagPathParser.parse("[default]MemTag");
        TagReference read = new TagReference(tag, script, TagReference.Type.READ, 1_000L, QualityCode.Good, 3L);
        TagReference write = new TagReference(tag, script, TagReference.Type.WRITE, 2_000L, QualityCode.Good, 1L);
        panel.setData(List.of(read, write));

        // by location, then the newest first
        ReferenceTable table = panel.getTable();
        // Both references share one location, so the newer write at 2000 comes before the read at
        // 1000.
        assertEquals(List.of(write, read), rows(table));
        // a click on a header sorts the rows by that column, ascending
        click(table, ReferenceTableColumns.Type);
        // By type the read comes before the write.
        assertEquals(List.of(read, write), rows(table));
        click(table, ReferenceTableColumns.Count);
        // By count the write's 1 comes before the read's 3.
        assertEquals(List.of(write, read), rows(table));
        click(table, ReferenceTableColumns.Time);
        // By time the read at 1000 comes before the write at 2000.
        assertEquals(List.of(read, write), rows(table));
    }

    /**
     * Reads column 0 of the first two rows, which the two references fill.
     */
    private static List<Object> rows(ReferenceTable table) {
        return List.of(table.getValueAt(0, 0), table.getValueAt(1, 0));
    }

    /**
     * Builds one left click a pixel inside the column's header cell and passes it straight to each
     * header mouse listener, so sorting runs with no event queue. The enum ordinal is used as the
     * header column index, which holds while the columns stay in enum order.
     */
    private static void click(ReferenceTable table, ReferenceTableColumns column) {
        JTableHeader header = table.getTableHeader();
        var cell = header.getHeaderRect(column.ordinal());
        MouseEvent click = new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_DOWN_MASK,
            cell.x + 1, cell.y + 1, 1, false, MouseEvent.BUTTON1);
        for (MouseListener listener : header.getMouseListeners()) {
            listener.mouseClicked(click);
        }
    }
}
