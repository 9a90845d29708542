// Page script of the stock loss (TFrmTranBR): its document page (modify) and the page of one of its
// lines (modifyBody).

