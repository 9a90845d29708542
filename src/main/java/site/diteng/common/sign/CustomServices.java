/*
 * Holds constant ServiceSign objects, built at class load, each named by a string that joins its
 * nested class's name and its field's name with a dot.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

/** Names of the services made for particular corps, one nested class per service. */
public class CustomServices {

    /**
     * All five signs share the TApp171005Barcode prefix, so a new barcode operation belongs in
     * this group under the same prefix.
     */
    public static class TApp171005Barcode {
        public static final ServiceSign deleteBarcode = new ServiceSign("TApp171005Barcode.deleteBarcode");
        public static final ServiceSign getSerialNumberList = new ServiceSign("TApp171005Barcode.getSerialNumberList");
        public static final ServiceSign inspectBarcode = new ServiceSign("TApp171005Barcode.inspectBarcode");
        public static final ServiceSign saveBarcode = new ServiceSign("TApp171005Barcode.saveBarcode");
        public static final ServiceSign searchSerialNumber = new ServiceSign("TApp171005Barcode.searchSerialNumber");
    }
}
