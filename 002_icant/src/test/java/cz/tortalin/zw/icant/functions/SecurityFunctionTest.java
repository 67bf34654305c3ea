/*
 * Sends HTTP Basic headers through SecurityFunction.authentificate and checks the status, the
 * session flag and the UserBean it loads. A good login answers 200 and fills in id, name, serving
 * place, credit and month spend. A wrong password answers 401 with the realm header and leaves the
 * bean id at 0, and a request with no header also gets 401.
 */
package cz.tortalin.zw.icant.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import cz.tortalin.zw.icant.IcantTestBase;
import cz.tortalin.zw.icant.db.UserBean;

import java.util.Base64;

import org.junit.jupiter.api.Test;

/** Prihlaseni HTTP Basic: authentificate -> allowUser nacte stravnika, kredit a mesicni spotrebu; spatne heslo odmitne. */
class SecurityFunctionTest extends IcantTestBase {

    private SecurityFunction basic(String userpass) {
        // The user:password pair goes Base64-encoded into the shared request's Authorization
        // header before authentificate reads it.
        request.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(userpass.getBytes()));
        SecurityFunction sf = new SecurityFunction();
        sf.authentificate();
        return sf;
    }

    @Test
    void basicLoginLoadsDinerAndRefusesWrongPassword() throws Exception {
        diner(7, "novak", 100);
        jdbc.update("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu, KusuC2, Platne, ZdrojObj_Id)"
                + " VALUES (7, 1, CURDATE(), 1, 1, 1, 1, 3)");
        UserBean u = basic("novak:heslo").getUserBean();
        assertEquals(200, response.getStatus());
        assertEquals("true", session.getAttribute("isAuthorized"));
        assertEquals(7, u.getId());
        assertEquals("Jan Novak7", u.getFirstName() + " " + u.getLastName());
        assertEquals("Vydejna A", u.getVydejnaName());
        assertEquals(1, u.getVydejna());
        // The credit of 100 minus today's 30 order gives 70, and that same order makes up the
        // month spend of 30.
        assertEquals(70.0, u.getZustatekKreditu());
        assertEquals(30.0, u.getMesicniSpotreba());

        faces();
        u = basic("novak:spatne").getUserBean();
        assertEquals(401, response.getStatus());
        assertEquals("BASIC realm='iCanteen'", response.getHeader("WWW-Authenticate"));
        assertEquals("false", session.getAttribute("isAuthorized"));
        assertEquals(0, u.getId());

        faces();
        new SecurityFunction().authentificate();
        assertEquals(401, response.getStatus());
        // allowUser refuses a login with an empty password.
        assertFalse(new SecurityFunction().allowUser("novak:", session));
    }
}
