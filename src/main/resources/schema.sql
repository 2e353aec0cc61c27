CREATE TABLE signup (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    schoolName TEXT,
    schoolPhone TEXT,
    schoolCity TEXT,
    deviceID TEXT,
    status TEXT,
    is_signup INTEGER DEFAULT 0
);

CREATE TABLE stages (
    stage_id INTEGER PRIMARY KEY,
    stage_name TEXT NOT NULL
);

CREATE TABLE periods (
    period_id INTEGER PRIMARY KEY,
    period_name TEXT NOT NULL
);

CREATE TABLE safs (
    saf_id INTEGER PRIMARY KEY AUTOINCREMENT,
    stage_id INTEGER NOT NULL REFERENCES stages(stage_id),
    saf_name TEXT NOT NULL,
    saf_order INTEGER
);

CREATE TABLE schools (
    school_id INTEGER PRIMARY KEY AUTOINCREMENT,
    stage_id INTEGER REFERENCES stages(stage_id),
    school_type TEXT,
    school_name TEXT,
    department TEXT,
    gender TEXT,
    academic_year TEXT,
    leader TEXT,
    counselor TEXT
);

CREATE TABLE fasels (
    fasel_id INTEGER PRIMARY KEY AUTOINCREMENT,
    saf_id INTEGER NOT NULL REFERENCES safs(saf_id),
    fasel_num INTEGER NOT NULL
);

CREATE TABLE students (
    student_id INTEGER PRIMARY KEY AUTOINCREMENT,
    student_code TEXT,
    student_name TEXT
);

CREATE TABLE scores (
    score_id INTEGER PRIMARY KEY AUTOINCREMENT,
    student_id INTEGER NOT NULL REFERENCES students(student_id),
    subject_name TEXT,
    subject_nickname TEXT,
    period_id INTEGER REFERENCES periods(period_id),
    score_total REAL,
    grade TEXT
);

CREATE TABLE student_summary (
    summary_id INTEGER PRIMARY KEY AUTOINCREMENT,
    student_id INTEGER NOT NULL REFERENCES students(student_id),
    period_id INTEGER REFERENCES periods(period_id),
    saf_id INTEGER REFERENCES safs(saf_id),
    fasel_id INTEGER REFERENCES fasels(fasel_id),
    gpa REAL,
    grade TEXT,
    saf_rank INTEGER,
    fasel_rank INTEGER
);

INSERT INTO stages (stage_id, stage_name) VALUES (1, 'Primary'), (2, 'Middle'), (3, 'Secondary');

INSERT INTO periods (period_id, period_name) VALUES
    (1, 'Semester 1 - Period 1'),
    (2, 'Semester 1 - Period 2'),
    (3, 'Semester 1 - Final'),
    (4, 'Semester 2 - Period 1'),
    (5, 'Semester 2 - Period 2'),
    (6, 'Semester 2 - Final');

INSERT INTO safs (stage_id, saf_name, saf_order) VALUES
    (1, 'الصف الأول الابتدائي', 1),
    (1, 'الصف الثاني الابتدائي', 2),
    (1, 'الصف الثالث الابتدائي', 3),
    (1, 'الصف الرابع الابتدائي', 4),
    (1, 'الصف الخامس الابتدائي', 5),
    (1, 'الصف السادس الابتدائي', 6),
    (2, 'الصف الأول المتوسط', 1),
    (2, 'الصف الثاني المتوسط', 2),
    (2, 'الصف الثالث المتوسط', 3),
    (3, 'الصف الأول الثانوي', 1),
    (3, 'الصف الثاني الثانوي', 2),
    (3, 'الصف الثالث الثانوي', 3);
