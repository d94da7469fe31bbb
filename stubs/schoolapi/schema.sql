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
    studenttype VARCHAR(20) DEFAULT '' NOT NULL, PRIMARY KEY (instituteid, studentid));
CREATE VIEW members AS
    SELECT instituteid, teacherid AS userid, 'STAFF' AS role, teachername AS username FROM teachers
    UNION ALL SELECT instituteid, studentid, 'STUDENT', studentname FROM students;

-- == communication ==
-- messageid: 'M<n>' for a chat message, 'B<broadcastid>' for a broadcast photo delivered to a chat (its image id)
CREATE TABLE messages (seq INT AUTO_INCREMENT PRIMARY KEY, messageid VARCHAR(20) NOT NULL, instituteid VARCHAR(20) NOT NULL,
    messagefrom VARCHAR(40) NOT NULL, messageto VARCHAR(40) NOT NULL, messagedate TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL,
    messagetype CHAR(1) NOT NULL, messagetxt VARCHAR(4000) DEFAULT '' NOT NULL, messageread CHAR(1) DEFAULT 'N' NOT NULL,
    broadcastid INT);
CREATE SEQUENCE messageids START WITH 100;
-- medium, standard, division: the lists the broadcast was sent to, for display ("English, Marathi")
CREATE TABLE broadcasts (broadcastid INT PRIMARY KEY, instituteid VARCHAR(20) NOT NULL, senderid VARCHAR(40) NOT NULL,
    broadcastdate TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL, medium VARCHAR(400) NOT NULL, standard VARCHAR(400) NOT NULL,
    division VARCHAR(400) NOT NULL, messagetype CHAR(1) NOT NULL, messagetxt VARCHAR(4000) DEFAULT '' NOT NULL);
CREATE SEQUENCE broadcastids START WITH 100;
-- teachers/getClassTeacherID_v1.php (Teachers.java): the class teacher of each class
CREATE TABLE classteachers (instituteid VARCHAR(20), medium VARCHAR(60), section VARCHAR(60), stream VARCHAR(60),
    standard VARCHAR(60), division VARCHAR(60), teacherid VARCHAR(40) NOT NULL,
    PRIMARY KEY (instituteid, medium, section, stream, standard, division), UNIQUE (instituteid, teacherid));
