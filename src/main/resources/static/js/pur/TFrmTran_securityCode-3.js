// Page script of the security code scans of a document's line: the documents' pages (the loss
// TFrmTranBR, the transfer TFrmTranAH, the assembly TFrmTranAL) open the scan page of a line
// (scanSecurityCode), and the scan page (<form>.securityCode) sets itself up (page_init).

// A line's 扫描: opens the scan page url of the document's line (its number, line, status, the line's
// kind in or out where the document has one, product and warehouse).
function scanSecurityCode(url, tbNo, it, status, type, partCode, cwCode) {
    var params = new URLSearchParams({ tbNo: tbNo, it: it, status: status, type: type, partCode: partCode,
        cwCode: cwCode });
    location.href = url + '?' + params;
}

// The scan page: its two choices 扫描 (1, adds the scanned code) and 退回 (-1, takes it back) are one
// choice sent as num, the last one made (num) chosen again; the code's input takes the focus.
function page_init(num) {
    document.querySelectorAll('input[name="num1"], input[name="num2"]').forEach(function (radio) {
        radio.name = 'num';
        radio.checked = radio.value === (num || '1');
    });
    var code = document.querySelector('input[name="SecurityCode_"]');
    if (code)
        code.focus();
}
