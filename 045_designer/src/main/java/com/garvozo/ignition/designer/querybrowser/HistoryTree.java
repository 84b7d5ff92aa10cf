/*
 * Shows previously run query strings in a single-selection list inside a fixed-width panel, and
 * loads the double-clicked entry back into the browser through setQuery. add and clearHistory pass
 * straight to the inner list model. The model keeps the strings in insertion order with no repeats
 * and notifies the JList of each change through its registered listeners.
 */
package com.garvozo.ignition.designer.querybrowser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Panel listing previously executed queries; double-clicking an entry loads it back into the query browser.
 */
public class HistoryTree extends JPanel implements MouseListener {

    protected JList list;
    protected HistoryListModel listModel;

    /**
     * Receives the selected query on a double-click; it is stored as given, without a null check.
     */
    protected QueryBrowser browser;

    // =============================== Constructor ===============================

    public HistoryTree(QueryBrowser browser) {
        this.browser = browser;
        // Builds listModel and list here, so add and clearHistory can use them as soon as the
        // constructor returns.
        initComponents();
    }

    /** Initialize components */
    private void initComponents() {
        listModel = new HistoryListModel();
        list = new JList(listModel);
        // With single selection, getSelectedValue in mouseClicked refers to exactly one entry.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addMouseListener(this);
        JPanel historyPanel = new JPanel(new BorderLayout());
        JScrollPane scrollPane = new JScrollPane(list);
        scrollPane.setBorder(QueryBrowser.EMPTY_BORDER);
        scrollPane.setViewportBorder(QueryBrowser.EMPTY_BORDER);
        historyPanel.add(scrollPane, BorderLayout.CENTER);
        setLayout(new BorderLayout());
        add(historyPanel, BorderLayout.CENTER);
        setBorder(BorderFactory.createEtchedBorder());
        // Preferred and minimum width are both 175 pixels; a height of 0 leaves the height to the
        // parent layout.
        setPreferredSize(new Dimension(175,0));
        setMinimumSize(new Dimension(175,0));
    }

    // ===============================================================================
    // CONVENIENT METHODS
    // ===============================================================================

    public void clearHistory(){
        listModel.clearHistory();
    }

    /**
     * Repeated text is ignored by the model, so adding "SELECT 1" twice leaves one entry.
     */
    public void add(String query){
        listModel.add(query);
    }

    // ===============================================================================
    // LISTENERS
    // ===============================================================================

    public void mouseClicked(MouseEvent e) {
        // On a double-click the pressed row is normally already selected; if nothing is selected,
        // null is passed to setQuery.
        if (e.getClickCount() == 2){
            String query = (String)list.getSelectedValue();
            browser.setQuery(query);
        }
    }

    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
    public void mousePressed(MouseEvent e) {}
    public void mouseReleased(MouseEvent e) {}

    // ===============================================================================
    // INNER CLASSES
    // ===============================================================================

    public class HistoryListModel implements ListModel {

        /**
         * Oldest query is at index 0, and no string appears twice because add checks contains
         * first.
         */
        protected List<String> queryHistory = new ArrayList<String>();
        /**
         * Created lazily on the first non-null registration, which is why both fire methods check
         * it for null.
         */
        protected List<ListDataListener> listenerList;

        public void clearHistory(){
            // Taken before clearing because the size is 0 afterwards. An empty history fires no
            // event, as there is no range to remove.
            int endIndex = queryHistory.size()-1;
            queryHistory.clear();
            if (endIndex >= 0) fireIntervalRemoved(0,endIndex);
        }

        public void add(String query){
            // contains compares with equals, so only identical text counts as a duplicate; queries
            // differing only in case or spacing are kept separately.
            if (!queryHistory.contains(query)) {
                // The size before adding is the new entry's index; with 3 entries the new one
                // lands at index 3 and the event covers 3 to 3.
                int endIndex = queryHistory.size();
                queryHistory.add(query);
                fireIntervalAdded(endIndex);
            }
        }

        public void addListDataListener(ListDataListener l) {
            if (l!=null){
                if (listenerList==null) listenerList = new ArrayList<ListDataListener>();
                listenerList.add(l);
            }
        }

        public Object getElementAt(int index) {
            return queryHistory.get(index);
        }

        public int getSize() {
            return queryHistory.size();
        }

        public void removeListDataListener(ListDataListener l) {
            // List.remove drops only the first match, so a listener registered twice stays
            // registered once.
            if (l!=null && listenerList!=null && listenerList.contains(l)){
                listenerList.remove(l);
            }
        }

        private void fireIntervalRemoved(int index0, int index1){
            if (listenerList!=null){
                ListDataEvent e = null;
                for (ListDataListener l: listenerList){
                    // A single event object is built on the first pass and shared by every
                    // listener.
                    if (e==null) e = new ListDataEvent(this,ListDataEvent.INTERVAL_REMOVED,index0,index1);
                    l.intervalRemoved(e);
                }
            }
        }

        private void fireIntervalAdded(int index){
            if (listenerList!=null){
                ListDataEvent e = null;
                for (ListDataListener l: listenerList){
                    if (e==null) e = new ListDataEvent(this,ListDataEvent.INTERVAL_ADDED,index,index);
                    l.contentsChanged(e);
                }
            }
        }
    }

}
