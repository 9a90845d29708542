// Page script of the completion receipt's document page (TFrmTranAD.modify).

// 扫描（新）: takes the code of a scanned QR code (a scanner types it) and opens it on the decoding
// page (page?code=...).
function mainFooterScan(page) {
    var code = prompt('请扫描二维码');
    if (code)
        location.href = page + '?code=' + encodeURIComponent(code);
}
