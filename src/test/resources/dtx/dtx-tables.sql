-- DTX tables of an account's "sys" DB, as the platform's DTX service keeps them (test copy)
create table t_cbs_dtx_transaction (fxid bigint primary key, fstatus int, fscenes_tx_id bigint, ftx_type int, fcreate_time timestamp);
create table t_cbs_dtx_logs (fid bigint primary key, fxid bigint, faction_type varchar(50), ftrigger_type varchar(50), fresult int,
    fbranch_id varchar(50), fremark varchar(500), ftraceid varchar(50), fcreate_time timestamp, fupdate_time timestamp);
create table t_cbs_dtx_tx_scenes (fid bigint primary key, fcode varchar(100), fname varchar(200));
create table t_cbs_dtx_tx_scenes_l (fpkid varchar(36) primary key, fid bigint, flocaleid varchar(10), fname varchar(200));
create table t_cbs_dtx_branch (fbranch_id varchar(50) primary key, fresource varchar(200));
create table t_cbs_dtx_branch_scenes (fid bigint primary key, fname varchar(200));
create table t_cbs_dtx_retry_stat (fxid bigint, ftrigger_type int);
create table t_cbs_dtx_archive (farchive_date date, fscenes_tx_id bigint, ftotal int, fsuccess int, fexception int, frollback int,
    fauto_repair int, fmanual_repair int, fnot_repair int);
create table t_cbs_dtx_not_repair (fxid bigint, farchive_date date);
create table t_cbs_dtx_locked_business (fid bigint primary key, fxid bigint, fentity_number varchar(100), fbusiness_id varchar(100), fcreate_time timestamp);
create table t_cbs_dtx_method_params (fxid bigint, fbranch_id varchar(50), fmethod varchar(200), fparams varchar(4000), fcreate_time timestamp);
insert into t_cbs_dtx_tx_scenes values (1, 'order_stock', 'Order and stock'), (2, 'pay_voucher', 'Payment voucher');
