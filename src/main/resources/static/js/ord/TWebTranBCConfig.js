// Page script of the scan pages of the other issue and the picking (FrmTranBO.scanCheck,
// TFrmTranBA's scan): their scan bar is the page's asyncSacn, which every page has; they call
// nothing of their own.
