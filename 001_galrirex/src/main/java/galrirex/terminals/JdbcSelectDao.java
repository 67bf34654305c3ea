/*
 * Computes a diner's account balance with one SQL query run through the JdbcTemplate that
 * JdbcDaoSupport supplies. The balance is the payments of account-type payment kinds, plus the
 * latest closing balance dated up to today, minus the priced orders. The two query texts differ
 * only in how orders are priced. getCredit picks one text, binds the same diner id to every
 * placeholder and reads the balance from the first row.
 */
package galrirex.terminals;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class JdbcSelectDao extends JdbcDaoSupport {

	private static final Logger LOGGER = Logger.getLogger(JdbcSelectDao.class);

	/**
	 * Prices each valid order as KusuC1 pieces at Cena1VcetneDPH plus KusuC2 pieces at
	 * Cena2VcetneDPH, skips ZdrojObj_Id 8 and orders outside the diner's validity window, and
	 * rounds to one decimal; e.g. orders 40, payments 100, closing 10 give -40 + 100 + 10 = 70.0.
	 * It has five placeholders.
	 */
	private static final String SQL_CREDIT_DONATION = "SELECT TStrav.Stravnik_Id, ROUND(IFNULL(TPohled.Objed1DPH,0)*(-1) + IFNULL(TPlat.Castka,0) + IFNULL(TUzav.ZustatekKontaUz,0),1) "
			+ "AS ZustatekKonta FROM "
			+ "(SELECT DISTINCT TS.Stravnik_Id FROM tstravnici AS TS WHERE stravnik_id= ?) as TStrav "
			+ "LEFT JOIN "
			+ "(SELECT TS.Stravnik_Id, SUM(IFNULL(TObj.KusuC1,0) * TCen.Cena1VcetneDPH) + SUM(IFNULL(TObj.KusuC2,0) * TCen.Cena2VcetneDPH) AS Objed1DPH "
			+ "FROM tcenik AS TCen "
			+ "LEFT JOIN tobjednavky AS TObj "
			+ "ON (TObj.Stravnik_Id = ?) AND (TCen.Chod_Id = TObj.Chod_Id) "
			+ "LEFT JOIN tstravnici AS TS "
			+ "ON (TS.Kategorie_Id = TCen.Kategorie_Id) and ((TCen.PlatnostCenyOd <= TObj.Datum) and  ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null ))) "
			+ "LEFT JOIN tchody AS TCh "
			+ "ON (TCh.Chod_Id = TObj.Chod_Id) "
			+ "WHERE TObj.Platne >= 0 AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = '0000-00-00')) AND (TObj.Datum >=TS.PlatnostOd)) "
			+ " AND TObj.ZdrojObj_Id <> 8 AND (TS.Stravnik_Id = ?) "
			+ "GROUP BY TS.Stravnik_Id "
			+ "ORDER BY TS.Stravnik_Id) AS TPohled "
			+ "ON (TStrav.Stravnik_Id = TPohled.Stravnik_Id) "
			+ "LEFT JOIN (SELECT TUz.Stravnik_Id, TUz.ZustatekKontaUz "
			+ "FROM tuzaverka AS TUz "
			+ "WHERE TUz.Stravnik_Id = ? AND (TUz.DatumUzaverky <= current_date) "
			+ "ORDER BY TUz.DatumUzaverky DESC "
			+ "LIMIT 1) AS TUzav "
			+ "ON(TStrav.Stravnik_Id = TUzav.Stravnik_Id) "
			+ "LEFT JOIN (SELECT TPL.Stravnik_Id, SUM(TPL.Castka) AS Castka "
			+ "FROM tplatby AS TPL "
			+ "LEFT JOIN tdruhplatby AS TDP "
			+ "ON (TPL.DruhPLatby_Id = TDP.DruhPlatby_Id) "
			+ "AND TPL.Stravnik_Id = ? "
			+ "WHERE (TDP.DruhPlatbyKonto >0) "
			+ "GROUP BY TPL.Stravnik_Id) AS TPlat "
			+ "ON (TStrav.Stravnik_Id = TPlat.Stravnik_Id) ";

	/**
	 * Prices every piece (Kusu) at Cena1VcetneDPH only, does not round, and compares the closing
	 * date with now() instead of current_date; it has four placeholders.
	 */
	private static final String SQL_CREDIT = "SELECT TStrav.Stravnik_Id, IFNULL(TPohled.Objed1DPH,0)*(-1) + IFNULL(TPlat.Castka,0) + IFNULL(TUzav.ZustatekKontaUz,0) AS ZustatekKonta FROM "
			+ "(SELECT DISTINCT TS.Stravnik_Id FROM tstravnici AS TS WHERE stravnik_id=?) as TStrav "
			+ "LEFT JOIN (SELECT TS.Stravnik_Id, SUM(IFNULL(TObj.Kusu,0) * TCen.Cena1VcetneDPH) AS Objed1DPH "
			+ "FROM tcenik AS TCen "
			+ "LEFT JOIN tstravnici AS TS ON (TS.Kategorie_Id = TCen.Kategorie_Id) "
			+ "LEFT JOIN tobjednavky AS TObj ON (TS.Stravnik_Id = TObj.Stravnik_Id) AND (TCen.Chod_Id = TObj.Chod_Id) "
			+ "LEFT JOIN tchody AS TCh ON (TCh.Chod_Id = TObj.Chod_Id) "
			+ "WHERE TObj.Platne >= 0 AND TObj.ZdrojObj_Id <> 8 AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = \"0000-00-00\")) AND (TObj.Datum >=TS.PlatnostOd)) "
			+ "AND (TS.Stravnik_Id = ?) "
			+ "and ((TCen.PlatnostCenyOd <= TObj.Datum) and  ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null ))) "
			+ "GROUP BY TS.Stravnik_Id ORDER BY TS.Stravnik_Id) AS TPohled ON (TStrav.Stravnik_Id = TPohled.Stravnik_Id) "
			+ "LEFT JOIN (SELECT TUz.Stravnik_Id, TUz.ZustatekKontaUz FROM tuzaverka AS TUz WHERE TUz.Stravnik_Id = ? AND (TUz.DatumUzaverky <= now()) ORDER BY TUz.DatumUzaverky DESC LIMIT 1) AS TUzav ON(TStrav.Stravnik_Id = TUzav.Stravnik_Id) "
			+ "LEFT JOIN (SELECT TPL.Stravnik_Id, SUM(TPL.Castka) AS Castka FROM tplatby AS TPL LEFT JOIN tdruhplatby AS TDP ON (TPL.DruhPLatby_Id = TDP.DruhPlatby_Id) AND TPL.Stravnik_Id = ? "
			+ "WHERE (TDP.DruhPlatbyKonto >0) GROUP BY TPL.Stravnik_Id) AS TPlat ON (TStrav.Stravnik_Id = TPlat.Stravnik_Id)";

	/**
	 * Vraci zustatek kreditu stravnika (stejne jako iCanteen).
	 * @param stravnikId id stravnika
	 * @param useDonation zda se pocita s dotacemi (KusuC1, KusuC2)
	 * @return zustatek kreditu, 0 pokud nebyl nalezen zadny zaznam
	 */
	public double getCredit(int stravnikId, boolean useDonation) {
		// Only ZustatekKonta is read; the Stravnik_Id column is ignored. Every part of the sum is
		// wrapped in IFNULL, so a missing order, payment or closing subtotal counts as 0 instead
		// of making the whole value NULL.
		RowMapper<Double> zustatek = new RowMapper<Double>() {
			public Double mapRow(ResultSet rs, int i) throws SQLException {
				return rs.getDouble("ZustatekKonta");
			}
		};
		// The number of stravnikId arguments must match the number of ? in the chosen text (five
		// and four). Adding a placeholder to either query needs one more argument here.
		List<Double> credit = useDonation
				? getJdbcTemplate().query(SQL_CREDIT_DONATION, zustatek, stravnikId, stravnikId, stravnikId, stravnikId, stravnikId)
				: getJdbcTemplate().query(SQL_CREDIT, zustatek, stravnikId, stravnikId, stravnikId, stravnikId);
		// The outer TStrav table yields no row when the id is not in tstravnici, so an unknown
		// diner and a zero balance both return 0.0 and can be told apart only by this log line.
		if (credit.isEmpty()) {
			LOGGER.error("Nebyl nalezen zadny zaznam pro vypocet stavu kreditu. StrId: " + stravnikId);
			return 0.0;
		}
		// TStrav is a DISTINCT over a single id, so the list has at most one element.
		return credit.get(0);
	}

}
