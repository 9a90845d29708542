package site.diteng.common.stock.utils;

/**
 * Names the lock group (its simple name) of the jobs that work out a corp's MRP quantities and the
 * purchase requests made from them, so that only one runs at a time.
 */
public class MRPAutoLocker {
}
