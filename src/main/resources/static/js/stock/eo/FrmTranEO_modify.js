// Page script of the over-picking request's document page (FrmTranEO.modify).

// Load function: a request that is no longer a draft (status other than 0) is shown, not edited,
// so the inputs of its head (the form search) are made read-only.
function page_main(status) {
    if (status == 0)
        return;
    document.querySelectorAll('#search input').forEach(function (input) {
        input.readOnly = true;
    });
}
