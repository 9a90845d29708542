// Page script of TFrmTranSN.updateFinish (the result of closing stock-up orders).

// Opens (or closes again) under the row recNo the page url of the order's goods not yet packed.
function showDetail(recNo, url) {
    var tr = document.getElementById('tr' + recNo);
    var next = tr.nextElementSibling;
    if (next && next.className == 'detail') {
        next.remove();
        return;
    }
    tr.insertAdjacentHTML('afterend', '<tr class="detail"><td colspan="' + tr.cells.length
        + '"><iframe style="width: 100%; height: 20em; border: 0"></iframe></td></tr>');
    tr.nextElementSibling.querySelector('iframe').src = url;
}
