package site.diteng.common.accounting.entity;

/**
 * How a payable or receivable bill came from its document: made by hand, or made with the
 * document when it was confirmed.
 */
public enum CreateBillEnum {
    /**
     * 手动生成 (by hand) has ordinal 0 and 随单生成 (with the document) has ordinal 1.
     */
    手动生成, 随单生成;
}
