package site.diteng.common.scm.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.cash.other.CurrencyRate;
import cn.cerc.db.core.SpringBean;

/**
 * The purchase prices of one supplier's products: its quotations (t_sup_price: a price in a
 * currency from a least quantity on), else the product's base purchase price (PartInfo.InUP_).
 */
public class GetSupProductPrice {
    private final IHandle handle;
    private final String supCode;
    /**
     * Quotations per product, read once and ordered by MinNum_ from the highest down.
     */
    private final Map<String, List<DataRow>> quotes = new HashMap<>();
    /**
     * 0 stands for a product with no base price.
     */
    private final Map<String, Double> basePrices = new HashMap<>();

    public GetSupProductPrice(IHandle handle, String supCode) {
        this.handle = handle;
        this.supCode = supCode;
    }

    /** Reads the product's quotations and base price once. */
    public void prepare(String partCode) {
        // A product is read only once; later calls use what is kept.
        if (quotes.containsKey(partCode))
            return;
        MysqlQuery query = new MysqlQuery(handle);
        query.sql().addParams("select Currency_,MinNum_,OriUP_ from t_sup_price where CorpNo_=? and SupCode_=? and PartCode_=?"
                + " order by MinNum_ desc", List.of(handle.getCorpNo(), supCode, partCode));
        query.openReadonly();
        quotes.put(partCode, query.records());
        MysqlQuery part = new MysqlQuery(handle);
        part.sql().addParams("select InUP_ from PartInfo where CorpNo_=? and Code_=?", List.of(handle.getCorpNo(), partCode));
        part.openReadonly();
        // A product missing from PartInfo gets 0, which orGetBasePrice treats as no price.
        basePrices.put(partCode, part.eof() ? 0 : part.getDouble("InUP_"));
    }

    /**
     * Starts empty; each or-step may fill it, and get gives 0 if none did.
     */
    public Price of(String partCode) {
        prepare(partCode);
        return new Price(partCode, Optional.empty());
    }

    /** A price looked up step by step; the first step that finds one keeps it. */
    public class Price {
        private final String partCode;
        private final Optional<Double> value;

        private Price(String partCode, Optional<Double> value) {
            this.partCode = partCode;
            this.value = value;
        }

        /** The quotation in that currency (any quantity), else def. */
        public Price orGetCDPrice(String currency, double def) {
            if (value.isPresent())
                return this;
            // The list runs from the highest MinNum_ down, so the last match is the quotation for
            // the least quantity. Since def fills in, no later step is used after this one.
            return new Price(partCode, Optional.of(quotes.get(partCode).stream()
                    .filter(row -> currency.equals(row.getString("Currency_"))).map(row -> row.getDouble("OriUP_"))
                    .reduce((first, second) -> second).orElse(def)));
        }

        /** The quotation in the corp's own currency for that quantity. */
        public Price orGetCDPrice(double num) {
            if (value.isPresent())
                return this;
            String currency = SpringBean.get(CurrencyRate.class).getDefaultCurrency(handle);
            // findFirst on the descending list takes the highest MinNum_ not above num. Quotes at
            // 100, 10 and 0 with num 50 give the one for 10; num below every MinNum_ gives none.
            return new Price(partCode, quotes.get(partCode).stream()
                    .filter(row -> currency.equals(row.getString("Currency_")) && num >= row.getDouble("MinNum_"))
                    .map(row -> row.getDouble("OriUP_")).findFirst());
        }

        /** The product's base purchase price, when it has one. */
        public Price orGetBasePrice() {
            if (value.isPresent())
                return this;
            double base = basePrices.getOrDefault(partCode, 0d);
            // A base price of 0 counts as none, so the next step still applies.
            return new Price(partCode, base != 0 ? Optional.of(base) : Optional.empty());
        }

        public double get() {
            // 0 when no step found a price.
            return value.orElse(0d);
        }

        public double orElse(double other) {
            return value.orElse(other);
        }
    }
}
