// The product selection page of the assembly slip: the ticked products go to the slip with the
// footer's quantity, as parts taken out (false) or products put in (true).
var gatherTb = '';

function select_main(shopStatus, tb) {
    gatherTb = tb;
}

function postDismountingPart(type) {
    var body = new URLSearchParams();
    document.querySelectorAll('input[name="chkPartCode"]:checked').forEach(function (box) {
        body.append('products', box.value);
    });
    var num = document.querySelector('footer input[type="text"]');
    body.append('num', num && num.value ? num.value : '1');
    body.append('type', type);
    fetch('TFrmTranAL.addDetail', { method: 'POST', body: body }).then(function (response) {
        return response.json();
    }).then(function (result) {
        alert(result.msg);
    });
}
