/*
 * Reads course, chip and supplier rows through Spring's JdbcTemplate with bound parameters and
 * maps each row into the small entity classes. The single-row lookups use queryForObject, which
 * throws IncorrectResultSizeDataAccessException when zero or several rows match. getJidelnaInfo
 * instead lists every match and returns the first one, or null when none match.
 */
package galrirex.terminals;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

import cz.telroto.galrirex.entity.Chod;
import cz.telroto.galrirex.entity.Cip;
import cz.telroto.galrirex.entity.Dodavatel;

public class TerminalObjednavkaDaoImpl extends JdbcDaoSupport implements TerminalObjednavkaDao {

	public String getMealNameById(int chodId) {
		// Chod_Id is the tchody key here, so at most one row is expected; a missing id throws
		// rather than returning null.
		return getJdbcTemplate().queryForObject("SELECT ChodTxt FROM tchody WHERE Chod_Id = ?", String.class, chodId);
	}

	public Chod getMealById(int chodId) {
		return getJdbcTemplate().queryForObject("SELECT ChodTxt, TiskTerminal FROM tchody WHERE Chod_Id = ?",
				new RowMapper<Chod>() {
					public Chod mapRow(ResultSet rs, int i) throws SQLException {
						return new Chod(rs.getString("ChodTxt"), rs.getInt("TiskTerminal"));
					}
				}, chodId);
	}

	public Dodavatel getJidelnaInfo() {
		List<Dodavatel> dodavatele = getJdbcTemplate().query("SELECT nazev, ico, ulice, obec, telefon FROM dodavatel WHERE provozovna = 1",
				new RowMapper<Dodavatel>() {
					public Dodavatel mapRow(ResultSet rs, int i) throws SQLException {
						return new Dodavatel(rs.getString("nazev"), rs.getString("ico"), rs.getString("ulice"), rs.getString("obec"), rs.getString("telefon"));
					}
				});
		// With several provozovna = 1 rows, which one comes first is up to the database, because
		// the query has no ORDER BY.
		return dodavatele.isEmpty() ? null : dodavatele.get(0);
	}

	public Cip getCipByChipId(int chipId) {
		return getJdbcTemplate().queryForObject("SELECT CipStav FROM tcipy WHERE Cip_Id = ?",
				new RowMapper<Cip>() {
					public Cip mapRow(ResultSet rs, int i) throws SQLException {
						return new Cip(rs.getInt("CipStav"));
					}
				}, chipId);
	}

}
