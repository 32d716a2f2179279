-- account A: scene 1 is TCC (type 0), scene 2 saga (type 1)
insert into t_cbs_dtx_transaction values (101, 4, 1, 0, current_timestamp), (102, 4, 1, 0, current_timestamp),
    (103, 5, 1, 0, current_timestamp), (104, 1, 2, 1, current_timestamp), (105, 4, 2, 1, current_timestamp),
    (106, 5, 2, 1, current_timestamp);
insert into t_cbs_dtx_retry_stat values (102, 3), (105, 2);
insert into t_cbs_dtx_logs values (1, 102, 'commit', 'auto', -1, 'b1', 'timeout', 't1', current_timestamp, current_timestamp),
    (2, 104, 'try', 'normal', 1, 'b2', 'ok', 't2', current_timestamp - 1, current_timestamp - 1),
    (3, 104, 'confirm', 'normal', 0, 'b2', 'failed', 't2', current_timestamp, current_timestamp),
    (4, 105, 'confirm', 'manual', 0, 'b3', 'failed', 't3', current_timestamp, current_timestamp);
insert into t_cbs_dtx_branch values ('b2', 'kd.bos.test.PayBranch');
insert into t_cbs_dtx_branch_scenes values (2, 'Pay branch');
insert into t_cbs_dtx_archive values (current_date - 1, 1, 10, 8, 1, 1, 1, 0, 0), (current_date - 2, 2, 5, 3, 2, 0, 0, 1, 1);
insert into t_cbs_dtx_not_repair values (104, current_date - 1);
insert into t_cbs_dtx_locked_business values (1, 104, 'bd_material', 'M001', current_timestamp), (2, 104, 'bd_customer', 'C001', current_timestamp);
insert into t_cbs_dtx_method_params values (104, 'b2', 'kd.bos.test.PayBranch.confirm', '[1001,"CNY"]', current_timestamp);
