// Page script of the other issue's pages: the document (FrmTranBO.modify, whose load and save,
// page_main and saveTran, are in modifyDocument-7.js) and its purchase receipt search
// (FrmTranBO.searchABToBO).

// Adds the ticked receipt lines (chkPartCode, "receipt`line") to the other issue being edited
// (shop_addTBNo of the page script: FrmTranBO.ABAppendBody) and shows the answer.
function addTBNoBO() {
    shop_addTBNo(getParams('AB', 'BO', 'chkPartCode'));
}
