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
    gender VARCHAR(10) DEFAULT '' NOT NULL, dob DATE, medium VARCHAR(60) DEFAULT '' NOT NULL,
    section VARCHAR(60) DEFAULT '' NOT NULL, stream VARCHAR(60) DEFAULT '' NOT NULL, position VARCHAR(100) DEFAULT '' NOT NULL,
    housename VARCHAR(100) DEFAULT '' NOT NULL, contact VARCHAR(40) DEFAULT '' NOT NULL, email VARCHAR(200) DEFAULT '' NOT NULL,
    onlineteachinglink VARCHAR(400) DEFAULT '' NOT NULL, address VARCHAR(400) DEFAULT '' NOT NULL,
    PRIMARY KEY (instituteid, teacherid));
-- studenttype: '' for a current student, 'alumni' once marked as left
CREATE TABLE students (instituteid VARCHAR(20), studentid VARCHAR(40), studentname VARCHAR(200) NOT NULL,
    gender VARCHAR(10) DEFAULT '' NOT NULL, dob DATE, medium VARCHAR(60) NOT NULL, section VARCHAR(60) NOT NULL,
    stream VARCHAR(60) NOT NULL, standard VARCHAR(60) NOT NULL, division VARCHAR(60) NOT NULL, rollno INT DEFAULT 0 NOT NULL,
    studenttype VARCHAR(20) DEFAULT '' NOT NULL,
    -- school record (the house column is added by the housesystem section)
    lastname VARCHAR(100) DEFAULT '' NOT NULL, firstname VARCHAR(100) DEFAULT '' NOT NULL,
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

-- == marks ==
-- the comment-only subjects 1000-1002 of every class (the taught ones are in the timetable's subjects table);
-- exam 1000 holds comments, exam 1001 grades
CREATE TABLE commentsubjects (instituteid VARCHAR(20), subjectid INT, subjectname VARCHAR(100) NOT NULL, PRIMARY KEY (instituteid, subjectid));
CREATE TABLE examtypes (instituteid VARCHAR(20), examtypeid INT, examtypename VARCHAR(100) NOT NULL, PRIMARY KEY (instituteid, examtypeid));
CREATE TABLE exams (instituteid VARCHAR(20), examid INT, examname VARCHAR(100) NOT NULL, PRIMARY KEY (instituteid, examid));
-- one entry per student, year, semester, subject, exam type and exam: marks + outof, a grade or comments
CREATE TABLE marks (instituteid VARCHAR(20), academicyearname VARCHAR(20), studentid VARCHAR(40), semester VARCHAR(2),
    subjectid INT, examtypeid INT, examid INT, marks INT, outof INT, grade VARCHAR(20), comments VARCHAR(2000),
    absent VARCHAR(1) DEFAULT '' NOT NULL,
    PRIMARY KEY (instituteid, academicyearname, studentid, semester, subjectid, examtypeid, examid));
-- a row = marks entry locked / marks released to parents, for all divisions of that class and semester
CREATE TABLE markslocks (instituteid VARCHAR(20), academicyearname VARCHAR(20), medium VARCHAR(60), standard VARCHAR(60),
    semester VARCHAR(2), PRIMARY KEY (instituteid, academicyearname, medium, standard, semester));
CREATE TABLE marksreleases (instituteid VARCHAR(20), academicyearname VARCHAR(20), medium VARCHAR(60), standard VARCHAR(60),
    semester VARCHAR(2), PRIMARY KEY (instituteid, academicyearname, medium, standard, semester));
-- preset comment phrases; commenttype 'P' positive, 'N' negative
CREATE TABLE subjectcomments (instituteid VARCHAR(20), medium VARCHAR(60), standard VARCHAR(60), subjectid INT,
    sortorder INT, comment VARCHAR(400) NOT NULL, commenttype VARCHAR(1) NOT NULL,
    PRIMARY KEY (instituteid, medium, standard, subjectid, sortorder));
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
-- == students ==
-- the choices of the student's personal record; optiontype: gender, occupation, socialcategory, religion, language, disability
CREATE TABLE studentoptions (instituteid VARCHAR(20), optiontype VARCHAR(20), optionname VARCHAR(60), sortorder INT DEFAULT 0,
    PRIMARY KEY (instituteid, optiontype, optionname));
-- == teachers ==
-- the class teacher of each class (a class without a row has none; a teacher heads at most one class)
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
-- == library ==
-- loandays: how long a book may be kept; fineperday: the late fine per day past the due date
CREATE TABLE librarysettings (instituteid VARCHAR(20) PRIMARY KEY, loandays INT NOT NULL, fineperday INT NOT NULL);
-- the institute's books; bookid is what a book's label encodes
CREATE TABLE books (instituteid VARCHAR(20), bookid VARCHAR(40), title VARCHAR(200) NOT NULL, author VARCHAR(200) NOT NULL,
    accessionno VARCHAR(40) NOT NULL, rackid VARCHAR(40) DEFAULT '' NOT NULL, volume VARCHAR(40) DEFAULT '' NOT NULL,
    edition VARCHAR(40) DEFAULT '' NOT NULL, part VARCHAR(40) DEFAULT '' NOT NULL, pages VARCHAR(20) DEFAULT '' NOT NULL,
    publisher VARCHAR(200) DEFAULT '' NOT NULL, placeyrofpublishing VARCHAR(200) DEFAULT '' NOT NULL,
    series VARCHAR(200) DEFAULT '' NOT NULL, classificationno VARCHAR(40) DEFAULT '' NOT NULL,
    billno VARCHAR(40) DEFAULT '' NOT NULL, billdate VARCHAR(20) DEFAULT '' NOT NULL, price VARCHAR(20) DEFAULT '' NOT NULL,
    source VARCHAR(200) DEFAULT '' NOT NULL, remark VARCHAR(400) DEFAULT '' NOT NULL, PRIMARY KEY (instituteid, bookid));
-- a loan of a book to a student or staff member (issuerole STUDENT / STAFF); open while returneddate is NULL,
-- overdue once duedate < today; latefine = the fine collected at the return
CREATE TABLE bookloans (loanid INT AUTO_INCREMENT PRIMARY KEY, instituteid VARCHAR(20) NOT NULL, bookid VARCHAR(40) NOT NULL,
    issueid VARCHAR(40) NOT NULL, issuerole VARCHAR(10) NOT NULL, issuedate DATE NOT NULL, duedate DATE NOT NULL,
    returneddate DATE, latefine INT DEFAULT 0 NOT NULL);
-- == holidays-health-dailylog ==
-- (holidays and subjects are in the timetable section)
CREATE TABLE healthinfotypes (instituteid VARCHAR(20), healthinfotypeid INT, healthinfotypename VARCHAR(100) NOT NULL,
    PRIMARY KEY (instituteid, healthinfotypeid));
-- a student's height and weight as entered on a measurement date
CREATE TABLE heightweight (instituteid VARCHAR(20), studentid VARCHAR(40), measurementdate DATE, height VARCHAR(20) NOT NULL,
    weight VARCHAR(20) NOT NULL, comments VARCHAR(400) DEFAULT '' NOT NULL, PRIMARY KEY (instituteid, studentid, measurementdate));
-- a teacher's daily log entries (several per day), in the order written
CREATE TABLE dailylog (logid INT AUTO_INCREMENT PRIMARY KEY, instituteid VARCHAR(20) NOT NULL, teacherid VARCHAR(40) NOT NULL,
    logdate DATE NOT NULL, medium VARCHAR(60) NOT NULL, standard VARCHAR(60) NOT NULL, division VARCHAR(60) NOT NULL,
    subjectid INT NOT NULL, logtext VARCHAR(4000) NOT NULL);
-- preset daily log comments; commenttype 'N' negative, 'P' positive
CREATE TABLE dailylogcomments (instituteid VARCHAR(20), commentid INT, comment VARCHAR(400) NOT NULL, commenttype CHAR(1) NOT NULL,
    PRIMARY KEY (instituteid, commentid));
-- == attendance ==
-- one row per student and day that attendance was taken: status 'P' present, 'A' absent
CREATE TABLE attendance (instituteid VARCHAR(20), studentid VARCHAR(40), attendancedate DATE, status CHAR(1) NOT NULL,
    PRIMARY KEY (instituteid, studentid, attendancedate));
-- whether the students of a class may mark themselves present ('Y' open); a class without a row is locked
CREATE TABLE attendancelocks (instituteid VARCHAR(20), medium VARCHAR(60), standard VARCHAR(60), division VARCHAR(60),
    attendanceopen CHAR(1) NOT NULL, PRIMARY KEY (instituteid, medium, standard, division));
-- == tracking ==
-- what can be tracked: the buses (bus 'Y') and the fixed places, stops and the school gate (bus 'N')
CREATE TABLE locations (instituteid VARCHAR(20), locationid VARCHAR(20), locationname VARCHAR(200) NOT NULL,
    bus CHAR(1) DEFAULT 'N' NOT NULL, PRIMARY KEY (instituteid, locationid));
-- where a bus was; its latest record is where it is now
CREATE TABLE locationrecords (recordid INT AUTO_INCREMENT PRIMARY KEY, instituteid VARCHAR(20) NOT NULL,
    locationid VARCHAR(20) NOT NULL, lat DOUBLE NOT NULL, lng DOUBLE NOT NULL, recordedat TIMESTAMP NOT NULL);
-- where and when a student was seen (at a stop, on a bus, at the gate)
CREATE TABLE studentlocations (instituteid VARCHAR(20), studentid VARCHAR(40), seenat TIMESTAMP,
    locationid VARCHAR(20) NOT NULL, PRIMARY KEY (instituteid, studentid, seenat));
-- a student's pick-up place (a stop) and buses (to school, back home)
CREATE TABLE busallocations (instituteid VARCHAR(20), studentid VARCHAR(40), locationid VARCHAR(20) NOT NULL,
    transporttoschool VARCHAR(20) NOT NULL, transportfromschool VARCHAR(20) NOT NULL, PRIMARY KEY (instituteid, studentid));
-- == housesystem ==
-- the houses of a medium and section (getHouses_v1 lists their names for the student and teacher forms)
CREATE TABLE houses (houseid INT PRIMARY KEY, instituteid VARCHAR(20) NOT NULL, medium VARCHAR(60) NOT NULL,
    section VARCHAR(60) NOT NULL, housename VARCHAR(100) NOT NULL, housecolor VARCHAR(20) DEFAULT '' NOT NULL,
    UNIQUE (instituteid, medium, section, housename));
-- a student's house: the housename of a house of the student's medium and section, or '' for none
ALTER TABLE students ADD COLUMN house VARCHAR(100) DEFAULT '' NOT NULL;
-- the preset categories per language (GlobalConstants locales en_us, hi, mr), each worth fixed points
CREATE TABLE housepointcategories (instituteid VARCHAR(20), language VARCHAR(10), categoryname VARCHAR(200), points INT NOT NULL,
    PRIMARY KEY (instituteid, language, categoryname));
-- one award (points > 0) or deduction (points < 0) for a student's house; a house's total is the sum of its entries
CREATE TABLE housepoints (entryid INT AUTO_INCREMENT PRIMARY KEY, instituteid VARCHAR(20) NOT NULL, houseid INT NOT NULL,
    studentid VARCHAR(40) NOT NULL, teacherid VARCHAR(40) NOT NULL, points INT NOT NULL, description VARCHAR(200) NOT NULL,
    tmstamp TIMESTAMP NOT NULL);
-- == ignite ==
-- an online multiple-choice test of a medium and standard: totalquestions of its bank are asked within timelimit
-- seconds (counted as the app counts them, from the opening of the question screen); active 'N' = closed
CREATE TABLE ignitetests (testid INT PRIMARY KEY, instituteid VARCHAR(20) NOT NULL, medium VARCHAR(60) NOT NULL,
    standard VARCHAR(60) NOT NULL, subjectname VARCHAR(100) NOT NULL, topics VARCHAR(400) NOT NULL,
    totalquestions INT NOT NULL, timelimit INT NOT NULL, active CHAR(1) DEFAULT 'Y' NOT NULL);
-- a test's question bank, asked in questionid order; a question's picture is the images row 'IT<questionid>'
CREATE TABLE ignitequestions (questionid INT PRIMARY KEY, testid INT NOT NULL, questiontext VARCHAR(2000) NOT NULL);
-- the options of a question; correct 'Y' marks the right one
CREATE TABLE igniteoptions (answerid INT PRIMARY KEY, questionid INT NOT NULL, answertext VARCHAR(400) NOT NULL,
    correct CHAR(1) DEFAULT 'N' NOT NULL);
-- a student's attempt at a test: status 'O' open, 'F' finished (every question answered, or time up)
CREATE TABLE igniteattempts (testid INT, studentid VARCHAR(40), startedon TIMESTAMP NOT NULL, status CHAR(1) DEFAULT 'O' NOT NULL,
    PRIMARY KEY (testid, studentid));
CREATE TABLE igniteanswers (testid INT, studentid VARCHAR(40), questionid INT, answerid INT NOT NULL,
    PRIMARY KEY (testid, studentid, questionid));
-- a written exam of a medium and standard; its total marks are the sum of its questions' maxmarks
CREATE TABLE igniteexams (examid INT PRIMARY KEY, instituteid VARCHAR(20) NOT NULL, medium VARCHAR(60) NOT NULL,
    standard VARCHAR(60) NOT NULL, subjectname VARCHAR(100) NOT NULL, active CHAR(1) DEFAULT 'Y' NOT NULL);
-- an exam's questions in sortorder; a question's picture is the images row 'IE<questionid>'
CREATE TABLE igniteexamquestions (questionid INT PRIMARY KEY, examid INT NOT NULL, sortorder INT NOT NULL,
    questiontext VARCHAR(2000) NOT NULL, maxmarks INT NOT NULL);
-- a student's answer to an exam question: text and/or answerimg photographed pages (images 'IR<responseid>-1', '-2');
-- marks are given by the teacher outside the app (NULL until marked). A new submit replaces the row with a new id.
CREATE TABLE igniteresponses (responseid INT AUTO_INCREMENT PRIMARY KEY, questionid INT NOT NULL, studentid VARCHAR(40) NOT NULL,
    responsetext VARCHAR(4000) DEFAULT '' NOT NULL, answerimg INT DEFAULT 0 NOT NULL, marks DECIMAL(5, 1),
    submittedon TIMESTAMP NOT NULL, UNIQUE (questionid, studentid));
