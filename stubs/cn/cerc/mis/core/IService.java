// Stand-in for the host framework's service: a bean whose public methods are called by name
// ("TAppStockCW.Download"), old style boolean Name() or new style DataSet name(IHandle, DataRow).
package cn.cerc.mis.core;

public interface IService {
}
