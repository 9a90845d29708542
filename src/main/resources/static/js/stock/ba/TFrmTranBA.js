// Page script of the production picking's screens (TFrmTranBA, and TFrmTranBJ, the outsourced
// picking, which runs them under its own name): the list's merged print, batch status and
// warehouse change, the phone scans, the lot page's save and the transfer page's quantities.

// Load function of the pages that load this file: a document past its draft is locked
// (lockDocument); on the transfer page (transferOrder) a suggested quantity typed into a line goes
// into its checkbox ("part`quantity"), which is what the transfer is made of, and ticks it
// (onGridEdit).
function page_main(status) {
    lockDocument(status);
    document.querySelectorAll('input[name="suggestNum_"]').forEach(function (input) {
        input.addEventListener('change', onGridEdit);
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
