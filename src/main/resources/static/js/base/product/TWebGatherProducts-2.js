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

// The report pages that pick products for a draft document (安全库存报警): the ticked products
// (chkPartCode, "code,quantity") go to the draft of type tb through its screen's selectProduct.
function postPartCode(a, b, tb) {
    var form = document.createElement('form');
    form.method = 'post';
    form.action = 'TFrmTran' + tb + '.selectProduct';
    document.querySelectorAll('input[name="chkPartCode"]:checked').forEach(function (box) {
        var value = box.value.split(',');
        [['items', value[0]], ['num_' + value[0], value[1]]].forEach(function (pair) {
            var input = document.createElement('input');
            input.type = 'hidden';
            input.name = pair[0];
            input.value = pair[1];
            form.appendChild(input);
        });
    });
    document.body.appendChild(form);
    form.submit();
}

// Enter in the footer's quantity box presses the footer's first button (adds the ticked products).
function addShortcuts() {
    var num = document.querySelector('footer input[type="text"], footer input[type="number"]');
    var button = document.querySelector('footer a.button');
    if (num && button)
        num.addEventListener('keydown', function (event) {
            if (event.key === 'Enter')
                button.click();
        });
}
