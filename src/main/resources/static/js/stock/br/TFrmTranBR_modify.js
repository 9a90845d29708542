// Page script of the stock loss (TFrmTranBR): its document page (modify) and the page of one of its
// lines (modifyBody).

// Both pages are drawn by the server for the document's status (inputs only on a draft): nothing to set.
function page_main(status) {
}
