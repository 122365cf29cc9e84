-- Metadata-database schema, plain MySQL dialect (also runs on MariaDB 10.11): the tables and columns the service uses, idempotent for every start.

CREATE TABLE IF NOT EXISTS dg_ai_workbench_session (
  session_id VARCHAR(36) NOT NULL,
  actor_id BIGINT NOT NULL,
  department_id BIGINT NOT NULL,
  title VARCHAR(255),
  state_json JSON,
  version BIGINT NOT NULL DEFAULT 0,
  create_dept BIGINT,
  create_by BIGINT,
  update_by BIGINT,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  del_flag CHAR(1) NOT NULL DEFAULT '0',
  PRIMARY KEY (session_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dg_ai_business_draft (
  draft_id VARCHAR(36) NOT NULL,
  session_id VARCHAR(36),
  actor_id BIGINT NOT NULL,
  department_id BIGINT NOT NULL,
  state_json JSON,
  version BIGINT NOT NULL DEFAULT 0,
  create_dept BIGINT,
  create_by BIGINT,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  update_by BIGINT,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  del_flag CHAR(1) NOT NULL DEFAULT '0',
  PRIMARY KEY (draft_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dg_ai_suggestion_batch (
  batch_id VARCHAR(36) NOT NULL,
  session_id VARCHAR(36),
  actor_id BIGINT NOT NULL,
  department_id BIGINT NOT NULL,
  state_json JSON,
  version BIGINT NOT NULL DEFAULT 0,
  create_dept BIGINT,
  create_by BIGINT,
  update_by BIGINT,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  del_flag CHAR(1) NOT NULL DEFAULT '0',
  PRIMARY KEY (batch_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dg_ai_task_plan (
  plan_id VARCHAR(36) NOT NULL,
  session_id VARCHAR(36),
  actor_id BIGINT NOT NULL,
  department_id BIGINT NOT NULL,
  state_json JSON,
  version BIGINT NOT NULL DEFAULT 0,
  create_dept BIGINT,
  create_by BIGINT,
  update_by BIGINT,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  del_flag CHAR(1) NOT NULL DEFAULT '0',
  PRIMARY KEY (plan_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dg_ai_task_plan_request (
  actor_id BIGINT NOT NULL,
  department_id BIGINT NOT NULL,
  request_key VARCHAR(100) NOT NULL,
  request_hash CHAR(64),
  plan_id VARCHAR(36),
  response_json JSON,
  create_dept BIGINT,
  create_by BIGINT,
  update_by BIGINT,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (actor_id, department_id, request_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dg_ai_workbench_memory (
  memory_id VARCHAR(36) NOT NULL,
  actor_id BIGINT NOT NULL,
  department_id BIGINT NOT NULL,
  category VARCHAR(32),
  title VARCHAR(255),
  content VARCHAR(1000),
  version BIGINT NOT NULL DEFAULT 0,
  update_time DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
  deleted TINYINT NOT NULL DEFAULT 0,
  PRIMARY KEY (actor_id, department_id, memory_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dg_ai_workbench_memory_settings (
  actor_id BIGINT NOT NULL,
  department_id BIGINT NOT NULL,
  enabled TINYINT(1) NOT NULL DEFAULT 0,
  version BIGINT NOT NULL DEFAULT 0,
  update_time DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
  PRIMARY KEY (actor_id, department_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dg_ai_workbench_memory_request (
  actor_id BIGINT NOT NULL,
  department_id BIGINT NOT NULL,
  request_id VARCHAR(36) NOT NULL,
  request_sha256 CHAR(64),
  PRIMARY KEY (actor_id, department_id, request_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dg_ai_provider_config (
  provider_id BIGINT NOT NULL,
  singleton_key VARCHAR(16) NOT NULL,
  enabled_flag TINYINT(1) NOT NULL DEFAULT 0,
  provider_type VARCHAR(64),
  model_name VARCHAR(255),
  endpoint_url VARCHAR(512),
  secret_binding_id BIGINT,
  timeout_seconds INT,
  provider_status VARCHAR(32),
  create_by BIGINT,
  update_by BIGINT,
  version BIGINT NOT NULL DEFAULT 0,
  del_flag CHAR(1) NOT NULL DEFAULT '0',
  PRIMARY KEY (provider_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dg_secret_binding (
  binding_id BIGINT NOT NULL,
  owner_object_type VARCHAR(64) NOT NULL,
  owner_object_id BIGINT NOT NULL,
  secret_ref VARCHAR(1024),
  secret_ref_fingerprint CHAR(64),
  secret_version VARCHAR(64),
  binding_status VARCHAR(16),
  create_dept BIGINT,
  create_by BIGINT,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  update_by BIGINT,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  del_flag CHAR(1) NOT NULL DEFAULT '0',
  version BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (binding_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dg_assistant_schedule (
  schedule_id VARCHAR(36) NOT NULL,
  plan_name VARCHAR(255),
  owner_id BIGINT NOT NULL,
  department_id BIGINT NOT NULL,
  plan_json JSON,
  status VARCHAR(32),
  next_run_at DATETIME(3),
  reserved_tokens BIGINT NOT NULL DEFAULT 0,
  run_count INT NOT NULL DEFAULT 0,
  pause_reason VARCHAR(64),
  version BIGINT NOT NULL DEFAULT 0,
  create_dept BIGINT,
  create_by BIGINT,
  update_by BIGINT,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  del_flag CHAR(1) NOT NULL DEFAULT '0',
  PRIMARY KEY (schedule_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dg_assistant_schedule_request (
  actor_id BIGINT NOT NULL,
  department_id BIGINT NOT NULL,
  request_key VARCHAR(100) NOT NULL,
  request_hash CHAR(64),
  schedule_id VARCHAR(36),
  response_json JSON,
  create_dept BIGINT,
  create_by BIGINT,
  update_by BIGINT,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  version BIGINT NOT NULL DEFAULT 0,
  del_flag CHAR(1) NOT NULL DEFAULT '0',
  PRIMARY KEY (actor_id, department_id, request_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dg_assistant_schedule_run (
  run_id VARCHAR(36) NOT NULL,
  schedule_id VARCHAR(36) NOT NULL,
  trigger_key VARCHAR(128) NOT NULL,
  owner_id BIGINT NOT NULL,
  department_id BIGINT NOT NULL,
  plan_json JSON,
  state VARCHAR(32),
  scheduled_at DATETIME(3),
  started_at DATETIME(3),
  deadline_at DATETIME(3),
  finished_at DATETIME(3),
  code VARCHAR(64),
  title VARCHAR(500),
  summary_text MEDIUMTEXT,
  model_name VARCHAR(255),
  model_usage_json JSON,
  input_snapshots_json JSON,
  reserved_tokens BIGINT NOT NULL DEFAULT 0,
  unread TINYINT(1) NOT NULL DEFAULT 0,
  create_dept BIGINT,
  create_by BIGINT,
  update_by BIGINT,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  version BIGINT NOT NULL DEFAULT 0,
  del_flag CHAR(1) NOT NULL DEFAULT '0',
  PRIMARY KEY (run_id),
  UNIQUE KEY uk_dg_assistant_schedule_run_trigger (schedule_id, trigger_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dg_assistant_schedule_mutex (
  mutex_id INT NOT NULL,
  PRIMARY KEY (mutex_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

INSERT IGNORE INTO dg_assistant_schedule_mutex (mutex_id) VALUES (1);

CREATE TABLE IF NOT EXISTS dg_alert_external_delivery (
  org_id BIGINT NOT NULL,
  actor_id BIGINT NOT NULL,
  request_key VARCHAR(64) NOT NULL,
  event_id BIGINT,
  event_version BIGINT,
  command_sha256 CHAR(64),
  channel_id VARCHAR(64),
  channel_label VARCHAR(128),
  target_key VARCHAR(64),
  target_label VARCHAR(128),
  delivery_state VARCHAR(32),
  safe_code VARCHAR(64),
  started_at DATETIME(3),
  completed_at DATETIME(3),
  create_dept BIGINT,
  create_by BIGINT,
  update_by BIGINT,
  update_time DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
  version BIGINT NOT NULL DEFAULT 0,
  del_flag CHAR(1) NOT NULL DEFAULT '0',
  PRIMARY KEY (org_id, actor_id, request_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dg_reporting_config (
  config_id VARCHAR(36) NOT NULL,
  organization_id BIGINT NOT NULL,
  config_kind VARCHAR(32),
  config_code VARCHAR(64),
  config_name VARCHAR(255),
  parent_id VARCHAR(36),
  root_id VARCHAR(36),
  enabled TINYINT(1) NOT NULL DEFAULT 0,
  state_json JSON,
  credential_ref VARCHAR(1024),
  version BIGINT NOT NULL DEFAULT 0,
  command_sha256 CHAR(64),
  create_dept BIGINT,
  create_by BIGINT,
  update_by BIGINT,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (config_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dg_reporting_audit (
  audit_id VARCHAR(36) NOT NULL,
  organization_id BIGINT NOT NULL,
  object_id VARCHAR(36),
  action_name VARCHAR(64),
  actor_id BIGINT,
  object_version BIGINT,
  reason VARCHAR(1000),
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (audit_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dg_reporting_standard (
  standard_id VARCHAR(36) NOT NULL,
  organization_id BIGINT NOT NULL,
  standard_code VARCHAR(128),
  standard_name VARCHAR(255),
  version_label VARCHAR(64),
  standard_status VARCHAR(16),
  definition_json JSON,
  version BIGINT NOT NULL DEFAULT 0,
  command_sha256 CHAR(64),
  difference_confirmation VARCHAR(1000),
  create_by BIGINT,
  update_by BIGINT,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (standard_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dg_reporting_template (
  template_id VARCHAR(36) NOT NULL,
  organization_id BIGINT NOT NULL,
  file_sha256 CHAR(64) NOT NULL,
  record_element VARCHAR(128) NOT NULL,
  fields_json JSON,
  create_by BIGINT,
  PRIMARY KEY (template_id),
  UNIQUE KEY uk_dg_reporting_template_file (organization_id, file_sha256, record_element)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dg_hive_masking_execution_receipt (
  request_id CHAR(32) NOT NULL,
  request_sha256 CHAR(64),
  actor_id BIGINT NOT NULL,
  org_id BIGINT NOT NULL,
  output_table_file_id BIGINT,
  snapshot_id BIGINT,
  snapshot_sha256 CHAR(64),
  result_json JSON,
  settled TINYINT(1) NOT NULL DEFAULT 0,
  create_dept BIGINT,
  create_by BIGINT,
  update_by BIGINT,
  update_time DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  version BIGINT NOT NULL DEFAULT 0,
  del_flag CHAR(1) NOT NULL DEFAULT '0',
  PRIMARY KEY (request_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dg_collection_node (
  node_id BIGINT NOT NULL,
  node_name VARCHAR(128) NOT NULL,
  cluster_code VARCHAR(64),
  entry_url VARCHAR(512) NOT NULL,
  declared_role VARCHAR(32),
  service_principal VARCHAR(128),
  secret_ref VARCHAR(1024),
  org_scope_id BIGINT NOT NULL,
  project_scope VARCHAR(32),
  labels_json JSON,
  description VARCHAR(500),
  platform_status VARCHAR(16),
  observation_status VARCHAR(32),
  observation_stale CHAR(1) NOT NULL DEFAULT '1',
  refresh_in_progress CHAR(1) NOT NULL DEFAULT '0',
  last_observation_id BIGINT,
  last_success_observation_id BIGINT,
  last_observed_at DATETIME(6),
  last_successful_at DATETIME(6),
  last_request_id VARCHAR(36),
  create_dept BIGINT,
  create_by BIGINT,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  update_by BIGINT,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  del_flag CHAR(1) NOT NULL DEFAULT '0',
  version BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (node_id),
  UNIQUE KEY uk_dg_collection_node_name (node_name),
  UNIQUE KEY uk_dg_collection_node_entry (entry_url)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dg_collection_node_observation (
  observation_id BIGINT NOT NULL,
  node_id BIGINT NOT NULL,
  request_id VARCHAR(36),
  actor_id BIGINT,
  observation_status VARCHAR(32),
  verified_response CHAR(1) NOT NULL DEFAULT '0',
  source_endpoint VARCHAR(1024),
  project_version VARCHAR(128),
  git_commit_abbrev VARCHAR(64),
  total_slot BIGINT,
  unassigned_slot BIGINT,
  running_jobs BIGINT,
  finished_jobs BIGINT,
  failed_jobs BIGINT,
  pending_jobs BIGINT,
  cancelled_jobs BIGINT,
  workers BIGINT,
  error_code VARCHAR(64),
  error_summary VARCHAR(512),
  observed_at DATETIME(6),
  completed_at DATETIME(6),
  create_by BIGINT,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  update_by BIGINT,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  del_flag CHAR(1) NOT NULL DEFAULT '0',
  version BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (observation_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dg_collection_node_capability (
  capability_id BIGINT NOT NULL,
  node_id BIGINT NOT NULL,
  observation_id BIGINT,
  capability_key VARCHAR(64) NOT NULL,
  connector_type VARCHAR(64),
  direction VARCHAR(16),
  run_mode VARCHAR(16),
  capability_status VARCHAR(16),
  stale CHAR(1) NOT NULL DEFAULT '1',
  observed_at DATETIME(6),
  create_by BIGINT,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  update_by BIGINT,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  del_flag CHAR(1) NOT NULL DEFAULT '0',
  version BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (capability_id),
  UNIQUE KEY uk_dg_collection_node_capability (node_id, capability_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dg_collection_node_authorization (
  authorization_id BIGINT NOT NULL,
  node_id BIGINT NOT NULL,
  role_id BIGINT NOT NULL,
  role_name_snapshot VARCHAR(255),
  org_scope_id BIGINT NOT NULL,
  project_scope VARCHAR(32) NOT NULL,
  capability_key VARCHAR(64) NOT NULL,
  actions_csv VARCHAR(255),
  authorization_status VARCHAR(16),
  create_by BIGINT,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  update_by BIGINT,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  del_flag CHAR(1) NOT NULL DEFAULT '0',
  version BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (authorization_id),
  UNIQUE KEY uk_dg_collection_node_authorization (node_id, role_id, org_scope_id, project_scope, capability_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dg_collection_node_request (
  request_record_id BIGINT NOT NULL,
  request_id VARCHAR(36),
  actor_id BIGINT NOT NULL,
  request_method VARCHAR(16) NOT NULL,
  request_path VARCHAR(255) NOT NULL,
  idempotency_key VARCHAR(128) NOT NULL,
  payload_sha256 CHAR(64),
  operation_type VARCHAR(32),
  operation_status VARCHAR(16),
  result_node_id BIGINT,
  result_observation_id BIGINT,
  result_authorization_id BIGINT,
  create_by BIGINT,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  update_by BIGINT,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  del_flag CHAR(1) NOT NULL DEFAULT '0',
  version BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (request_record_id),
  UNIQUE KEY uk_dg_collection_node_request (actor_id, request_method, request_path, idempotency_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dg_golden_stage (
  stage_id BIGINT NOT NULL,
  run_id BIGINT NOT NULL,
  batch_no VARCHAR(64),
  request_id VARCHAR(64),
  payload_sha256 CHAR(64),
  stage_name VARCHAR(32) NOT NULL,
  stage_status VARCHAR(16),
  attempt_no INT NOT NULL DEFAULT 0,
  fail_once CHAR(1) NOT NULL DEFAULT '0',
  started_at DATETIME(6),
  completed_at DATETIME(6),
  last_error_code VARCHAR(64),
  last_error_summary VARCHAR(512),
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  del_flag CHAR(1) NOT NULL DEFAULT '0',
  version BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (stage_id),
  UNIQUE KEY uk_dg_golden_stage_run (run_id, stage_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dg_external_mapping (
  mapping_id BIGINT NOT NULL,
  owner_object_type VARCHAR(32),
  owner_object_id BIGINT,
  external_component VARCHAR(32),
  external_object_type VARCHAR(64),
  external_object_id VARCHAR(512),
  external_object_name VARCHAR(512),
  source_status VARCHAR(64),
  normalized_status VARCHAR(16),
  request_id VARCHAR(64),
  evidence_ref VARCHAR(512),
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  del_flag CHAR(1) NOT NULL DEFAULT '0',
  version BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (mapping_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dg_data_source (
  data_source_id BIGINT NOT NULL,
  data_source_name VARCHAR(128),
  source_type VARCHAR(32),
  host_name VARCHAR(255),
  port_no INT,
  database_name VARCHAR(128),
  user_name VARCHAR(128),
  secret_ref VARCHAR(1024),
  source_status VARCHAR(16),
  batch_owner VARCHAR(128),
  org_scope_id BIGINT NOT NULL,
  project_code VARCHAR(64),
  data_domain_code VARCHAR(64),
  connector_type VARCHAR(32),
  auth_type VARCHAR(32),
  connection_params_json JSON,
  last_request_id VARCHAR(36),
  last_test_id BIGINT,
  last_external_id VARCHAR(128),
  last_source_status VARCHAR(64),
  last_error_code VARCHAR(64),
  last_error_summary VARCHAR(512),
  last_tested_at DATETIME(6),
  create_dept BIGINT,
  create_by BIGINT,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  update_by BIGINT,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  del_flag CHAR(1) NOT NULL DEFAULT '0',
  version BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (data_source_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dg_data_source_request (
  request_record_id BIGINT NOT NULL,
  request_id VARCHAR(36),
  actor_id BIGINT NOT NULL,
  request_method VARCHAR(16) NOT NULL,
  request_path VARCHAR(255) NOT NULL,
  idempotency_key VARCHAR(128) NOT NULL,
  payload_sha256 CHAR(64),
  operation_type VARCHAR(32),
  operation_status VARCHAR(16),
  result_data_source_id BIGINT,
  result_test_id BIGINT,
  create_by BIGINT,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  del_flag CHAR(1) NOT NULL DEFAULT '0',
  version BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (request_record_id),
  UNIQUE KEY uk_dg_data_source_request (actor_id, request_method, request_path, idempotency_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dg_data_source_connection_test (
  test_id BIGINT NOT NULL,
  data_source_id BIGINT NOT NULL,
  request_id VARCHAR(36),
  actor_id BIGINT,
  test_reason VARCHAR(500),
  external_component VARCHAR(32),
  external_id VARCHAR(128),
  source_status VARCHAR(64),
  normalized_status VARCHAR(16),
  connectivity_status VARCHAR(64),
  account_permission_status VARCHAR(64),
  version_status VARCHAR(64),
  compatibility_status VARCHAR(64),
  retry_count INT NOT NULL DEFAULT 0,
  error_code VARCHAR(64),
  error_summary VARCHAR(512),
  started_at DATETIME(6),
  completed_at DATETIME(6),
  create_by BIGINT,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  del_flag CHAR(1) NOT NULL DEFAULT '0',
  version BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (test_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dg_metric_calculation_request_evidence (
  run_id BIGINT NOT NULL,
  actor_id BIGINT NOT NULL,
  organization_id BIGINT NOT NULL,
  department_id BIGINT NOT NULL,
  idempotency_key VARCHAR(128) NOT NULL,
  request_sha256 CHAR(64),
  calculation_id BIGINT,
  calculation_version BIGINT,
  snapshot_id BIGINT,
  definition_sha256 CHAR(64),
  formula_sha256 CHAR(64),
  semantic_model_id BIGINT,
  semantic_model_version BIGINT,
  semantic_model_sha256 CHAR(64),
  schedule_id BIGINT,
  schedule_version BIGINT,
  schedule_sha256 CHAR(64),
  source_id BIGINT,
  source_version BIGINT,
  source_reference VARCHAR(512),
  source_structure_sha256 CHAR(64),
  structured_plan_json LONGTEXT,
  structured_plan_sha256 CHAR(64),
  maximum_dimension_slices INT,
  maximum_result_bytes BIGINT,
  maximum_duration_seconds INT,
  request_status VARCHAR(16),
  callback_payload_sha256 CHAR(64),
  business_date DATE,
  external_project_code VARCHAR(128),
  external_definition_code VARCHAR(128),
  external_instance_id VARCHAR(128),
  error_code VARCHAR(64),
  prepared_at DATETIME(6),
  execution_started_at DATETIME(6),
  completed_at DATETIME(6),
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  del_flag CHAR(1) NOT NULL DEFAULT '0',
  version BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (run_id),
  UNIQUE KEY uk_dg_metric_request_idempotency (organization_id, actor_id, idempotency_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dg_metric_calculation_result_evidence (
  evidence_id BIGINT NOT NULL,
  run_id BIGINT NOT NULL,
  request_sha256 CHAR(64),
  callback_payload_sha256 CHAR(64),
  source_id BIGINT,
  source_version BIGINT,
  source_reference VARCHAR(512),
  source_structure_sha256 CHAR(64),
  formula_sha256 CHAR(64),
  business_date DATE,
  metric_value DECIMAL(65,18),
  observed_rows BIGINT,
  result_bytes BIGINT,
  dimension_slice_count INT,
  result_summary_json LONGTEXT,
  result_summary_sha256 CHAR(64),
  evidence_ref VARCHAR(512),
  evidence_sha256 CHAR(64),
  observed_at DATETIME(6),
  external_project_code VARCHAR(128),
  external_definition_code VARCHAR(128),
  external_instance_id VARCHAR(128),
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  del_flag CHAR(1) NOT NULL DEFAULT '0',
  version BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (evidence_id),
  UNIQUE KEY uk_dg_metric_result_run (run_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dev_project_data_source (
  id BIGINT NOT NULL,
  data_source_id BIGINT,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dev_project_environment (
  id BIGINT NOT NULL,
  data_source_refs_json JSON,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dev_visual_mapping (
  id BIGINT NOT NULL,
  source_data_source_id BIGINT,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS ing_batch_task (
  id BIGINT NOT NULL,
  source_ref_id BIGINT,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS ing_ingestion_collection_item (
  id BIGINT NOT NULL,
  source_id BIGINT,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS ing_file_intake (
  id BIGINT NOT NULL,
  cdc_datasource_id BIGINT,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS md_ingestion_connector (
  id BIGINT NOT NULL,
  source_data_source_id BIGINT,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dq_data_profile_request (
  id BIGINT NOT NULL,
  data_source_id BIGINT,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS dq_quality_rule (
  id BIGINT NOT NULL,
  target_data_source_id BIGINT,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;
