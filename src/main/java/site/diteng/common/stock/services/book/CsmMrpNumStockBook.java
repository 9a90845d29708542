package site.diteng.common.stock.services.book;

/**
 * The cloud warehouses' tasks still to be done, built again with the MRP quantities (the book of
 * CsmStockTaskDetail).
 */
public class CsmMrpNumStockBook extends CsmStockTaskDetail {
}
