// Page script of the picking's order pages (TFrmTranBA/TFrmTranBJ: searchODToBA, the orders, and
// odDetail, an order's materials): adds an order's materials to the document being edited.

// Opens the process box (appendBA) for the order tbNo: its confirm button (submitBA) adds the
// order's materials of the process chosen, or all of them.
function appendBA(tbNo) {
    document.querySelector('#form2 input[name="tbNo"]').value = tbNo;
    document.getElementById('appendBA').style.display = 'block';
}

// Adds the order chosen by appendBA, with the process picked into procCode (odAppendBody of the
// screen formId).
function submitBA(formId) {
    var form = document.getElementById('form2');
    form.querySelector('input[name="procName"]').value = document.getElementById('newProcName').value;
    form.action = formId + '.odAppendBody';
    form.submit();
}

// Adds the ticked materials ("part`order") of the order (odDetailAppendBody of the screen formId).
function appendBAByDetail(formId) {
    var form = document.getElementById('form2');
    form.action = formId + '.odDetailAppendBody';
    form.submit();
}
