-- Shema baze podataka PKI administracije
-- Vremena su nizovi yyyyMMddHHmmss, zastavice pocinju s 0

CREATE TABLE IF NOT EXISTS certinfid (
    serialNumber INT NOT NULL PRIMARY KEY,
    startDate CHAR(14) NOT NULL,
    endDate CHAR(14) NOT NULL,
    revokeDate CHAR(14),
    validFlag BOOLEAN NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS cacert (
    CAID INT NOT NULL PRIMARY KEY,
    CAName VARCHAR(255),
    CACert BLOB NOT NULL,
    CAPrivateKey BLOB NOT NULL,
    CACrlFlag BOOLEAN NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS cert (
    certID INT NOT NULL PRIMARY KEY,
    userSecondName VARCHAR(255) NOT NULL,
    userFirstName VARCHAR(255) NOT NULL,
    userMailAddress VARCHAR(255),
    certData BLOB NOT NULL,
    certKeys BLOB NOT NULL,
    downloadKeyFlag INT,
    crlFlag BOOLEAN NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS errors (
    errorTime CHAR(14),
    hostAddress VARCHAR(255),
    programsModule VARCHAR(255),
    error TEXT
);
