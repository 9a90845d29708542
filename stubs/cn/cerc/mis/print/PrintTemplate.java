// Stand-in for the host framework's print template: the file name, page size (millimetres, A4
// when not set), margins (points) and columns of a printed report, and the data set it prints.
package cn.cerc.mis.print;

import java.util.ArrayList;
import java.util.List;

import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.Utilities;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.excel.output.Column;

public class PrintTemplate {
    private final List<Column> columns = new ArrayList<>();
    private DataSet dataSet = new DataSet();
    private String fileName = "report";
    private float pageWidth;
    private float pageHeight;
    private float marginTop = 36;
    private float marginBottom = 36;
    private float marginLeft = 36;
    private float marginRight = 36;

    /** The data set printed: its head for the page header and foot, its records for the body. */
    public DataSet dataSet() {
        return dataSet;
    }

    public PrintTemplate setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public PrintTemplate setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public PrintTemplate setPageWidth(float pageWidth) {
        this.pageWidth = pageWidth;
        return this;
    }

    public PrintTemplate setPageHeight(float pageHeight) {
        this.pageHeight = pageHeight;
        return this;
    }

    /** The page: the width and height set, in millimetres, else A4. */
    public Rectangle getPageSize() {
        if (pageWidth <= 0 || pageHeight <= 0)
            return PageSize.A4;
        return new Rectangle(Utilities.millimetersToPoints(pageWidth), Utilities.millimetersToPoints(pageHeight));
    }

    public float getMarginTop() {
        return marginTop;
    }

    public PrintTemplate setMarginTop(float marginTop) {
        this.marginTop = marginTop;
        return this;
    }

    public float getMarginBottom() {
        return marginBottom;
    }

    public PrintTemplate setMarginBottom(float marginBottom) {
        this.marginBottom = marginBottom;
        return this;
    }

    public float getMarginLeft() {
        return marginLeft;
    }

    public PrintTemplate setMarginLeft(float marginLeft) {
        this.marginLeft = marginLeft;
        return this;
    }

    public float getMarginRight() {
        return marginRight;
    }

    public PrintTemplate setMarginRight(float marginRight) {
        this.marginRight = marginRight;
        return this;
    }

    /** Adds a column of the body table, after the ones added before. */
    public PrintTemplate addColumn(Column column) {
        columns.add(column);
        return this;
    }

    /** The body table's columns, in the order added. */
    public List<Column> getColumns() {
        return columns;
    }
}
