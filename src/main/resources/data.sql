-- Rows needed to run for the settings' corp 000000 and user admin.
INSERT IGNORE INTO ourinfo (CorpNo_, ShortName_, Name_, CsmVerify_) VALUES ('000000', 'Demo', 'Demo Trading Co.', 0);
INSERT IGNORE INTO userinfo (Code_, CorpNo_, Name_, PriceControl_) VALUES ('admin', '000000', 'Administrator', 0);
INSERT IGNORE INTO vineoptions (CorpNo_, Code_, Name_, Value_) VALUES ('000000', 'EnableWHManage', '启用多仓别管理', 'on');
INSERT IGNORE INTO vineoptions (CorpNo_, Code_, Name_, Value_) VALUES ('000000', 'AccInitYearMonth', '期初开账年月', '202401');
