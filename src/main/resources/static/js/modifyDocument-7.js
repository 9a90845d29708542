// Page script of the screens that edit a record with its lines.

// Posts the record (the inputs of the button's form) and its lines (the rows of the grid, each
// cell by its field) as a DataSet in JSON to url, then shows the answer.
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
        var row = {};
        cells.forEach(function (td) {
            var input = td.querySelector('input');
            row[td.dataset.field] = input ? input.value : td.textContent;
        });
        data.body.push(row);
    });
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
