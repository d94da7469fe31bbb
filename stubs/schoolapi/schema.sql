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
-- == timetable ==
-- the subjects taught in a medium's standard
CREATE TABLE subjects (instituteid VARCHAR(20), subjectid INT, subjectname VARCHAR(100) NOT NULL,
    medium VARCHAR(60) NOT NULL, standard VARCHAR(60) NOT NULL, PRIMARY KEY (instituteid, subjectid));
-- daytype: 'H' holiday, 'W' working day
CREATE TABLE holidays (instituteid VARCHAR(20), medium VARCHAR(60), standard VARCHAR(60), holidaydate DATE,
    daytype CHAR(1) NOT NULL, description VARCHAR(200) DEFAULT '' NOT NULL);
-- a class's weekly slots; weekday as java.util.Calendar numbers it (1 = Sunday ... 7 = Saturday)
CREATE TABLE timetablemaster (instituteid VARCHAR(20), medium VARCHAR(60), standard VARCHAR(60), division VARCHAR(60),
    weekday INT, starttime TIME, endtime TIME NOT NULL, subjectname VARCHAR(100) DEFAULT '' NOT NULL,
    teacherid VARCHAR(40) DEFAULT '' NOT NULL, coteacherid VARCHAR(40) DEFAULT '' NOT NULL,
    online CHAR(1) DEFAULT 'N' NOT NULL, onlineteachinglink VARCHAR(400) DEFAULT '' NOT NULL,
    PRIMARY KEY (instituteid, medium, standard, division, weekday, starttime));
-- one date's slots of a class: each replaces the master slot of that weekday with the same start time
CREATE TABLE timetablecustom (instituteid VARCHAR(20), medium VARCHAR(60), standard VARCHAR(60), division VARCHAR(60),
    daydate DATE, starttime TIME, endtime TIME NOT NULL, subjectname VARCHAR(100) DEFAULT '' NOT NULL,
    teacherid VARCHAR(40) DEFAULT '' NOT NULL, coteacherid VARCHAR(40) DEFAULT '' NOT NULL,
    online CHAR(1) DEFAULT 'N' NOT NULL, onlineteachinglink VARCHAR(400) DEFAULT '' NOT NULL,
    PRIMARY KEY (instituteid, medium, standard, division, daydate, starttime));
-- == fees ==
-- fee types: names with a default amount (suggestions; a fee entry may carry any name)
CREATE TABLE feetypes (instituteid VARCHAR(20), feetypename VARCHAR(100), feeamount INT DEFAULT 0 NOT NULL,
    PRIMARY KEY (instituteid, feetypename));
-- one fee entry of a student (the app's "transactionid" is feeid)
CREATE TABLE fees (feeid INT AUTO_INCREMENT PRIMARY KEY, instituteid VARCHAR(20) NOT NULL, studentid VARCHAR(40) NOT NULL,
    academicyear VARCHAR(20) NOT NULL, feetype VARCHAR(100) NOT NULL, amount INT NOT NULL, duedate DATE NOT NULL);
-- a payment pays one fee entry in full; status S submitted (by a parent), Y paid (recorded or approved), R rejected.
-- A fee entry is paid when it has a 'Y' payment (its latest payment then), unpaid otherwise:
--   unpaid fees of student X: SELECT COUNT(*) FROM fees f WHERE f.instituteid = ? AND f.studentid = ?
--       AND NOT EXISTS (SELECT 1 FROM payments p WHERE p.feeid = f.feeid AND p.status = 'Y')
CREATE TABLE payments (paymentid INT PRIMARY KEY, instituteid VARCHAR(20) NOT NULL, receiptno VARCHAR(20) NOT NULL,
    feeid INT NOT NULL, amount INT NOT NULL, status CHAR(1) NOT NULL, paymenttype VARCHAR(40) DEFAULT '' NOT NULL,
    transactiondetails VARCHAR(400) DEFAULT '' NOT NULL, transactiondate DATE NOT NULL,
    accountholdername VARCHAR(200) DEFAULT '' NOT NULL, accountholderphone VARCHAR(40) DEFAULT '' NOT NULL,
    comments VARCHAR(400) DEFAULT '' NOT NULL, feeproof CHAR(1) DEFAULT 'N' NOT NULL, UNIQUE (instituteid, receiptno));
-- == attendance ==
-- one row per student and day that attendance was taken: status 'P' present, 'A' absent
CREATE TABLE attendance (instituteid VARCHAR(20), studentid VARCHAR(40), attendancedate DATE, status CHAR(1) NOT NULL,
    PRIMARY KEY (instituteid, studentid, attendancedate));
-- whether the students of a class may mark themselves present ('Y' open); a class without a row is locked
CREATE TABLE attendancelocks (instituteid VARCHAR(20), medium VARCHAR(60), standard VARCHAR(60), division VARCHAR(60),
    attendanceopen CHAR(1) NOT NULL, PRIMARY KEY (instituteid, medium, standard, division));
