// Page script of the production picking's screens (TFrmTranBA, and TFrmTranBJ, the outsourced
// picking, which runs them under its own name): the list's merged print, batch status and
// warehouse change, the phone scans, the lot page's save and the transfer page's quantities.

// The screen of the page (TFrmTranBA or TFrmTranBJ), from its address.
function pageForm() {
    return location.pathname.split('/').pop().split('.')[0];
}

// Load function of the transfer page (transferOrder): a suggested quantity typed into a line goes
// into its checkbox ("part`quantity"), which is what the transfer is made of.
function page_main() {
    document.querySelectorAll('input[name="suggestNum_"]').forEach(function (input) {
        input.addEventListener('change', function () {
            var box = input.closest('tr').querySelector('input[name="checkBoxName"]');
            box.value = box.value.split('`')[0] + '`' + input.value;
        });
    });
}

// Prints the ticked documents of the list together (sendBatchPrint: their numbers, comma
// separated, in form2's hidden tbNos).
function mergePrint() {
    var form = document.getElementById('form2');
    var tbNos = [];
    form.querySelectorAll('input[name="items"]:checked').forEach(function (box) {
        tbNos.push(box.value.split('`')[0]);
    });
    form.querySelector('input[name="tbNos"]').value = tbNos.join(',');
    submitForm('form2', '', pageForm() + '.sendBatchPrint');
}

// Confirms (status '1') or cancels (status '0') the ticked documents of the form at url
// (batchActionOrCancel reads the ticked items and the status as opera).
function batchUpdateStatusAll(formId, status, url) {
    submitForm(formId, status, url);
}

// Moves the ticked documents of the list to the warehouse chosen in newCWCode (updataCWCode reads
// the ticked items and the warehouse as opera).
function cwCodeSubmit(url) {
    submitForm('form2', document.getElementById('newCWCode').value, url);
}

// Picks the lines of a scanned work plan for the process (scanQrcode: into the document tbNo, or
// into a new one when tbNo is empty).
function scanQrcode(tbNo, procCode, procName) {
    var wpNo = prompt('扫描派工单二维码（制程：' + procName + '）');
    if (wpNo)
        location.href = pageForm() + '.scanQrcode?wpNo=' + encodeURIComponent(wpNo) + '&tbNo='
            + encodeURIComponent(tbNo) + '&procCode=' + encodeURIComponent(procCode);
}

// Opens the picking lines of a scanned work plan.
function scanWorkPlan() {
    var wpNo = prompt('扫描派工单二维码');
    if (wpNo)
        location.href = pageForm() + '.workPlanDetailBA?wpNo=' + encodeURIComponent(wpNo);
}

// Adds the lot of a scanned lot barcode to the document's lot lines (url: appendLotNoDetail).
function scanAppendLotNo(url) {
    var barcode = prompt('扫描批号条码');
    if (barcode)
        location.href = url + '?barcode=' + encodeURIComponent(barcode);
}

// Posts the grid's changed lines (each cell by its field, an input's value before a text) as a
// DataSet in JSON to url, then shows the answer (postDataSet of modifyDocument-7.js).
function updateData(url) {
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
    postDataSet(url, data);
}
