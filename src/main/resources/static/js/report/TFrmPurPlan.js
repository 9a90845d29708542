// Page script of the picking's part replacement page (TFrmTranBA.replacePartCode): a replacement
// quantity typed into a line goes into its checkbox ("part`quantity"), which is what replace reads.

// A replacement quantity typed into a line goes into its checkbox and ticks it (onGridEdit).
function changeReplaceNum() {
    onGridEdit();
}

// The phone's quantity input (its data-num_ holds the replacement's code): puts the typed
// quantity into the checkbox of its line (div.record) and ticks it.
function changeReplaceNum_phone(input) {
    var box = input.closest('.record').querySelector('input[name="checkBoxName"]');
    box.value = input.dataset.num_ + '`' + input.value;
    box.checked = true;
}
