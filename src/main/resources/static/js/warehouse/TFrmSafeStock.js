// Page script of the safety stock screens (TFrmSafeStock): saves the limits or cycles typed into
// the grid (posted by postDataSet of modifyDocument-7.js, which the screens load first).

function page_main() {
}

// Posts the grid's rows (each cell by its field, an input's value before a text) as a DataSet in
// JSON to url, the head holding the inputs of the search form formId, then shows the answer.
function updateData(url, formId) {
    var data = { head: {}, body: [] };
    var form = formId ? document.getElementById(formId) : null;
    if (form)
        form.querySelectorAll('input,select').forEach(function (input) {
            if (input.name)
                data.head[input.name] = input.value;
        });
    document.querySelectorAll('table.dbgrid tr').forEach(function (tr) {
        var cells = tr.querySelectorAll('td[data-field]');
        if (!cells.length)
            return;
        var row = {};
        cells.forEach(function (td) {
            var input = td.querySelector('input');
            row[td.dataset.field] = input ? input.value : td.textContent;
        });
        data.body.push(row);
    });
    postDataSet(url, data);
}

function reset() {
    location.reload();
}

function reset1() {
    location.reload();
}
