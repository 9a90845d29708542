// Page script of a line of the warehouse transfer (TFrmTranAH.modifyBody).

// The page's values (the line's package quantity, Rate1_, set by the page).
var Application = {};

