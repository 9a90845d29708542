// Page script of the batch making of stock counts (TFrmTranAE.batchAppend). The page is a plain
// form posted by its button; its pickers are the shared ones, so it calls no function of its own.
