// Page script of adding a warehouse (TFrmStockCW.append) for a corp that may keep cloud warehouses.

// 是否云仓: the cloud warehouse's company and its warehouse paired with this one show only for a cloud
// warehouse; with a company chosen, the company's warehouses of this kind (RepairedCW_) that no
// warehouse is paired with yet are listed (searchBetCwCode).
function changeCsmStatus() {
    var isCsm = document.getElementById('IsCsm_').checked;
    ['csm_corp_no_', 'net_cw_code_'].forEach(function (id) {
        document.getElementById(id).closest('.field').style.display = isCsm ? '' : 'none';
    });
    var corpNo = document.getElementById('csm_corp_no_').value;
    if (!isCsm || !corpNo)
        return;
    var params = new URLSearchParams({ csmCorpNo: corpNo, repairedCW: document.getElementById('RepairedCW_').value });
    fetch('TFrmStockCW.searchBetCwCode?' + params).then(function (response) {
        return response.json();
    }).then(function (result) {
        if (!result.result) {
            alert(result.message);
            return;
        }
        var select = document.getElementById('net_cw_code_');
        select.innerHTML = '';
        JSON.parse(result.data).forEach(function (code) {
            select.add(new Option(code, code));
        });
    });
}

// A cloud company picked (its picker fills csm_corp_no_ and tells it changed): its warehouses are listed.
document.addEventListener('change', function (event) {
    if (event.target.id === 'csm_corp_no_')
        changeCsmStatus();
});

// 仓别属性 changed: the cloud warehouse chosen for the former kind no longer holds, so the company and
// the paired warehouse are cleared.
function clearContent() {
    document.getElementById('csm_corp_no_').value = '';
    document.getElementById('csm_corp_no__name').value = '';
    document.getElementById('net_cw_code_').innerHTML = '';
}
