// Page script of a picking or picking return line's page (TFrmTranBA/TFrmTranBJ and FrmTranAM:
// modifyBody) and of the return's scan page (FrmTranAM.scanBackPicking).

// Load function: the line of a document that is no longer a draft (status other than 0) is
// shown, not edited, so the inputs of its form (form1) are made read-only.
function page_main(status) {
    if (status == 0)
        return;
    document.querySelectorAll('#form1 input').forEach(function (input) {
        input.readOnly = true;
    });
}

// Posts the grid's lines (gridRows) as a DataSet in JSON to url, then shows the answer.
function updateData1(url) {
    postDataSet(url, { head: {}, body: gridRows() });
}
