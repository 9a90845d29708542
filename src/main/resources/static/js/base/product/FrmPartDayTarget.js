// Page script of the lot pages of the stock count, transfer and assembly slip (LotNo_AE, LotNo_AH,
// LotNo_AL) and of the lot lists that load it (FrmPartLotNo, the lot imports); the lots typed or
// picked into the grid are saved by updateData, which every page has.

// The lot page of a stock count opens with the first lot to type in focus.
function page_init_lotNo() {
    var input = document.querySelector('td[data-field="LotNo_"] input');
    if (input)
        input.focus();
}

// The lot page of an assembly slip, as the stock count's.
function page_init_lotNoAL() {
    page_init_lotNo();
}
