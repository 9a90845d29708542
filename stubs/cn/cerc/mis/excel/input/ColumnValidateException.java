// Stand-in for the host framework's error of an Excel import: a cell of the uploaded sheet that
// does not fit its template column (a number column holding text, a required column left empty).
package cn.cerc.mis.excel.input;

public class ColumnValidateException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int row;
    private final int col;

    public ColumnValidateException(int row, int col, String message) {
        super(message);
        this.row = row;
        this.col = col;
    }

    /**
     * The cell's row, counted from 0 in the sheet: the title row is 0, so the first data row is 1.
     */
    public int getRow() {
        return row;
    }

    /** The cell's column, counted from 0 in the sheet (column A is 0). */
    public int getCol() {
        return col;
    }
}
