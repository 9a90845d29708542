// Page script of the picking's part replacement page (TFrmTranBA.replacePartCode): a replacement
// quantity typed into a line goes into its checkbox ("part`quantity"), which is what replace reads.

// Puts each line's typed replacement quantity (ReplaceNum_) into its checkbox.
function changeReplaceNum() {
    document.querySelectorAll('input[name="checkBoxName"]').forEach(function (box) {
        var num = box.closest('tr').querySelector('input[name="ReplaceNum_"]');
        box.value = box.value.split('`')[0] + '`' + num.value;
    });
}

// The phone's quantity input (its data-num_ holds the replacement's code): puts the typed
// quantity into the checkbox of its line.
function changeReplaceNum_phone(input) {
    var box = input.closest('.record').querySelector('input[name="checkBoxName"]');
    box.value = input.dataset.num_ + '`' + input.value;
}
