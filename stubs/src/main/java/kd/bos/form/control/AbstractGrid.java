// Stand-in grid: row selection and focus.
package kd.bos.form.control;

public class AbstractGrid extends Control {
	private final EntryState entryState = new EntryState();

	public EntryState getEntryState() {
		return entryState;
	}

	public int[] getSelectRows() {
		return entryState.selectRows.clone();
	}

	public void selectRows(int... rows) {
		entryState.selectRows = rows.clone();
		entryState.focusRow = rows.length == 0 ? -1 : rows[rows.length - 1];
	}

	public static class EntryState {
		int focusRow = -1;
		int[] selectRows = new int[0];

		public int getFocusRow() {
			return focusRow;
		}
	}
}
