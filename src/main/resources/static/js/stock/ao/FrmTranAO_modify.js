// Page script of the other receipt's page (FrmTranAO.modify): the functions it calls are all shared,
// its load (page_main) and save (saveTran) in modifyDocument-7.js, which the page loads first.
