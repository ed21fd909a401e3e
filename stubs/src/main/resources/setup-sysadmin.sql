-- Runs after usermanagement_testdata_sysadmin.sql: makes sysadmin a system administrator.
INSERT INTO cwd_membership VALUES ('system-administrators', 'sysadmin');
