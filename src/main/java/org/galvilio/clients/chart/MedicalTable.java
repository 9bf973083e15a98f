/*
 * Shows a table model in a JTable with sortable columns, columns sized to fill the width, no
 * dragging or column reordering, and renderers taken from the model.
 */
package org.galvilio.clients.chart;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class MedicalTable extends JTable {

	public static final long serialVersionUID = 1;

	public MedicalTable(TableModel dm) {
		super(dm);
		setAutoCreateRowSorter(true);
		setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		setDragEnabled(false);
		getTableHeader().setReorderingAllowed(false);
	}

  /**
   * The model is cast, so it has to be a MedicalTableModel.
   */
  public TableCellRenderer getCellRenderer(int row, int col) {
    MedicalTableModel model = (MedicalTableModel)getModel();
    if (model == null) {
      return super.getCellRenderer(row, col);
    } else {
      return model.getTableCellRenderer(row, col);
    }
  }
}
