// Page script of the screens that edit a record with its lines.

// Posts the record (the inputs of the button's form) and its lines (the rows of the grid, each
// cell by its field, an input before a text of the same field; a line's further rows, trN_M, belong to its row trN) as a DataSet in JSON to
// url, then shows the answer.
function saveTran(url, button) {
    var data = { head: {}, body: [] };
    button.form.querySelectorAll('input').forEach(function (input) {
        if (input.name)
            data.head[input.name] = input.value;
    });
    document.querySelectorAll('table.dbgrid tr').forEach(function (tr) {
        var cells = tr.querySelectorAll('td[data-field]');
        if (!cells.length)
            return;
        var row = /^tr\d+_\d+$/.test(tr.id) && data.body.length ? data.body[data.body.length - 1] : {};
        cells.forEach(function (td) {
            var input = td.querySelector('input');
            if (input)
                row[td.dataset.field] = input.value;
            else if (!(td.dataset.field in row))
                row[td.dataset.field] = td.textContent;
        });
        if (row !== data.body[data.body.length - 1])
            data.body.push(row);
    });
    postDataSet(url, data);
}

// Posts the DataSet (head and body) in JSON to url as the parameter data, shows the answer's
// message and reloads the page when it succeeded.
function postDataSet(url, data) {
    fetch(url, {
        method: 'POST',
        headers: { 'Content-Type': 'application/x-www-form-urlencoded' },
        body: 'data=' + encodeURIComponent(JSON.stringify(data))
    }).then(function (response) {
        return response.json();
    }).then(function (result) {
        alert(result.message);
        if (result.result)
            location.reload();
    });
}
