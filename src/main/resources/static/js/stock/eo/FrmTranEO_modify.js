// Page script of the over-picking request's document page (FrmTranEO.modify): it holds nothing of
// its own; the page's load and save, page_main and saveTran, are in modifyDocument-7.js, which the
// page loads after this file.
