// Page script of 库存供需分析 (TSchStockBalance): the ticked products go to a purchase request.

// Posts the ticked products (chkPartCode, "code`quantity") of the grid's form to createDA.
function createDA() {
    var form = document.getElementById('form2');
    if (!form)
        return;
    form.method = 'post';
    form.action = 'TSchStockBalance.createDA';
    form.submit();
}
