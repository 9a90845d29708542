// Page script of the stock loss (TFrmTranBR): its document page (modify) and the page of one of its
// lines (modifyBody).

// Past its draft (0) the document can't be changed: the inputs of its head (#search) or of the line's
// form (#form1) are read-only (on the document page as modifyDocument-7.js's page_main, which this
// file, loaded after it, replaces).
function page_main(status) {
    if (!status)
        return;
    document.querySelectorAll('#search input, #form1 input').forEach(function (input) {
        input.readOnly = true;
    });
}
