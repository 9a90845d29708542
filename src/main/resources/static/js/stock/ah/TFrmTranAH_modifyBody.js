// Page script of a line of the warehouse transfer (TFrmTranAH.modifyBody): its values (the line's
// package quantity, Rate1_) go into Application, which every page has.
