// Stand-in entry grid: row and cell clicks go to their listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends AbstractGrid {
	private final List<RowClickEventListener> rowListeners = new ArrayList<>();
	private final List<CellClickListener> cellListeners = new ArrayList<>();

	public void addRowClickListener(RowClickEventListener listener) {
		rowListeners.add(listener);
	}

	public void addCellClickListener(CellClickListener listener) {
		cellListeners.add(listener);
	}

	public void setPageIndex(int pageIndex) {
		state.put("pageindex", pageIndex);
	}

	/** Host side: a click on a row selects it. */
	public void fireRowClick(int row, boolean dbl) {
		selectRows(row);
		RowClickEvent e = new RowClickEvent(this, row);
		for (RowClickEventListener l : new ArrayList<>(rowListeners)) {
			if (dbl) {
				l.entryRowDoubleClick(e);
			} else {
				l.entryRowClick(e);
			}
		}
	}

	/** Host side: a click on a cell selects its row. */
	public void fireCellClick(int row, String fieldKey, boolean dbl) {
		selectRows(row);
		CellClickEvent e = new CellClickEvent(this, fieldKey, row);
		for (CellClickListener l : new ArrayList<>(cellListeners)) {
			if (dbl) {
				l.cellDoubleClick(e);
			} else {
				l.cellClick(e);
			}
		}
	}
}
