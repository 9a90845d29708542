// Page script of the stock count's report list (TFrmTranAE.stockCheckReport). The count's document
// page (modify) loads it too; what that page calls is shared (modifyDocument-7.js and every page's).

// Opens the box that adds lines to the report list (date, warehouse, product).
function reportList() {
    document.getElementById('reportList').style.display = 'block';
}

// Adds the stock changes since the chosen date of the chosen warehouse (and product, when one is
// chosen) to the report list through appendReport, which comes back to the list with its message.
function reportSubmit() {
    var params = new URLSearchParams({
        TBDate_: document.getElementById('newTBDate').value,
        CWCode_: document.getElementById('newCWCode').value,
        PartCode_: document.getElementById('newPartCode').value
    });
    location.href = 'TFrmTranAE.appendReport?' + params;
}

// Opens the box that chooses the department of the count documents to make.
function deptList() {
    document.getElementById('deptList').style.display = 'block';
}

// Makes count documents of the ticked lines (form2, to createAE) for the chosen department.
function deptSubmit() {
    var form = document.getElementById('form2');
    form.querySelector('input[name="DeptCode"]').value = document.getElementById('newDeptCode').value;
    form.submit();
}

// Posts the lines whose counted stock (rea_stock_) was changed, each known by its report number,
// date, product and warehouse (the cells of report_no_, tb_date_, the last of part_code_: its code,
// cw_code_), to url, then shows the answer.
function updateData(url) {
    var data = { head: {}, body: [] };
    document.querySelectorAll('table.dbgrid td[data-field="rea_stock_"] input').forEach(function (input) {
        if (input.value === input.defaultValue)
            return;
        var tr = input.closest('tr');
        var text = function (field) {
            var cells = tr.querySelectorAll('td[data-field="' + field + '"]');
            return cells[cells.length - 1].textContent;
        };
        data.body.push({ report_no_: text('report_no_'), tb_date_: text('tb_date_'), part_code_: text('part_code_'),
            cw_code_: text('cw_code_'), rea_stock_: input.value });
    });
    postDataSet(url, data);
}
