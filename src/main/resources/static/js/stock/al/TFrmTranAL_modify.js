// Page script of the assembly and disassembly slip (TFrmTranAL): its document page (modify) and its
// lot scan page (searchLotNoDetail).

// 导入: opens the box that chooses the product the ticked lots are assembled into.
function selectRealityPartCode() {
    document.getElementById('selectRealityPartCode').style.display = 'block';
}

// Adds the ticked lots to the slip (form2, to appendALBody) for the product chosen in the box.
function realitySubmit() {
    var form = document.getElementById('form2');
    form.querySelector('input[name="realityPartCode"]').value = document.getElementById('newRealityPartCode').value;
    form.submit();
}

// A lot's quantity typed on a phone goes into the tick box of its line
// (product`quantity`remaining`lot, the others from the input's data-num_).
function appendALBody_phone(input) {
    var item = JSON.parse(input.dataset.num_);
    var box = input.closest('.record').querySelector('input[name="checkBoxName"]');
    box.value = [item.partCode, input.value, item.num, item.lotNo].join('`');
}
