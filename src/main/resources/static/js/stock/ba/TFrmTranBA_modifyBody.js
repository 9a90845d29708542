// Page script of a picking or picking return line's page (TFrmTranBA/TFrmTranBJ and FrmTranAM:
// modifyBody) and of the return's scan page (FrmTranAM.scanBackPicking).

// Load function: the line of a document that is no longer a draft (status other than 0) is
// shown, not edited, so the inputs of its form (form1) are made read-only.
function page_main(status) {
    if (status == 0)
        return;
    document.querySelectorAll('#form1 input').forEach(function (input) {
        input.readOnly = true;
    });
}

// Posts the grid's changed lines (each cell by its field, an input's value before a text) as a
// DataSet in JSON to url as the parameter data, shows the answer's message and reloads the page
// when it succeeded.
function updateData1(url) {
    var data = { head: {}, body: [] };
    document.querySelectorAll('table.dbgrid tr').forEach(function (tr) {
        var inputs = tr.querySelectorAll('td[data-field] input');
        var changed = Array.prototype.some.call(inputs, function (input) {
            return input.value !== input.defaultValue;
        });
        if (!changed)
            return;
        var row = {};
        tr.querySelectorAll('td[data-field]').forEach(function (td) {
            var input = td.querySelector('input');
            if (input)
                row[td.dataset.field] = input.value;
            else if (!(td.dataset.field in row))
                row[td.dataset.field] = td.textContent;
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
