-- What the Hibernate mappings of the web application (hbm2ddl.auto=update) do not create:
-- two columns of pending_exports that only elnelor and solsalia use, and the table
-- processed_exports, where both programs move the finished rows of pending_exports.
-- Runs before or after the web application has created its tables, and may run again.

CREATE TABLE IF NOT EXISTS pending_exports (sysid bigint PRIMARY KEY);
ALTER TABLE pending_exports ADD COLUMN IF NOT EXISTS previous_processing_status bigint;
ALTER TABLE pending_exports ADD COLUMN IF NOT EXISTS processing_stage text;

CREATE TABLE IF NOT EXISTS processed_exports (
    sysid bigint PRIMARY KEY,
    export_id bigint,
    export_type bigint,
    exported_by bigint,
    processing_status bigint,
    study_group_id bigint,
    assay_id bigint,
    view_id bigint,
    created timestamp,
    modified timestamp,
    created_by bigint,
    modified_by bigint,
    technology_name varchar(255),
    study_group_name varchar(255),
    assay_name varchar(255),
    view_name varchar(255),
    data_file_directory text,
    export_metadata_directory text,
    export_metadata_files text,
    is_top_level bigint,
    previous_processing_status bigint,
    email_for_feedback varchar(255),
    processing_stage text,
    transfer_type_abbr varchar(255),
    supplementary_file_directory text,
    file_export_xml text
);
