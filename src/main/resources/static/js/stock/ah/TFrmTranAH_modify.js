// Page script of the warehouse transfer (TFrmTranAH): its document page (modify) and its arrivals
// (arrival); its logistics page (selectLogistics) loads it too but calls only shared functions.

// Shows the document's status beside the page's title.
function initStatusImg(status) {
    var names = { '-1': '已作废', '0': '草稿', '1': '已生效', '2': '签核中' };
    var mark = document.createElement('span');
    mark.className = 'status';
    mark.textContent = ' [' + (names[status] || status) + ']';
    document.querySelector('header h1').appendChild(mark);
}

// Posts the grid's lines whose inputs were changed (each cell by its field, an input's value before
// a text) as a DataSet in JSON to url, then shows the answer.
function updateData(url) {
    var data = { head: {}, body: [] };
    document.querySelectorAll('table.dbgrid tr').forEach(function (tr) {
        var changed = Array.prototype.some.call(tr.querySelectorAll('td[data-field] input[type="text"]'), function (input) {
            return input.value !== input.defaultValue;
        });
        if (!changed)
            return;
        var row = {};
        tr.querySelectorAll('td[data-field]').forEach(function (td) {
            var input = td.querySelector('input[type="text"]');
            row[td.dataset.field] = input ? input.value : td.textContent;
        });
        data.body.push(row);
    });
    postDataSet(url, data);
}
