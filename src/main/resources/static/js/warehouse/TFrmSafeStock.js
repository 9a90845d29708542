// Page script of the safety stock screens (TFrmSafeStock): saves the limits or cycles typed into
// the grid (posted by postDataSet of modifyDocument-7.js, which the screens load first).

function page_main() {
}

// Posts the grid's lines (gridRows of the page script: each cell by its field, the first text of a
// field, so a line's product is its code) as a DataSet in JSON to url, the head holding the inputs of
// the search form formId, then shows the answer.
function updateData(url, formId) {
    var data = { head: {}, body: gridRows() };
    var form = formId ? document.getElementById(formId) : null;
    if (form)
        form.querySelectorAll('input,select').forEach(function (input) {
            if (input.name)
                data.head[input.name] = input.value;
        });
    postDataSet(url, data);
}

function reset() {
    location.reload();
}

function reset1() {
    location.reload();
}
