// Page script of the screens that edit a record with its lines.

// Posts the record (the inputs of the button's form) and its lines (gridRows of the page script:
// each cell by its field) as a DataSet in JSON to url, then shows the answer.
function saveTran(url, button) {
    var data = { head: formValues(button.form), body: gridRows() };
    postDataSet(url, data);
}

// The named inputs of the form, by name.
function formValues(form) {
    var head = {};
    form.querySelectorAll('input').forEach(function (input) {
        if (input.name)
            head[input.name] = input.value;
    });
    return head;
}

// As saveTran, on a phone: each line (div.record) gives its inputs and texts marked with their
// field as role, and the values its inputs carry in data-num_ (JSON: the line's It_, ...).
function saveTran_phone(url, button) {
    var data = { head: formValues(button.form || document.getElementById('form1') || document.forms[0]), body: [] };
    document.querySelectorAll('.record').forEach(function (record) {
        var row = {};
        record.querySelectorAll('[role]').forEach(function (el) {
            var field = el.getAttribute('role');
            row[field] = el.tagName === 'INPUT' ? el.value : el.textContent;
            if (el.dataset.num_)
                Object.assign(row, JSON.parse(el.dataset.num_));
        });
        if (Object.keys(row).length)
            data.body.push(row);
    });
    postDataSet(url, data);
}

// The void button (status -1): asked again, then sent with its form.
function cancelAlter(button) {
    window.event.preventDefault();
    if (!confirm('确定要作废该单据吗？'))
        return;
    var input = document.createElement('input');
    input.type = 'hidden';
    input.name = button.name;
    input.value = button.value;
    button.form.appendChild(input);
    button.form.submit();
}

// The cause typed (#causeRemark) goes with the ticked lines of the form that holds it (its hidden
// cause), to url or the form's own action.
function causeRemark(url) {
    var form = document.querySelector('input[name="cause"]').form;
    form.querySelector('input[name="cause"]').value = document.getElementById('causeRemark').value;
    if (url)
        form.action = url;
    form.submit();
}
