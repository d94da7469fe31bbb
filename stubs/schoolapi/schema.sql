-- The school server stand-in's database (H2). Each area's tables follow the core ones in a section of its own;
-- an area that needs more columns in a core table adds them there with ALTER TABLE.

-- == core ==
CREATE TABLE institutes (instituteid VARCHAR(20) PRIMARY KEY, institutename VARCHAR(200) NOT NULL);
-- login credentials; a user belongs to an institute as a teacher (STAFF) or a student (STUDENT)
CREATE TABLE users (userid VARCHAR(40) PRIMARY KEY, pin VARCHAR(40) NOT NULL, locked CHAR(1) DEFAULT 'N' NOT NULL,
    fcmtoken VARCHAR(400) DEFAULT '' NOT NULL, language VARCHAR(10) DEFAULT '' NOT NULL,
    appversion VARCHAR(20) DEFAULT '' NOT NULL, lastloggedin TIMESTAMP);
CREATE TABLE sessions (apikey VARCHAR(60) PRIMARY KEY, userid VARCHAR(40) NOT NULL, instituteid VARCHAR(20) NOT NULL);
CREATE TABLE appsettings (minversion VARCHAR(20) NOT NULL, latestversion VARCHAR(20) NOT NULL,
    lastupgradedate VARCHAR(40) NOT NULL, changelog VARCHAR(2000) NOT NULL);
-- configtype: medium, section, stream, standard, division
CREATE TABLE config (instituteid VARCHAR(20), configtype VARCHAR(20), configvalue VARCHAR(60), sortorder INT DEFAULT 0,
    PRIMARY KEY (instituteid, configtype, configvalue));
CREATE TABLE academicyears (instituteid VARCHAR(20), academicyearname VARCHAR(20), PRIMARY KEY (instituteid, academicyearname));
-- the screens (simple class names) and functions a user may use
CREATE TABLE access (instituteid VARCHAR(20), userid VARCHAR(40), configvalue VARCHAR(100),
    PRIMARY KEY (instituteid, userid, configvalue));
CREATE TABLE images (instituteid VARCHAR(20), imageid VARCHAR(100), data BLOB NOT NULL, PRIMARY KEY (instituteid, imageid));
CREATE TABLE teachers (instituteid VARCHAR(20), teacherid VARCHAR(40), teachername VARCHAR(200) NOT NULL,
    gender VARCHAR(10) DEFAULT '' NOT NULL, dob DATE, PRIMARY KEY (instituteid, teacherid));
-- studenttype: '' for a current student, 'alumni' once marked as left
CREATE TABLE students (instituteid VARCHAR(20), studentid VARCHAR(40), studentname VARCHAR(200) NOT NULL,
    gender VARCHAR(10) DEFAULT '' NOT NULL, dob DATE, medium VARCHAR(60) NOT NULL, section VARCHAR(60) NOT NULL,
    stream VARCHAR(60) NOT NULL, standard VARCHAR(60) NOT NULL, division VARCHAR(60) NOT NULL, rollno INT DEFAULT 0 NOT NULL,
    studenttype VARCHAR(20) DEFAULT '' NOT NULL,
    -- school record (housename: a house of the student's medium and section, or '')
    lastname VARCHAR(100) DEFAULT '' NOT NULL, firstname VARCHAR(100) DEFAULT '' NOT NULL, housename VARCHAR(100) DEFAULT '' NOT NULL,
    saralid VARCHAR(40) DEFAULT '' NOT NULL, grnumber VARCHAR(40) DEFAULT '' NOT NULL, bpl VARCHAR(1) DEFAULT 'N' NOT NULL,
    rte VARCHAR(1) DEFAULT 'N' NOT NULL, admissiondate DATE, admissionstd VARCHAR(60) DEFAULT '' NOT NULL,
    prevschool VARCHAR(200) DEFAULT '' NOT NULL,
    -- personal record (option values as listed in studentoptions)
    aadhaar VARCHAR(20) DEFAULT '' NOT NULL, fathername VARCHAR(200) DEFAULT '' NOT NULL, mothername VARCHAR(200) DEFAULT '' NOT NULL,
    bloodgroup VARCHAR(5) DEFAULT '' NOT NULL, language VARCHAR(60) DEFAULT '' NOT NULL, religion VARCHAR(60) DEFAULT '' NOT NULL,
    socialcategory VARCHAR(60) DEFAULT '' NOT NULL, caste VARCHAR(100) DEFAULT '' NOT NULL, disability VARCHAR(60) DEFAULT '' NOT NULL,
    nationality VARCHAR(60) DEFAULT '' NOT NULL, placeofbirth VARCHAR(100) DEFAULT '' NOT NULL,
    fatheroccupation VARCHAR(60) DEFAULT '' NOT NULL, motheroccupation VARCHAR(60) DEFAULT '' NOT NULL,
    -- contact and bank record
    studentcontact VARCHAR(40) DEFAULT '' NOT NULL, parentcontact VARCHAR(40) DEFAULT '' NOT NULL,
    studentemail VARCHAR(200) DEFAULT '' NOT NULL, parentemail VARCHAR(200) DEFAULT '' NOT NULL, address VARCHAR(400) DEFAULT '' NOT NULL,
    bankname VARCHAR(100) DEFAULT '' NOT NULL, branchname VARCHAR(100) DEFAULT '' NOT NULL, payeename VARCHAR(200) DEFAULT '' NOT NULL,
    bankaccount VARCHAR(40) DEFAULT '' NOT NULL, ifsccode VARCHAR(20) DEFAULT '' NOT NULL, micrcode VARCHAR(20) DEFAULT '' NOT NULL,
    -- lockresults 'Y' hides the results; active 'N' = deactivated
    lockresults VARCHAR(1) DEFAULT '' NOT NULL, active VARCHAR(1) DEFAULT 'Y' NOT NULL,
    -- leaving certificate of an alumnus ('' while current): leavingyear is the academic year of leaving
    leavingyear VARCHAR(20) DEFAULT '' NOT NULL, leavingdate DATE, progress VARCHAR(60) DEFAULT '' NOT NULL,
    conduct VARCHAR(60) DEFAULT '' NOT NULL, reasonforleaving VARCHAR(400) DEFAULT '' NOT NULL, remarks VARCHAR(400) DEFAULT '' NOT NULL,
    PRIMARY KEY (instituteid, studentid));
CREATE VIEW members AS
    SELECT instituteid, teacherid AS userid, 'STAFF' AS role, teachername AS username FROM teachers
    UNION ALL SELECT instituteid, studentid, 'STUDENT', studentname FROM students;

-- == students ==
-- the choices of the student's personal record; optiontype: gender, occupation, socialcategory, religion, language, disability
CREATE TABLE studentoptions (instituteid VARCHAR(20), optiontype VARCHAR(20), optionname VARCHAR(60), sortorder INT DEFAULT 0,
    PRIMARY KEY (instituteid, optiontype, optionname));
-- the houses of a medium and section (a student's or teacher's housename is one of them)
CREATE TABLE houses (houseid INT PRIMARY KEY, instituteid VARCHAR(20) NOT NULL, medium VARCHAR(60) NOT NULL,
    section VARCHAR(60) NOT NULL, housename VARCHAR(100) NOT NULL, housecolor VARCHAR(20) DEFAULT '' NOT NULL,
    UNIQUE (instituteid, medium, section, housename));
