// Page script of a picking or picking return line's page (TFrmTranBA/TFrmTranBJ and FrmTranAM:
// modifyBody) and of the return's scan page (FrmTranAM.scanBackPicking).

// The scan page's save: as updateData.
function updateData1(url) {
    updateData(url);
}
