package site.diteng.common.admin.config;

/**
 * The chain-store edition of the ERP.
 */
public class Product4PLC extends ProductImpl {
}
