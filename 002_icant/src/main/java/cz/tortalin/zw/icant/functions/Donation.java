/*
 * Recomputes, for one diner and one date, how many pieces of each order fall into the subsidized
 * count (KusuC1) and how many into the full-price count (KusuC2). rewritePrices looks up the
 * CustomersDB data source through JNDI. It reads the diner's orders for the date, joined with
 * price-list, category and course data, and walks them in query order while two allowances shrink:
 * a per-day allowance from the category and a per-course-type allowance from the price list. Each
 * row's split is written back with an UPDATE, so the result depends on the ORDER BY.
 */
package cz.tortalin.zw.icant.functions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class Donation {

	/**
	 * Returns false if the data source lookup, the connection or any query or update fails, and
	 * true once every returned row has been processed.
	 */
	public boolean rewritePrices(int userID, String date){

		// tmDat and tmTyp hold the day and course type of the previous row; starting them at -1
		// forces the first row to load both allowances.
		int tmDat = -1;
		int tmTyp = -1;
		// mxKusuDot and mxKusuTyp keep the full daily and per-type allowances, while pocDot and
		// pocDotTyp count what is still left of them.
		int mxKusuTyp = 0;
		int mxKusuDot = 0;
		int pocDot = 0;
		int pocDotTyp = 0;
		int kusu = 0;
		int resultKusuC1 = 0;
		int resultKusuC2 = 0;
		
		Context init_con, cntx;
		DataSource ds;
		Connection con;
		PreparedStatement stm = null;
		Statement stm1 = null;
		
		ResultSet rs = null;
		
		try{
			init_con = new InitialContext();
			cntx = (Context)init_con.lookup("java:comp/env");
			ds = (DataSource)cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();
			stm1 = con.createStatement();
        }catch(NamingException neE){
            return false;
        }catch(SQLException sqlE){
            return false;
        }
		
		
        try{

			stm = con.prepareStatement(
					"SELECT TObj.objednavka_id, TCen.dotchod, " +
					" TS.stravnik_id, extract(day from datum) as Day," +
					"tkategorie.pocetdot, " +
					" TCh.TypChodu, TCen.PocetKusuDo," +
						" TCh.ChodTxt, TObj.Kusu, " +
						"TObj.KusuC1,  TObj.KusuC2," + 
						" TCen.Cena1VcetneDPH, SUM(IFNULL(TObj.KusuC1,0) * TCen.Cena1VcetneDPH) AS Celkem " +
						"FROM tcenik AS TCen " +
						" LEFT JOIN tobjednavky AS TObj " +
						" ON (TObj.Stravnik_Id = " + userID + ") AND (TCen.Chod_Id = TObj.Chod_Id)" +
						" LEFT JOIN tstravnici AS TS" +
						" ON (TS.Kategorie_Id = TCen.Kategorie_Id) AND (TCen.PocetKusu = 1) " +
						" and ((TCen.PlatnostCenyOd <= TObj.Datum) and  " +
						" ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null ))) " +
						" and (TS.stravnik_id = " + userID + ")" +
						" LEFT JOIN tkategorie " +
						" on TS.kategorie_id = tkategorie.kategorie_id" +
						" LEFT JOIN tchody AS TCh" +
						" ON (TCh.Chod_Id = TObj.Chod_Id)" +
						" WHERE  (TObj.Datum = ?)" +
						" AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR " +
						"(TS.PlatnostDo = '0000-00-00') ) AND (TObj.Datum >=TS.PlatnostOd))" +
				"GROUP BY TObj.Datum, TS.Kategorie_Id, TCh.Chod_id," +
						"TS.Stravnik_Id, TObj.vydejna_id " +
				"ORDER BY TS.Stravnik_Id, TObj.Datum, TCh.PrioritaC12, " +
						"TObj.objednavka_id, TCh.TypChodu");
			// The date string fills the only placeholder, TObj.Datum = ?.
			stm.setString(1, date);
			rs = stm.executeQuery();

        	
        	rs.beforeFirst();
        	int objednavka_id = 0;

	       
			// split each order into subsidized (KusuC1) and full-price (KusuC2) pieces
			while(rs.next()){
				int dat = rs.getInt("Day");
				int typ = rs.getInt("TypChodu");
				kusu = rs.getInt("Kusu");
				
				// A new day reloads both allowances and the type; because the query filters on one
				// date, this normally happens only on the first row.
				if (tmDat != dat){
					mxKusuDot = rs.getInt("pocetDot");
					mxKusuTyp = rs.getInt("pocetKusuDo");
					pocDot = mxKusuDot;
					pocDotTyp = mxKusuTyp;
					tmTyp = typ;
					tmDat = dat;
				}
				
				// A new course type restores only the per-type allowance; the daily remainder
				// pocDot carries over between types.
				if (tmTyp != typ){
					pocDotTyp = rs.getInt("pocetKusuDo");
					tmTyp = typ;
				}
				
				// Example: with a daily allowance of 2 and a per-type allowance of 1, a first
				// subsidized row with Kusu 2 gives KusuC1 1 and KusuC2 1, leaving pocDotTyp 0 and
				// pocDot 1. A later row of another type with Kusu 1 then gets KusuC1 1, and pocDot
				// drops to 0.
				if (rs.getBoolean("DotChod") && kusu <= pocDot){
					if (pocDotTyp == 0 && mxKusuTyp == 0) {
						resultKusuC1 = 0;
						resultKusuC2 = kusu;
					}else{
						if(kusu <= pocDotTyp){
							resultKusuC1 = kusu;
							resultKusuC2 = 0;
							pocDotTyp = pocDotTyp-kusu;		
						}else{
							if(kusu > pocDotTyp){
								resultKusuC1 = pocDotTyp;
								resultKusuC2 = kusu-pocDotTyp;
								pocDotTyp = 0;
							}
						}
					}
					pocDot = pocDot-resultKusuC1;
				} else {
					// Here the order exceeds the daily remainder, so KusuC1 becomes the smaller of
					// the two remainders and the daily remainder is used up; when both the
					// remainder and the daily allowance are 0, every piece is full price.
					if (rs.getBoolean("DotChod") ){
						if (pocDot == 0 && mxKusuDot == 0) {
							resultKusuC1 = 0;
							resultKusuC2 = kusu;
						}else{
							if(pocDotTyp > pocDot){
								resultKusuC1 = pocDot;
								resultKusuC2 = kusu-pocDot;		
							}else{
								resultKusuC1 = pocDotTyp;
								resultKusuC2 = kusu-pocDotTyp;
							}
							pocDot = 0;
						}
					} else {
						// Courses not marked DotChod always go entirely to KusuC2.
						resultKusuC1 = 0;
						resultKusuC2 = kusu;
					}
				}
				// The UPDATE runs on the separate Statement stm1, because re-executing a JDBC
				// Statement closes its open ResultSet, and rs is still being iterated.
				objednavka_id = rs.getInt("objednavka_id");
				stm1.execute("UPDATE tobjednavky SET KusuC1 = " + resultKusuC1 + ", " +
				        "KusuC2 = " + resultKusuC2 + 
				        " WHERE objednavka_id =" + objednavka_id);
			}
       		rs.close();
			return true;
        }catch(SQLException sqlE){
            return false;
        }finally{
            // Close errors are swallowed so they cannot replace the boolean result with an
            // exception.
            if(rs != null){try{rs.close();}catch(SQLException e){}}
            if(stm != null){try{stm.close();}catch(SQLException e){}}
            if(stm1 != null){try{stm1.close();}catch(SQLException e){}}
            if(con != null){try{con.close();}catch(SQLException e){}}

            if(cntx != null){try{cntx.close();}catch(Exception e){}}

            rs = null;
            ds = null;
            stm = null;
            stm1 = null;
            cntx = null;
            init_con = null;
        }
		
		
	}
	
}
