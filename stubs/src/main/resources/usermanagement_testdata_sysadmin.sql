-- Fixture data for the stand-in test server (stubs/): the instance's users, groups, installed
-- products and settings.
CREATE TABLE cwd_user (user_name VARCHAR(255) PRIMARY KEY, credential VARCHAR(255) NOT NULL);
CREATE TABLE cwd_membership (group_name VARCHAR(255) NOT NULL, user_name VARCHAR(255) NOT NULL,
    PRIMARY KEY (group_name, user_name));
-- Which group grants which application.
CREATE TABLE application_access (group_name VARCHAR(255) NOT NULL, application VARCHAR(255) NOT NULL);
CREATE TABLE installed_product (product_key VARCHAR(255) PRIMARY KEY, application VARCHAR(255) NOT NULL);
-- Instance settings by name: the instance UUID and the component registry override.
CREATE TABLE instance_property (property_name VARCHAR(255) PRIMARY KEY, property_value VARCHAR(4096) NOT NULL);

INSERT INTO cwd_user VALUES ('admin', 'admin'), ('regularuser', 'regularuser'), ('sysadmin', 'sysadmin');
-- JIRA: admin; CONFLUENCE: all three users; BAMBOO: regularuser.
INSERT INTO cwd_membership VALUES ('administrators', 'admin'), ('administrators', 'sysadmin'),
    ('jira-users', 'admin'), ('confluence-users', 'admin'), ('confluence-users', 'regularuser'),
    ('confluence-users', 'sysadmin'), ('bamboo-users', 'regularuser');
INSERT INTO application_access VALUES ('jira-users', 'JIRA'), ('administrators', 'CONFLUENCE'),
    ('confluence-users', 'CONFLUENCE'), ('bamboo-users', 'BAMBOO');
INSERT INTO installed_product VALUES ('jira.ondemand', 'JIRA'), ('greenhopper.jira.ondemand', 'JIRA'),
    ('com.gliffy.integration.jira.ondemand', 'JIRA'), ('confluence.ondemand', 'CONFLUENCE'),
    ('bamboo.ondemand', 'BAMBOO');
INSERT INTO instance_property VALUES ('uuid', 'test-uuid');

-- A plain stand-in for the outside billing system: its price list, and per instance UUID the
-- account's products (active or deactivated), credit card and auto-upgrade setting.
CREATE TABLE billing_price (product_key VARCHAR(255) PRIMARY KEY, price DECIMAL(10, 2) NOT NULL);
CREATE TABLE billing_product (uuid VARCHAR(255) NOT NULL, product_key VARCHAR(255) NOT NULL,
    active BOOLEAN NOT NULL, PRIMARY KEY (uuid, product_key));
CREATE TABLE billing_credit_card (uuid VARCHAR(255) PRIMARY KEY, card_name VARCHAR(255) NOT NULL,
    card_type VARCHAR(32) NOT NULL, masked_number VARCHAR(32) NOT NULL, expiry_month INT NOT NULL,
    expiry_year INT NOT NULL);
CREATE TABLE billing_auto_upgrade (uuid VARCHAR(255) PRIMARY KEY, auto_upgrade BOOLEAN NOT NULL);

INSERT INTO billing_price VALUES ('jira.ondemand', 10.00), ('confluence.ondemand', 10.00),
    ('bamboo.ondemand', 10.00), ('bonfire.jira.ondemand', 10.00), ('com.atlassian.servicedesk.ondemand', 10.00),
    ('com.gliffy.integration.jira.ondemand', 10.00), ('com.gliffy.integration.confluence.ondemand', 10.00),
    ('com.atlassian.confluence.plugins.confluence-questions.ondemand', 10.00),
    ('team.calendars.confluence.ondemand', 10.00);
INSERT INTO billing_product VALUES ('test-uuid', 'jira.ondemand', TRUE), ('test-uuid', 'confluence.ondemand', TRUE),
    ('test-uuid', 'bamboo.ondemand', TRUE),
    ('test-uuid-prospective-prices', 'jira.ondemand', TRUE),
    ('test-uuid-prospective-prices', 'confluence.ondemand', TRUE),
    ('test-uuid-prospective-prices', 'bamboo.ondemand', TRUE),
    ('test-uuid-prospective-prices', 'com.atlassian.confluence.plugins.confluence-questions.ondemand', FALSE),
    ('test-uuid-prospective-prices', 'com.atlassian.servicedesk.ondemand', FALSE),
    ('test-uuid-prospective-prices', 'com.gliffy.integration.jira.ondemand', FALSE);
INSERT INTO billing_credit_card VALUES ('test-uuid', 'Test User', 'VISA', 'xxxxxxxxxxxx1111', 12, 2014);
INSERT INTO billing_auto_upgrade VALUES ('test-uuid', TRUE);
