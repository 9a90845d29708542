// Page script of a line of the warehouse transfer (TFrmTranAH.modifyBody).

// The page's values (the line's package quantity, Rate1_, set by the page).
var Application = {};

// The line's form is drawn by the server for the document's status: nothing to set.
function page_main(status) {
}
