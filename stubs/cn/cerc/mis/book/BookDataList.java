// Stand-in for the host framework's list of the data a book run's sources give for one month.
package cn.cerc.mis.book;

import java.util.ArrayList;
import java.util.List;

public class BookDataList {
    private final List<Object> items = new ArrayList<>();

    public void add(Object data) {
        items.add(data);
    }

    public List<Object> items() {
        return items;
    }
}
