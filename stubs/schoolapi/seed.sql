-- The school server stand-in's data: one small school (institute 1) and a second institute (2) that one
-- teacher also works at. Each area's rows follow in a section of its own.
-- Accounts (user id / PIN): T100 / 1111 staff with every screen and function; T101 / 2222 staff without the
-- admin functions; T102 / 3333 staff in institutes 1 and 2; S200 / 4444 student; S204 / 8888 locked student.

-- == core ==
INSERT INTO institutes VALUES ('1', 'Sunrise School'), ('2', 'Sunrise Junior College');
INSERT INTO appsettings VALUES ('6.0', '6.9', '1 November 2026', 'Faster attendance screens');
INSERT INTO config (instituteid, configtype, configvalue, sortorder) VALUES
    ('1', 'medium', 'English', 1), ('1', 'medium', 'Marathi', 2),
    ('1', 'section', 'Primary', 1), ('1', 'section', 'Secondary', 2),
    ('1', 'stream', 'General', 1), ('1', 'stream', 'Science', 2),
    ('1', 'standard', '5', 1), ('1', 'standard', '6', 2),
    ('1', 'division', 'A', 1), ('1', 'division', 'B', 2),
    ('2', 'medium', 'English', 1), ('2', 'section', 'Higher Secondary', 1), ('2', 'stream', 'Science', 1),
    ('2', 'standard', '11', 1), ('2', 'division', 'A', 1);
INSERT INTO academicyears VALUES ('1', '2025-2026'), ('1', '2026-2027'), ('2', '2026-2027');
-- birthdays relative to today (years back a multiple of 4, so a 29 February stays one): T100's is in two days
-- (upcoming), T101's in 120 days, T102's was three days ago
INSERT INTO teachers (instituteid, teacherid, teachername, gender, dob, medium, section, stream, position, contact, email, address) VALUES
    ('1', 'T100', 'Asha Kulkarni', 'Female', DATEADD(DAY, 2, DATEADD(YEAR, -44, CURRENT_DATE)), 'English', 'Primary', 'General',
        'Principal', '9876500100', 'asha.kulkarni@sunrise.example', '12 Lake Road, Pune'),
    ('1', 'T101', 'Ravi Patil', 'Male', DATEADD(DAY, 120, DATEADD(YEAR, -41, CURRENT_DATE)), 'English', 'Primary', 'General',
        'Teacher', '9876500101', 'ravi.patil@sunrise.example', '4 Hill Street, Pune'),
    ('1', 'T102', 'Meera Joshi', 'Female', DATEADD(DAY, -3, DATEADD(YEAR, -36, CURRENT_DATE)), 'Marathi', 'Primary', 'General',
        'Teacher', '9876500102', 'meera.joshi@sunrise.example', '8 River Lane, Pune'),
    ('2', 'T102', 'Meera Joshi', 'Female', DATEADD(DAY, -3, DATEADD(YEAR, -36, CURRENT_DATE)), 'English', 'Higher Secondary', 'Science',
        'Lecturer', '9876500102', 'meera.joshi@sunrise.example', '8 River Lane, Pune');
INSERT INTO students (instituteid, studentid, studentname, gender, dob, medium, section, stream, standard, division, rollno) VALUES
    ('1', 'S200', 'Aarav Shah', 'Male', '2015-12-19', 'English', 'Primary', 'General', '5', 'A', 1),
    ('1', 'S201', 'Diya Mehta', 'Female', '2015-04-11', 'English', 'Primary', 'General', '5', 'A', 2),
    ('1', 'S202', 'Kabir Rao', 'Male', '2015-08-23', 'English', 'Primary', 'General', '5', 'B', 1),
    ('1', 'S203', 'Isha Nair', 'Female', '2014-02-05', 'Marathi', 'Primary', 'General', '6', 'A', 1),
    ('1', 'S204', 'Rohan Das', 'Male', '2014-09-30', 'English', 'Primary', 'General', '6', 'A', 2);
INSERT INTO users (userid, pin, locked) VALUES ('T100', '1111', 'N'), ('T101', '2222', 'N'), ('T102', '3333', 'N'),
    ('S200', '4444', 'N'), ('S201', '5555', 'N'), ('S202', '6666', 'N'), ('S203', '7777', 'N'), ('S204', '8888', 'Y');
INSERT INTO access (instituteid, userid, configvalue) SELECT '1', 'T100', v FROM (VALUES
    ('AboutActivity'),
    ('AddDailyLogActivity'),
    ('AddFeeForClassActivity'),
    ('AddRemoveFeesActivity'),
    ('AddUpdateFeeTypeActivity'),
    ('AddUpdateStudentActivity'),
    ('AddUpdateTeacherActivity'),
    ('AddUpdateTimetableActivity'),
    ('AppUpgradeActivity'),
    ('ApproveRejectPaymentsActivity'),
    ('AttendanceMenuActivity'),
    ('AttendanceReportsActivity'),
    ('BirthdaysActivity'),
    ('BookDetailsActivity'),
    ('BroadcastMessagePreviewActivity'),
    ('BroadcastMessagesActivity'),
    ('BusAllocationActivity'),
    ('BusTrackingActivity'),
    ('ChangeOutOfActivity'),
    ('ChangePINActivity'),
    ('ChatActivity'),
    ('ChatPreviewActivity'),
    ('CommunicationMenuActivity'),
    ('DailyAttendanceReportActivity'),
    ('DailyLogMenuActivity'),
    ('EditHolidayCalendarActivity'),
    ('EnterHeightWeightActivity'),
    ('EnterMarksActivity'),
    ('FeeReceiptActivity'),
    ('FeeTypesActivity'),
    ('FeesMenuActivity'),
    ('GiveHousePointsActivity'),
    ('HolidayCalendarMenuActivity'),
    ('HomeActivity'),
    ('HousePointsHistoryActivity'),
    ('HouseSystemHomeActivity'),
    ('IgniteExamIntroActivity'),
    ('IgniteExamQuestionActivity'),
    ('IgniteMenuActivity'),
    ('IgniteQuestionActivity'),
    ('IgniteResultDetailsActivity'),
    ('IgniteResultsActivity'),
    ('IgniteTestIntroActivity'),
    ('ImagePreviewActivity'),
    ('IssuedBooksActivity'),
    ('LibraryHomeActivity'),
    ('LocationTrackingMenuActivity'),
    ('LockUnlockAttendanceActivity'),
    ('LockUnlockMarksEntryActivity'),
    ('LoginActivity'),
    ('MapsActivity'),
    ('MarksMenuActivity'),
    ('ParentsCommunicationMenuActivity'),
    ('ParentsHomeActivity'),
    ('ParentsHouseSystemHomeActivity'),
    ('ParentsLocationTrackingMenuActivity'),
    ('ParentsMessageToManagementActivity'),
    ('ParentsQRCodeAttendanceActivity'),
    ('ParentsTeacherDetailsActivity'),
    ('ParentsTimetableActivity'),
    ('PayOnlineActivity'),
    ('PickCommentsActivity'),
    ('QRCodeAttendanceActivity'),
    ('ReleaseMarksToParentsActivity'),
    ('ReturnBookActivity'),
    ('RollCallAttendanceActivity'),
    ('ScanActivity'),
    ('ScanIDCardActivity'),
    ('SearchAlumniActivity'),
    ('SearchBooksActivity'),
    ('SearchExamActivity'),
    ('SearchHealthInfoActivity'),
    ('SearchStudentsActivity'),
    ('SearchTeachersActivity'),
    ('SelectInstituteActivity'),
    ('SelectLanguageActivity'),
    ('SelectUserActivity'),
    ('SplitFeeActivity'),
    ('StudentAttendanceActivity'),
    ('StudentBankDetailsActivity'),
    ('StudentContactDetailsActivity'),
    ('StudentDetailsActivity'),
    ('StudentLeavingCertificateDetailsActivity'),
    ('StudentMenuActivity'),
    ('StudentPersonalDetailsActivity'),
    ('StudentTrackerActivity'),
    ('TeacherDetailsActivity'),
    ('TeacherMenuActivity'),
    ('TeacherPersonalDetailsActivity'),
    ('TimetableForClassActivity'),
    ('TimetableForTeacherActivity'),
    ('TimetableMasterActivity'),
    ('TimetableMenuActivity'),
    ('UnlockUserIdMenuActivity'),
    ('UnpaidFeesActivity'),
    ('UpdateStudentIDActivity'),
    ('ViewBroadcastMessageActivity'),
    ('ViewDailyLogActivity'),
    ('ViewHolidayCalendarActivity'),
    ('ViewModifyAttendanceActivity'),
    ('ViewPhotoActivity'),
    ('ViewResultsActivity'),
    ('ActivateStudentFunction'),
    ('DeleteStudentFunction'),
    ('DeleteTeacherFunction'),
    ('DeleteTimetableFunction'),
    ('EditAlumniDetailsFunction'),
    ('IssueBookFunction'),
    ('RejectApprovedFeesFunction'),
    ('ResetPINFunction'),
    ('UnlockAllUserIDsFunction'),
    ('UnlockResultsFunction'),
    ('UnlockUserIDFunction'),
    ('UpdateTeacherPersonalDetailsFunction'),
    ('ViewDailyLogActivityForTeachersFunction'),
    ('DailyLogAddPastData'),
    ('StudentLeftActivity')) AS t(v);
INSERT INTO access (instituteid, userid, configvalue) SELECT '1', 'T101', configvalue FROM access
    WHERE userid = 'T100' AND configvalue NOT LIKE '%Function' AND configvalue NOT IN ('UnlockUserIdMenuActivity', 'StudentLeftActivity');
INSERT INTO access (instituteid, userid, configvalue) SELECT i, 'T102', configvalue FROM access, (VALUES ('1'), ('2')) AS t(i)
    WHERE userid = 'T101';
INSERT INTO access (instituteid, userid, configvalue) SELECT '1', s, v FROM (VALUES ('S200'), ('S201'), ('S202'), ('S203'), ('S204')) AS u(s),
    (VALUES
    ('BookDetailsActivity'),
    ('ChangePINActivity'),
    ('ChatActivity'),
    ('ChatPreviewActivity'),
    ('FeeReceiptActivity'),
    ('IgniteExamIntroActivity'),
    ('IgniteExamQuestionActivity'),
    ('IgniteMenuActivity'),
    ('IgniteQuestionActivity'),
    ('IgniteResultDetailsActivity'),
    ('IgniteResultsActivity'),
    ('IgniteTestIntroActivity'),
    ('ImagePreviewActivity'),
    ('IssuedBooksActivity'),
    ('LibraryHomeActivity'),
    ('MapsActivity'),
    ('ParentsCommunicationMenuActivity'),
    ('ParentsHomeActivity'),
    ('ParentsHouseSystemHomeActivity'),
    ('ParentsLocationTrackingMenuActivity'),
    ('ParentsMessageToManagementActivity'),
    ('ParentsQRCodeAttendanceActivity'),
    ('ParentsTeacherDetailsActivity'),
    ('ParentsTimetableActivity'),
    ('PayOnlineActivity'),
    ('SearchBooksActivity'),
    ('StudentAttendanceActivity'),
    ('StudentDetailsActivity'),
    ('StudentTrackerActivity'),
    ('ViewBroadcastMessageActivity'),
    ('ViewHolidayCalendarActivity'),
    ('ViewPhotoActivity'),
    ('ViewResultsActivity')) AS t(v);

-- == marks ==
-- Marks of 2026-2027 (the first year in the app's lists). Semester 1 of English 5 is released to parents.
-- Subject ids are those of the timetable's subjects. Rows that MarksJobsTest changes: semester 2 of English 5
-- (English and Mathematics Unit Test 1, Science), English 6 semester 2 (locking) and Marathi 6 semester 1 (releasing).
INSERT INTO commentsubjects (instituteid, subjectid, subjectname) VALUES ('1', 1000, 'Special progress'),
    ('1', 1001, 'Hobbies and interests'), ('1', 1002, 'Suggested improvements');
INSERT INTO examtypes (instituteid, examtypeid, examtypename) VALUES ('1', 1, 'Written'), ('1', 2, 'Oral');
INSERT INTO exams (instituteid, examid, examname) VALUES ('1', 1, 'Unit Test 1'), ('1', 2, 'First Term'),
    ('1', 1000, 'Comments'), ('1', 1001, 'Grades');
INSERT INTO marks (instituteid, academicyearname, studentid, semester, subjectid, examtypeid, examid, marks, outof, grade, comments, absent) VALUES
    ('1', '2026-2027', 'S200', '1', 1, 1, 1, 18, 25, NULL, NULL, ''),
    ('1', '2026-2027', 'S200', '1', 1, 1, 2, 70, 100, NULL, NULL, ''),
    ('1', '2026-2027', 'S200', '1', 2, 1, 1, 22, 25, NULL, NULL, ''),
    ('1', '2026-2027', 'S200', '1', 2, 1, 2, 81, 100, NULL, NULL, ''),
    ('1', '2026-2027', 'S200', '1', 3, 1, 1, 19, 25, NULL, NULL, ''),
    ('1', '2026-2027', 'S200', '1', 1, 2, 1001, NULL, NULL, 'A', NULL, ''),
    ('1', '2026-2027', 'S200', '1', 1, 1, 1000, NULL, NULL, NULL, 'Reads fluently', ''),
    ('1', '2026-2027', 'S200', '1', 1000, 1, 1000, NULL, NULL, NULL, 'Shows steady progress', ''),
    ('1', '2026-2027', 'S201', '1', 1, 1, 1, 21, 25, NULL, NULL, ''),
    ('1', '2026-2027', 'S201', '1', 1, 1, 2, 64, 100, NULL, NULL, ''),
    ('1', '2026-2027', 'S201', '1', 2, 1, 1, 15, 25, NULL, NULL, ''),
    ('1', '2026-2027', 'S201', '1', 2, 1, 2, 58, 100, NULL, NULL, ''),
    ('1', '2026-2027', 'S201', '1', 3, 1, 1, 19, 25, NULL, NULL, ''),
    ('1', '2026-2027', 'S200', '2', 2, 1, 1, 0, 25, NULL, NULL, 'Y'),
    ('1', '2026-2027', 'S201', '2', 2, 1, 1, 17, 25, NULL, NULL, ''),
    ('1', '2026-2027', 'S200', '2', 3, 1, 1, 20, 25, NULL, NULL, ''),
    ('1', '2026-2027', 'S200', '2', 3, 1, 2, 40, 50, NULL, NULL, ''),
    ('1', '2026-2027', 'S201', '2', 3, 1, 2, 30, 50, NULL, NULL, ''),
    ('1', '2026-2027', 'S203', '1', 8, 1, 1, 23, 25, NULL, NULL, ''),
    ('1', '2026-2027', 'S203', '1', 9, 1, 1, 12, 25, NULL, NULL, ''),
    ('1', '2025-2026', 'S200', '1', 1, 1, 1, 16, 25, NULL, NULL, '');
INSERT INTO marksreleases (instituteid, academicyearname, medium, standard, semester) VALUES
    ('1', '2026-2027', 'English', '5', '1'), ('1', '2025-2026', 'English', '5', '1');
INSERT INTO subjectcomments (instituteid, medium, standard, subjectid, sortorder, comment, commenttype)
    SELECT '1', 'English', '5', subject, n, comment, type FROM (VALUES
    (1, 1, 'Reads fluently', 'P'), (1, 2, 'Needs to practise spelling', 'N'),
    (2, 1, 'Quick at mental arithmetic', 'P'), (2, 2, 'Careless with calculations', 'N'),
    (1000, 1, 'Shows steady progress', 'P'), (1000, 2, 'Needs to stay focused in class', 'N'),
    (1001, 1, 'Enjoys drawing and music', 'P'), (1001, 2, 'Plays football', 'P'),
    (1002, 1, 'Should read more at home', 'N'), (1002, 2, 'Should take part in class discussions', 'N')) AS t(subject, n, comment, type)
    UNION ALL SELECT '1', 'Marathi', '6', subject, n, comment, type FROM (VALUES
    (8, 1, 'Writes neatly', 'P'), (1000, 1, 'Shows steady progress', 'P')) AS t(subject, n, comment, type);
MERGE INTO access (instituteid, userid, configvalue) KEY (instituteid, userid, configvalue) VALUES
    ('1', 'T100', 'EnterCommentsActivity'), ('1', 'T101', 'EnterCommentsActivity'), ('1', 'T102', 'EnterCommentsActivity'),
    ('2', 'T102', 'EnterCommentsActivity');
-- S280 (institute 2) has their results locked, for the test that a parent then sees no results
INSERT INTO students (instituteid, studentid, studentname, medium, section, stream, standard, division, rollno, lockresults)
    VALUES ('2', 'S280', 'Arnav Kulkarni', 'English', 'Higher Secondary', 'Science', '11', 'A', 1, 'Y');
INSERT INTO users (userid, pin) VALUES ('S280', '2800');
INSERT INTO access (instituteid, userid, configvalue) VALUES ('2', 'S280', 'ParentsHomeActivity'), ('2', 'S280', 'ViewResultsActivity');
INSERT INTO commentsubjects (instituteid, subjectid, subjectname) VALUES ('2', 1000, 'Special progress');
INSERT INTO examtypes (instituteid, examtypeid, examtypename) VALUES ('2', 1, 'Written');
INSERT INTO exams (instituteid, examid, examname) VALUES ('2', 1000, 'Comments');
INSERT INTO marks (instituteid, academicyearname, studentid, semester, subjectid, examtypeid, examid, comments) VALUES
    ('2', '2026-2027', 'S280', '1', 1000, 1, 1000, 'Works hard');
INSERT INTO marksreleases (instituteid, academicyearname, medium, standard, semester) VALUES ('2', '2026-2027', 'English', '11', '1');
-- == communication ==
-- T101 has two unread messages from Isha Nair's parents and a photo from Diya Mehta's; T100 has a read conversation
-- with Kabir Rao's parents and two broadcasts (the second one is there to be deleted). T100 is the management
-- (access ManagementFunction).
INSERT INTO access (instituteid, userid, configvalue) VALUES ('1', 'T100', 'ManagementFunction');
INSERT INTO broadcasts (broadcastid, instituteid, senderid, broadcastdate, medium, standard, division, messagetype, messagetxt) VALUES
    (1, '1', 'T100', DATEADD('DAY', -3, CURRENT_TIMESTAMP), 'English', '5', 'A, B', 'T', 'School reopens on Monday at 8 am.'),
    (2, '1', 'T100', DATEADD('DAY', -1, CURRENT_TIMESTAMP), 'Marathi', '6', 'A', 'T', 'Sports day practice is cancelled.');
INSERT INTO messages (messageid, instituteid, messagefrom, messageto, messagedate, messagetype, messagetxt, messageread, broadcastid) VALUES
    ('M1', '1', 'T100', 'S200', DATEADD('DAY', -3, CURRENT_TIMESTAMP), 'T', 'School reopens on Monday at 8 am.', 'Y', 1),
    ('M2', '1', 'T100', 'S201', DATEADD('DAY', -3, CURRENT_TIMESTAMP), 'T', 'School reopens on Monday at 8 am.', 'Y', 1),
    ('M3', '1', 'T100', 'S202', DATEADD('DAY', -3, CURRENT_TIMESTAMP), 'T', 'School reopens on Monday at 8 am.', 'Y', 1),
    ('M4', '1', 'T100', 'S202', DATEADD('DAY', -2, CURRENT_TIMESTAMP), 'T', 'Kabir did well in the science test.', 'Y', NULL),
    ('M5', '1', 'S202', 'T100', DATEADD('DAY', -2, CURRENT_TIMESTAMP), 'T', 'Thank you for letting us know.', 'Y', NULL),
    ('M6', '1', 'T100', 'S203', DATEADD('DAY', -1, CURRENT_TIMESTAMP), 'T', 'Sports day practice is cancelled.', 'Y', 2),
    ('M7', '1', 'T101', 'S203', DATEADD('DAY', -1, CURRENT_TIMESTAMP), 'T', 'Please send the signed permission form.', 'Y', NULL),
    ('M8', '1', 'S203', 'T101', DATEADD('HOUR', -2, CURRENT_TIMESTAMP), 'T', 'Isha will be absent tomorrow.', 'N', NULL),
    ('M9', '1', 'S203', 'T101', DATEADD('HOUR', -1, CURRENT_TIMESTAMP), 'T', 'She has a fever.', 'N', NULL),
    ('M10', '1', 'S201', 'T101', DATEADD('DAY', -2, CURRENT_TIMESTAMP), 'P', '', 'Y', NULL),
    ('M11', '1', 'T101', 'S201', DATEADD('DAY', -2, CURRENT_TIMESTAMP), 'T', 'Thank you, a lovely drawing.', 'Y', NULL);
INSERT INTO images (instituteid, imageid, data) VALUES ('1', 'M10', X'FFD8FFE000104A46494600010200000100010000FFDB004300080606070605080707070909080A0C140D0C0B0B0C1912130F141D1A1F1E1D1A1C1C20242E2720222C231C1C2837292C30313434341F27393D38323C2E333432FFDB0043010909090C0B0C180D0D1832211C213232323232323232323232323232323232323232323232323232323232323232323232323232323232323232323232323232FFC00011080020003003012200021101031101FFC4001F0000010501010101010100000000000000000102030405060708090A0BFFC400B5100002010303020403050504040000017D01020300041105122131410613516107227114328191A1082342B1C11552D1F02433627282090A161718191A25262728292A3435363738393A434445464748494A535455565758595A636465666768696A737475767778797A838485868788898A92939495969798999AA2A3A4A5A6A7A8A9AAB2B3B4B5B6B7B8B9BAC2C3C4C5C6C7C8C9CAD2D3D4D5D6D7D8D9DAE1E2E3E4E5E6E7E8E9EAF1F2F3F4F5F6F7F8F9FAFFC4001F0100030101010101010101010000000000000102030405060708090A0BFFC400B51100020102040403040705040400010277000102031104052131061241510761711322328108144291A1B1C109233352F0156272D10A162434E125F11718191A262728292A35363738393A434445464748494A535455565758595A636465666768696A737475767778797A82838485868788898A92939495969798999AA2A3A4A5A6A7A8A9AAB2B3B4B5B6B7B8B9BAC2C3C4C5C6C7C8C9CAD2D3D4D5D6D7D8D9DAE2E3E4E5E6E7E8E9EAF2F3F4F5F6F7F8F9FAFFDA000C03010002110311003F00C1A28A2BED4F0428A28A0028A28A00F62A28A2BF99CFD0C28A28A0028A28A00FFFD9');
-- == students ==
-- each list starts with '' (no choice yet), the value a new student's record holds
INSERT INTO studentoptions (instituteid, optiontype, optionname, sortorder) SELECT '1', t, n, o FROM (VALUES
    ('gender', '', 0), ('gender', 'Male', 1), ('gender', 'Female', 2), ('gender', 'Other', 3),
    ('occupation', '', 0), ('occupation', 'Service', 1), ('occupation', 'Business', 2), ('occupation', 'Farmer', 3),
    ('occupation', 'Homemaker', 4), ('occupation', 'Other', 5),
    ('socialcategory', '', 0), ('socialcategory', 'General', 1), ('socialcategory', 'OBC', 2), ('socialcategory', 'SC', 3),
    ('socialcategory', 'ST', 4), ('socialcategory', 'NT', 5),
    ('religion', '', 0), ('religion', 'Hindu', 1), ('religion', 'Muslim', 2), ('religion', 'Christian', 3),
    ('religion', 'Buddhist', 4), ('religion', 'Jain', 5), ('religion', 'Sikh', 6), ('religion', 'Other', 7),
    ('language', '', 0), ('language', 'Marathi', 1), ('language', 'Hindi', 2), ('language', 'English', 3),
    ('language', 'Gujarati', 4), ('language', 'Other', 5),
    ('disability', '', 0), ('disability', 'None', 1), ('disability', 'Visual', 2), ('disability', 'Hearing', 3),
    ('disability', 'Locomotor', 4)) AS v(t, n, o);
-- (the houses and the seed students' houses are in the housesystem section)
UPDATE students SET lastname = 'Shah', firstname = 'Aarav', saralid = 'SRL2001', grnumber = 'GR1001',
    admissiondate = '2021-06-14', admissionstd = '5', prevschool = 'Little Steps Nursery', aadhaar = '123412341234',
    fathername = 'Mahesh Shah', mothername = 'Priya Shah', bloodgroup = 'B+', language = 'Gujarati', religion = 'Jain',
    socialcategory = 'General', nationality = 'Indian', placeofbirth = 'Pune', fatheroccupation = 'Business',
    motheroccupation = 'Service', studentcontact = '9822000200', parentcontact = '9822100200',
    parentemail = 'mahesh.shah@mail.example', address = '21 Garden Road, Pune', bankname = 'State Bank',
    branchname = 'Camp, Pune', payeename = 'Mahesh Shah', bankaccount = '30012345678', ifsccode = 'SBIN0000101',
    micrcode = '411002001' WHERE instituteid = '1' AND studentid = 'S200';
UPDATE students SET lastname = 'Mehta', firstname = 'Diya', grnumber = 'GR1002',
    fathername = 'Rakesh Mehta', mothername = 'Sonal Mehta', nationality = 'Indian', parentcontact = '9822100201'
    WHERE instituteid = '1' AND studentid = 'S201';
UPDATE students SET lastname = 'Rao', firstname = 'Kabir', grnumber = 'GR1003' WHERE instituteid = '1' AND studentid = 'S202';
UPDATE students SET lastname = 'Nair', firstname = 'Isha', grnumber = 'GR1004'
    WHERE instituteid = '1' AND studentid = 'S203';
UPDATE students SET lastname = 'Das', firstname = 'Rohan', grnumber = 'GR1005' WHERE instituteid = '1' AND studentid = 'S204';
-- S250-S257 (Marathi Secondary Science 6 B) are for the tests that delete, lock, reset, mark as left, rename and edit;
-- S260 and S261 left in 2025-2026
INSERT INTO students (instituteid, studentid, studentname, lastname, firstname, gender, dob, medium, section, stream,
    standard, division, rollno) VALUES
    ('1', 'S250', 'Jadhav Om', 'Jadhav', 'Om', 'Male', '2013-05-02', 'Marathi', 'Secondary', 'Science', '6', 'B', 1),
    ('1', 'S251', 'Kale Riya', 'Kale', 'Riya', 'Female', '2013-06-12', 'Marathi', 'Secondary', 'Science', '6', 'B', 2),
    ('1', 'S252', 'Gore Tanvi', 'Gore', 'Tanvi', 'Female', '2013-01-20', 'Marathi', 'Secondary', 'Science', '6', 'B', 3),
    ('1', 'S253', 'Pawar Yash', 'Pawar', 'Yash', 'Male', '2013-03-08', 'Marathi', 'Secondary', 'Science', '6', 'B', 4),
    ('1', 'S254', 'Deshmukh Sai', 'Deshmukh', 'Sai', 'Male', '2013-11-30', 'Marathi', 'Secondary', 'Science', '6', 'B', 5),
    ('1', 'S255', 'Kadam Neha', 'Kadam', 'Neha', 'Female', '2013-09-17', 'Marathi', 'Secondary', 'Science', '6', 'B', 6),
    ('1', 'S256', 'More Aditya', 'More', 'Aditya', 'Male', '2013-07-04', 'Marathi', 'Secondary', 'Science', '6', 'B', 7),
    ('1', 'S257', 'Shinde Pooja', 'Shinde', 'Pooja', 'Female', '2013-10-21', 'Marathi', 'Secondary', 'Science', '6', 'B', 8);
INSERT INTO students (instituteid, studentid, studentname, lastname, firstname, gender, dob, medium, section, stream,
    standard, division, rollno, studenttype, fathername, leavingyear, leavingdate, progress, conduct, reasonforleaving, remarks) VALUES
    ('1', 'S260', 'Sawant Kiran', 'Sawant', 'Kiran', 'Male', '2012-02-14', 'English', 'Primary', 'General', '6', 'A', 3,
        'alumni', 'Vilas Sawant', '2025-2026', '2026-04-30', 'GOOD', 'EXCELLENT', 'Family moved to Mumbai', 'Promoted to 7'),
    ('1', 'S261', 'Bhosale Anu', 'Bhosale', 'Anu', 'Female', '2012-08-09', 'English', 'Primary', 'General', '6', 'B', 4,
        'alumni', '', '2025-2026', '2026-04-29', 'AVERAGE', 'GOOD', 'Changed school', 'None');
INSERT INTO users (userid, pin) VALUES ('S250', '2500'), ('S251', '2510'), ('S252', '2520'), ('S253', '2530'),
    ('S254', '2540'), ('S255', '2550'), ('S256', '2560'), ('S257', '2570'), ('S260', '2600'), ('S261', '2610');
INSERT INTO access (instituteid, userid, configvalue) SELECT '1', s, configvalue FROM access,
    (VALUES ('S250'), ('S251'), ('S252'), ('S253'), ('S254'), ('S255'), ('S256'), ('S257')) AS u(s) WHERE userid = 'S200';
-- S257's photo: a 4x4 blue PNG
INSERT INTO images (instituteid, imageid, data) VALUES ('1', 'S257',
    X'89504E470D0A1A0A0000000D4948445200000004000000040802000000269309290000001049444154789C6390EB780A470CC4710075C218B182867A3C0000000049454E44AE426082');
-- == teachers ==
-- T110 has a birthday today, T111 teaches in Secondary; T150-T153 are for the tests that change a teacher
INSERT INTO teachers (instituteid, teacherid, teachername, gender, dob, medium, section, stream, position, address) VALUES
    ('1', 'T110', 'Nisha Kale', 'Female', DATEADD(YEAR, -32, CURRENT_DATE), 'English', 'Primary', 'General', 'Teacher', ''),
    ('1', 'T111', 'Prakash Gokhale', 'Male', DATEADD(DAY, 200, DATEADD(YEAR, -47, CURRENT_DATE)), 'Marathi', 'Secondary', 'Science', 'Head of Science', ''),
    ('1', 'T150', 'Sunil Pawar', 'Male', NULL, 'English', 'Primary', 'General', 'Teacher', ''),
    ('1', 'T151', 'Kavita More', 'Female', NULL, 'English', 'Primary', 'General', 'Teacher', '1 Old Road, Pune'),
    ('1', 'T152', 'Ajay Shinde', 'Male', NULL, 'Marathi', 'Primary', 'General', 'Teacher', ''),
    ('1', 'T153', 'Deepa Bhosale', 'Female', NULL, 'Marathi', 'Primary', 'General', 'Teacher', '');
INSERT INTO users (userid, pin, locked) VALUES ('T110', '1110', 'N'), ('T111', '1111', 'N'), ('T150', '1150', 'N'),
    ('T151', '1151', 'N'), ('T152', '1152', 'N'), ('T153', '1153', 'N');
-- English Primary General 5 A (S200's class) has Ravi Patil; 5 B and 6 A of English have none
INSERT INTO classteachers (instituteid, medium, section, stream, standard, division, teacherid) VALUES
    ('1', 'English', 'Primary', 'General', '5', 'A', 'T101'),
    ('1', 'Marathi', 'Primary', 'General', '6', 'A', 'T102'),
    ('1', 'Marathi', 'Primary', 'General', '5', 'A', 'T153');
-- == timetable ==
INSERT INTO subjects (instituteid, subjectid, subjectname, medium, standard) VALUES
    ('1', 1, 'English', 'English', '5'), ('1', 2, 'Mathematics', 'English', '5'), ('1', 3, 'Science', 'English', '5'),
    ('1', 4, 'Marathi', 'English', '5'), ('1', 5, 'English', 'English', '6'), ('1', 6, 'Mathematics', 'English', '6'),
    ('1', 7, 'History', 'English', '6'), ('1', 8, 'Marathi', 'Marathi', '6'), ('1', 9, 'Ganit', 'Marathi', '6');
INSERT INTO holidays (instituteid, medium, standard, holidaydate, daytype, description) VALUES
    ('1', 'English', '5', '2026-08-15', 'H', 'Independence Day');
-- Monday to Saturday (weekday 2 to 7); English 5 B and 6 B are left empty for the timetable tests to fill
INSERT INTO timetablemaster (instituteid, medium, standard, division, weekday, starttime, endtime, subjectname, teacherid,
    coteacherid, online, onlineteachinglink) SELECT '1', m, s, d, wd, st, et, sub, t, co, o, link FROM (VALUES
    ('English', '5', 'A', '08:00:00', '08:45:00', 'Mathematics', 'T100', '', 'N', ''),
    ('English', '5', 'A', '08:45:00', '09:30:00', 'English', 'T101', 'T102', 'Y', 'https://meet.example.org/english-5a'),
    ('English', '5', 'A', '09:30:00', '10:15:00', 'Science', 'T102', '', 'N', ''),
    ('Marathi', '6', 'A', '08:00:00', '08:45:00', 'Marathi', 'T102', '', 'N', '')) AS t(m, s, d, st, et, sub, t, co, o, link),
    (VALUES (2), (3), (4), (5), (6), (7)) AS w(wd);
-- == fees ==
-- the fee screens that the core access lists lack
INSERT INTO access (instituteid, userid, configvalue) VALUES ('1', 'T100', 'FeePaymentActivity'), ('1', 'T101', 'FeePaymentActivity'),
    ('1', 'T102', 'FeePaymentActivity'), ('2', 'T102', 'FeePaymentActivity');
INSERT INTO access (instituteid, userid, configvalue) SELECT '1', s, 'ParentsFeePaymentActivity'
    FROM (VALUES ('S200'), ('S201'), ('S202'), ('S203'), ('S204')) AS u(s);
INSERT INTO feetypes (instituteid, feetypename, feeamount) VALUES ('1', 'Tuition fee', 12000), ('1', 'Library fee', 500),
    ('1', 'Transport fee', 3000), ('1', 'Exam fee', 800), ('2', 'Tuition fee', 20000);
-- S200: tuition paid, library submitted by the parent (waiting for approval), transport overdue, exam not yet due;
-- S202 and S203 owe an overdue fee
INSERT INTO fees (instituteid, studentid, academicyear, feetype, amount, duedate) VALUES
    ('1', 'S200', '2026-2027', 'Tuition fee', 12000, DATEADD('DAY', -60, CURRENT_DATE)),
    ('1', 'S200', '2026-2027', 'Library fee', 500, DATEADD('DAY', -20, CURRENT_DATE)),
    ('1', 'S200', '2026-2027', 'Transport fee', 3000, DATEADD('DAY', -10, CURRENT_DATE)),
    ('1', 'S200', '2026-2027', 'Exam fee', 800, DATEADD('DAY', 30, CURRENT_DATE)),
    ('1', 'S202', '2026-2027', 'Tuition fee', 12000, DATEADD('DAY', -60, CURRENT_DATE)),
    ('1', 'S203', '2025-2026', 'Tuition fee', 11000, DATEADD('DAY', -300, CURRENT_DATE));
INSERT INTO payments (paymentid, instituteid, receiptno, feeid, amount, status, paymenttype, transactiondetails, transactiondate,
    accountholdername, accountholderphone) SELECT 1, '1', 'R000001', feeid, amount, 'Y', 'CHEQUE', 'Cheque 104512',
    DATEADD('DAY', -55, CURRENT_DATE), '', '' FROM fees WHERE studentid = 'S200' AND feetype = 'Tuition fee';
INSERT INTO payments (paymentid, instituteid, receiptno, feeid, amount, status, paymenttype, transactiondetails, transactiondate,
    accountholdername, accountholderphone) SELECT 2, '1', 'R000002', feeid, amount, 'S', 'UPI', 'UPI 6120045871',
    DATEADD('DAY', -3, CURRENT_DATE), 'Nitin Shah', '9820012345' FROM fees WHERE studentid = 'S200' AND feetype = 'Library fee';
-- == library ==
INSERT INTO access (instituteid, userid, configvalue) SELECT '1', s, 'ScanActivity'
    FROM (VALUES ('S200'), ('S201'), ('S202'), ('S203'), ('S204')) AS u(s);
INSERT INTO librarysettings (instituteid, loandays, fineperday) VALUES ('1', 14, 2), ('2', 7, 5);
INSERT INTO books (instituteid, bookid, title, author, accessionno, rackid, volume, edition, part, pages, publisher,
    placeyrofpublishing, series, classificationno, billno, billdate, price, source, remark) VALUES
    ('1', 'B1001', 'Wings of Fire', 'A. P. J. Abdul Kalam', 'ACC-1001', 'R1', '1', '2nd', '', '196', 'Universities Press',
        'Hyderabad 1999', 'Autobiography', '920 KAL', 'BL-301', '12-06-2019', '250', 'Purchase', ''),
    ('1', 'B1002', 'The Jungle Book', 'Rudyard Kipling', 'ACC-1002', 'R2', '1', '1st', '', '212', 'Macmillan',
        'London 1894', 'Classics', '823 KIP', 'BL-302', '12-06-2019', '180', 'Purchase', ''),
    ('1', 'B1003', 'Malgudi Days', 'R. K. Narayan', 'ACC-1003', 'R2', '1', '3rd', '', '256', 'Indian Thought Publications',
        'Mysore 1943', 'Short stories', '823 NAR', 'BL-303', '20-07-2020', '199', 'Donation', 'Cover repaired'),
    ('1', 'B1004', 'Panchatantra Stories', 'Vishnu Sharma', 'ACC-1004', 'R3', '2', '1st', 'II', '140', 'Navneet',
        'Mumbai 2015', 'Folk tales', '398 SHA', 'BL-304', '20-07-2020', '120', 'Purchase', ''),
    ('1', 'B1005', 'Shyamchi Aai', 'Sane Guruji', 'ACC-1005', 'R4', '1', '5th', '', '230', 'Continental Prakashan',
        'Pune 1935', 'Marathi classics', '891 SAN', 'BL-305', '02-01-2021', '150', 'Purchase', ''),
    ('1', 'B1006', 'Around the World in Eighty Days', 'Jules Verne', 'ACC-1006', 'R2', '1', '1st', '', '240', 'Penguin',
        'London 1873', 'Classics', '843 VER', 'BL-306', '02-01-2021', '210', 'Purchase', ''),
    ('1', 'B1007', 'Wings of Fire', 'A. P. J. Abdul Kalam', 'ACC-1007', 'R1', '1', '2nd', '', '196', 'Universities Press',
        'Hyderabad 1999', 'Autobiography', '920 KAL', 'BL-307', '15-03-2022', '250', 'Purchase', 'Second copy'),
    ('1', 'B1008', 'The Jungle Book', 'Rudyard Kipling', 'ACC-1008', 'R2', '1', '1st', '', '212', 'Macmillan',
        'London 1894', 'Classics', '823 KIP', 'BL-308', '15-03-2022', '180', 'Purchase', 'Second copy'),
    ('1', 'B1009', 'Malgudi Days', 'R. K. Narayan', 'ACC-1009', 'R2', '1', '3rd', '', '256', 'Indian Thought Publications',
        'Mysore 1943', 'Short stories', '823 NAR', 'BL-309', '15-03-2022', '199', 'Purchase', 'Second copy'),
    ('1', 'B1010', 'Gitanjali', 'Rabindranath Tagore', 'ACC-1010', 'R4', '1', '1st', '', '104', 'Macmillan',
        'London 1912', 'Poetry', '891 TAG', 'BL-310', '15-03-2022', '95', 'Purchase', ''),
    ('1', 'B1011', 'Panchatantra Stories', 'Vishnu Sharma', 'ACC-1011', 'R3', '2', '1st', 'II', '140', 'Navneet',
        'Mumbai 2015', 'Folk tales', '398 SHA', 'BL-311', '15-03-2022', '120', 'Purchase', 'Second copy'),
    ('2', 'B2001', 'Concepts of Physics', 'H. C. Verma', 'ACC-2001', 'P1', '1', '1st', 'I', '460', 'Bharati Bhawan',
        'Patna 1992', 'Physics', '530 VER', 'BL-901', '10-06-2023', '450', 'Purchase', '');
-- loans (dates relative to today): B1001 with S200 and B1003 with S201 overdue, B1002 with T100 and B1009 with S202
-- on time, B1010 with S203 overdue, B1004 lent to S202 and returned; B1007, B1008 and B1011 are on the shelf.
-- The library tests issue B1007 (student), B1008 (staff) and B1011 (scan), and take back B1009 and B1010.
INSERT INTO bookloans (instituteid, bookid, issueid, issuerole, issuedate, duedate, returneddate) VALUES
    ('1', 'B1001', 'S200', 'STUDENT', DATEADD('DAY', -21, CURRENT_DATE), DATEADD('DAY', -7, CURRENT_DATE), NULL),
    ('1', 'B1002', 'T100', 'STAFF', DATEADD('DAY', -3, CURRENT_DATE), DATEADD('DAY', 11, CURRENT_DATE), NULL),
    ('1', 'B1003', 'S201', 'STUDENT', DATEADD('DAY', -40, CURRENT_DATE), DATEADD('DAY', -26, CURRENT_DATE), NULL),
    ('1', 'B1009', 'S202', 'STUDENT', DATEADD('DAY', -5, CURRENT_DATE), DATEADD('DAY', 9, CURRENT_DATE), NULL),
    ('1', 'B1010', 'S203', 'STUDENT', DATEADD('DAY', -17, CURRENT_DATE), DATEADD('DAY', -3, CURRENT_DATE), NULL),
    ('1', 'B1004', 'S202', 'STUDENT', DATEADD('DAY', -60, CURRENT_DATE), DATEADD('DAY', -46, CURRENT_DATE),
        DATEADD('DAY', -50, CURRENT_DATE));
-- == holidays-health-dailylog ==
INSERT INTO holidays (instituteid, medium, standard, holidaydate, daytype, description) VALUES
    ('1', 'Marathi', '6', DATEADD('DAY', 10, CURRENT_DATE), 'H', 'Sports Day');
INSERT INTO healthinfotypes (instituteid, healthinfotypeid, healthinfotypename) VALUES ('1', 1, 'Height'), ('1', 2, 'Weight');
-- today's measurement of English 5 A's first student
INSERT INTO heightweight (instituteid, studentid, measurementdate, height, weight) VALUES ('1', 'S200', CURRENT_DATE, '132.5', '29');
-- Asha Kulkarni's log of yesterday, Ravi Patil's of today
INSERT INTO dailylog (instituteid, teacherid, logdate, medium, standard, division, subjectid, logtext) VALUES
    ('1', 'T100', DATEADD('DAY', -1, CURRENT_DATE), 'English', '6', 'A', 7, 'The Mauryan empire, pages 40-44'),
    ('1', 'T101', CURRENT_DATE, 'English', '5', 'A', 1, 'Read chapter 4 aloud. Homework: https://example.org/ch4'),
    ('1', 'T101', CURRENT_DATE, 'English', '5', 'B', 2, 'Fractions: worksheet 3 done in class');
INSERT INTO dailylogcomments (instituteid, commentid, comment, commenttype) VALUES
    ('1', 1, 'Class work completed', 'P'), ('1', 2, 'Students participated well', 'P'),
    ('1', 3, 'Homework not submitted by many', 'N');
-- == attendance ==
-- the last three days of English 5 A (S200, S201), 5 B (S202) and Marathi 6 A (S203), and a holiday before them;
-- English 5 A is open for the students' own marks, the other classes are locked
INSERT INTO attendance (instituteid, studentid, attendancedate, status) SELECT '1', s, DATEADD(DAY, -d, CURRENT_DATE), v
    FROM (VALUES ('S200', 1, 'P'), ('S201', 1, 'A'), ('S202', 1, 'P'), ('S203', 1, 'P'),
    ('S200', 2, 'P'), ('S201', 2, 'P'), ('S202', 2, 'A'), ('S203', 2, 'A'),
    ('S200', 3, 'P'), ('S201', 3, 'P'), ('S203', 3, 'P')) AS t(s, d, v);
INSERT INTO attendancelocks (instituteid, medium, standard, division, attendanceopen) VALUES
    ('1', 'English', '5', 'A', 'Y'), ('1', 'Marathi', '6', 'A', 'N');
INSERT INTO holidays (instituteid, medium, standard, holidaydate, daytype, description) SELECT '1', m, s,
    DATEADD(DAY, -4, CURRENT_DATE), 'H', 'Founders Day' FROM (VALUES ('English', '5'), ('Marathi', '6')) AS t(m, s);
-- == tracking ==
-- parents may follow any bus from their location menu
INSERT INTO access (instituteid, userid, configvalue) SELECT '1', s, 'BusTrackingActivity'
    FROM (VALUES ('S200'), ('S201'), ('S202'), ('S203'), ('S204')) AS u(s);
-- institute 1 has three buses (bus 3 has sent no position yet) and four places; institute 2 has none
INSERT INTO locations (instituteid, locationid, locationname, bus) VALUES
    ('1', 'B1', 'Bus 1 North route', 'Y'), ('1', 'B2', 'Bus 2 South route', 'Y'), ('1', 'B3', 'Bus 3 East route', 'Y'),
    ('1', 'L1', 'Oak Street stop', 'N'), ('1', 'L2', 'Lake Road stop', 'N'), ('1', 'L3', 'Hill Park stop', 'N'),
    ('1', 'L4', 'School gate', 'N');
INSERT INTO locationrecords (instituteid, locationid, lat, lng, recordedat) SELECT '1', l, lat, lng, DATEADD(MINUTE, -m, LOCALTIMESTAMP)
    FROM (VALUES ('B1', 18.5200, 73.8500, 6), ('B1', 18.5210, 73.8512, 3), ('B1', 18.5222, 73.8530, 1),
    ('B2', 18.5100, 73.8400, 4), ('B2', 18.5093, 73.8421, 2)) AS t(l, lat, lng, m);
-- S200's last two trips: home on bus 2 some 20 hours ago, to school on bus 1 an hour ago; S201 was seen once; S203 never
INSERT INTO studentlocations (instituteid, studentid, seenat, locationid) SELECT '1', s, DATEADD(MINUTE, -m, LOCALTIMESTAMP), l
    FROM (VALUES ('S200', 70, 'L1'), ('S200', 65, 'B1'), ('S200', 30, 'L4'), ('S200', 1200, 'B2'), ('S200', 1180, 'L1'),
    ('S201', 40, 'L4')) AS t(s, m, l);
-- S200 is picked up at Oak Street by bus 1 and taken home by bus 2; the others have no allocation
INSERT INTO busallocations (instituteid, studentid, locationid, transporttoschool, transportfromschool) VALUES
    ('1', 'S200', 'L1', 'B1', 'B2');
-- == housesystem ==
-- a house tile of the parents' house screen opens the house's history
INSERT INTO access (instituteid, userid, configvalue) SELECT '1', s, 'HousePointsHistoryActivity'
    FROM (VALUES ('S200'), ('S201'), ('S202'), ('S203'), ('S204')) AS u(s);
-- English Primary, Marathi Primary and Marathi Secondary have two houses each; English Secondary has none.
-- S200 Red, S201 Blue, S203 Green; S202 and S204 are in no house. Yellow House has no points yet.
INSERT INTO houses (houseid, instituteid, medium, section, housename, housecolor) VALUES
    (1, '1', 'English', 'Primary', 'Red House', '#E53935'), (2, '1', 'English', 'Primary', 'Blue House', '#1E88E5'),
    (3, '1', 'Marathi', 'Primary', 'Green House', '#43A047'), (4, '1', 'Marathi', 'Primary', 'Yellow House', '#FDD835'),
    (5, '1', 'Marathi', 'Secondary', 'Tilak House', '#8E24AA'), (6, '1', 'Marathi', 'Secondary', 'Gokhale House', '#FB8C00');
UPDATE students SET house = 'Red House' WHERE instituteid = '1' AND studentid = 'S200';
UPDATE students SET house = 'Blue House' WHERE instituteid = '1' AND studentid = 'S201';
UPDATE students SET house = 'Green House' WHERE instituteid = '1' AND studentid = 'S203';
INSERT INTO housepointcategories (instituteid, language, categoryname, points) VALUES
    ('1', 'en_us', 'Won a competition', 10), ('1', 'en_us', 'Helped a classmate', 5),
    ('1', 'en_us', 'Kept the classroom clean', 3), ('1', 'en_us', 'Late to class', -2),
    ('1', 'en_us', 'Homework not done', -3),
    ('1', 'mr', 'स्पर्धा जिंकली', 10), ('1', 'mr', 'वर्गमित्राला मदत केली', 5), ('1', 'mr', 'वर्गात उशिरा', -2);
-- Red House 13 (all S200's), Blue House 10, Green House 5
INSERT INTO housepoints (instituteid, houseid, studentid, teacherid, points, description, tmstamp) VALUES
    ('1', 1, 'S200', 'T100', 10, 'Won a competition', DATEADD('HOUR', -75, CURRENT_TIMESTAMP)),
    ('1', 1, 'S200', 'T101', 5, 'Helped a classmate', DATEADD('HOUR', -50, CURRENT_TIMESTAMP)),
    ('1', 1, 'S200', 'T100', -2, 'Late to class', DATEADD('HOUR', -26, CURRENT_TIMESTAMP)),
    ('1', 2, 'S201', 'T102', 10, 'Science fair project', DATEADD('HOUR', -30, CURRENT_TIMESTAMP)),
    ('1', 3, 'S203', 'T102', 5, 'Helped a classmate', DATEADD('HOUR', -20, CURRENT_TIMESTAMP));
-- == ignite ==
-- English 5 (S200, S201): test 100 finished by S200 a week ago (2 of 3 right), test 101 open to take (3 of a bank of 4,
-- 10 minutes), test 102 closed, test 103 a 3-second speed round; test 105 is Marathi 6's. No question has a picture.
INSERT INTO ignitetests (testid, instituteid, medium, standard, subjectname, topics, totalquestions, timelimit, active) VALUES
    (100, '1', 'English', '5', 'English', 'Nouns, Verbs', 3, 600, 'Y'),
    (101, '1', 'English', '5', 'Science', 'Plants, Water cycle', 3, 600, 'Y'),
    (102, '1', 'English', '5', 'Mathematics', 'Fractions', 2, 600, 'N'),
    (103, '1', 'English', '5', 'Mathematics', 'Speed round', 2, 3, 'Y'),
    (105, '1', 'Marathi', '6', 'Ganit', 'Angles', 2, 600, 'Y');
INSERT INTO ignitequestions (questionid, testid, questiontext) VALUES
    (1001, 100, 'Which word is a noun?'), (1002, 100, 'Which word is a verb?'), (1003, 100, 'What is the plural of child?'),
    (1011, 101, 'Which part of a plant makes its food?'), (1012, 101, 'What do plants take in from the air?'),
    (1013, 101, 'What is water vapour turning into clouds called?'), (1014, 101, 'Which gas do plants give out?'),
    (1021, 102, 'What is 1/2 + 1/4?'), (1022, 102, 'Which is larger, 2/3 or 3/5?'),
    (1031, 103, 'What is 7 x 8?'), (1032, 103, 'What is 96 / 12?'),
    (1051, 105, 'How many degrees make a right angle?'), (1052, 105, 'How many degrees make a straight angle?');
INSERT INTO igniteoptions (answerid, questionid, answertext, correct) VALUES
    (10011, 1001, 'run', 'N'), (10012, 1001, 'table', 'Y'), (10013, 1001, 'quickly', 'N'),
    (10021, 1002, 'swim', 'Y'), (10022, 1002, 'green', 'N'), (10023, 1002, 'under', 'N'),
    (10031, 1003, 'childs', 'N'), (10032, 1003, 'children', 'Y'), (10033, 1003, 'childes', 'N'),
    (10111, 1011, 'Root', 'N'), (10112, 1011, 'Leaf', 'Y'), (10113, 1011, 'Stem', 'N'),
    (10121, 1012, 'Carbon dioxide', 'Y'), (10122, 1012, 'Nitrogen', 'N'), (10123, 1012, 'Helium', 'N'),
    (10131, 1013, 'Evaporation', 'N'), (10132, 1013, 'Condensation', 'Y'), (10133, 1013, 'Melting', 'N'),
    (10141, 1014, 'Oxygen', 'Y'), (10142, 1014, 'Hydrogen', 'N'),
    (10211, 1021, '3/4', 'Y'), (10212, 1021, '2/6', 'N'), (10221, 1022, '2/3', 'Y'), (10222, 1022, '3/5', 'N'),
    (10311, 1031, '54', 'N'), (10312, 1031, '56', 'Y'), (10321, 1032, '8', 'Y'), (10322, 1032, '9', 'N'),
    (10511, 1051, '90', 'Y'), (10512, 1051, '180', 'N'), (10521, 1052, '90', 'N'), (10522, 1052, '180', 'Y');
INSERT INTO igniteattempts (testid, studentid, startedon, status) VALUES (100, 'S200', DATEADD('DAY', -7, CURRENT_TIMESTAMP), 'F');
INSERT INTO igniteanswers (testid, studentid, questionid, answerid) VALUES
    (100, 'S200', 1001, 10012), (100, 'S200', 1002, 10022), (100, 'S200', 1003, 10032);
-- English 5: exam 201 answered by S200 and marked (11.5 of 15), exam 202 not yet sat (20 marks), exam 203 closed
INSERT INTO igniteexams (examid, instituteid, medium, standard, subjectname, active) VALUES
    (201, '1', 'English', '5', 'Science', 'Y'), (202, '1', 'English', '5', 'Mathematics', 'Y'),
    (203, '1', 'English', '5', 'History', 'N');
INSERT INTO igniteexamquestions (questionid, examid, sortorder, questiontext, maxmarks) VALUES
    (2011, 201, 1, 'Name the three states of water.', 5), (2012, 201, 2, 'Explain how a seed grows into a plant.', 10),
    (2021, 202, 1, 'Write 3/4 as a decimal.', 5), (2022, 202, 2, 'Draw a rectangle of 4 cm by 3 cm and find its area.', 5),
    (2023, 202, 3, 'Solve the word problems on page 2 of the sheet, showing your working.', 10),
    (2031, 203, 1, 'Who built the first railway in India?', 5);
INSERT INTO igniteresponses (questionid, studentid, responsetext, answerimg, marks, submittedon) VALUES
    (2011, 'S200', 'Solid, liquid and gas', 0, 4, DATEADD('DAY', -5, CURRENT_TIMESTAMP)),
    (2012, 'S200', 'The seed takes in water, splits open, and a root and a shoot grow from it.', 0, 7.5,
        DATEADD('DAY', -5, CURRENT_TIMESTAMP));
