// Page script of the cloud warehouse's outbound apply of a transfer (TFrmTranAH.searchOW). The page
// only shows the apply and links to its print, so it calls no function of its own.
