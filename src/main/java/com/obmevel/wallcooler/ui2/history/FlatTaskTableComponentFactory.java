/*
 * Supplies the expanded-row view of a hierarchical table: each row gets a new FlatTaskDetailPanel
 * filled from its child value, which must be a JxTask, wrapped in a tree-like panel. Destroying it
 * does nothing.
 */
package com.obmevel.wallcooler.ui2.history;

import com.obmevel.util.history.JxTask;
import com.jidesoft.grid.HierarchicalTable;
import com.jidesoft.grid.HierarchicalTableComponentFactory;
import com.jidesoft.grid.TreeLikeHierarchicalPanel;

import java.awt.Component;

public class FlatTaskTableComponentFactory implements HierarchicalTableComponentFactory {
    public Component createChildComponent(HierarchicalTable hierarchicalTable, Object row, int rowIndex) {
    	FlatTaskDetailPanel comp = new FlatTaskDetailPanel();
        comp.setTask((JxTask)row);
        return new TreeLikeHierarchicalPanel(comp);
    }

    public void destroyChildComponent(HierarchicalTable hierarchicalTable, Component renderer, int index) {

    }
}
