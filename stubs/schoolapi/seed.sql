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
INSERT INTO teachers (instituteid, teacherid, teachername, gender, dob) VALUES
    ('1', 'T100', 'Asha Kulkarni', 'Female', '1980-12-20'),
    ('1', 'T101', 'Ravi Patil', 'Male', '1985-03-14'),
    ('1', 'T102', 'Meera Joshi', 'Female', '1990-07-02'),
    ('2', 'T102', 'Meera Joshi', 'Female', '1990-07-02');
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

-- == communication ==
-- T101 has two unread messages from Isha Nair's parents and a photo from Diya Mehta's; T100 has a read conversation
-- with Kabir Rao's parents and two broadcasts (the second one is there to be deleted). T100 is the management
-- (access ManagementFunction).
INSERT INTO classteachers (instituteid, medium, section, stream, standard, division, teacherid) VALUES
    ('1', 'English', 'Primary', 'General', '5', 'A', 'T101'),
    ('1', 'Marathi', 'Primary', 'General', '6', 'A', 'T102');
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
