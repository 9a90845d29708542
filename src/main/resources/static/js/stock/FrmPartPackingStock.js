// Page script of FrmPartPackingStock (商品备货表) and its transfer and purchase details.

// Opens (or closes again) under the row recNo the page url of the product's further in-transit
// batches.
function showDetailed(recNo, url) {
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

// The purchase details: opens the box where the supplier of the purchase is chosen; its 确认
// posts the rows ticked to FrmPartPackingStock.create.
function appendToDA() {
    document.getElementById('appendToDA').style.display = '';
}
