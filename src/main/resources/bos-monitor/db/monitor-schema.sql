-- t_monitor_* tables of the monitor DB (H2 / PostgreSQL), run by TableInit.initMonitorTable at every start and DB config save.
-- Every statement must be safe to run again (if not exists). Each area appends its tables below, one block per area.

-- core: roles, users, op log, governance config, unified config
create table if not exists t_monitor_role (
    fid varchar(36) primary key,
    frolename varchar(100),
    froleresource varchar(20000),
    froledescription varchar(500)
);

create table if not exists t_monitor_user (
    fid varchar(36) primary key,
    fusername varchar(100),
    fuserpassword varchar(500),
    fuserrole varchar(100),
    fuserdescription varchar(500),
    fexpiredate varchar(20),
    fusersource varchar(100)
);

create table if not exists t_monitor_oplog (
    fid bigint primary key,
    fusername varchar(100),
    foptime timestamp,
    fclientip varchar(64),
    foptype varchar(20),
    fopobj varchar(200),
    fdescription varchar(4000)
);

create table if not exists t_monitor_govern_config (
    fid bigint primary key,
    fclustername varchar(100),
    fgovkey varchar(200),
    fgovvalue varchar(4000),
    fupdatetime timestamp
);

create table if not exists t_monitor_unified_config (
    fid varchar(36) primary key,
    fclustername varchar(100),
    fkey varchar(200),
    fvalue varchar(4000),
    fmodule varchar(20),
    fversion int,
    fisshow int,
    fdescription varchar(500),
    fupdatetime timestamp,
    constraint uk_monitor_unified_config unique (fclustername, fkey)
);

-- logs: log-level rules (columns in the order of LogRuleConfigDbHelper's positional insert)
create table if not exists t_monitor_log_rule_config (
    fid varchar(36) primary key,
    fclustername varchar(100),
    frulename varchar(200),
    frulevalue varchar(4000),
    fenablestatus varchar(20),
    fexecutestatus varchar(20),
    fupdateuser varchar(100),
    fupdatetime timestamp,
    fcreatetime timestamp
);

-- dtx area: multi-tenant resource isolation (columns in the order of TenantConfigMonitorDao's positional inserts), rate-limiter scenes
create table if not exists t_monitor_multitenant_tc (
    fid bigint primary key,
    fresourcename varchar(100),
    faccountid varchar(64),
    fweight int,
    fpriority int,
    fmaxqueuesize int
);

create table if not exists t_monitor_multitenant_twp (
    fid bigint primary key,
    faccountid varchar(64),
    fweight int,
    fpriority int
);

create table if not exists t_monitor_multitenant_rqc (
    fid bigint primary key,
    fresourcename varchar(100),
    fmaxqueuesize int,
    fminproportion int
);

create table if not exists t_monitor_ratelimiter_scene (
    fid bigint primary key,
    fscene_name varchar(200),
    fscene_code varchar(200),
    fscene_type varchar(2),
    flimit_type varchar(2),
    frange varchar(2),
    ftenant_isolation char(1),
    fconcurrency bigint not null,
    flock_timeout bigint not null,
    ftimeout_kill_sql char(1),
    fsingle_user_limit_1 char(1),
    fslow_time bigint not null,
    fduplicate_window_time bigint not null,
    flimit_enable char(1),
    fcreated timestamp,
    fupdated timestamp
);

-- dashboard: dashboards, widgets, relations (classic and CosmicEye); alarm: rules and records
create table if not exists t_monitor_dashboard (fid varchar(64) primary key, ftitle varchar(255), fbgimg varchar(1000), fhome char(1), flayout varchar(65535), fwidgets varchar(4000), fremark varchar(1000), fcreated timestamp, fupdated timestamp, fstyle varchar(4000));
create table if not exists t_monitor_cosmiceye_dashboard (fid varchar(64) primary key, ftitle varchar(255), flevel varchar(50), fhome char(1), flayout varchar(65535), fremark varchar(1000), fstyle varchar(4000), fcreated timestamp, fupdated timestamp);
create table if not exists t_monitor_dashboard_relation (fid varchar(64) primary key, fowner varchar(255), fdashboard varchar(64), fsort int);
create table if not exists t_monitor_cosmiceye_relation (fid varchar(64) primary key, fowner varchar(255), fdashboard varchar(64), fsort int);
create table if not exists t_monitor_widgets (fid varchar(64) primary key, ftitle varchar(255), ftips varchar(1000), fmetrics varchar(4000), fparams varchar(65535), fused char(1), fchartname varchar(255), fcharttype varchar(100), fcreated timestamp, fupdated timestamp);
create table if not exists t_monitor_cosmiceye_widgets (fid varchar(64) primary key, ftitle varchar(255), fmetrics varchar(65535), fused char(1), fchartname varchar(255), fcharttype varchar(100), fvaluetype varchar(50), fcreated timestamp, fupdated timestamp);
create table if not exists t_monitor_alarm_config (fid bigint primary key, fname varchar(255), fdes varchar(1000), fenableaction char(1), fisaddmetrics char(1), fmetrics varchar(65535), factions varchar(65535), fupdateuser varchar(255), fupdatetime timestamp, fextjson varchar(4000));
create table if not exists t_monitor_alarm_record (fid bigint primary key, fappname varchar(255), fip varchar(255), falarmid bigint, falarmname varchar(255), flevel varchar(50), fmetricname varchar(255), fstate varchar(50), falarmmsg varchar(4000), fstarttime timestamp, flasttime timestamp, ftotalnumber int, fduration int, frestoretime timestamp, fextjson varchar(4000));

-- gov: RPC timeouts, armor rules, API metadata (rows of the platform's API reporter), monitored DBs, illegal file paths (columns in the order of IllegalPathDbHelper's positional insert)
create table if not exists t_monitor_rpc_config (fid bigint primary key, fclustername varchar(100), fappid varchar(100), fapiname varchar(500), ftimeout bigint, fupdatetime timestamp);
create table if not exists t_monitor_armor_rule (fid varchar(36) primary key, fclustername varchar(100), ftype varchar(20), fresource varchar(500), frule varchar(4000), fupdatetime timestamp);
create table if not exists t_monitor_api_metadata (fid bigint primary key, fclustername varchar(100), fapiname varchar(500), ftype varchar(50), fappid varchar(100), fdesc varchar(1000), fupdatetime timestamp);
create table if not exists t_monitor_dbmonitor (fid bigint primary key, fclustername varchar(100), ftype varchar(50), faddress varchar(200), faccount varchar(100), fpsd varchar(500), fjdbcdriver varchar(200), fsysdbname varchar(100), fupdatetime timestamp);
create table if not exists t_monitor_illegalfilepath (fid bigint primary key, fpath varchar(2000), ftenantid varchar(100), faccountid varchar(100), flastaccesstime timestamp, fmsg varchar(1000));

-- app health: health indicators (metric of the <cluster>-metrics-* ES index, threshold), seeded by HealthIndicatorConfigHelper.initIndicatorConfigs
create table if not exists t_monitor_health_indicator (fid varchar(64) primary key, fmetric varchar(255) unique, fthreshold decimal(19,4), fenable char(1), fupdatetime timestamp);

-- flame graphs: profiling tasks with their html (FlameGraphHandler), and the flame graph config (FlameConfigHandler)
create table if not exists t_monitor_flamegraph (fid bigint primary key, fevent varchar(50), fappname varchar(255), finstanceid varchar(255), fflamegraphid varchar(64), fremark varchar(255), fcreatoruser varchar(255), ftaskstatus varchar(50), fsampletimeseconds int, fcreatetime timestamp, fupdatetime timestamp, ferrormsg varchar(4000), ffilesource varchar(1048576));
create table if not exists t_monitor_flameconfig (fid bigint primary key, fmaxstoredays int, fmaxSampleTimeSeconds int, fcreatoruser varchar(255), fcreatetime timestamp, fupdateuser varchar(255), fupdatetime timestamp);
