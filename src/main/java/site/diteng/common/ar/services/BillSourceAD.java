package site.diteng.common.ar.services;

import org.springframework.stereotype.Component;

/**
 * Completion receipts (AD) as a source of the finance bills.
 */
@Component("billSourceAD")
public class BillSourceAD implements BillSource {
}
