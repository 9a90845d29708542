// Page script of a line of the assembly and disassembly slip (TFrmTranAL.modifyBody).

