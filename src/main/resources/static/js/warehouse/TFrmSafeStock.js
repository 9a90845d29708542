// Page script of the safety stock screens (TFrmSafeStock): the limits or cycles typed into the grid
// are saved by updateData, which every page has.

function reset() {
    location.reload();
}

function reset1() {
    location.reload();
}
