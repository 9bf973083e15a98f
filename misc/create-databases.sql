-- Creates the databases (galvilio for runs, galvilio_test for the tests) and their user.
CREATE DATABASE IF NOT EXISTS galvilio;
CREATE DATABASE IF NOT EXISTS galvilio_test;
CREATE USER IF NOT EXISTS 'galvilio'@'localhost' IDENTIFIED BY 'galvilio';
CREATE USER IF NOT EXISTS 'galvilio'@'127.0.0.1' IDENTIFIED BY 'galvilio';
GRANT ALL PRIVILEGES ON galvilio.* TO 'galvilio'@'localhost', 'galvilio'@'127.0.0.1';
GRANT ALL PRIVILEGES ON galvilio_test.* TO 'galvilio'@'localhost', 'galvilio'@'127.0.0.1';
FLUSH PRIVILEGES;
