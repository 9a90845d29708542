/*
 * Lists the header states of a stock-preparation document, from no preparation needed to closed.
 */
package com.sytenix.stock.forms;

//备货单表头状态记录
public enum ScanStatus {
    不需备货, 待备货, 备货中, 备货完成, 备货结案
}
