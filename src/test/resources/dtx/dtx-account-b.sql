-- account B: two TCC transactions of scene 1, one failed and not repaired
insert into t_cbs_dtx_transaction values (201, 4, 1, 0, current_timestamp), (202, 1, 1, 0, current_timestamp);
insert into t_cbs_dtx_logs values (11, 202, 'try', 'normal', -1, 'b9', 'error', 't9', current_timestamp, current_timestamp);
insert into t_cbs_dtx_archive values (current_date - 1, 1, 4, 4, 0, 0, 0, 0, 0);
