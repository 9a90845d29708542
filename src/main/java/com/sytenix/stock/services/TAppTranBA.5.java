package com.sytenix.stock.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import java.util.Optional;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.GetStockTotal;

@Component
@Scope("prototype")
@Description(value = "领料单")
public class TAppTranBA extends CustomService {

  @Autowired
  private UserList userList;

  private static String quoteTablePrefix(String prefix) {
    return prefix == null ? "" : prefix.replace("`", "``");
  }

  private void setBomAssNum(DataSet dataOut, String partCode, String ordNo, int ordIt) {
    MysqlQuery ds = new MysqlQuery(this);
    ds.add("select l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,ob.Num_ from %s l1", "BOML1");
    ds.add("inner join %s b on l1.CorpNo_=b.CorpNo_ and l1.TBNo_=b.TBNo_", "BOMB");
    ds.add("inner join %s ob on b.CorpNo_=ob.CorpNo_ and b.PartCode_=ob.PartCode_", "OrdB");
    ds.add("where l1.CorpNo_='%s' and l1.PartCode_='%s' and (l1.BomType_='' or l1.BomType_='%s')", getCorpNo(), partCode, "MBOM");
    ds.add("and ob.TBNo_='%s' and ob.It_=%s", ordNo, ordIt);
    ds.open();
    if (!ds.eof()) {
      // 按订单数量计算BOM用量（含损耗率与固定损耗）
      dataOut.setValue("SpareNum_", Utils.roundTo(ds.getDouble("Num_") * ds.getDouble("AssNum_")
              / ds.getDouble("BaseNum_") * (1 + ds.getDouble("LoseRate_")) + ds.getDouble("FixedLoss_"),-4));
      dataOut.head().setValue("LineCode_", ds.getDouble("Num_"));
      dataOut.setValue("LineCode_", ds.getDouble("Num_"));
      dataOut.setValue("AssNum_", ds.getDouble("AssNum_"));
    } else {
      dataOut.setValue("SpareNum_", 0);
      dataOut.head().setValue("LineCode_", 0);
    }
  }

  // 领料单报表：单头及按料号汇总的单身
  public boolean getDetailSumData1() throws ServiceExecuteException {
    DataRow headIn = dataIn().head();
    ReportOptions app = new ReportOptions(this);
    MysqlQuery cdsTmp = new MysqlQuery(this);
    DataRow cdsTranH = dataOut().head();
    DataSet cdsTranB = dataOut();
    String BANo = headIn.getString("TBNo_");
    cdsTmp.add("select TBDate_,TBNo_,DeptCode_,ManageNo_,Remark_,PayType_,AppUser_,TOriAmount_,WHCode_");
    cdsTmp.add("from %s where CorpNo_=N'%s' and TBNo_=N'%s'", "TranC2H", getCorpNo(), BANo);
    cdsTmp.open();
    if (!cdsTmp.eof()) {
      cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
      cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
      cdsTranH.setValue("DeptCode_", cdsTmp.getString("DeptCode_"));
      cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
      cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
      cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
      cdsTranH.setValue("TOriAmount_", cdsTmp.getDouble("TOriAmount_"));
      cdsTranH.setValue("AppUser_", userList.getName(cdsTmp.getString("AppUser_")));
      cdsTranH.setValue("PrintUser_", getSession().getUserName());
      cdsTranH.setValue("CorpName_", app.getCorpName());
      //生产部门
      BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
      String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
      cdsTranH.setValue("DeptName", deptName);
    }
    double TotalNum = 0d;
    cdsTmp.clear();
    // 合并数据
    cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,");
    cdsTmp.add("b.Unit_,b.Remark_,b.CWCode_,sum(b.Num_) as Num_,p.InUP_");
    cdsTmp.add("from %s b", "TranC2B");
    cdsTmp.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
    cdsTmp.add("where b.CorpNo_=N'%s' and b.TBNo_=N'%s'", getCorpNo(), BANo);
    cdsTmp.add("group by b.TBNo_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.CWCode_");
    cdsTmp.add("having sum(b.Num_)<>0");
    cdsTmp.add("order by b.It_");
    cdsTmp.open();
    cdsTmp.first();
    while (!cdsTmp.eof()) {
      cdsTranB.append();
      ((DataRow) cdsTranB.current()).copyValues(cdsTmp.current(), "TBNo_", "It_",
              "PartCode_", "Desc_", "Spec_",
              "Unit_", "CWCode_", "Remark_",
              "InUP_");
      //行号
      cdsTranB.setValue("It", cdsTranB.recNo());
      //出库仓别
      cdsTranB.setValue("WHCode", cdsTranH.getString("WHCode_"));

      if (app.getShowInUP() == UserPriceControlEnum.upHide) {
        cdsTranB.setValue("InUP_", 0).setValue("OriAmount_", 0);
      }
      if ("{04}".equals(cdsTmp.getString("PartCode_"))) {
        cdsTranB.setValue("Num_", 0);
      } else {
        cdsTranB.setValue("Num_", cdsTmp.getDouble("Num_"));
      }
      cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("Num_") * cdsTranB.getDouble("InUP_"));
      if ("184006".equals(this.getCorpNo()) || "204015".equals(this.getCorpNo())) {
        //代码
        cdsTranB.setValue("PartCode", Utils.copy(cdsTranB.getString("PartCode_"),
                7, cdsTranB.getString("PartCode_").length()));
      }
      //当前仓别库存
      cdsTranB.setValue("CurStock_", GetStockDetail.getStockNum(this,
              cdsTmp.getString("PartCode_"), cdsTmp.getString("CWCode_")));
      //累计出库数量
      TotalNum += cdsTmp.getDouble("Num_");
      //数量和单位
      cdsTranB.setValue("NumAndUnit_", String.format("%s %s", cdsTranB.getDouble("Num_"), cdsTranB.getString("Unit_")));
      cdsTranB.post();
      cdsTmp.next();
    }
    cdsTranH.setValue("TNum", TotalNum);
    return true;
  }


  public boolean getDetailData2() throws ServiceExecuteException {
    DataRow headIn = dataIn().head();
    ReportOptions app = new ReportOptions(this);
    MysqlQuery cdsTmp = new MysqlQuery(this);
    DataRow cdsTranH = dataOut().head();
    DataSet cdsTranB = dataOut();
    String BCNo = headIn.getString("TBNo_");
    String FTableFlag = headIn.getString("Table_");
    cdsTmp.add("select h.TBDate_,h.TBNo_,h.CusCode_,c.ShortName_,");
    cdsTmp.add("h.ManageNo_,h.AppUser_,h.Remark_,c.Contact_,c.Address_,c.Mobile_,c.Tel1_");
    cdsTmp.add("from `%sH` h", quoteTablePrefix(FTableFlag));
    cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
    cdsTmp.add("where h.CorpNo_=N'%s' and h.TBNo_=N'%s'", getCorpNo(), BCNo);
    cdsTmp.open();
    if (!cdsTmp.eof()) {
      cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
      cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
      cdsTranH.setValue("CusCode_", cdsTmp.getString("CusCode_"));
      cdsTranH.setValue("CusName_", cdsTmp.getString("ShortName_"));
      cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
      cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
      cdsTranH.setValue("Contact_", cdsTmp.getString("Contact_"));
      cdsTranH.setValue("Address_", cdsTmp.getString("Address_"));
      if (!"".equals(cdsTmp.getString("Tel1_"))) {
        cdsTranH.setValue("Tel1_", cdsTmp.getString("Tel1_"));
      } else {
        cdsTranH.setValue("Tel1_", cdsTmp.getString("Mobile_"));
      }
      cdsTranH.setValue("AppUser_", userList.getName(cdsTmp.getString("AppUser_")));
      cdsTranH.setValue("PrintUser_", getSession().getUserName());
      cdsTranH.setValue("CorpName_", app.getCorpName());
    }

    cdsTmp.clear();
    cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Num_,b.SpareNum_,pi.UPControl_,");
    cdsTmp.add("pi.Brand_,b.Desc_,b.Spec_,b.Unit_,b.Remark_,pi.CWCode_,B.CWCode_ as WHCode_");
    cdsTmp.add("from `%sB` b", quoteTablePrefix(FTableFlag));
    cdsTmp.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
    cdsTmp.add("where b.CorpNo_=N'%s' and b.TBNo_=N'%s' ", getCorpNo(), BCNo);
    cdsTmp.add("order by pi.CWCode_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Code_");
    cdsTmp.open();
    cdsTranB.appendDataSet(cdsTmp);
    while (cdsTranB.fetch()) {
      cdsTranB.setValue("Stock_", GetStockTotal.getStockNum(this, getCorpNo(), cdsTranB.getString("PartCode_")));
    }
    return true;
  }

  public boolean getPartCodeReplace() throws DataValidateException, PartNotFindException {
    DataRow headIn = dataIn().head();
    BuildQuery f = new BuildQuery(this);

    String PartCode = headIn.getString("PartCode_");
    String Model = getPartCodeToModel(PartCode);
    DataValidateException.stopRun(String.format(Lang.as("商品 %s 没有替用商品！"), PartCode), "".equals(Model));

    f.byField("pi.CorpNo_", this.getCorpNo());
    f.byParam("pi.Used_<2");
    f.byField("pi.ModelCode_", Model);

    f.byParam(String.format("pi.Code_<>'%s'", PartCode));
    // 启用用户授权控制时，只取当前用户有权限的商品
    if (PdmTools.enableUserAccredit(this)) {
      f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' "
              + "and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
              "UserAccredit",
              this.getCorpNo(),
              this.getUserCode()));
    }

    f.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Code_");
    f.add(",pi.Desc_,pi.Spec_,pi.Unit_,");
    f.add("pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,");
    f.add("pi.ListUP_ as OriUP_,pi.SupCode_,");
    f.add("pi.UPControl_,pi.Used_,pi.BoxCode_,pi.BoxNum_,pi.AllowDiscount_");
    if (headIn.hasValue("CWCode_")) {
      f.add(",wh.Stock_");
    } else {
      f.add(",ps.Stock_");
    }
    f.add("from %s pi", "PartInfo");

    if (headIn.hasValue("CWCode_")) {
      f.add("left join %s wh on wh.CorpNo_=N'%s' and wh.YM_=N'%s' "
              + "and wh.PartCode_=pi.Code_ and wh.CWCode_=N'%s'",
              "StockNum",this.getCorpNo(),
              new Datetime().getYearMonth(),
              headIn.getString("CWCode_"));
    } else {
      f.add("inner join %s ps on pi.CorpNo_=ps.CorpNo_ and pi.Code_=ps.Code_ ", "PartStock");
    }
    f.setOrderText("order by convert(pi.Brand_ using gbk),"
            + "convert(pi.Class1_ using gbk),"
            + "convert(pi.Class2_ using gbk),"
            + "convert(pi.Class3_ using gbk),"
            + "convert(pi.Desc_ using gbk),"
            + "convert(pi.Spec_ using gbk)");
    MysqlQuery cdsTmp = f.open();
    cdsTmp.first();
    while (!cdsTmp.eof()) {
      dataOut().append();
      dataOut().setValue("Brand_", cdsTmp.getString("Brand_"));
      dataOut().setValue("Class1_", cdsTmp.getString("Class1_"));
      dataOut().setValue("Class2_", cdsTmp.getString("Class2_"));
      dataOut().setValue("Class3_", cdsTmp.getString("Class3_"));
      dataOut().setValue("Code_", cdsTmp.getString("Code_"));
      dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
      dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
      dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
      dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
      dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
      dataOut().setValue("Remark_", cdsTmp.getString("Remark_"));
      dataOut().setValue("AllowDiscount_", cdsTmp.getInt("AllowDiscount_"));
      dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
      dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_"));
      dataOut().setValue("Discount_", 1);
      dataOut().setValue("UPControl_", cdsTmp.getInt("UPControl_"));
      dataOut().setValue("Stock_", cdsTmp.getDouble("Stock_"));
      cdsTmp.next();
    }
    return true;
  }

  // 根据商品代码取出型号编号
  public String getPartCodeToModel(String partCode) throws PartNotFindException {
    String value = "";
    PartinfoEntity item = EntityQuery.findOne(this, PartinfoEntity.class, partCode).orElse(null);
    if (item != null) {
      value = item.getModelCode_();
    }
    return value;
  }

  //依据派工单获取导入BOM材料明细
  public boolean searchPartBOMDetail() throws DataValidateException, ServiceExecuteException, DataQueryException {
    DataRow headIn = dataIn().head();
    String ordNo, descSpec;
    int ordIt;
    double makeNum;

    String workNo = headIn.getString("WKNo_");
    DataValidateException.stopRun(Lang.as("派工单号为空，无法获取BOM材料明细！"), "".equals(workNo));
    MysqlQuery dsPlan = new MysqlQuery(this);
    dsPlan.add("select * from %s", "WorkPlan");
    dsPlan.add("where CorpNo_='%s' ", this.getCorpNo());
    dsPlan.add("and TBNo_='%s'", workNo);
    dsPlan.open();

    DataValidateException.stopRun(Lang.as("没有找到派工单号：") + workNo, dsPlan.eof());

    ordNo = dsPlan.getString("OrdNo_");
    ordIt = dsPlan.getInt("OrdIt_");
    makeNum = dsPlan.getDouble("Num_");

    MysqlQuery dsMake = new MysqlQuery(this);
    dsMake.add("select * from %s ", "MakeListB");
    dsMake.add("where CorpNo_='%s' and OrdNo_='%s' ", this.getCorpNo(), ordNo);
    dsMake.open();

    BuildQuery f = new BuildQuery(this);
    f.byField("h.CorpNo_", this.getCorpNo());
    f.byField("h.Final_", 1);
    f.byField("b.TBNo_", ordNo);
    f.byField("b.It_", ordIt);
    f.add("select h.CorpNo_,h.TBDate_,h.CusCode_,b.Desc_,b.Spec_,b.TBNo_,b.It_,b.PartCode_,b.OutDate_ ");
    f.add("from %s h ", "OrdH");
    f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
    MysqlQuery dsOrdB = f.open();

    if (dsOrdB.eof()) {
      throw new DataQueryException(String.format(Lang.as("没有找到指定的订单号: %s-%s"), ordNo, ordIt));
    } else if (dsOrdB.size() > 1) {
      throw new DataValidateException(String.format(Lang.as("订单%s序号%s重复！"), ordNo, ordIt));
    }

    descSpec = dsOrdB.getString("Desc_") + "，" + dsOrdB.getString("Spec_");
    headIn.setValue("product", dsOrdB.getString("PartCode_"));
    headIn.setValue("makeNum", makeNum);
    Optional<String> supCode = DitengCommon.checkDBSupCode(this, ordNo,
            dsOrdB.getString("PartCode_"));
    String cusCode = supCode.isEmpty() ? dsOrdB.getString("CusCode_") : supCode.get();
    headIn.setValue("cusCode", cusCode);
    DataSet dsDetail = PdmServices.SvrExportBOM.execute.callLocal(this, headIn).elseThrow();
    
    if (dsDetail.size()==0 && headIn.hasValue("Class1_")) {
      throw new DataValidateException(String.format(Lang.as("此产品【%s】BOM表不存在该类别材料！"), descSpec));
    }
    if (dsDetail.size()==0 && !"184022".equals(this.getCorpNo())) {
      throw new DataValidateException(String.format(Lang.as("此产品【%s】BOM表不存在，不允许自动生成领料单草稿单，待BOM完成后手工开立！"), descSpec));
    }
    if (dsDetail.size()==0 && "184022".equals(this.getCorpNo())) {// 该帐套BOM为空时改取订单用料表
      dsDetail = this.getMakelistB(ordNo);
      if (dsDetail.size()==0){
        throw new DataValidateException(String.format(Lang.as("单号 %s 产品 【%s】 不存在订单用料表，不允许自动生成领料单草稿单！"), ordNo, descSpec));
      }
    }

    //考虑之前已经领过的情况
    if (!dsMake.eof()) {
      dsDetail.first();
      while (dsDetail.fetch()) {
        if (dsMake.locate("PartCode_", dsDetail.getString("PartCode_"))) {
          dsDetail.setValue("TakeNum_", dsMake.getDouble("TakeNum_"));
          dsDetail.setValue("NeedNum_", dsMake.getDouble("NeedNum_"));
          dsDetail.setValue("DiffNum", dsMake.getDouble("NeedNum_") - dsMake.getDouble("TakeNum_"));
        }
      }
    }

    BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
    dsDetail.first();
    while (dsDetail.fetch()) {
      dsDetail.setValue("CusCode_", dsOrdB.getString("CusCode_"));
      dsDetail.setValue("CusName", cl.getOrDefault(CusInfoEntity::getShortName_, dsOrdB.getString("CusCode_")));
      dsDetail.setValue("TBNo_", ordNo);
      // 显示工序名称
      if(!"".equals(dsDetail.getString("ProcCode_"))) {
        dsDetail.setValue("ProcName", this.getProcName(dsDetail.getString("ProcCode_")));
      }

      if (headIn.hasValue("ProcCode_") && !headIn.getString("ProcCode_").equals(dsDetail.getString("ProcCode_")))
        dsDetail.delete();
    }
    dataOut().appendDataSet(dsDetail);
    return true;
  }

}
