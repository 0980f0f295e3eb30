-- Schema of the MySQL database that _mySQLToTurtle() and _mySQLupdate() read and write.
CREATE DATABASE IF NOT EXISTS instagram;
USE instagram;
CREATE TABLE IF NOT EXISTS hashtag (
	id INT PRIMARY KEY,
	uri VARCHAR(255) NOT NULL,
	ontoLexicalEntry BOOLEAN NOT NULL DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS pictures_hashtag (
	id_picture INT NOT NULL,
	id_hashtag INT NOT NULL REFERENCES hashtag(id),
	PRIMARY KEY (id_picture, id_hashtag)
);
