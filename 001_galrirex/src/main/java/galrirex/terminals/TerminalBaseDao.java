package galrirex.terminals;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class TerminalBaseDao extends JdbcDaoSupport {

	private static final String[] COUNT_KEYS = {"ChodTxt", "pocetObjednavek", "pocetVydanych", "pocetNevydanych"};

	/**
	 * Vraci kod cipu stravnika podle jeho evidencniho cisla.
	 * @throws org.springframework.dao.IncorrectResultSizeDataAccessException pokud cip nebyl nalezen
	 */
	public String getChipCodeByUserEvidenceNumber(Integer evidenceNumber) {
		return getJdbcTemplate().queryForObject("SELECT DISTINCT tcipy.CipKod FROM tcipy JOIN tstravnici ON tstravnici.Cip_Id = tcipy.Cip_Id"
				+ " WHERE tstravnici.EvidCislo = ?", String.class, evidenceNumber);
	}

	/**
	 * Vraci pocty objednanych, vydanych a nevydanych kusu jednotlivych chodu v dany den.
	 */
	public List<HashMap> getCountObjednavkyForDate(Date date) {
		return getJdbcTemplate().query("SELECT tchody.ChodTxt, SUM(tobjednavky.Kusu) AS pocetObjednavek,"
				+ " SUM(tobjednavky.VydanoKusu) AS pocetVydanych, SUM(tobjednavky.Kusu - tobjednavky.VydanoKusu) AS pocetNevydanych"
				+ " FROM tobjednavky JOIN tchody ON tobjednavky.Chod_Id = tchody.Chod_Id"
				+ " WHERE tobjednavky.Datum = ? GROUP BY tchody.Chod_Id, tchody.ChodTxt ORDER BY tchody.Chod_Id", new RowMapper<HashMap>() {
					public HashMap mapRow(ResultSet rs, int i) throws SQLException {
						HashMap soucet = new HashMap();
						for (String key : COUNT_KEYS) {
							soucet.put(key, rs.getObject(key));
						}
						return soucet;
					}
				}, new java.sql.Date(date.getTime()));
	}

	/**
	 * Vraci id objednavky stravnika na danou vydejnu, den a chod.
	 * @return id objednavky, -1 pokud nebyla nalezena
	 */
	public int getObjednavkaIdByUserDateMeal(int placeId, int userId, int mealId, Date date) {
		List<Integer> ids = getJdbcTemplate().queryForList("SELECT Objednavka_Id FROM tobjednavky WHERE Vydejna_Id = ? AND Stravnik_Id = ?"
				+ " AND Chod_Id = ? AND Datum = ?", Integer.class, placeId, userId, mealId, new java.sql.Date(date.getTime()));
		return ids.isEmpty() ? -1 : ids.get(0);
	}

}
