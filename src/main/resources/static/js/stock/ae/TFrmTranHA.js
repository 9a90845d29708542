// Page script of the quick stock adjust (TFrmTranHA).

// Saves the page: asks for the reason (盘点原因) when it is empty, then posts the products whose
// counted stock (CurWHStock_) or gain/loss (diff: the counted stock is the book stock OldStock_ plus
// it) was changed, each as its code (Code_) and counted stock, to saveInfo with the warehouse counted
// (CWCode_ of the search) and the reason; shows the answer and reloads the page when it succeeded.
function isEmptyCheck() {
    var remark = document.getElementById('edtRemark');
    if (!remark.value.trim()) {
        alert('请输入盘点原因！');
        remark.focus();
        return;
    }
    var data = { head: {}, body: [] };
    document.querySelectorAll('table.dbgrid tr[id], .dbgrid .record').forEach(function (row) {
        var stock = row.querySelector('input[name="CurWHStock_"]');
        var diff = row.querySelector('input[name="diff"]');
        if (!stock)
            return;
        var value = stock.value;
        if (diff && diff.value !== diff.defaultValue && stock.value === stock.defaultValue)
            value = String(Number(row.querySelector('[data-field="OldStock_"], [name="OldStock_"]').textContent) + Number(diff.value));
        else if (stock.value === stock.defaultValue)
            return;
        var codes = row.querySelectorAll('[data-field="Code_"], [name="Code_"]');
        data.body.push({ Code_: codes[codes.length - 1].textContent.trim(), CurWHStock_: value });
    });
    var body = new URLSearchParams({
        data: JSON.stringify(data),
        cwCode: document.querySelector('select[name="CWCode_"]').value,
        remark: remark.value
    });
    fetch('TFrmTranHA.saveInfo', { method: 'POST', body: body }).then(function (response) {
        return response.json();
    }).then(function (result) {
        alert(result.message);
        if (result.result)
            location.reload();
    });
}
