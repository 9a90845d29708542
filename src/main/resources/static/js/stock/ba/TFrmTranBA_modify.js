// Page script of a picking or picking return document's pages (TFrmTranBA/TFrmTranBJ and FrmTranAM:
// modify, changeNumber, and the picking's split page splitTranBA).

// Opens the split's remark box (its confirm button calls submitBA).
function splitBA() {
    document.getElementById('splitBA').style.display = 'block';
}

// Posts the ticked lines ("TBNo`It`quantity") with the remark typed into SplitRemark to url
// (splitBA), which splits them off into a new document.
function submitBA(url) {
    var remark = document.getElementById('SplitRemark');
    if (!remark.reportValidity())
        return;
    var form = document.getElementById('form');
    form.querySelector('input[name="splitRemark"]').value = remark.value;
    form.action = url;
    form.submit();
}

// Puts each line's quantity (Num_) into its checkbox, as the quantity to split off.
function onChangeNum() {
    document.querySelectorAll('input[name="checkboxName"]').forEach(function (box) {
        var num = lineOf(box).querySelector('input[name="Num_"]');
        var parts = box.value.split('`');
        box.value = parts[0] + '`' + parts[1] + '`' + num.value;
    });
}
