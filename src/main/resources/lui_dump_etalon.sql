--
-- LUI metadata schema. The create-database wizard (LUICreateSchemaObjects) replays it through
-- PGDumpReader into the chosen schema, with search_path set to that schema: statements end with
-- ';', function bodies are in single quotes.
--

CREATE TABLE lui_t_form (
    form_id integer PRIMARY KEY,
    code varchar(100) NOT NULL UNIQUE,
    name varchar(250)
);

CREATE TABLE lui_t_element (
    element_id integer PRIMARY KEY,
    form_id integer NOT NULL REFERENCES lui_t_form (form_id) ON DELETE CASCADE,
    parent_id integer REFERENCES lui_t_element (element_id) ON DELETE CASCADE,
    code varchar(100) NOT NULL,
    element_type varchar(50) NOT NULL
);

CREATE TABLE lui_t_property (
    property_id integer PRIMARY KEY,
    code varchar(100) NOT NULL UNIQUE,
    name varchar(250)
);

CREATE TABLE lui_t_value (
    element_id integer NOT NULL REFERENCES lui_t_element (element_id) ON DELETE CASCADE,
    property_id integer NOT NULL REFERENCES lui_t_property (property_id),
    value text,
    PRIMARY KEY (element_id, property_id)
);

CREATE TABLE lui_t_config (
    code varchar(100) PRIMARY KEY,
    value text
);

CREATE TABLE lui_t_plugin (
    code varchar(100) PRIMARY KEY,
    class_name varchar(250) NOT NULL,
    enabled boolean NOT NULL DEFAULT true
);

CREATE TABLE lui_t_user_pref (
    pk varchar(250) PRIMARY KEY,
    value text
);

--
-- Gives the owner's service login, <owner>_common, the use of the schema, its tables and its
-- functions. Run by the owner.
--
CREATE FUNCTION lui_r_refresh_roles() RETURNS void
    LANGUAGE plpgsql
    AS '
DECLARE
    aCommon text := quote_ident(current_user || ''_common'');
    aSchema text := quote_ident(current_schema());
BEGIN
    EXECUTE ''GRANT USAGE ON SCHEMA '' || aSchema || '' TO '' || aCommon;
    EXECUTE ''GRANT SELECT, INSERT, UPDATE, DELETE ON ALL TABLES IN SCHEMA '' || aSchema || '' TO '' || aCommon;
    EXECUTE ''GRANT EXECUTE ON ALL FUNCTIONS IN SCHEMA '' || aSchema || '' TO '' || aCommon;
END;
';

INSERT INTO lui_t_config (code, value) VALUES ('version', '2.0.5');

INSERT INTO lui_t_user_pref (pk, value) VALUES ('lui.theme', 'default');
