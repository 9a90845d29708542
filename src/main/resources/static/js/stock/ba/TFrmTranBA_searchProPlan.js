// Page script of the work plan pages that add lines to a document: the picking's searchProPlan
// (work plans) and showPartDetail (a work plan's materials) of TFrmTranBA/TFrmTranBJ, and the
// over-picking request's exceedProPlan (FrmTranEO); the return's and the request's other search
// pages load it too.

// Opens the process box (the form appendBAForm) of the work plan search: its confirm button adds
// the ticked work plans' materials of the process chosen, or of each plan's own process, to the
// document (workAppendBody of the screen formId, form2's action).
function appendBA(formId) {
    var dialog = document.getElementById('appendBAForm');
    if (!dialog.querySelector('button')) {
        var button = document.createElement('button');
        button.type = 'button';
        button.textContent = '确认';
        button.onclick = function () {
            var form = document.getElementById('form2');
            var proc = dialog.querySelector('input[name="newProcName"]').value;
            form.querySelector('input[name="procCode"]').value = proc;
            form.querySelector('input[name="procName"]').value = proc;
            form.action = formId + '.workAppendBody';
            form.submit();
        };
        dialog.appendChild(button);
    }
    dialog.parentNode.style.display = 'block';
}

// Adds the ticked materials ("work plan`part") of the work plan (workAppendBody of the screen
// formId).
function appendBAByDetail(formId) {
    var form = document.getElementById('form2');
    form.action = formId + '.workAppendBody';
    form.submit();
}

// Opens the process box (backBA) of the over-picking request's work plan search: its confirm
// button (submitBackBA) adds the ticked work plans.
function backBA() {
    document.getElementById('backBA').style.display = 'block';
}

// Adds the ticked work plans ("work plan`0") with the process picked into procCode to the
// request (form2's action, exceedProAppendBody).
function submitBackBA() {
    var form = document.getElementById('form2');
    form.querySelector('input[name="procName"]').value = document.getElementById('newProcName').value;
    form.submit();
}
