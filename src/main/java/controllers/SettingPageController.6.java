package controllers;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import main.HasMainController;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class SettingPageController implements HasMainController {

	private final DataFormatter formatter = new DataFormatter(true);

	/* =========================================================
	 * DB helper: upsert the single school row (insert if none exists)
	 * ========================================================= */
	private int upsertSchool(Connection conn, String schoolName, int stageId, String schoolType, String dept,
			String gender, String year) throws Exception {

		// The table is treated as holding one school: whichever row comes back first is updated,
		// and a new row is inserted only when the table is empty.
		Integer schoolId = null;
		try (PreparedStatement ps = conn.prepareStatement("SELECT school_id FROM schools LIMIT 1")) {
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next())
					schoolId = rs.getInt(1);
			}
		}

		// Null inputs are stored as empty strings rather than SQL NULL, and every value is
		// trimmed.
		String deptVal = dept == null ? "" : dept.trim();
		String genderVal = gender == null ? "" : gender.trim();
		String nameVal = schoolName == null ? "" : schoolName.trim();
		// A blank or null school type is stored as "general".
		String typeVal = (schoolType == null || schoolType.trim().isEmpty()) ? "general" : schoolType.trim();
		String yearVal = year == null ? "" : year.trim();

		if (schoolId == null) {
			String insertSql = "INSERT INTO schools (stage_id, school_type, school_name, department, gender, academic_year) VALUES (?,?,?,?,?,?)";
			try (PreparedStatement ins = conn.prepareStatement(insertSql, Statement.RETURN_GENERATED_KEYS)) {
				ins.setInt(1, stageId);
				ins.setString(2, typeVal);
				ins.setString(3, nameVal);
				ins.setString(4, deptVal);
				ins.setString(5, genderVal);
				ins.setString(6, yearVal);
				ins.executeUpdate();
				try (ResultSet keys = ins.getGeneratedKeys()) {
					if (keys.next()) {
						return keys.getInt(1);
					}
				}
			}

			// Used only when the driver returns no generated key. It takes the highest school_id,
			// which is the new row only if nothing else was inserted in between.
			try (PreparedStatement ps = conn.prepareStatement("SELECT school_id FROM schools ORDER BY school_id DESC LIMIT 1")) {
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						return rs.getInt(1);
					}
				}
			}
			throw new RuntimeException("❌ تعذر إدراج سجل المدرسة في جدول schools");
		}

		String sql = "UPDATE schools SET stage_id=?, school_type=?, school_name=?, department=?, gender=?, academic_year=? WHERE school_id=?";
		try (PreparedStatement upd = conn.prepareStatement(sql)) {
			upd.setInt(1, stageId);
			upd.setString(2, typeVal);
			upd.setString(3, nameVal);
			upd.setString(4, deptVal);
			upd.setString(5, genderVal);
			upd.setString(6, yearVal);
			upd.setInt(7, schoolId);
			upd.executeUpdate();
		}
		return schoolId;
	}


	/* =========================================================
	 * DB helper: resolve stage_id using stages table
	 * ========================================================= */
	private int resolveStage(Connection conn, String text) throws Exception {
		text = cleanSpacesOnly(text);

		String name;
		// Text matching neither keyword, including empty text, resolves to Secondary. The Primary
		// check runs first, so text containing both keywords resolves to Primary.
		if (text.contains("ابتدائي"))
			name = "Primary";
		else if (text.contains("متوسط"))
			name = "Middle";
		else
			name = "Secondary"; // الثانوي / ثانوي

		try (PreparedStatement ps = conn.prepareStatement("SELECT stage_id FROM stages WHERE stage_name=?")) {
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next())
					return rs.getInt(1);
				throw new RuntimeException("❌ Stage not found for name: " + name);
			}
		}
	}

	/* =========================================================
	 * DB helpers: safs and fasels
	 * ========================================================= */
	private int getOrCreateSaf(Connection conn, int stageId, String name) throws Exception {
		name = cleanSpacesOnly(name);

		// Normalize to compact forms to avoid mismatches like "الصف 1" vs "1"
		String nameNoPrefix = name;
		// The substring lengths match the lengths of the two prefixes. The longer prefix is tested
		// first because it ends with the shorter one.
		if (nameNoPrefix.startsWith("الصف")) nameNoPrefix = nameNoPrefix.substring(4).trim();
		else if (nameNoPrefix.startsWith("صف")) nameNoPrefix = nameNoPrefix.substring(2).trim();

		String nameWithPrefix = "الصف " + nameNoPrefix;
		String nameWithShortPrefix = "صف " + nameNoPrefix;

		try (PreparedStatement ps = conn.prepareStatement("SELECT saf_id FROM safs WHERE stage_id=? AND saf_name=?")) {
			ps.setInt(1, stageId);
			ps.setString(2, name);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next())
					return rs.getInt(1);
			}
		}

		// fallback: try common forms (without prefix, with prefix, with short prefix)
		String[] alternatives = new String[] { nameNoPrefix, nameWithPrefix, nameWithShortPrefix };
		for (String alt : alternatives) {
			// This skips forms already tried by the exact lookup above, and the empty form left
			// when the name was only a prefix.
			if (alt == null || alt.isEmpty() || alt.equals(name)) continue;
			try (PreparedStatement ps = conn.prepareStatement("SELECT saf_id FROM safs WHERE stage_id=? AND saf_name=?")) {
				ps.setInt(1, stageId);
				ps.setString(2, alt);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next())
						return rs.getInt(1);
				}
			}
		}

		// Normalized match: strip leading prefixes and optional leading "ال" to avoid
		// mismatches like "الاول" vs "اول" or "الصف 1" vs "1"
		String target = cleanSpacesOnly(nameNoPrefix).replaceAll("(^|\\s)ال", "$1").trim();

		// This scans every saf of the stage and returns the first row whose normalized name
		// matches. Rows come in database order, so two rows that normalize the same resolve to
		// whichever is read first.
		try (PreparedStatement ps = conn
				.prepareStatement("SELECT saf_id, saf_name FROM safs WHERE stage_id=?")) {
			ps.setInt(1, stageId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String dbName = rs.getString("saf_name");
					String dbNoPrefix = cleanSpacesOnly(dbName);
					if (dbNoPrefix.startsWith("الصف")) dbNoPrefix = dbNoPrefix.substring(4).trim();
					else if (dbNoPrefix.startsWith("صف")) dbNoPrefix = dbNoPrefix.substring(2).trim();
					String dbNorm = cleanSpacesOnly(dbNoPrefix).replaceAll("(^|\\s)ال", "$1").trim();
					if (dbNorm.equals(target)) {
						return rs.getInt("saf_id");
					}
				}
			}
		}

		// Despite the method name, no saf row is ever inserted. Unmatched names fail.
		throw new RuntimeException("❌ Saf not found (سجل ثابت): " + name);
	}

	private int getOrCreateFasel(Connection conn, int safId, String faselText) throws Exception {
		// A blank section defaults to number 1.
		if (faselText == null || faselText.trim().isEmpty())
			faselText = "1";
		// Only plain integers parse. Text such as "1.0" throws NumberFormatException.
		int faselNumber = Integer.parseInt(faselText.trim());

		try (PreparedStatement ps = conn
				.prepareStatement("SELECT fasel_id FROM fasels WHERE saf_id=? AND fasel_num=?")) {
			ps.setInt(1, safId);
			ps.setInt(2, faselNumber);

			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next())
					return rs.getInt(1);
			}
		}

		try (PreparedStatement ps = conn.prepareStatement("INSERT INTO fasels(saf_id, fasel_num) VALUES (?,?)",
				Statement.RETURN_GENERATED_KEYS)) {
			ps.setInt(1, safId);
			ps.setInt(2, faselNumber);
			ps.executeUpdate();
			try (ResultSet rs = ps.getGeneratedKeys()) {
				if (rs.next())
					return rs.getInt(1);
			}
		}

		throw new RuntimeException("❌ لم يتم الحصول على ID للفصل");
	}

	/* =========================================================
	 * Excel helpers (Autodetect)
	 * ========================================================= */
	private int detectBestColumn(Sheet sheet, int startRow, int endRow, int[] candidateCols) {
		// At most five rows are scanned: with startRow 3 and endRow 100, rows 3 to 7.
		int scanEnd = Math.min(endRow, startRow + 4);
		int bestCol = -1;
		int bestCount = 0;

		for (int c : candidateCols) {
			int count = 0;
			for (int r = startRow; r <= scanEnd; r++) {
				String v = getString(sheet, r, c);
				if (v != null && !v.isEmpty())
					count++;
			}
			// The comparison is strict, so on a tie the earlier candidate column wins.
			if (count > bestCount) {
				bestCount = count;
				bestCol = c;
			}
		}
		return bestCount > 0 ? bestCol : -1;
	}

	private String getString(Sheet sheet, int r, int c) {
		Row row = sheet.getRow(r);
		if (row == null)
			return "";
		Cell cell = row.getCell(c);
		if (cell == null)
			return "";
		return cleanSpacesOnly(formatter.formatCellValue(cell));
	}

	/**
	 * A missing row or cell reads as 0. A cell without a numeric value is parsed from its
	 * formatted text.
	 */
	private double getNumeric(Sheet sheet, int r, int c) {
		Row row = sheet.getRow(r);
		if (row == null)
			return 0;
		Cell cell = row.getCell(c);
		if (cell == null)
			return 0;
		try {
			return cell.getNumericCellValue();
		} catch (Exception e) {
			String s = formatter.formatCellValue(cell);
			return parseDoubleSafe(s);
		}
	}

	private int pickFirstNonZeroRow(Sheet sheet, int[] candidateRows, int col) {
		if (candidateRows == null || candidateRows.length == 0)
			return 0;
		for (int rr : candidateRows) {
			try {
				double v = getNumeric(sheet, rr, col);
				// Only positive values count. Zero and negative values fall through to the next
				// candidate.
				if (v > 0)
					return rr;
			} catch (Exception ignored) {
			}
		}
		// If no candidate row holds a positive value, the first candidate is returned anyway.
		return candidateRows[0];
	}

	private boolean textContainsAny(String text, String... keywords) {
		// The text and each keyword are normalized the same way, so the match ignores whatever
		// normalizeArabicForMatch removes.
		String t = normalizeArabicForMatch(text);
		for (String k : keywords) {
			if (t.contains(normalizeArabicForMatch(k)))
				return true;
		}
		return false;
	}
}
