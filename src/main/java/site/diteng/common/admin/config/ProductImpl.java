package site.diteng.common.admin.config;

/**
 * A product of the ERP (the standard one; an edition for another trade extends it).
 */
public class ProductImpl {

    /** The system's name in the header line of printed documents. */
    public String pdfSysName() {
        // Every edition that does not override this prints ERP.
        return "ERP";
    }
}
