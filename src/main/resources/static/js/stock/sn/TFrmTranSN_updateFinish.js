// Page script of TFrmTranSN.updateFinish (the result of closing stock-up orders): a row's 内容
// opens the order's goods not yet packed under it (showDetail, which every page has).
