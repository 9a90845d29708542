// Page script of TFrmTranSN (备货单): its list, the sales documents a new order is made of, and the
// order's page.

// The list (its invoice buttons): posts the orders ticked (items) to url.
function submitSN(url) {
    var form = document.getElementById('form2');
    form.action = url;
    form.submit();
}

// The sales documents page: a sales document number scanned or typed into the footer (ended by
// Enter) lists that document.
function scanTBNo(event) {
    if (event.key != 'Enter' || !this.value)
        return;
    location.href = 'TFrmTranSN.appendTranSN?tbNo=' + encodeURIComponent(this.value);
}

// The order's page: opens the box where a sales document number is typed, to merge it into the
// order ('add', TFrmTranSN.mergeAdd) or to take it out of the order ('del', TFrmTranSN.mergeDel).
function merge(type) {
    document.getElementById('mergeForm').action = type == 'add' ? 'TFrmTranSN.mergeAdd' : 'TFrmTranSN.mergeDel';
    document.getElementById('append').style.display = '';
    document.getElementById('mergeBCNo').focus();
}
