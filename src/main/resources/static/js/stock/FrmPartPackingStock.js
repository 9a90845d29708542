// Page script of FrmPartPackingStock (商品备货表) and its transfer and purchase details.

// Opens (or closes again) under the row recNo the page url of the product's further in-transit
// batches (showDetail).
function showDetailed(recNo, url) {
    showDetail(recNo, url);
}

// The purchase details: opens the box where the supplier of the purchase is chosen; its 确认
// posts the rows ticked to FrmPartPackingStock.create.
function appendToDA() {
    document.getElementById('appendToDA').style.display = '';
}
