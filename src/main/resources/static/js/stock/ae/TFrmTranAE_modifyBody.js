// Page script of a line of the stock count (TFrmTranAE.modifyBody).

// The counted stock typed recounts the gain or loss (counted less book stock) and its cost amount.
function NewStock_oninput() {
    var num = Number(document.getElementById('NewStock_').value) - Number(document.getElementById('CurStock_').value);
    document.getElementById('Num_').value = num;
    var up = document.getElementById('OriUP_');
    if (up)
        document.getElementById('OriAmount_').value = num * Number(up.value);
}
