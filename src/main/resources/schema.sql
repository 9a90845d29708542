-- Tables (and a procedure and a function) that the stock module reads or writes; MariaDB.

-- warehouses
CREATE TABLE IF NOT EXISTS stockcwlist (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    It_ int NOT NULL DEFAULT 0,
    CWCode_ varchar(30) NOT NULL,
    InUse_ tinyint(1) NOT NULL DEFAULT 1,
    OutUse_ tinyint(1) NOT NULL DEFAULT 1,
    Default_ tinyint(1) NOT NULL DEFAULT 0,
    Temp_ tinyint(1) NOT NULL DEFAULT 0,
    Disable_ tinyint(1) NOT NULL DEFAULT 0,
    NotScan_ tinyint(1) NOT NULL DEFAULT 0,
    StockState_ int NOT NULL DEFAULT 0,
    RepairedCW_ int NOT NULL DEFAULT 0,
    Remark_ varchar(50) NOT NULL DEFAULT '',
    Group_ varchar(20) NOT NULL DEFAULT '',
    WayDays_ int NOT NULL DEFAULT 0,
    LatestWayDays_ int NOT NULL DEFAULT 0,
    IsCsm_ tinyint(1) NOT NULL DEFAULT 0,
    UseCost_ tinyint(1) NOT NULL DEFAULT 1,
    ManageCode_ varchar(30) NOT NULL DEFAULT '',
    CWAccount_ varchar(10) NOT NULL DEFAULT '',
    WHCode_ varchar(30) NOT NULL DEFAULT '',
    UpdateUser_ varchar(30) NOT NULL DEFAULT '',
    UpdateDate_ datetime NULL,
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    UpdateKey_ varchar(40) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_CWCode_ (CorpNo_, CWCode_)
);

-- local warehouse <-> cloud company's warehouse
CREATE TABLE IF NOT EXISTS contrast_stockcw (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    cw_code_ varchar(30) NOT NULL,
    net_corp_no_ varchar(10) NOT NULL DEFAULT '',
    net_cw_code_ varchar(30) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_cw_code_ (CorpNo_, cw_code_)
);

-- corp options
CREATE TABLE IF NOT EXISTS vineoptions (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    Code_ varchar(50) NOT NULL,
    Name_ varchar(80) NOT NULL DEFAULT '',
    Value_ varchar(255) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_Code_ (CorpNo_, Code_)
);

-- users; PriceControl_: 0 show prices, 1 hide them
CREATE TABLE IF NOT EXISTS userinfo (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    Code_ varchar(30) NOT NULL,
    CorpNo_ varchar(10) NOT NULL,
    Name_ varchar(50) NOT NULL DEFAULT '',
    PriceControl_ int NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY Code_ (Code_)
);

-- corps; CsmVerify_: verified for cloud warehouses
CREATE TABLE IF NOT EXISTS ourinfo (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    ShortName_ varchar(50) NOT NULL DEFAULT '',
    Name_ varchar(100) NOT NULL DEFAULT '',
    CsmVerify_ tinyint(1) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_ (CorpNo_)
);

-- history log
CREATE TABLE IF NOT EXISTS historylog (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    UserCode_ varchar(30) NOT NULL DEFAULT '',
    Level_ varchar(20) NOT NULL DEFAULT '',
    Log_ varchar(1000) NOT NULL DEFAULT '',
    AppDate_ datetime NOT NULL,
    PRIMARY KEY (UID_),
    KEY CorpNo_AppDate_ (CorpNo_, AppDate_)
);

-- last document number per corp, type and month
CREATE TABLE IF NOT EXISTS tbnoseq (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TB_ varchar(10) NOT NULL,
    YM_ varchar(6) NOT NULL,
    MaxNo_ int NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TB_YM_ (CorpNo_, TB_, YM_)
);

CREATE TABLE IF NOT EXISTS dept (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    Code_ varchar(30) NOT NULL,
    Name_ varchar(50) NOT NULL DEFAULT '',
    Amount_ decimal(18,4) NOT NULL DEFAULT 0,
    Depute_ tinyint(1) NOT NULL DEFAULT 0,
    Remark_ varchar(255) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_Code_ (CorpNo_, Code_)
);

-- customers; OutUPLevel_: 0 出厂价, 1 批发价, 2 零售价
CREATE TABLE IF NOT EXISTS cusinfo (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    Code_ varchar(30) NOT NULL,
    ShortName_ varchar(50) NOT NULL DEFAULT '',
    Name_ varchar(100) NOT NULL DEFAULT '',
    PYCode_ varchar(50) NOT NULL DEFAULT '',
    ERPCode_ varchar(30) NOT NULL DEFAULT '',
    SalesCode_ varchar(30) NOT NULL DEFAULT '',
    FreightWay_ varchar(30) NOT NULL DEFAULT '',
    Currency_ varchar(10) NOT NULL DEFAULT '',
    Disable_ tinyint(1) NOT NULL DEFAULT 0,
    CusType_ int NOT NULL DEFAULT 0,
    OutUPLevel_ int NOT NULL DEFAULT 0,
    Contact_ varchar(50) NOT NULL DEFAULT '',
    Address_ varchar(255) NOT NULL DEFAULT '',
    Tel1_ varchar(30) NOT NULL DEFAULT '',
    Mobile_ varchar(30) NOT NULL DEFAULT '',
    VineCorp_ varchar(10) NOT NULL DEFAULT '',
    JYAddress_ varchar(255) NOT NULL DEFAULT '',
    Remark_ varchar(255) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_Code_ (CorpNo_, Code_)
);

-- suppliers
CREATE TABLE IF NOT EXISTS supinfo (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    Code_ varchar(30) NOT NULL,
    ShortName_ varchar(50) NOT NULL DEFAULT '',
    Name_ varchar(100) NOT NULL DEFAULT '',
    PYCode_ varchar(50) NOT NULL DEFAULT '',
    ERPCode_ varchar(30) NOT NULL DEFAULT '',
    Currency_ varchar(10) NOT NULL DEFAULT '',
    SupAccountNo_ varchar(50) NOT NULL DEFAULT '',
    SupAccountBank_ varchar(100) NOT NULL DEFAULT '',
    Disable_ tinyint(1) NOT NULL DEFAULT 0,
    Contact_ varchar(50) NOT NULL DEFAULT '',
    Address_ varchar(255) NOT NULL DEFAULT '',
    Tel1_ varchar(30) NOT NULL DEFAULT '',
    Mobile_ varchar(30) NOT NULL DEFAULT '',
    VineCorp_ varchar(10) NOT NULL DEFAULT '',
    Discount_ decimal(18,4) NOT NULL DEFAULT 1,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_Code_ (CorpNo_, Code_)
);

-- banks
CREATE TABLE IF NOT EXISTS scmbank (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    Name_ varchar(50) NOT NULL,
    AccountBank_ varchar(100) NOT NULL DEFAULT '',
    Remark_ varchar(255) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_Name_ (CorpNo_, Name_)
);

-- products; UPControl_ < 0: not stock-managed
CREATE TABLE IF NOT EXISTS PartInfo (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    Code_ varchar(30) NOT NULL,
    Brand_ varchar(50) NOT NULL DEFAULT '',
    Desc_ varchar(100) NOT NULL DEFAULT '',
    Spec_ varchar(255) NOT NULL DEFAULT '',
    EnDesc_ varchar(100) NOT NULL DEFAULT '',
    EnSpec_ varchar(255) NOT NULL DEFAULT '',
    Unit_ varchar(10) NOT NULL DEFAULT '',
    BoxUnit_ varchar(10) NOT NULL DEFAULT '',
    ReadmeUrl_ varchar(255) NOT NULL DEFAULT '',
    InUP_ decimal(18,4) NOT NULL DEFAULT 0,
    ListUP_ decimal(18,4) NOT NULL DEFAULT 0,
    OutUP_ decimal(18,4) NOT NULL DEFAULT 0,
    OutUP2_ decimal(18,4) NOT NULL DEFAULT 0,
    CWCode_ varchar(30) NOT NULL DEFAULT '',
    DefaultCW_ varchar(30) NOT NULL DEFAULT '',
    SupCode_ varchar(30) NOT NULL DEFAULT '',
    UseLotNumber_ tinyint(1) NOT NULL DEFAULT 0,
    UPControl_ int NOT NULL DEFAULT 0,
    Class1_ varchar(50) NOT NULL DEFAULT '',
    Class2_ varchar(50) NOT NULL DEFAULT '',
    Class3_ varchar(50) NOT NULL DEFAULT '',
    PYCode_ varchar(50) NOT NULL DEFAULT '',
    Barcode_ varchar(50) NOT NULL DEFAULT '',
    IDCode_ varchar(50) NOT NULL DEFAULT '',
    BoxCode_ varchar(50) NOT NULL DEFAULT '',
    OldBarcode_ varchar(50) NOT NULL DEFAULT '',
    OldCode_ varchar(50) NOT NULL DEFAULT '',
    PartType_ varchar(30) NOT NULL DEFAULT '',
    ObjType_ varchar(50) NOT NULL DEFAULT '',
    CostUP_ decimal(18,4) NOT NULL DEFAULT 0,
    BoxNum_ decimal(18,4) NOT NULL DEFAULT 1,
    Classify_ int NOT NULL DEFAULT 0,
    Used_ int NOT NULL DEFAULT 1,
    PushMonth_ int NOT NULL DEFAULT 0,
    Volume_ decimal(18,4) NOT NULL DEFAULT 0,
    Weight_ decimal(18,4) NOT NULL DEFAULT 0,
    Remark_ varchar(255) NOT NULL DEFAULT '',
    ModelCode_ varchar(30) NOT NULL DEFAULT '',
    PartSource_ int NOT NULL DEFAULT 0,
    WarrantyDay_ int NOT NULL DEFAULT 0,
    AppDate_ datetime NULL DEFAULT CURRENT_TIMESTAMP,
    BoxPurchase_ tinyint(1) NOT NULL DEFAULT 0,
    Option_ text NULL,
    Marque_ varchar(50) NOT NULL DEFAULT '',
    PurFrontDay_ int NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_Code_ (CorpNo_, Code_)
);

-- product totals over the warehouses that count (and safety stock)
CREATE TABLE IF NOT EXISTS PartStock (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    Code_ varchar(30) NOT NULL,
    CWCode_ varchar(30) NOT NULL DEFAULT '',
    Stock_ decimal(18,4) NOT NULL DEFAULT 0,
    AvaiStock_ decimal(18,4) NOT NULL DEFAULT 0,
    WarnNum_ decimal(18,4) NOT NULL DEFAULT 0,
    MaxStock_ decimal(18,4) NOT NULL DEFAULT 0,
    LastDate_ date NULL,
    LastInDate_ date NULL,
    OrdNum_ decimal(18,4) NOT NULL DEFAULT 0,
    PurNum_ decimal(18,4) NOT NULL DEFAULT 0,
    MakeNum_ decimal(18,4) NOT NULL DEFAULT 0,
    PlanNum_ decimal(18,4) NOT NULL DEFAULT 0,
    PickNum_ decimal(18,4) NOT NULL DEFAULT 0,
    InUP_ decimal(18,4) NOT NULL DEFAULT 0,
    OutUP_ decimal(18,4) NOT NULL DEFAULT 0,
    OutUP2_ decimal(18,4) NOT NULL DEFAULT 0,
    ListUP_ decimal(18,4) NOT NULL DEFAULT 0,
    InitStock_ decimal(18,4) NOT NULL DEFAULT 0,
    Surplus_ decimal(18,4) NOT NULL DEFAULT 0,
    UPControl_ int NOT NULL DEFAULT 0,
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    UpdateUser_ varchar(30) NOT NULL DEFAULT '',
    UpdateDate_ datetime NULL,
    UpdateKey_ varchar(40) NOT NULL DEFAULT '',
    LastUpdate_ datetime NULL,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_Code_ (CorpNo_, Code_)
);

-- stock per month, product and warehouse
CREATE TABLE IF NOT EXISTS StockNum (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    YM_ int NOT NULL,
    PartCode_ varchar(30) NOT NULL,
    CWCode_ varchar(30) NOT NULL,
    CostUP_ decimal(18,4) NOT NULL DEFAULT 0,
    InitStock_ decimal(18,4) NOT NULL DEFAULT 0,
    Stock_ decimal(18,4) NOT NULL DEFAULT 0,
    AvaiStock_ decimal(18,4) NOT NULL DEFAULT 0,
    InNum_ decimal(18,4) NOT NULL DEFAULT 0,
    InAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    InRetNum_ decimal(18,4) NOT NULL DEFAULT 0,
    InRetAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    OutNum_ decimal(18,4) NOT NULL DEFAULT 0,
    OutAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    OutRetNum_ decimal(18,4) NOT NULL DEFAULT 0,
    OutRetAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    BRNum_ decimal(18,4) NOT NULL DEFAULT 0,
    BRAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    AdjuNum_ decimal(18,4) NOT NULL DEFAULT 0,
    AdjuAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    AHNum_ decimal(18,4) NOT NULL DEFAULT 0,
    AHAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    ALNum_ decimal(18,4) NOT NULL DEFAULT 0,
    ALAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    SafeStock_ decimal(18,4) NOT NULL DEFAULT 0,
    UpSafeStock_ decimal(18,4) NOT NULL DEFAULT 0,
    UpdateUser_ varchar(30) NOT NULL DEFAULT '',
    UpdateDate_ datetime NULL,
    Surplus_ decimal(18,4) NOT NULL DEFAULT 0,
    PickNum_ decimal(18,4) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_YM_PartCode_CWCode_ (CorpNo_, YM_, PartCode_, CWCode_)
);

-- stock change log
CREATE TABLE IF NOT EXISTS stocknumlog (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    TBDate_ date NOT NULL,
    PartCode_ varchar(30) NOT NULL,
    CWCode_ varchar(30) NOT NULL,
    Num_ decimal(18,4) NOT NULL DEFAULT 0,
    Type_ int NOT NULL DEFAULT 0,
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NOT NULL,
    PRIMARY KEY (UID_),
    KEY CorpNo_PartCode_ (CorpNo_, PartCode_)
);

-- users registered for a warehouse (checked when the corp option EnableWHAccess is on)
CREATE TABLE IF NOT EXISTS WHAccess (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    CWCode_ varchar(30) NOT NULL,
    UserCode_ varchar(30) NOT NULL,
    UpdateUser_ varchar(30) NOT NULL DEFAULT '',
    UpdateDate_ datetime NULL,
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_CWCode_UserCode_ (CorpNo_, CWCode_, UserCode_)
);

-- receivables per month, customer and currency
CREATE TABLE IF NOT EXISTS ARTotal (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    YM_ int NOT NULL,
    CusCode_ varchar(30) NOT NULL,
    Currency_ varchar(10) NOT NULL DEFAULT 'CNY',
    EndAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_YM_CusCode_Currency_ (CorpNo_, YM_, CusCode_, Currency_)
);

-- lot numbers: Type_ 0 inbound, 1 outbound
CREATE TABLE IF NOT EXISTS t_lotno_detail (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    PartCode_ varchar(30) NOT NULL,
    LotNo_ varchar(60) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    SrcNo_ varchar(20) NULL,
    TBDate_ date NULL,
    Type_ int NOT NULL DEFAULT 0,
    Num_ decimal(18,4) NOT NULL DEFAULT 0,
    UsedNum_ decimal(18,4) NOT NULL DEFAULT 0,
    CWCode_ varchar(30) NOT NULL DEFAULT '',
    STCode_ varchar(30) NOT NULL DEFAULT '',
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    LotNoFinalTime_ datetime NULL,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_PartCode_LotNo_TBNo_SrcNo_CWCode_ (CorpNo_, PartCode_, LotNo_, TBNo_, SrcNo_, CWCode_)
);

CREATE TABLE IF NOT EXISTS t_lotno_total (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    PartCode_ varchar(30) NOT NULL,
    LotNo_ varchar(60) NOT NULL,
    InNum_ decimal(18,4) NOT NULL DEFAULT 0,
    OutNum_ decimal(18,4) NOT NULL DEFAULT 0,
    FirstInDate_ datetime NULL,
    FirstInNo_ varchar(20) NOT NULL DEFAULT '',
    LastOutDate_ datetime NULL,
    LastOutNo_ varchar(20) NOT NULL DEFAULT '',
    SurplusNum_ decimal(18,4) NOT NULL DEFAULT 0,
    ProductionDate_ date NULL,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_PartCode_LotNo_ (CorpNo_, PartCode_, LotNo_)
);

-- documents that name warehouses (headers: WHCode_; lines: CWCode_)
CREATE TABLE IF NOT EXISTS TranA2H (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TB_ varchar(10) NOT NULL DEFAULT '',
    TBNo_ varchar(20) NOT NULL,
    TBDate_ date NULL,
    SupCode_ varchar(30) NOT NULL DEFAULT '',
    RecCode_ varchar(30) NOT NULL DEFAULT '',
    WHCode_ varchar(30) NOT NULL DEFAULT '',
    ManageNo_ varchar(30) NOT NULL DEFAULT '',
    SalesCode_ varchar(30) NOT NULL DEFAULT '',
    Status_ int NOT NULL DEFAULT 0,
    Currency_ varchar(10) NOT NULL DEFAULT 'CNY',
    RDCode_ varchar(30) NOT NULL DEFAULT '',
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    Remark_ varchar(255) NOT NULL DEFAULT '',
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    UpdateUser_ varchar(30) NOT NULL DEFAULT '',
    UpdateDate_ datetime NULL,
    Lock_ tinyint(1) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_ (CorpNo_, TBNo_)
);

CREATE TABLE IF NOT EXISTS TranA2B (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    It_ int NOT NULL,
    PartCode_ varchar(30) NOT NULL DEFAULT '',
    Desc_ varchar(100) NOT NULL DEFAULT '',
    Spec_ varchar(255) NOT NULL DEFAULT '',
    Unit_ varchar(10) NOT NULL DEFAULT '',
    CWCode_ varchar(30) NOT NULL DEFAULT '',
    Num_ decimal(18,4) NOT NULL DEFAULT 0,
    Num1_ decimal(18,4) NOT NULL DEFAULT 0,
    SpareNum_ decimal(18,4) NOT NULL DEFAULT 0,
    OriUP_ decimal(18,4) NOT NULL DEFAULT 0,
    OriAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    CurStock_ decimal(18,4) NOT NULL DEFAULT 0,
    PurNo_ varchar(20) NOT NULL DEFAULT '',
    PurIt_ int NOT NULL DEFAULT 0,
    LotNo_ varchar(60) NOT NULL DEFAULT '',
    Remark_ varchar(255) NOT NULL DEFAULT '',
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_It_ (CorpNo_, TBNo_, It_)
);

CREATE TABLE IF NOT EXISTS TranB1H (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TB_ varchar(10) NOT NULL DEFAULT '',
    TBNo_ varchar(20) NOT NULL,
    TBDate_ date NULL,
    CusCode_ varchar(30) NOT NULL DEFAULT '',
    RecCode_ varchar(30) NOT NULL DEFAULT '',
    WHCode_ varchar(30) NOT NULL DEFAULT '',
    ManageNo_ varchar(30) NOT NULL DEFAULT '',
    SalesCode_ varchar(30) NOT NULL DEFAULT '',
    Status_ int NOT NULL DEFAULT 0,
    Currency_ varchar(10) NOT NULL DEFAULT 'CNY',
    RDCode_ varchar(30) NOT NULL DEFAULT '',
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    Remark_ varchar(255) NOT NULL DEFAULT '',
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    UpdateUser_ varchar(30) NOT NULL DEFAULT '',
    UpdateDate_ datetime NULL,
    Lock_ tinyint(1) NOT NULL DEFAULT 0,
    SBNo_ varchar(20) NOT NULL DEFAULT '',
    ScanStatus_ int NOT NULL DEFAULT 1,
    Logistics_ varchar(60) NOT NULL DEFAULT '',
    FastMail_ varchar(60) NOT NULL DEFAULT '',
    Contact_ varchar(50) NOT NULL DEFAULT '',
    Tel_ varchar(30) NOT NULL DEFAULT '',
    Address_ varchar(255) NOT NULL DEFAULT '',
    Amount_ decimal(18,4) NOT NULL DEFAULT 0,
    TOriAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    Profit_ decimal(18,4) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_ (CorpNo_, TBNo_)
);

CREATE TABLE IF NOT EXISTS TranB1B (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    It_ int NOT NULL,
    PartCode_ varchar(30) NOT NULL DEFAULT '',
    Desc_ varchar(100) NOT NULL DEFAULT '',
    Spec_ varchar(255) NOT NULL DEFAULT '',
    Unit_ varchar(10) NOT NULL DEFAULT '',
    CWCode_ varchar(30) NOT NULL DEFAULT '',
    Num_ decimal(18,4) NOT NULL DEFAULT 0,
    Num1_ decimal(18,4) NOT NULL DEFAULT 0,
    SpareNum_ decimal(18,4) NOT NULL DEFAULT 0,
    CostUP_ decimal(18,4) NOT NULL DEFAULT 0,
    OriUP_ decimal(18,4) NOT NULL DEFAULT 0,
    OriAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    CurStock_ decimal(18,4) NOT NULL DEFAULT 0,
    ManageNo_ varchar(30) NOT NULL DEFAULT '',
    OrdNo_ varchar(20) NOT NULL DEFAULT '',
    OrdIt_ int NOT NULL DEFAULT 0,
    Remark_ varchar(255) NOT NULL DEFAULT '',
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    Rate1_ decimal(18,4) NOT NULL DEFAULT 0,
    UPControl_ int NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_It_ (CorpNo_, TBNo_, It_)
);

CREATE TABLE IF NOT EXISTS TranB2H (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TB_ varchar(10) NOT NULL DEFAULT '',
    TBNo_ varchar(20) NOT NULL,
    TBDate_ date NULL,
    CusCode_ varchar(30) NOT NULL DEFAULT '',
    CardNo_ varchar(30) NOT NULL DEFAULT '',
    RecCode_ varchar(30) NOT NULL DEFAULT '',
    WHCode_ varchar(30) NOT NULL DEFAULT '',
    ManageNo_ varchar(30) NOT NULL DEFAULT '',
    SalesCode_ varchar(30) NOT NULL DEFAULT '',
    Status_ int NOT NULL DEFAULT 0,
    Currency_ varchar(10) NOT NULL DEFAULT 'CNY',
    RDCode_ varchar(30) NOT NULL DEFAULT '',
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    Remark_ varchar(255) NOT NULL DEFAULT '',
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    UpdateUser_ varchar(30) NOT NULL DEFAULT '',
    UpdateDate_ datetime NULL,
    Lock_ tinyint(1) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_ (CorpNo_, TBNo_)
);

CREATE TABLE IF NOT EXISTS TranB2B (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    It_ int NOT NULL,
    PartCode_ varchar(30) NOT NULL DEFAULT '',
    Desc_ varchar(100) NOT NULL DEFAULT '',
    Spec_ varchar(255) NOT NULL DEFAULT '',
    Unit_ varchar(10) NOT NULL DEFAULT '',
    CWCode_ varchar(30) NOT NULL DEFAULT '',
    Num_ decimal(18,4) NOT NULL DEFAULT 0,
    Num1_ decimal(18,4) NOT NULL DEFAULT 0,
    SpareNum_ decimal(18,4) NOT NULL DEFAULT 0,
    CostUP_ decimal(18,4) NOT NULL DEFAULT 0,
    OriUP_ decimal(18,4) NOT NULL DEFAULT 0,
    OriAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    CurStock_ decimal(18,4) NOT NULL DEFAULT 0,
    ManageNo_ varchar(30) NOT NULL DEFAULT '',
    Remark_ varchar(255) NOT NULL DEFAULT '',
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    BCNo_ varchar(20) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_It_ (CorpNo_, TBNo_, It_)
);

-- stock adjustments; Type_ 1: adjustment from the warehouse count
CREATE TABLE IF NOT EXISTS TranC2H (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    ID_ varchar(40) NOT NULL DEFAULT '',
    CorpNo_ varchar(10) NOT NULL,
    TB_ varchar(10) NOT NULL DEFAULT '',
    TBNo_ varchar(20) NOT NULL,
    TBDate_ date NULL,
    DeptCode_ varchar(30) NOT NULL DEFAULT '',
    WHCode_ varchar(30) NOT NULL DEFAULT '',
    SalesCode_ varchar(30) NOT NULL DEFAULT '',
    ManageNo_ varchar(30) NOT NULL DEFAULT '',
    RDCode_ varchar(30) NOT NULL DEFAULT '',
    OrdNo_ varchar(20) NOT NULL DEFAULT '',
    SyncStatus_ int NOT NULL DEFAULT 0,
    ToAccNo_ varchar(20) NOT NULL DEFAULT '',
    PayType_ int NOT NULL DEFAULT 0,
    CashAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    Currency_ varchar(10) NOT NULL DEFAULT 'CNY',
    ExRate_ decimal(18,6) NOT NULL DEFAULT 1,
    TOriAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    Tax_ decimal(18,4) NOT NULL DEFAULT 0,
    Status_ int NOT NULL DEFAULT 0,
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    Type_ int NOT NULL DEFAULT 0,
    PrintTimes_ int NOT NULL DEFAULT 0,
    ToCost_ tinyint(1) NOT NULL DEFAULT 0,
    Remark_ varchar(255) NOT NULL DEFAULT '',
    LineCode_ varchar(30) NOT NULL DEFAULT '',
    OPNo_ varchar(20) NOT NULL DEFAULT '',
    TNum_ decimal(18,4) NOT NULL DEFAULT 0,
    BillNo_ varchar(20) NOT NULL DEFAULT '',
    ToBill_ int NOT NULL DEFAULT 0,
    UpdateUser_ varchar(30) NOT NULL DEFAULT '',
    UpdateDate_ datetime NULL,
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    UpdateKey_ varchar(40) NOT NULL DEFAULT '',
    CusCode_ varchar(30) NOT NULL DEFAULT '',
    ItemCode_ varchar(30) NOT NULL DEFAULT '',
    QRCode_ varchar(255) NOT NULL DEFAULT '',
    ProcCode_ varchar(30) NOT NULL DEFAULT '',
    ERPControl_ int NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_ (CorpNo_, TBNo_),
    KEY CorpNo__2 (CorpNo_, TB_, TBDate_)
);

CREATE TABLE IF NOT EXISTS TranC2B (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    It_ int NOT NULL,
    PartCode_ varchar(30) NOT NULL DEFAULT '',
    Desc_ varchar(100) NOT NULL DEFAULT '',
    Spec_ varchar(255) NOT NULL DEFAULT '',
    Unit_ varchar(10) NOT NULL DEFAULT '',
    CWCode_ varchar(30) NOT NULL DEFAULT '',
    Num_ decimal(18,4) NOT NULL DEFAULT 0,
    SpareNum_ decimal(18,4) NOT NULL DEFAULT 0,
    CostUP_ decimal(18,4) NOT NULL DEFAULT 0,
    OriUP_ decimal(18,4) NOT NULL DEFAULT 0,
    OriAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    CurStock_ decimal(18,4) NOT NULL DEFAULT 0,
    NewStock_ decimal(18,4) NOT NULL DEFAULT 0,
    LotNo_ varchar(60) NOT NULL DEFAULT '',
    ProductCode_ varchar(60) NOT NULL DEFAULT '',
    DefaultCW_ varchar(30) NOT NULL DEFAULT '',
    Remark_ varchar(255) NOT NULL DEFAULT '',
    Rate1_ decimal(18,4) NOT NULL DEFAULT 1,
    Num1_ decimal(18,4) NOT NULL DEFAULT 0,
    OrdNo_ varchar(20) NOT NULL DEFAULT '',
    OrdIt_ int NOT NULL DEFAULT 0,
    SrcNo_ varchar(20) NULL,
    SrcIt_ int NOT NULL DEFAULT 0,
    WKNo_ varchar(20) NOT NULL DEFAULT '',
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    UpdateKey_ varchar(40) NOT NULL DEFAULT '',
    ProcCode_ varchar(30) NOT NULL DEFAULT '',
    MakeNum_ decimal(18,4) NOT NULL DEFAULT 0,
    SingleWeight_ decimal(18,4) NOT NULL DEFAULT 0,
    SingleLength_ decimal(18,4) NOT NULL DEFAULT 0,
    AxleNum_ decimal(18,4) NOT NULL DEFAULT 0,
    ManageNo_ varchar(30) NOT NULL DEFAULT '',
    TakeNum_ decimal(18,4) NOT NULL DEFAULT 0,
    MLFinish_ int NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_It_ (CorpNo_, TBNo_, It_)
);

-- stock changes per document line
CREATE TABLE IF NOT EXISTS TranHAE (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    Type_ int NOT NULL DEFAULT 0,
    TBNo_ varchar(20) NOT NULL DEFAULT '',
    It_ int NOT NULL DEFAULT 0,
    PartCode_ varchar(30) NOT NULL DEFAULT '',
    Desc_ varchar(100) NOT NULL DEFAULT '',
    Spec_ varchar(255) NOT NULL DEFAULT '',
    CWCode_ varchar(30) NOT NULL DEFAULT '',
    OldStock_ decimal(18,4) NOT NULL DEFAULT 0,
    Num_ decimal(18,4) NOT NULL DEFAULT 0,
    SalesCode_ varchar(30) NOT NULL DEFAULT '',
    Status_ int NOT NULL DEFAULT 0,
    Remark_ varchar(255) NOT NULL DEFAULT '',
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    UpdateKey_ varchar(40) NOT NULL DEFAULT '',
    TBDate_ date NULL,
    Unit_ varchar(10) NOT NULL DEFAULT '',
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    UpdateUser_ varchar(30) NOT NULL DEFAULT '',
    UpdateDate_ datetime NULL,
    PRIMARY KEY (UID_),
    KEY CorpNo_TBNo_ (CorpNo_, TBNo_)
);

-- orders
CREATE TABLE IF NOT EXISTS OrdH (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    TBDate_ date NULL,
    CusCode_ varchar(30) NOT NULL DEFAULT '',
    RecCode_ varchar(30) NOT NULL DEFAULT '',
    DeptCode_ varchar(30) NOT NULL DEFAULT '',
    WHCode_ varchar(30) NOT NULL DEFAULT '',
    ManageNo_ varchar(30) NOT NULL DEFAULT '',
    SalesCode_ varchar(30) NOT NULL DEFAULT '',
    PayType_ int NOT NULL DEFAULT 0,
    Currency_ varchar(10) NOT NULL DEFAULT 'CNY',
    TOriAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    CashAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    BankName_ varchar(50) NOT NULL DEFAULT '',
    BankAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    FastCorpNo_ varchar(30) NOT NULL DEFAULT '',
    FastAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    MakeDate_ date NULL,
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    Remark_ varchar(255) NOT NULL DEFAULT '',
    UpdateUser_ varchar(30) NOT NULL DEFAULT '',
    UpdateDate_ datetime NULL,
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    TB_ varchar(10) NOT NULL DEFAULT '',
    Status_ int NOT NULL DEFAULT 0,
    ToMK_ int NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_ (CorpNo_, TBNo_)
);

CREATE TABLE IF NOT EXISTS OrdB (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    It_ int NOT NULL,
    PartCode_ varchar(30) NOT NULL DEFAULT '',
    Desc_ varchar(100) NOT NULL DEFAULT '',
    Spec_ varchar(255) NOT NULL DEFAULT '',
    Unit_ varchar(10) NOT NULL DEFAULT '',
    Unit1_ varchar(10) NOT NULL DEFAULT '',
    CWCode_ varchar(30) NOT NULL DEFAULT '',
    WHCode_ varchar(30) NOT NULL DEFAULT '',
    Num_ decimal(18,4) NOT NULL DEFAULT 0,
    Num1_ decimal(18,4) NOT NULL DEFAULT 0,
    MakeNum_ decimal(18,4) NOT NULL DEFAULT 0,
    OutNum_ decimal(18,4) NOT NULL DEFAULT 0,
    SpareNum_ decimal(18,4) NOT NULL DEFAULT 0,
    CurStock_ decimal(18,4) NOT NULL DEFAULT 0,
    OriUP_ decimal(18,4) NOT NULL DEFAULT 0,
    OriAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    OutDate_ date NULL,
    Remark_ varchar(255) NOT NULL DEFAULT '',
    ToMK_ int NOT NULL DEFAULT 0,
    Finish_ int NOT NULL DEFAULT 0,
    MKFinish_ int NOT NULL DEFAULT 0,
    PlanNum_ decimal(18,4) NOT NULL DEFAULT 0,
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    Rate1_ decimal(18,4) NOT NULL DEFAULT 1,
    MakeUP_ decimal(18,4) NOT NULL DEFAULT 0,
    InNum_ decimal(18,4) NOT NULL DEFAULT 0,
    FinishDate_ date NULL,
    CusPurNo_ varchar(20) NOT NULL DEFAULT '',
    CusPurIt_ int NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_It_ (CorpNo_, TBNo_, It_)
);

-- purchase orders
CREATE TABLE IF NOT EXISTS PurH (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    WHCode_ varchar(30) NOT NULL DEFAULT '',
    TB_ varchar(10) NOT NULL DEFAULT '',
    TBDate_ date NULL,
    Status_ int NOT NULL DEFAULT 0,
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    UpdateUser_ varchar(30) NOT NULL DEFAULT '',
    UpdateDate_ datetime NULL,
    SupCode_ varchar(30) NOT NULL DEFAULT '',
    ManageNo_ varchar(30) NOT NULL DEFAULT '',
    RecCode_ varchar(30) NOT NULL DEFAULT '',
    SalesCode_ varchar(30) NOT NULL DEFAULT '',
    PayType_ int NOT NULL DEFAULT 0,
    Currency_ varchar(10) NOT NULL DEFAULT 'CNY',
    ExRate_ decimal(18,6) NOT NULL DEFAULT 1,
    ReceiveDate_ date NULL,
    TOriAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    Remark_ varchar(255) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_ (CorpNo_, TBNo_)
);

CREATE TABLE IF NOT EXISTS PurB (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    It_ int NOT NULL,
    CWCode_ varchar(30) NOT NULL DEFAULT '',
    PartCode_ varchar(30) NOT NULL DEFAULT '',
    Desc_ varchar(100) NOT NULL DEFAULT '',
    Spec_ varchar(255) NOT NULL DEFAULT '',
    Unit_ varchar(10) NOT NULL DEFAULT '',
    Num_ decimal(18,4) NOT NULL DEFAULT 0,
    OriUP_ decimal(18,4) NOT NULL DEFAULT 0,
    OriAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    Unit1_ varchar(10) NOT NULL DEFAULT '',
    Rate1_ decimal(18,4) NOT NULL DEFAULT 1,
    Num1_ decimal(18,4) NOT NULL DEFAULT 0,
    SpareNum_ decimal(18,4) NOT NULL DEFAULT 0,
    Remark_ varchar(255) NOT NULL DEFAULT '',
    InNum_ decimal(18,4) NOT NULL DEFAULT 0,
    Finish_ int NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_It_ (CorpNo_, TBNo_, It_)
);

-- production day reports
CREATE TABLE IF NOT EXISTS ProDayH (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    TBDate_ date NULL,
    DeptCode_ varchar(30) NOT NULL DEFAULT '',
    WHCode_ varchar(30) NOT NULL DEFAULT '',
    WorkType_ int NOT NULL DEFAULT 0,
    Remark_ varchar(255) NOT NULL DEFAULT '',
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    lock_ tinyint(1) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_ (CorpNo_, TBNo_)
);

-- production report lines: the good quantity made (OutNum_) of a process (ProcCode_) for an order line; IsReceive_: taken in by a completion receipt
CREATE TABLE IF NOT EXISTS ProDayB (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    It_ int NOT NULL,
    ProcCode_ varchar(30) NOT NULL DEFAULT '',
    PartCode_ varchar(30) NOT NULL DEFAULT '',
    Desc_ varchar(100) NOT NULL DEFAULT '',
    Spec_ varchar(255) NOT NULL DEFAULT '',
    Unit_ varchar(10) NOT NULL DEFAULT '',
    CWCode_ varchar(30) NOT NULL DEFAULT '',
    OutNum_ decimal(18,4) NOT NULL DEFAULT 0,
    OriUP_ decimal(18,4) NOT NULL DEFAULT 0,
    Amount_ decimal(18,4) NOT NULL DEFAULT 0,
    OrdNo_ varchar(20) NOT NULL DEFAULT '',
    OrdIt_ int NOT NULL DEFAULT 0,
    WPNo_ varchar(20) NOT NULL DEFAULT '',
    IsReceive_ tinyint(1) NOT NULL DEFAULT 0,
    Remark_ varchar(255) NOT NULL DEFAULT '',
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_It_ (CorpNo_, TBNo_, It_)
);


-- bills of materials: the head (a customer's own when CusCode_ is set), the products made by it (BOMB) and the materials of one product (BOML1: AssNum_ per BaseNum_ made, with loss)
CREATE TABLE IF NOT EXISTS BOMH (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    CusCode_ varchar(30) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_ (CorpNo_, TBNo_)
);

CREATE TABLE IF NOT EXISTS BOMB (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    PartCode_ varchar(30) NOT NULL DEFAULT '',
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    KEY CorpNo_PartCode_ (CorpNo_, PartCode_)
);

CREATE TABLE IF NOT EXISTS BOML1 (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    It_ int NOT NULL DEFAULT 0,
    PartCode_ varchar(30) NOT NULL DEFAULT '',
    AssNum_ decimal(18,6) NOT NULL DEFAULT 0,
    BaseNum_ decimal(18,6) NOT NULL DEFAULT 1,
    LoseRate_ decimal(18,6) NOT NULL DEFAULT 0,
    FixedLoss_ decimal(18,6) NOT NULL DEFAULT 0,
    BomType_ varchar(10) NOT NULL DEFAULT '',
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    ProcCode_ varchar(30) NOT NULL DEFAULT '',
    MainMaterial_ tinyint(1) NOT NULL DEFAULT 0,
    Remark_ varchar(255) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    KEY CorpNo_TBNo_ (CorpNo_, TBNo_)
);

-- products' storage places within warehouses
CREATE TABLE IF NOT EXISTS PartCWList (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    PartCode_ varchar(30) NOT NULL,
    WHCode_ varchar(30) NOT NULL DEFAULT '',
    CWCode_ varchar(30) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    KEY CorpNo_PartCode_ (CorpNo_, PartCode_)
);

-- user options (Code_: the option's class name)
CREATE TABLE IF NOT EXISTS useroptions (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    UserCode_ varchar(30) NOT NULL,
    Code_ varchar(50) NOT NULL,
    Value_ varchar(255) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_UserCode_Code_ (CorpNo_, UserCode_, Code_)
);

-- product classes a user may see (when the corp option EnableUserAccredit is on)
CREATE TABLE IF NOT EXISTS UserAccredit (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    UserCode_ varchar(30) NOT NULL,
    ObjCode_ varchar(50) NOT NULL,
    PRIMARY KEY (UID_)
);

-- custom fields of a table (TCode_), shown under FName_ when enabled
CREATE TABLE IF NOT EXISTS customfield (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TCode_ varchar(50) NOT NULL,
    FCode_ varchar(50) NOT NULL,
    FName_ varchar(50) NOT NULL DEFAULT '',
    Enable_ tinyint(1) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TCode_FCode_ (CorpNo_, TCode_, FCode_)
);

-- chart of accounts
CREATE TABLE IF NOT EXISTS acctype2 (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    Code_ varchar(30) NOT NULL,
    Name_ varchar(50) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_Code_ (CorpNo_, Code_)
);

-- receive/dispatch kinds; type_: 0 收, 1 发
CREATE TABLE IF NOT EXISTS t_receive_dispatch (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    corp_no_ varchar(10) NOT NULL,
    code_ varchar(10) NOT NULL,
    name_ varchar(50) NOT NULL DEFAULT '',
    type_ int NOT NULL DEFAULT 0,
    tag1_ varchar(50) NOT NULL DEFAULT '',
    tag2_ varchar(50) NOT NULL DEFAULT '',
    tag3_ varchar(50) NOT NULL DEFAULT '',
    remark_ varchar(255) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY corp_no_code_ (corp_no_, code_)
);

-- offset account of a receive/dispatch kind and department
CREATE TABLE IF NOT EXISTS t_stock_offset_account (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    corp_no_ varchar(10) NOT NULL,
    rd_code_ varchar(10) NOT NULL,
    dept_code_ varchar(30) NOT NULL DEFAULT '',
    acc_code_ varchar(30) NOT NULL,
    PRIMARY KEY (UID_),
    UNIQUE KEY corp_no_rd_code_dept_code_acc_code_ (corp_no_, rd_code_, dept_code_, acc_code_)
);

-- storage regions of warehouses; a first-level region has the warehouse as its parent
CREATE TABLE IF NOT EXISTS t_storage_region (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    corp_no_ varchar(10) NOT NULL,
    cw_code_ varchar(30) NOT NULL,
    parent_code_ varchar(30) NOT NULL,
    st_code_ varchar(30) NOT NULL,
    max_stock_ decimal(18,4) NOT NULL DEFAULT 0,
    created_user_ varchar(30) NOT NULL DEFAULT '',
    created_time_ datetime NULL,
    PRIMARY KEY (UID_),
    UNIQUE KEY corp_no_cw_code_st_code_ (corp_no_, cw_code_, st_code_)
);

-- products held in storage regions: totals, and the documents that brought them
CREATE TABLE IF NOT EXISTS t_part_region_summary (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    corp_no_ varchar(10) NOT NULL,
    cw_code_ varchar(30) NOT NULL,
    st_code_ varchar(30) NOT NULL,
    part_code_ varchar(30) NOT NULL,
    num_ decimal(18,4) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_)
);

CREATE TABLE IF NOT EXISTS t_part_region_detail (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    corp_no_ varchar(10) NOT NULL,
    st_code_ varchar(30) NOT NULL,
    part_code_ varchar(30) NOT NULL,
    tb_no_ varchar(20) NOT NULL,
    num_ decimal(18,4) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_)
);

-- cloud warehouses entrusted to the corp; used_ < 2: in use
CREATE TABLE IF NOT EXISTS t_cw_entrust_list (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    corp_no_ varchar(10) NOT NULL,
    csm_cw_code_ varchar(30) NOT NULL,
    used_ int NOT NULL DEFAULT 0,
    remark_ varchar(50) NOT NULL DEFAULT '',
    stock_state_ int NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_)
);

-- stock check reports: per day, warehouse and product the book and the real stock
CREATE TABLE IF NOT EXISTS t_stock_check_report (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    corp_no_ varchar(10) NOT NULL,
    report_no_ varchar(20) NOT NULL,
    tb_date_ date NOT NULL,
    part_code_ varchar(30) NOT NULL,
    cw_code_ varchar(30) NOT NULL,
    work_date_ date NULL,
    cur_stock_ decimal(18,4) NOT NULL DEFAULT 0,
    rea_stock_ decimal(18,4) NOT NULL DEFAULT 0,
    num_ decimal(18,4) NOT NULL DEFAULT 0,
    in_num_ decimal(18,4) NOT NULL DEFAULT 0,
    out_num_ decimal(18,4) NOT NULL DEFAULT 0,
    status_ int NOT NULL DEFAULT 0,
    tbno_ varchar(20) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY report_ (corp_no_, report_no_, tb_date_, part_code_, cw_code_)
);

-- stock changes after the day of a stock check report (type_ 1: in)
CREATE TABLE IF NOT EXISTS t_stock_change_detail (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    corp_no_ varchar(10) NOT NULL,
    report_no_ varchar(20) NOT NULL,
    tb_date_ date NULL,
    tbno_ varchar(20) NOT NULL,
    it_ int NOT NULL DEFAULT 0,
    part_code_ varchar(30) NOT NULL,
    cw_code_ varchar(30) NOT NULL,
    type_ tinyint(1) NOT NULL DEFAULT 0,
    num_ decimal(18,4) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY change_ (corp_no_, report_no_, tbno_, it_)
);

-- options of each document type
CREATE TABLE IF NOT EXISTS TBOptions (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TB_ varchar(10) NOT NULL,
    WorkFlowEnabled_ tinyint(1) NOT NULL DEFAULT 0,
    FlowClass_ varchar(50) NOT NULL DEFAULT '',
    AllowDraftPrint_ tinyint(1) NOT NULL DEFAULT 0,
    DeptCode_ varchar(30) NOT NULL DEFAULT '',
    LotNoSource_ int NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TB_ (CorpNo_, TB_)
);

-- approvals of documents: Status_ 0 waiting, 1 agreed, -1 refused
CREATE TABLE IF NOT EXISTS t_workflow (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TB_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    It_ int NOT NULL DEFAULT 1,
    Status_ int NOT NULL DEFAULT 0,
    Subject_ varchar(100) NOT NULL DEFAULT '',
    Data_ text NULL,
    Remark_ varchar(255) NOT NULL DEFAULT '',
    CheckUser_ varchar(30) NOT NULL DEFAULT '',
    CheckRemark_ varchar(255) NOT NULL DEFAULT '',
    CheckDate_ datetime NULL,
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_ (CorpNo_, TBNo_)
);

-- the optional grid columns each user hid
CREATE TABLE IF NOT EXISTS t_grid_config (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    UserCode_ varchar(30) NOT NULL,
    Template_ varchar(100) NOT NULL,
    Hidden_ varchar(1000) NOT NULL DEFAULT '',
    UpdateDate_ datetime NULL,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_UserCode_Template_ (CorpNo_, UserCode_, Template_)
);

-- sorting slips printed of a sales document
CREATE TABLE IF NOT EXISTS printcwsorting (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(40) NOT NULL,
    PrintTimes_ int NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_ (CorpNo_, TBNo_)
);

-- the columns a corp shows of a web data source (a WebDataSource bean)
CREATE TABLE IF NOT EXISTS t_websource_config (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    project_ varchar(50) NOT NULL,
    column_name_ varchar(50) NOT NULL,
    display_ tinyint(1) NOT NULL DEFAULT 1,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_project_column_name_ (CorpNo_, project_, column_name_)
);

-- messages for the corp's ERP: Status_ 0 new, 1 done, 2 failed
CREATE TABLE IF NOT EXISTS SyncERP (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    Type_ varchar(20) NOT NULL,
    TBNo_ varchar(20) NOT NULL DEFAULT '',
    Data_ mediumtext NULL,
    Status_ int NOT NULL DEFAULT 0,
    Remark_ varchar(255) NOT NULL DEFAULT '',
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    UpdateUser_ varchar(30) NOT NULL DEFAULT '',
    UpdateDate_ datetime NULL,
    PRIMARY KEY (UID_)
);

-- the cloud warehouse server's warehouses (a stand-in's own table): csm_cw_code_ its code there,
-- net_corp_no_ the client corp, net_cw_code_ the client's warehouse
CREATE TABLE IF NOT EXISTS t_csm_stockcw (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    csm_cw_code_ varchar(30) NOT NULL,
    net_corp_no_ varchar(10) NOT NULL,
    net_cw_code_ varchar(30) NOT NULL DEFAULT '',
    default_ tinyint(1) NOT NULL DEFAULT 0,
    it_ int NOT NULL DEFAULT 0,
    stock_state_ int NOT NULL DEFAULT 0,
    repaired_cw_ int NOT NULL DEFAULT 0,
    used_ int NOT NULL DEFAULT 0,
    remark_ varchar(50) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY csm_cw_code_ (csm_cw_code_)
);

-- a local warehouse's access to a cloud warehouse company (another module's table): the company
-- csm_corp_no_ and the state of the application status_ (2 approved)
CREATE TABLE IF NOT EXISTS t_csm_access (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    wh_code_ varchar(30) NOT NULL,
    csm_corp_no_ varchar(10) NOT NULL DEFAULT '',
    status_ int NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_wh_code_ (CorpNo_, wh_code_)
);

-- the cloud warehouse server's inbound applies (a stand-in's own table), one row a line: the client
-- corp corp_no_ and its document src_no_, the apply tb_no_ into the cloud's warehouse wh_code_
CREATE TABLE IF NOT EXISTS t_csm_tran_iw (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    corp_no_ varchar(10) NOT NULL,
    src_no_ varchar(20) NOT NULL,
    it_ int NOT NULL DEFAULT 0,
    tb_no_ varchar(30) NOT NULL DEFAULT '',
    tb_date_ date NULL,
    wh_code_ varchar(30) NOT NULL DEFAULT '',
    status_ int NOT NULL DEFAULT 0,
    remark_ varchar(255) NOT NULL DEFAULT '',
    part_code_ varchar(30) NOT NULL DEFAULT '',
    desc_ varchar(100) NOT NULL DEFAULT '',
    spec_ varchar(255) NOT NULL DEFAULT '',
    unit_ varchar(10) NOT NULL DEFAULT '',
    num_ decimal(18,4) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY corp_no_src_no_it_ (corp_no_, src_no_, it_)
);

-- the cloud warehouse server's outbound applies (a stand-in's own table), one row a line: the client
-- corp corp_no_ and its document origin_no_, the apply tb_no_ out of the cloud's warehouse wh_code_
CREATE TABLE IF NOT EXISTS t_csm_tran_ow (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    corp_no_ varchar(10) NOT NULL,
    origin_no_ varchar(20) NOT NULL,
    it_ int NOT NULL DEFAULT 0,
    tb_no_ varchar(30) NOT NULL DEFAULT '',
    tb_date_ date NULL,
    wh_code_ varchar(30) NOT NULL DEFAULT '',
    status_ int NOT NULL DEFAULT 0,
    remark_ varchar(255) NOT NULL DEFAULT '',
    part_code_ varchar(30) NOT NULL DEFAULT '',
    desc_ varchar(100) NOT NULL DEFAULT '',
    spec_ varchar(255) NOT NULL DEFAULT '',
    unit_ varchar(10) NOT NULL DEFAULT '',
    num_ decimal(18,4) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY corp_no_origin_no_it_ (corp_no_, origin_no_, it_)
);

-- products that need no scan
CREATE TABLE IF NOT EXISTS PartWithoutScan (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    PartCode_ varchar(30) NOT NULL,
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    UpdateKey_ varchar(40) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_PartCode_ (CorpNo_, PartCode_)
);

-- split-unit product registrations (拆零商品登记)
CREATE TABLE IF NOT EXISTS CLProduct (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    TBDate_ date NULL,
    It_ int NOT NULL DEFAULT 0,
    PartCode_ varchar(30) NOT NULL DEFAULT '',
    Desc_ varchar(100) NOT NULL DEFAULT '',
    Spec_ varchar(255) NOT NULL DEFAULT '',
    Unit_ varchar(10) NOT NULL DEFAULT '',
    Num_ decimal(18,4) NOT NULL DEFAULT 0,
    GoodUP_ decimal(18,4) NOT NULL DEFAULT 0,
    OriUP_ decimal(18,4) NOT NULL DEFAULT 0,
    OriAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    Remark_ varchar(255) NOT NULL DEFAULT '',
    IsReturn_ tinyint(1) NOT NULL DEFAULT 0,
    RetureDate_ datetime NULL,
    Finish_ int NOT NULL DEFAULT 0,
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    UpdateUser_ varchar(30) NOT NULL DEFAULT '',
    UpdateDate_ datetime NULL,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_ (CorpNo_, TBNo_)
);

-- stock-up areas: one letter each
CREATE TABLE IF NOT EXISTS ScanBCSite (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    Code_ varchar(10) NOT NULL,
    Remark_ varchar(255) NOT NULL DEFAULT '',
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    UpdateUser_ varchar(30) NOT NULL DEFAULT '',
    UpdateDate_ datetime NULL,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_Code_ (CorpNo_, Code_)
);

-- warehouse transfers (调拨单 AH): from the source warehouse to the target one
CREATE TABLE IF NOT EXISTS TranB3H (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TB_ varchar(10) NOT NULL DEFAULT '',
    TBNo_ varchar(20) NOT NULL,
    TBDate_ date NULL,
    SrcWHCode_ varchar(30) NOT NULL DEFAULT '',
    TarWHCode_ varchar(30) NOT NULL DEFAULT '',
    ManageNo_ varchar(30) NOT NULL DEFAULT '',
    RDCode_ varchar(30) NOT NULL DEFAULT '',
    Status_ int NOT NULL DEFAULT 0,
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    Remark_ varchar(255) NOT NULL DEFAULT '',
    UpdateUser_ varchar(30) NOT NULL DEFAULT '',
    UpdateDate_ datetime NULL,
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    ID_ varchar(40) NOT NULL DEFAULT '',
    EndWHCode_ varchar(30) NOT NULL DEFAULT '',
    WayStatus_ int NOT NULL DEFAULT 0,
    DeptCode_ varchar(30) NOT NULL DEFAULT '',
    CusCode_ varchar(30) NOT NULL DEFAULT '',
    Logistics_ varchar(60) NOT NULL DEFAULT '',
    TrackNo_ varchar(60) NOT NULL DEFAULT '',
    FastMail_ varchar(60) NOT NULL DEFAULT '',
    DestinationCWCode_ varchar(60) NOT NULL DEFAULT '',
    PostCode_ varchar(20) NOT NULL DEFAULT '',
    LogisticsWeight_ decimal(18,4) NOT NULL DEFAULT 0,
    TWeight_ decimal(18,4) NOT NULL DEFAULT 0,
    TBoxNumber_ int NOT NULL DEFAULT 0,
    TOriAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    SyncStatus_ int NOT NULL DEFAULT 0,
    PrintTimes_ int NOT NULL DEFAULT 0,
    UpdateKey_ varchar(40) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_ (CorpNo_, TBNo_)
);

CREATE TABLE IF NOT EXISTS TranB3B (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    It_ int NOT NULL,
    SrcCWCode_ varchar(30) NOT NULL DEFAULT '',
    TarCWCode_ varchar(30) NOT NULL DEFAULT '',
    PartCode_ varchar(30) NOT NULL DEFAULT '',
    Desc_ varchar(100) NOT NULL DEFAULT '',
    Spec_ varchar(255) NOT NULL DEFAULT '',
    Unit_ varchar(10) NOT NULL DEFAULT '',
    Num_ decimal(18,4) NOT NULL DEFAULT 0,
    Num1_ decimal(18,4) NOT NULL DEFAULT 0,
    Rate1_ decimal(18,4) NOT NULL DEFAULT 0,
    Stock_ decimal(18,4) NOT NULL DEFAULT 0,
    LotNo_ varchar(60) NOT NULL DEFAULT '',
    BoxGauge_ varchar(30) NOT NULL DEFAULT '',
    PostCode_ varchar(20) NOT NULL DEFAULT '',
    OriUP_ decimal(18,4) NOT NULL DEFAULT 0,
    OriAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    ManageNo_ varchar(30) NOT NULL DEFAULT '',
    Remark_ varchar(255) NOT NULL DEFAULT '',
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    Unit1_ varchar(10) NOT NULL DEFAULT '',
    BoxNum_ decimal(18,4) NOT NULL DEFAULT 0,
    BoxNumber_ int NOT NULL DEFAULT 0,
    BoxUnit_ varchar(10) NOT NULL DEFAULT '',
    ListUP_ decimal(18,4) NOT NULL DEFAULT 0,
    ArrivalNum_ decimal(18,4) NOT NULL DEFAULT 0,
    ArrivalCWCode_ varchar(30) NOT NULL DEFAULT '',
    IsFinish_ tinyint(1) NOT NULL DEFAULT 0,
    WayDays_ int NOT NULL DEFAULT 0,
    Volume_ decimal(18,4) NOT NULL DEFAULT 0,
    Weight_ decimal(18,4) NOT NULL DEFAULT 0,
    UpdateKey_ varchar(40) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_It_ (CorpNo_, TBNo_, It_)
);

-- assembly and disassembly (商品拆装单 AL): lines of Type_ 0 leave WHCode0_, lines of Type_ 1 enter WHCode1_
CREATE TABLE IF NOT EXISTS TranD2H (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    ID_ varchar(40) NOT NULL DEFAULT '',
    CorpNo_ varchar(10) NOT NULL,
    TB_ varchar(10) NOT NULL DEFAULT '',
    TBNo_ varchar(20) NOT NULL,
    TBDate_ date NULL,
    DeptCode_ varchar(30) NOT NULL DEFAULT '',
    WHCode0_ varchar(30) NOT NULL DEFAULT '',
    WHCode1_ varchar(30) NOT NULL DEFAULT '',
    ManageNo_ varchar(30) NOT NULL DEFAULT '',
    SalesCode_ varchar(30) NOT NULL DEFAULT '',
    Status_ int NOT NULL DEFAULT 0,
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    SyncStatus_ int NOT NULL DEFAULT 0,
    PrintTimes_ int NOT NULL DEFAULT 0,
    Remark_ varchar(255) NOT NULL DEFAULT '',
    UpdateUser_ varchar(30) NOT NULL DEFAULT '',
    UpdateDate_ datetime NULL,
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    UpdateKey_ varchar(40) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_ (CorpNo_, TBNo_)
);

CREATE TABLE IF NOT EXISTS TranD2B (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    It_ int NOT NULL,
    Type_ int NOT NULL DEFAULT 0,
    PartCode_ varchar(30) NOT NULL DEFAULT '',
    Desc_ varchar(100) NOT NULL DEFAULT '',
    Spec_ varchar(255) NOT NULL DEFAULT '',
    Unit_ varchar(10) NOT NULL DEFAULT '',
    CurStock_ decimal(18,4) NOT NULL DEFAULT 0,
    Num_ decimal(18,4) NOT NULL DEFAULT 0,
    OriUP_ decimal(18,4) NOT NULL DEFAULT 0,
    OriAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    LotNo_ varchar(60) NOT NULL DEFAULT '',
    Remark_ varchar(255) NOT NULL DEFAULT '',
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    UpdateKey_ varchar(40) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_It_ (CorpNo_, TBNo_, It_)
);

-- member cards (retail shipments BE name one in TranB2H.CardNo_)
CREATE TABLE IF NOT EXISTS vipcard (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    Code_ varchar(30) NOT NULL,
    Name_ varchar(50) NOT NULL DEFAULT '',
    PYCode_ varchar(50) NOT NULL DEFAULT '',
    Tel1_ varchar(30) NOT NULL DEFAULT '',
    Phone_ varchar(30) NOT NULL DEFAULT '',
    Address_ varchar(255) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_Code_ (CorpNo_, Code_)
);

-- stock cost prices per month (ym_: yyyyMM) and product: at the start of the month and at its end
CREATE TABLE IF NOT EXISTS t_stock_cost_total (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    corp_no_ varchar(10) NOT NULL,
    ym_ varchar(6) NOT NULL,
    part_code_ varchar(30) NOT NULL,
    init_inup_ decimal(18,4) NOT NULL DEFAULT 0,
    inup_ decimal(18,4) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY corp_no__ym__part_code_ (corp_no_, ym_, part_code_)
);

-- menus a corp has ordered beyond the standard ones (Code_: the screen, e.g. FrmTranAO)
CREATE TABLE IF NOT EXISTS cusmenus (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    Code_ varchar(50) NOT NULL,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_Code_ (CorpNo_, Code_)
);

-- products' security codes (Status_ 1 in stock) and the document lines they are bound to
CREATE TABLE IF NOT EXISTS partsecurity (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    SecurityCode_ varchar(60) NOT NULL,
    PartCode_ varchar(30) NOT NULL DEFAULT '',
    CWCode_ varchar(30) NOT NULL DEFAULT '',
    OutBoxCode_ varchar(60) NOT NULL DEFAULT '',
    Status_ int NOT NULL DEFAULT 0,
    BRNo_ varchar(20) NOT NULL DEFAULT '',
    BRIt_ int NOT NULL DEFAULT 0,
    AHNo_ varchar(20) NOT NULL DEFAULT '',
    AHIt_ int NOT NULL DEFAULT 0,
    ALNo_ varchar(20) NOT NULL DEFAULT '',
    ALIt_ int NOT NULL DEFAULT 0,
    ALType_ varchar(10) NOT NULL DEFAULT '',
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    UpdateUser_ varchar(30) NOT NULL DEFAULT '',
    UpdateDate_ datetime NULL,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_SecurityCode_ (CorpNo_, SecurityCode_)
);

-- security codes scanned on document lines
CREATE TABLE IF NOT EXISTS transecurity (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TB_ varchar(10) NOT NULL DEFAULT '',
    TBNo_ varchar(20) NOT NULL,
    It_ int NOT NULL DEFAULT 0,
    TBDate_ date NULL,
    ObjCode_ varchar(30) NOT NULL DEFAULT '',
    PartCode_ varchar(30) NOT NULL DEFAULT '',
    SecurityCode_ varchar(60) NOT NULL,
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    KEY CorpNo_TBNo_It_ (CorpNo_, TBNo_, It_)
);

-- production day report lines: the lot made and its grade (Reject_)
CREATE TABLE IF NOT EXISTS t_proday_detail (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL DEFAULT '',
    It_ int NOT NULL DEFAULT 0,
    PartCode_ varchar(30) NOT NULL DEFAULT '',
    EnDesc_ varchar(100) NOT NULL DEFAULT '',
    OrdNo_ varchar(20) NOT NULL DEFAULT '',
    OrdIt_ int NOT NULL DEFAULT 0,
    BoxNo_ varchar(10) NULL,
    LotNo_ varchar(60) NOT NULL DEFAULT '',
    Num_ decimal(18,4) NOT NULL DEFAULT 0,
    CompensateNum_ decimal(18,4) NOT NULL DEFAULT 0,
    Reject_ int NULL,
    Cause_ varchar(255) NOT NULL DEFAULT '',
    FK_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL DEFAULT CURRENT_TIMESTAMP,
    RC_ varchar(30) NOT NULL DEFAULT '',
    FAW_ varchar(30) NOT NULL DEFAULT '',
    JTS_ varchar(30) NOT NULL DEFAULT '',
    GrossWeight_ decimal(18,4) NOT NULL DEFAULT 0,
    NetWeight_ decimal(18,4) NOT NULL DEFAULT 0,
    Remark_ varchar(255) NOT NULL DEFAULT '',
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    UpdateUser_ varchar(30) NOT NULL DEFAULT '',
    UpdateDate_ datetime NULL,
    PRIMARY KEY (UID_),
    KEY CorpNo_PartCode_LotNo_ (CorpNo_, PartCode_, LotNo_)
);

-- a product's stock in the given warehouse (CWStock_) and its other warehouses' stock (CWOther_)
CREATE PROCEDURE IF NOT EXISTS getCWDetail2(IN corpNo varchar(10), IN partCode varchar(30), IN whCode varchar(30))
    SELECT ifnull(sum(case when CWCode_=whCode then Stock_ end), 0) as CWStock_,
        ifnull(group_concat(case when CWCode_<>whCode and Stock_<>0 then concat(CWCode_, ':', 0+Stock_) end
            order by CWCode_ separator ','), '') as CWOther_
    FROM StockNum
    WHERE CorpNo_=corpNo and PartCode_=partCode and YM_=cast(date_format(now(), '%Y%m') as unsigned);

-- a product's safety stock cycles (days) per warehouse, and the daily sales and limits computed from them
CREATE TABLE IF NOT EXISTS t_safestock_compute (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    PartCode_ varchar(30) NOT NULL,
    CWCode_ varchar(30) NOT NULL,
    DayAvgSaleNum_ decimal(18,4) NOT NULL DEFAULT 0,
    SafeStock_ decimal(18,4) NOT NULL DEFAULT 0,
    UpSafeStock_ decimal(18,4) NOT NULL DEFAULT 0,
    SafeCycle_ decimal(18,4) NOT NULL DEFAULT 0,
    UpSafeCycle_ decimal(18,4) NOT NULL DEFAULT 0,
    UpdateUser_ varchar(30) NOT NULL DEFAULT '',
    UpdateDate_ datetime NULL,
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_PartCode_CWCode_ (CorpNo_, PartCode_, CWCode_)
);

-- a supplier corp's products against its customer corps' codes (product module)
CREATE TABLE IF NOT EXISTS part_cus (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    CusCode_ varchar(30) NOT NULL DEFAULT '',
    CusCorpNo_ varchar(10) NOT NULL DEFAULT '',
    PartCode_ varchar(30) NOT NULL,
    CusPart_ varchar(30) NOT NULL DEFAULT '',
    UpdateUser_ varchar(30) NOT NULL DEFAULT '',
    UpdateDate_ datetime NULL,
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_CusCode_CusCorpNo_PartCode_ (CorpNo_, CusCode_, CusCorpNo_, PartCode_)
);

-- the corp's products against its supplier corps' codes (SupPart_) (product module)
CREATE TABLE IF NOT EXISTS part_sup (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    SupCode_ varchar(30) NOT NULL DEFAULT '',
    SupCorpNo_ varchar(10) NOT NULL DEFAULT '',
    PartCode_ varchar(30) NOT NULL,
    SupPart_ varchar(30) NOT NULL DEFAULT '',
    UpdateUser_ varchar(30) NOT NULL DEFAULT '',
    UpdateDate_ datetime NULL,
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    PRIMARY KEY (UID_),
    KEY CorpNo_SupCorpNo_PartCode_ (CorpNo_, SupCorpNo_, PartCode_)
);

-- a shop's SKUs (Amazon) against the corp's products (product module)
CREATE TABLE IF NOT EXISTS t_part_way_sku (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    Sku_ varchar(60) NOT NULL,
    PartCode_ varchar(30) NOT NULL,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_Sku_ (CorpNo_, Sku_)
);


-- production: work plans (派工单) of production orders, their processes, the orders' material lists
CREATE TABLE IF NOT EXISTS WorkPlan (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    TBDate_ date NULL,
    OrdNo_ varchar(20) NOT NULL DEFAULT '',
    OrdIt_ int NOT NULL DEFAULT 0,
    It_ int NOT NULL DEFAULT 0,
    PartCode_ varchar(30) NOT NULL DEFAULT '',
    Desc_ varchar(100) NOT NULL DEFAULT '',
    Spec_ varchar(255) NOT NULL DEFAULT '',
    Unit_ varchar(10) NOT NULL DEFAULT '',
    DeptCode_ varchar(30) NOT NULL DEFAULT '',
    ProcCode_ varchar(30) NOT NULL DEFAULT '',
    Num_ decimal(18,4) NOT NULL DEFAULT 0,
    WKNum_ decimal(18,4) NOT NULL DEFAULT 0,
    BackNum_ decimal(18,4) NOT NULL DEFAULT 0,
    OriUP_ decimal(18,4) NOT NULL DEFAULT 0,
    ToBA_ int NOT NULL DEFAULT 0,
    Remark_ varchar(255) NOT NULL DEFAULT '',
    UpdateUser_ varchar(30) NOT NULL DEFAULT '',
    UpdateDate_ datetime NULL,
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_ (CorpNo_, TBNo_)
);

CREATE TABLE IF NOT EXISTS t_wp_proc_detail (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    ProcCode_ varchar(30) NOT NULL DEFAULT '',
    Status_ int NOT NULL DEFAULT 0,
    OPNum_ decimal(18,4) NOT NULL DEFAULT 0,
    TFNum_ decimal(18,4) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_ProcCode_ (CorpNo_, TBNo_, ProcCode_)
);

CREATE TABLE IF NOT EXISTS MakeListB (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    OrdNo_ varchar(20) NOT NULL,
    OrdIt_ int NOT NULL DEFAULT 0,
    PartCode_ varchar(30) NOT NULL,
    CWCode_ varchar(30) NOT NULL DEFAULT '',
    ProcCode_ varchar(30) NOT NULL DEFAULT '',
    NeedNum_ decimal(18,4) NOT NULL DEFAULT 0,
    TakeNum_ decimal(18,4) NOT NULL DEFAULT 0,
    Remark_ varchar(255) NOT NULL DEFAULT '',
    Finish_ int NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_OrdNo_OrdIt_PartCode_ (CorpNo_, OrdNo_, OrdIt_, PartCode_)
);

-- the stock of a product at a process of a department, per month
CREATE TABLE IF NOT EXISTS ProcStock (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    YM_ int NOT NULL,
    DeptCode_ varchar(30) NOT NULL DEFAULT '',
    ProcCode_ varchar(30) NOT NULL DEFAULT '',
    PartCode_ varchar(30) NOT NULL,
    InNum_ decimal(18,4) NOT NULL DEFAULT 0,
    Stock_ decimal(18,4) NOT NULL DEFAULT 0,
    UpdateDate_ datetime NULL,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_YM_DeptCode_ProcCode_PartCode_ (CorpNo_, YM_, DeptCode_, ProcCode_, PartCode_)
);

CREATE TABLE IF NOT EXISTS t_line_stock (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    corp_no_ varchar(10) NOT NULL,
    date_ date NULL,
    part_code_ varchar(30) NOT NULL DEFAULT '',
    dept_code_ varchar(30) NOT NULL DEFAULT '',
    line_code_ varchar(30) NOT NULL DEFAULT '',
    tb_no_ varchar(20) NOT NULL DEFAULT '',
    tb_it_ int NOT NULL DEFAULT 0,
    in_num_ decimal(18,4) NOT NULL DEFAULT 0,
    out_num_ decimal(18,4) NOT NULL DEFAULT 0,
    srcap_num_ decimal(18,4) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_)
);

-- bills of materials: BOMB the product of a bill, BOML1 its materials, BOML2 its processes


CREATE TABLE IF NOT EXISTS BOML2 (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    It_ int NOT NULL DEFAULT 0,
    ProcCode_ varchar(30) NOT NULL DEFAULT '',
    BomType_ varchar(10) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_)
);

CREATE TABLE IF NOT EXISTS BOMProcess (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    Code_ varchar(30) NOT NULL,
    Name_ varchar(50) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_Code_ (CorpNo_, Code_)
);

CREATE TABLE IF NOT EXISTS t_part_replace_log (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL DEFAULT '',
    It_ int NOT NULL DEFAULT 0,
    OrdNo_ varchar(20) NOT NULL DEFAULT '',
    OrdIt_ int NOT NULL DEFAULT 0,
    PartCode_ varchar(30) NOT NULL DEFAULT '',
    RePartCode_ varchar(30) NOT NULL DEFAULT '',
    Num_ decimal(18,4) NOT NULL DEFAULT 0,
    ReplaceType_ int NOT NULL DEFAULT 0,
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    PRIMARY KEY (UID_)
);

-- production order reviews of work plans
CREATE TABLE IF NOT EXISTS t_reviewod (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_)
);


CREATE TABLE IF NOT EXISTS t_qrcode (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL DEFAULT '',
    Code_ varchar(30) NOT NULL,
    Name_ varchar(50) NOT NULL DEFAULT '',
    Data_ text NULL,
    Class_ varchar(50) NOT NULL DEFAULT '',
    ExpirationTime_ datetime NULL,
    IsLong_ tinyint(1) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY Code_ (Code_)
);


-- products that may stand in for a material on picking (材料替换)
CREATE TABLE IF NOT EXISTS t_part_replace (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    PartCode_ varchar(30) NOT NULL,
    RePartCode_ varchar(30) NOT NULL,
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_PartCode_RePartCode_ (CorpNo_, PartCode_, RePartCode_)
);

-- payables per month, supplier and currency
CREATE TABLE IF NOT EXISTS APTotal (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    YM_ int NOT NULL,
    SupCode_ varchar(30) NOT NULL,
    Currency_ varchar(10) NOT NULL DEFAULT 'CNY',
    AddAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    EndAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_YM_SupCode_Currency_ (CorpNo_, YM_, SupCode_, Currency_)
);

-- payable bills made from documents (CreateType_: 0 by hand, 1 with the document; Status_ 1 confirmed)
CREATE TABLE IF NOT EXISTS t_ap_bill (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    SupCode_ varchar(30) NOT NULL DEFAULT '',
    SrcTB_ varchar(10) NOT NULL DEFAULT '',
    SrcNo_ varchar(20) NOT NULL,
    SrcDate_ date NULL,
    Amount_ decimal(18,4) NOT NULL DEFAULT 0,
    Status_ int NOT NULL DEFAULT 0,
    CreateType_ int NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_SrcNo_ (CorpNo_, SrcNo_)
);

-- units and the decimal places their quantities keep
CREATE TABLE IF NOT EXISTS unitinfo (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    Name_ varchar(10) NOT NULL,
    Point_ int NOT NULL DEFAULT 4,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_Name_ (CorpNo_, Name_)
);

-- files attached to documents (MyOss), with their content
CREATE TABLE IF NOT EXISTS t_annex_file (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    Name_ varchar(255) NOT NULL DEFAULT '',
    Size_ int NOT NULL DEFAULT 0,
    Content_ longblob NULL,
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    PRIMARY KEY (UID_),
    KEY CorpNo_TBNo_ (CorpNo_, TBNo_)
);

-- Excel files imported through the screens (ImportExcelPage)
CREATE TABLE IF NOT EXISTS t_import_file (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    MenuCode_ varchar(50) NOT NULL DEFAULT '',
    FuncCode_ varchar(50) NOT NULL DEFAULT '',
    FileName_ varchar(255) NOT NULL DEFAULT '',
    Total_ int NOT NULL DEFAULT 0,
    Fail_ int NOT NULL DEFAULT 0,
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    PRIMARY KEY (UID_)
);

-- accounting items (会计项目) that documents name
CREATE TABLE IF NOT EXISTS t_accounting_item (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    Code_ varchar(30) NOT NULL,
    Name_ varchar(50) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_Code_ (CorpNo_, Code_)
);

-- material purchase requests (料品请购单): head and lines; status_ 1 confirmed
CREATE TABLE IF NOT EXISTS tranfah (
    uid_ bigint NOT NULL AUTO_INCREMENT,
    corp_no_ varchar(10) NOT NULL,
    tb_no_ varchar(20) NOT NULL,
    tb_date_ datetime NULL,
    dept_code_ varchar(30) NOT NULL DEFAULT '',
    manage_no_ varchar(30) NOT NULL DEFAULT '',
    status_ int NOT NULL DEFAULT 0,
    PRIMARY KEY (uid_),
    UNIQUE KEY corp_no_tb_no_ (corp_no_, tb_no_)
);

-- over-picking requests (超领申请单)
CREATE TABLE IF NOT EXISTS traneoh (
    uid_ bigint NOT NULL AUTO_INCREMENT,
    corp_no_ varchar(10) NOT NULL,
    tb_no_ varchar(20) NOT NULL,
    tb_ varchar(10) NOT NULL DEFAULT '',
    tb_date_ date NULL,
    dept_code_ varchar(30) NOT NULL DEFAULT '',
    wh_code_ varchar(30) NOT NULL DEFAULT '',
    manage_no_ varchar(30) NOT NULL DEFAULT '',
    remark_ varchar(255) NOT NULL DEFAULT '',
    enable_ba_ tinyint(1) NOT NULL DEFAULT 0,
    status_ int NOT NULL DEFAULT 0,
    final_ tinyint(1) NOT NULL DEFAULT 0,
    create_user_ varchar(30) NOT NULL DEFAULT '',
    create_time_ datetime NULL,
    update_user_ varchar(30) NOT NULL DEFAULT '',
    update_time_ datetime NULL,
    PRIMARY KEY (uid_),
    UNIQUE KEY corp_no_tb_no_ (corp_no_, tb_no_)
);

CREATE TABLE IF NOT EXISTS tranfab (
    uid_ bigint NOT NULL AUTO_INCREMENT,
    corp_no_ varchar(10) NOT NULL,
    tb_no_ varchar(20) NOT NULL,
    it_ int NOT NULL,
    part_code_ varchar(30) NOT NULL DEFAULT '',
    desc_ varchar(100) NOT NULL DEFAULT '',
    spec_ varchar(255) NOT NULL DEFAULT '',
    unit_ varchar(10) NOT NULL DEFAULT '',
    cw_code_ varchar(30) NOT NULL DEFAULT '',
    num_ decimal(18,4) NOT NULL DEFAULT 0,
    rate1_ decimal(18,6) NOT NULL DEFAULT 1,
    ori_up_ decimal(18,4) NOT NULL DEFAULT 0,
    ori_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    obj_type_ int NOT NULL DEFAULT 0,
    final_ tinyint(1) NOT NULL DEFAULT 0,
    remark_ varchar(255) NOT NULL DEFAULT '',
    PRIMARY KEY (uid_),
    UNIQUE KEY corp_no_tb_no_it_ (corp_no_, tb_no_, it_)
);

CREATE TABLE IF NOT EXISTS traneob (
    uid_ bigint NOT NULL AUTO_INCREMENT,
    corp_no_ varchar(10) NOT NULL,
    tb_no_ varchar(20) NOT NULL,
    it_ int NOT NULL,
    part_code_ varchar(30) NOT NULL DEFAULT '',
    desc_ varchar(100) NOT NULL DEFAULT '',
    spec_ varchar(255) NOT NULL DEFAULT '',
    unit_ varchar(10) NOT NULL DEFAULT '',
    cw_code_ varchar(30) NOT NULL DEFAULT '',
    num_ decimal(18,4) NOT NULL DEFAULT 0,
    num1_ decimal(18,4) NOT NULL DEFAULT 0,
    rate1_ decimal(18,4) NOT NULL DEFAULT 1,
    cur_stock_ decimal(18,4) NOT NULL DEFAULT 0,
    ord_no_ varchar(20) NOT NULL DEFAULT '',
    ord_it_ int NOT NULL DEFAULT 0,
    src_no_ varchar(20) NOT NULL DEFAULT '',
    wk_no_ varchar(20) NOT NULL DEFAULT '',
    remark_ varchar(255) NOT NULL DEFAULT '',
    final_ tinyint(1) NOT NULL DEFAULT 0,
    axle_num_ decimal(18,4) NOT NULL DEFAULT 0,
    single_weight_ decimal(18,4) NOT NULL DEFAULT 0,
    single_length_ decimal(18,4) NOT NULL DEFAULT 0,
    PRIMARY KEY (uid_),
    UNIQUE KEY corp_no_tb_no_it_ (corp_no_, tb_no_, it_)
);

-- the scanning check of a stock document's lines (TAppInspection)
CREATE TABLE IF NOT EXISTS t_inspection (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    It_ int NOT NULL,
    PartCode_ varchar(30) NOT NULL DEFAULT '',
    Num_ decimal(18,4) NOT NULL DEFAULT 0,
    CheckNum_ decimal(18,4) NOT NULL DEFAULT 0,
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_It_ (CorpNo_, TBNo_, It_)
);

-- the cloud warehouses' confirmed receipt (AQ) and issue (BQ) requests, line by line; to_tb_no_ the
-- corp's other receipt (AO) or issue (BO) that took the line
CREATE TABLE IF NOT EXISTS t_csm_tran_aq (
    uid_ bigint NOT NULL AUTO_INCREMENT,
    corp_no_ varchar(10) NOT NULL,
    tb_no_ varchar(20) NOT NULL,
    it_ int NOT NULL,
    tb_date_ date NULL,
    entrust_code_ varchar(10) NOT NULL DEFAULT '',
    part_code_ varchar(30) NOT NULL DEFAULT '',
    desc_ varchar(100) NOT NULL DEFAULT '',
    spec_ varchar(255) NOT NULL DEFAULT '',
    unit_ varchar(10) NOT NULL DEFAULT '',
    num_ decimal(18,4) NOT NULL DEFAULT 0,
    status_ int NOT NULL DEFAULT 0,
    to_tb_no_ varchar(20) NOT NULL DEFAULT '',
    PRIMARY KEY (uid_),
    UNIQUE KEY corp_no_tb_no_it_ (corp_no_, tb_no_, it_)
);

CREATE TABLE IF NOT EXISTS t_csm_tran_bq (
    uid_ bigint NOT NULL AUTO_INCREMENT,
    corp_no_ varchar(10) NOT NULL,
    tb_no_ varchar(20) NOT NULL,
    it_ int NOT NULL,
    tb_date_ date NULL,
    entrust_code_ varchar(10) NOT NULL DEFAULT '',
    part_code_ varchar(30) NOT NULL DEFAULT '',
    desc_ varchar(100) NOT NULL DEFAULT '',
    spec_ varchar(255) NOT NULL DEFAULT '',
    unit_ varchar(10) NOT NULL DEFAULT '',
    num_ decimal(18,4) NOT NULL DEFAULT 0,
    status_ int NOT NULL DEFAULT 0,
    to_tb_no_ varchar(20) NOT NULL DEFAULT '',
    PRIMARY KEY (uid_),
    UNIQUE KEY corp_no_tb_no_it_ (corp_no_, tb_no_, it_)
);

-- stock documents' lines sent to the quality check (IqcCreateTB); Status_ 0 waiting
CREATE TABLE IF NOT EXISTS t_iqc_submission (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    It_ int NOT NULL,
    PartCode_ varchar(30) NOT NULL DEFAULT '',
    Num_ decimal(18,4) NOT NULL DEFAULT 0,
    Status_ int NOT NULL DEFAULT 0,
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_It_ (CorpNo_, TBNo_, It_)
);

-- payables 应付单 (type AP): the supplier ObjCode_; Lock_ set by the ERP
CREATE TABLE IF NOT EXISTS APCashH (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TB_ varchar(10) NOT NULL DEFAULT '',
    TBNo_ varchar(20) NOT NULL,
    TBDate_ date NULL,
    DueDate_ date NULL,
    ObjCode_ varchar(30) NOT NULL DEFAULT '',
    ObjName_ varchar(50) NOT NULL DEFAULT '',
    Subject_ varchar(100) NOT NULL DEFAULT '',
    CostCorpNo_ varchar(10) NOT NULL DEFAULT '',
    SupAccountNo_ varchar(50) NOT NULL DEFAULT '',
    SupAccountBank_ varchar(100) NOT NULL DEFAULT '',
    BankName_ varchar(50) NOT NULL DEFAULT '',
    OriAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    Currency_ varchar(10) NOT NULL DEFAULT 'CNY',
    ExRate_ decimal(18,6) NOT NULL DEFAULT 1,
    ManageNo_ varchar(30) NOT NULL DEFAULT '',
    SalesCode_ varchar(30) NOT NULL DEFAULT '',
    Remark_ varchar(255) NOT NULL DEFAULT '',
    Status_ int NOT NULL DEFAULT 0,
    Lock_ tinyint(1) NOT NULL DEFAULT 0,
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    UpdateUser_ varchar(30) NOT NULL DEFAULT '',
    UpdateDate_ datetime NULL,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_ (CorpNo_, TBNo_)
);

CREATE TABLE IF NOT EXISTS APCashB (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    It_ int NOT NULL,
    Subject_ varchar(100) NOT NULL DEFAULT '',
    Amount_ decimal(18,4) NOT NULL DEFAULT 0,
    SrcNo_ varchar(20) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_It_ (CorpNo_, TBNo_, It_)
);

-- receivables 应收单 (type AR): the customer ObjCode_
CREATE TABLE IF NOT EXISTS ARCashH (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TB_ varchar(10) NOT NULL DEFAULT '',
    TBNo_ varchar(20) NOT NULL,
    TBDate_ date NULL,
    DueDate_ date NULL,
    ObjCode_ varchar(30) NOT NULL DEFAULT '',
    ObjName_ varchar(50) NOT NULL DEFAULT '',
    Subject_ varchar(100) NOT NULL DEFAULT '',
    CostCorpNo_ varchar(10) NOT NULL DEFAULT '',
    BankName_ varchar(50) NOT NULL DEFAULT '',
    OriAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    Currency_ varchar(10) NOT NULL DEFAULT 'CNY',
    ExRate_ decimal(18,6) NOT NULL DEFAULT 1,
    ManageNo_ varchar(30) NOT NULL DEFAULT '',
    SalesCode_ varchar(30) NOT NULL DEFAULT '',
    Remark_ varchar(255) NOT NULL DEFAULT '',
    Status_ int NOT NULL DEFAULT 0,
    Lock_ tinyint(1) NOT NULL DEFAULT 0,
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    UpdateUser_ varchar(30) NOT NULL DEFAULT '',
    UpdateDate_ datetime NULL,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_ (CorpNo_, TBNo_)
);

CREATE TABLE IF NOT EXISTS ARCashB (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    It_ int NOT NULL,
    Subject_ varchar(100) NOT NULL DEFAULT '',
    Amount_ decimal(18,4) NOT NULL DEFAULT 0,
    SrcNo_ varchar(20) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_It_ (CorpNo_, TBNo_, It_)
);

-- expense documents 费用单 (e.g. type RA 借支单): the department or customer DeptCode_, the account AccCode_
CREATE TABLE IF NOT EXISTS APDeptH (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TB_ varchar(10) NOT NULL DEFAULT '',
    TBNo_ varchar(20) NOT NULL,
    TBDate_ date NULL,
    DueDate_ date NULL,
    DeptCode_ varchar(30) NOT NULL DEFAULT '',
    AccCode_ varchar(30) NOT NULL DEFAULT '',
    BankName_ varchar(50) NOT NULL DEFAULT '',
    OriAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    Currency_ varchar(10) NOT NULL DEFAULT 'CNY',
    ExRate_ decimal(18,6) NOT NULL DEFAULT 1,
    ManageNo_ varchar(30) NOT NULL DEFAULT '',
    SalesCode_ varchar(30) NOT NULL DEFAULT '',
    Remark_ varchar(255) NOT NULL DEFAULT '',
    Status_ int NOT NULL DEFAULT 0,
    Lock_ tinyint(1) NOT NULL DEFAULT 0,
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    UpdateUser_ varchar(30) NOT NULL DEFAULT '',
    UpdateDate_ datetime NULL,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_ (CorpNo_, TBNo_)
);

CREATE TABLE IF NOT EXISTS APDeptB (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    It_ int NOT NULL,
    Subject_ varchar(100) NOT NULL DEFAULT '',
    OriAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    Remark_ varchar(255) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_It_ (CorpNo_, TBNo_, It_)
);

-- the corp's currencies and their latest rates; Default_ the corp's own
CREATE TABLE IF NOT EXISTS currencyh (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    Code_ varchar(10) NOT NULL,
    NewRate_ decimal(18,6) NOT NULL DEFAULT 1,
    Default_ tinyint(1) NOT NULL DEFAULT 0,
    Name_ varchar(30) NOT NULL DEFAULT '',
    Decimal_ int NOT NULL DEFAULT 2,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_Code_ (CorpNo_, Code_)
);

-- the cloud warehouse's goods handling quotes 货物处理报价单
CREATE TABLE IF NOT EXISTS goodhandleprice_h (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    TBDate_ date NULL,
    CusCode_ varchar(30) NOT NULL DEFAULT '',
    Remark_ varchar(255) NOT NULL DEFAULT '',
    Status_ int NOT NULL DEFAULT 0,
    PrintTimes_ int NOT NULL DEFAULT 0,
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_ (CorpNo_, TBNo_)
);

CREATE TABLE IF NOT EXISTS goodhandleprice_b (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    It_ int NOT NULL,
    Name_ varchar(100) NOT NULL DEFAULT '',
    Unit_ varchar(10) NOT NULL DEFAULT '',
    Num_ decimal(18,4) NOT NULL DEFAULT 0,
    UP_ decimal(18,4) NOT NULL DEFAULT 0,
    Amount_ decimal(18,4) NOT NULL DEFAULT 0,
    Remark_ varchar(255) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_It_ (CorpNo_, TBNo_, It_)
);

-- products' serial numbers sent by the ERP
CREATE TABLE IF NOT EXISTS partserialnumber (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    PartCode_ varchar(30) NOT NULL,
    SerialNumber_ varchar(60) NOT NULL,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_PartCode_SerialNumber_ (CorpNo_, PartCode_, SerialNumber_)
);

-- stock-up orders 备货单 (TB_ SN) of sales documents (TranB1H.SBNo_), their boxes and the goods scanned into them;
-- ScanStatus_ 0 no stock-up, 1 waiting, 2 stocking, 3 stocked, 4 closed; Status_ -1 void
CREATE TABLE IF NOT EXISTS ScanBCT (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TB_ varchar(10) NOT NULL DEFAULT '',
    TBNo_ varchar(20) NOT NULL,
    TBDate_ date NULL,
    CusCode_ varchar(30) NOT NULL DEFAULT '',
    BCNo_ varchar(255) NOT NULL DEFAULT '',
    ManageNo_ varchar(255) NOT NULL DEFAULT '',
    Logistics_ varchar(255) NOT NULL DEFAULT '',
    FastMail_ varchar(255) NOT NULL DEFAULT '',
    Amount_ decimal(18,4) NOT NULL DEFAULT 0,
    TNum_ int NOT NULL DEFAULT 0,
    ScanStatus_ int NOT NULL DEFAULT 0,
    Status_ int NOT NULL DEFAULT 1,
    Remark_ varchar(255) NOT NULL DEFAULT '',
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    UpdateUser_ varchar(30) NOT NULL DEFAULT '',
    UpdateDate_ datetime NULL,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_ (CorpNo_, TBNo_)
);

CREATE TABLE IF NOT EXISTS ScanBCH (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    SBNo_ varchar(20) NOT NULL,
    BoxNo_ varchar(20) NOT NULL,
    ScanSite_ varchar(10) NOT NULL DEFAULT '',
    ScanUser_ varchar(50) NOT NULL DEFAULT '',
    ScanDate_ datetime NULL,
    Wight_ decimal(18,4) NOT NULL DEFAULT 0,
    WightUser_ varchar(50) NOT NULL DEFAULT '',
    TNum_ decimal(18,4) NOT NULL DEFAULT 0,
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    IsList_ tinyint(1) NOT NULL DEFAULT 0,
    Remark_ varchar(255) NOT NULL DEFAULT '',
    Remark1_ varchar(255) NOT NULL DEFAULT '',
    NetWeight_ decimal(18,4) NOT NULL DEFAULT 0,
    GrossWeight_ decimal(18,4) NOT NULL DEFAULT 0,
    Length_ decimal(18,4) NOT NULL DEFAULT 0,
    Width_ decimal(18,4) NOT NULL DEFAULT 0,
    Height_ decimal(18,4) NOT NULL DEFAULT 0,
    PNum_ decimal(18,4) NOT NULL DEFAULT 0,
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    UpdateUser_ varchar(30) NOT NULL DEFAULT '',
    UpdateDate_ datetime NULL,
    UpdateKey_ varchar(40) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_SBNo_BoxNo_ (CorpNo_, SBNo_, BoxNo_)
);

CREATE TABLE IF NOT EXISTS ScanBCB (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    SBNo_ varchar(20) NOT NULL,
    BoxNo_ varchar(20) NOT NULL,
    It_ int NOT NULL DEFAULT 0,
    PartCode_ varchar(30) NOT NULL DEFAULT '',
    Brand_ varchar(50) NOT NULL DEFAULT '',
    Desc_ varchar(100) NOT NULL DEFAULT '',
    Spec_ varchar(255) NOT NULL DEFAULT '',
    Unit_ varchar(10) NOT NULL DEFAULT '',
    Num_ decimal(18,4) NOT NULL DEFAULT 0,
    CartonNo_ varchar(30) NOT NULL DEFAULT '',
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    Remark_ varchar(255) NOT NULL DEFAULT '',
    UpdateKey_ varchar(40) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    KEY CorpNo_SBNo_BoxNo_ (CorpNo_, SBNo_, BoxNo_)
);

CREATE TABLE IF NOT EXISTS t_serial_scan (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    SerialNumber_ varchar(60) NOT NULL,
    PartCode_ varchar(30) NOT NULL DEFAULT '',
    TBNo_ varchar(20) NOT NULL DEFAULT '',
    It_ int NOT NULL DEFAULT 0,
    BoxNo_ varchar(20) NOT NULL DEFAULT '',
    AppUser_ varchar(30) NOT NULL DEFAULT '',
    AppDate_ datetime NULL,
    PRIMARY KEY (UID_),
    KEY CorpNo_TBNo_ (CorpNo_, TBNo_)
);

-- the stock-up table 商品备货表 of each site (CWGroup_: a group of stockcwlist), counted by SvrTaskPartPackingStock
CREATE TABLE IF NOT EXISTS t_part_way_total (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    CWGroup_ varchar(20) NOT NULL,
    PartCode_ varchar(30) NOT NULL,
    Stock_ decimal(18,4) NOT NULL DEFAULT 0,
    OverseaStock_ decimal(18,4) NOT NULL DEFAULT 0,
    PurNum_ decimal(18,4) NOT NULL DEFAULT 0,
    BoxNum_ decimal(18,4) NOT NULL DEFAULT 0,
    DayTarget_ decimal(18,4) NOT NULL DEFAULT 0,
    DayTarget7_ decimal(18,4) NOT NULL DEFAULT 0,
    DayTarget30_ decimal(18,4) NOT NULL DEFAULT 0,
    ConsignAvaiStock_ decimal(18,4) NOT NULL DEFAULT 0,
    ConsignStock_ decimal(18,4) NOT NULL DEFAULT 0,
    FBASaleDays_ decimal(18,4) NOT NULL DEFAULT 0,
    ConsignSaleDays_ decimal(18,4) NOT NULL DEFAULT 0,
    TSaleDays_ decimal(18,4) NOT NULL DEFAULT 0,
    VirtualWayNum_ decimal(18,4) NOT NULL DEFAULT 0,
    UpdateDate_ date NULL,
    StockLackDate_ date NULL,
    AHDate1_ date NULL,
    WayStock1_ decimal(18,4) NOT NULL DEFAULT 0,
    ArrivalDate1_ date NULL,
    WayStockWarn1_ decimal(18,4) NOT NULL DEFAULT 0,
    AHDate2_ date NULL,
    WayStock2_ decimal(18,4) NOT NULL DEFAULT 0,
    ArrivalDate2_ date NULL,
    WayStockWarn2_ decimal(18,4) NOT NULL DEFAULT 0,
    AHDate3_ date NULL,
    WayStock3_ decimal(18,4) NOT NULL DEFAULT 0,
    ArrivalDate3_ date NULL,
    WayStockWarn3_ decimal(18,4) NOT NULL DEFAULT 0,
    AHDate4_ date NULL,
    WayStock4_ decimal(18,4) NOT NULL DEFAULT 0,
    ArrivalDate4_ date NULL,
    WayStockWarn4_ decimal(18,4) NOT NULL DEFAULT 0,
    AHDate5_ date NULL,
    WayStock5_ decimal(18,4) NOT NULL DEFAULT 0,
    ArrivalDate5_ date NULL,
    WayStockWarn5_ decimal(18,4) NOT NULL DEFAULT 0,
    AHDate6_ date NULL,
    WayStock6_ decimal(18,4) NOT NULL DEFAULT 0,
    ArrivalDate6_ date NULL,
    WayStockWarn6_ decimal(18,4) NOT NULL DEFAULT 0,
    AHDate7_ date NULL,
    WayStock7_ decimal(18,4) NOT NULL DEFAULT 0,
    ArrivalDate7_ date NULL,
    WayStockWarn7_ decimal(18,4) NOT NULL DEFAULT 0,
    AHDate8_ date NULL,
    WayStock8_ decimal(18,4) NOT NULL DEFAULT 0,
    ArrivalDate8_ date NULL,
    WayStockWarn8_ decimal(18,4) NOT NULL DEFAULT 0,
    AHDate9_ date NULL,
    WayStock9_ decimal(18,4) NOT NULL DEFAULT 0,
    ArrivalDate9_ date NULL,
    WayStockWarn9_ decimal(18,4) NOT NULL DEFAULT 0,
    AHDate10_ date NULL,
    WayStock10_ decimal(18,4) NOT NULL DEFAULT 0,
    ArrivalDate10_ date NULL,
    WayStockWarn10_ decimal(18,4) NOT NULL DEFAULT 0,
    AHDate11_ date NULL,
    WayStock11_ decimal(18,4) NOT NULL DEFAULT 0,
    ArrivalDate11_ date NULL,
    WayStockWarn11_ decimal(18,4) NOT NULL DEFAULT 0,
    AHDate12_ date NULL,
    WayStock12_ decimal(18,4) NOT NULL DEFAULT 0,
    ArrivalDate12_ date NULL,
    WayStockWarn12_ decimal(18,4) NOT NULL DEFAULT 0,
    AHDate13_ date NULL,
    WayStock13_ decimal(18,4) NOT NULL DEFAULT 0,
    ArrivalDate13_ date NULL,
    WayStockWarn13_ decimal(18,4) NOT NULL DEFAULT 0,
    AHDate14_ date NULL,
    WayStock14_ decimal(18,4) NOT NULL DEFAULT 0,
    ArrivalDate14_ date NULL,
    WayStockWarn14_ decimal(18,4) NOT NULL DEFAULT 0,
    AHDate15_ date NULL,
    WayStock15_ decimal(18,4) NOT NULL DEFAULT 0,
    ArrivalDate15_ date NULL,
    WayStockWarn15_ decimal(18,4) NOT NULL DEFAULT 0,
    SuggestShipDate1_ date NULL,
    SuggestShipNum1_ decimal(18,4) NOT NULL DEFAULT 0,
    WarnDays1_ int NOT NULL DEFAULT 0,
    SuggestDate1_ date NULL,
    SuggestShipDate2_ date NULL,
    SuggestShipNum2_ decimal(18,4) NOT NULL DEFAULT 0,
    WarnDays2_ int NOT NULL DEFAULT 0,
    SuggestDate2_ date NULL,
    SuggestShipDate3_ date NULL,
    SuggestShipNum3_ decimal(18,4) NOT NULL DEFAULT 0,
    WarnDays3_ int NOT NULL DEFAULT 0,
    SuggestDate3_ date NULL,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_CWGroup_PartCode_ (CorpNo_, CWGroup_, PartCode_)
);

-- the products' available stock at the shops' overseas warehouses, and their sales a day targeted per site
CREATE TABLE IF NOT EXISTS t_part_way_stock (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    CusCode_ varchar(30) NOT NULL DEFAULT '',
    PartCode_ varchar(30) NOT NULL,
    CWCode_ varchar(30) NOT NULL,
    Stock_ decimal(18,4) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    KEY CorpNo_PartCode_ (CorpNo_, PartCode_)
);

CREATE TABLE IF NOT EXISTS t_part_day_target (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    PartCode_ varchar(30) NOT NULL,
    CWGroup_ varchar(20) NOT NULL,
    DayTarget_ decimal(18,4) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_PartCode_CWGroup_ (CorpNo_, PartCode_, CWGroup_)
);


CREATE TABLE IF NOT EXISTS t_sup_price (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    SupCode_ varchar(30) NOT NULL,
    PartCode_ varchar(30) NOT NULL,
    Currency_ varchar(10) NOT NULL DEFAULT 'CNY',
    MinNum_ decimal(18,4) NOT NULL DEFAULT 0,
    OriUP_ decimal(18,4) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    KEY CorpNo_SupCode_PartCode_ (CorpNo_, SupCode_, PartCode_)
);

-- SQL Server's Len() as the code writes it
CREATE FUNCTION IF NOT EXISTS Len(s text) RETURNS int DETERMINISTIC RETURN char_length(s);

-- stock held by departments (in making) per month and product
CREATE TABLE IF NOT EXISTS DeptStock (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    YM_ int NOT NULL,
    PartCode_ varchar(30) NOT NULL,
    DeptCode_ varchar(30) NOT NULL,
    Init_ decimal(18,4) NOT NULL DEFAULT 0,
    InNum_ decimal(18,4) NOT NULL DEFAULT 0,
    OutNum_ decimal(18,4) NOT NULL DEFAULT 0,
    SrcapNum_ decimal(18,4) NOT NULL DEFAULT 0,
    Stock_ decimal(18,4) NOT NULL DEFAULT 0,
    UpdateDate_ datetime NULL,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_YM_PartCode_DeptCode_ (CorpNo_, YM_, PartCode_, DeptCode_)
);

-- the cloud warehouses' tasks still to be done per product and warehouse
CREATE TABLE IF NOT EXISTS t_csm_task_detail (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    corp_no_ varchar(10) NOT NULL,
    part_code_ varchar(30) NOT NULL,
    cw_code_ varchar(30) NOT NULL DEFAULT '',
    in_num_ decimal(18,4) NOT NULL DEFAULT 0,
    out_num_ decimal(18,4) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY corp_no_part_code_cw_code_ (corp_no_, part_code_, cw_code_)
);

-- online purchase orders (the count of today's shows on the stock module's page)
CREATE TABLE IF NOT EXISTS TranDEH (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    TBDate_ date NULL,
    Status_ int NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_TBNo_ (CorpNo_, TBNo_)
);
