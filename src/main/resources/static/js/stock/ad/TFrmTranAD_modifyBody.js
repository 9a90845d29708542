// Page script of a line of the completion receipt (TFrmTranAD.modifyBody).

// The line's form is drawn by the server for the document's status: nothing to set.
function page_main(status) {
}
