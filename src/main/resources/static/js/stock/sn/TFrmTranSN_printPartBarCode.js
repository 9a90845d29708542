// Page script of TFrmTranSN.printPartBarCode (打印条码): the count of labels of each product, inner
// (条码数量) and outer box (外箱数量), and their print.

// The inner labels: each product's count is its quantity, rounded up, and the spare: the ratio
// (备损比例, in %, at most 30) of it, rounded up, at least the minimum (最小备损); shows their total.
function changeNum() {
    setLabels('boxRadio', 'boxMin', 30, 'IdCodeNum_', 'totalNum', function (num) {
        return Math.ceil(num);
    });
}

// The outer box labels: as changeNum, of a product's boxes (its quantity over the box's quantity,
// BoxNum_, rounded up), the ratio at most 10.
function changeBoxNum() {
    setLabels('outRadio', 'outMin', 10, 'BoxCodeNum_', 'totalBoxCodeNum', function (num, boxNum) {
        return Math.ceil(num / boxNum);
    });
}

// Sets the labels of the field in each row: base(quantity, box quantity) and its spare (ratio
// and minimum from the inputs of those ids); writes their total into totalId.
function setLabels(ratioId, minId, maxRatio, field, totalId, base) {
    var ratio = parseFloat(document.getElementById(ratioId).value) || 0;
    var min = parseFloat(document.getElementById(minId).value) || 0;
    if (ratio > maxRatio) {
        alert('备损比率不可超过' + maxRatio + '%！');
        return;
    }
    var total = 0;
    document.querySelectorAll('table.dbgrid tr[id]').forEach(function (tr) {
        var count = base(cellNumber(tr, 'Num_'), cellNumber(tr, 'BoxNum_'));
        count += Math.max(Math.ceil(count * ratio / 100), min);
        tr.querySelector('td[data-field="' + field + '"] input').value = count;
        total += count;
    });
    document.getElementById(totalId).textContent = total;
}

// The number a cell of the row shows.
function cellNumber(tr, field) {
    return parseFloat(tr.querySelector('td[data-field="' + field + '"]').textContent.replace(/,/g, '')) || 0;
}

// Prints the labels of the kind chosen (inner or outer box) through TFrmTranSN.sendPrint: of the
// products ticked (all when none), each with its count, of the rows of the search service.
function printF(service, exportKey) {
    var type = document.querySelector('input[name="barcode"]:checked').value;
    var field = type == 'idCode' ? 'IdCodeNum_' : 'BoxCodeNum_';
    var codes = [], codeAndNum = [];
    document.querySelectorAll('table.dbgrid tr[id]').forEach(function (tr) {
        var box = tr.querySelector('input[name="checkBoxName"]');
        codeAndNum.push(box.value + '`' + tr.querySelector('td[data-field="' + field + '"] input').value);
        if (box.checked)
            codes.push(box.value);
    });
    document.getElementById('type').value = type;
    document.getElementById('code').value = codes.join(',');
    document.getElementById('codeAndNum').value = codeAndNum.join(',');
    document.getElementById('service').value = service;
    document.getElementById('exportKey').value = exportKey;
    document.getElementById('form2').submit();
}
