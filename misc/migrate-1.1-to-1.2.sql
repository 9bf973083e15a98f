-- Migrates a release 1.1 database to release 1.2. DatabaseMigrate_r1_1_to_r1_2 runs one statement
-- per line before it migrates the objects; DataNucleus then adds the new tables (USERGROUP,
-- RECIPIENT) and columns itself.
-- The passwords become SHA-256 hashes of 64 hex digits.
ALTER TABLE USERNAMEPASSWORD MODIFY COLUMN PASSWORD VARCHAR(255) NULL
