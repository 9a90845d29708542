// Page script of 进出库汇总 (TSchProductInOutAnalysis): the search runs TAppStockInOut.getStockInOut
// and draws its rows (the last one the totals) into the report's place (#page); a quantity links
// to the documents behind it (detail), and 导出到XLS (#download) exports the same rows.

var inOutColumns = [['PartCode_', '商品编号'], ['Desc_', '品名'], ['Spec_', '规格'], ['CWCode_', '仓别'],
    ['InitStock_', '期初库存', ''], ['Num_', '入库', 'AB'], ['BGNum_', '采购退回', 'BG'], ['OutNum_', '出库', 'BC'],
    ['BackNum_', '销售退回', 'AG'], ['BANum_', '领料', 'BA'], ['BRNum_', '报损', 'BR'], ['AENum_', '盘盈亏', 'AE'],
    ['AHNum_', '调拨', 'AH'], ['ALNum_', '拆装', 'AL'], ['Stock_', '期末库存', ''], ['EndAmount_', '期末金额', '']];

function page_main() {
    var form = document.querySelector('form.search');
    if (form)
        form.addEventListener('submit', function (event) {
            event.preventDefault();
            searchInOut(form);
        });
}

function searchInOut(form) {
    var value = function (name) {
        var input = form.querySelector('[name="' + name + '"]');
        return !input ? '' : input.type === 'checkbox' ? (input.checked ? 'true' : '') : input.value;
    };
    var head = { TBDate_From: value('dateFrom'), TBDate_To: value('dateTo'), Sort: value('Sort'),
        isCWCode: value('isCWCode') === 'true' };
    var optional = { Brand_: value('brand'), Desc_: value('Desc_'), Spec_: value('Spec_'), CWCode_: value('CWCode'),
        SearchText_: value('searchText'), OnlyTran: value('OnlyTran') };
    Object.keys(optional).forEach(function (key) {
        if (optional[key])
            head[key] = optional[key];
    });
    value('partClass').split('->').forEach(function (level, i) {
        if (level && i < 3)
            head['Class' + (i + 1) + '_'] = level;
    });
    fetch('/services/TAppStockInOut.getStockInOut?exportKey=1', { method: 'POST', body: JSON.stringify({ head: head }) })
        .then(function (response) {
            return response.json();
        }).then(function (result) {
            var page = document.getElementById('page');
            if (result.state !== 1) {
                page.textContent = result.message;
                return;
            }
            var download = document.getElementById('download');
            if (download)
                download.href = 'TSchProductInOutAnalysis.export?service=TAppStockInOut.getStockInOut&exportKey='
                    + encodeURIComponent(result.head.exportKey);
            var html = '<table class="dbgrid"><tr>' + inOutColumns.map(function (c) {
                return '<th>' + c[1] + '</th>';
            }).join('') + '</tr>';
            (result.body || []).forEach(function (row) {
                html += '<tr>' + inOutColumns.map(function (c) {
                    var text = row[c[0]] === undefined || row[c[0]] === null ? '' : String(row[c[0]]);
                    var cell = text.replace(/[&<>"]/g, function (ch) {
                        return '&#' + ch.charCodeAt(0) + ';';
                    });
                    if (c[2] && text && Number(text) !== 0 && row.localKey)
                        cell = '<a href="TSchProductInOutAnalysis.detail?tb=' + c[2] + '&partCode='
                            + encodeURIComponent(row.PartCode_) + '&dateFrom=' + head.TBDate_From + '&dateTo='
                            + head.TBDate_To + '&CWCode=' + encodeURIComponent(head.isCWCode ? row.CWCode_ || '' : head.CWCode_ || '')
                            + '">' + cell + '</a>';
                    return '<td>' + cell + '</td>';
                }).join('') + '</tr>';
            });
            page.innerHTML = html + '</table>';
        });
}
