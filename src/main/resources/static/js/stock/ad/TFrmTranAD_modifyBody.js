// Page script of a line of the completion receipt (TFrmTranAD.modifyBody).

