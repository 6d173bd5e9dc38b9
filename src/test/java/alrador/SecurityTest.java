/*
 * Runs integration tests against the administrator. Jetty serves the web application from
 * src/main/webapp on a free port. Forms are posted as raw HTTP over sockets bound to a chosen
 * local address, so the servlets see that client address. Results are checked through the returned
 * page text and through rows read over JDBC, using the connection parameters that CAHandler reads
 * from its ini file. CAHandler is also called directly to issue CA and user certificates and to
 * check validation, PEM loading, keystore passwords and file export. One server and one database
 * are shared by the whole class, and four tables are emptied before each test so that no rows
 * carry over.
 */
package alrador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * Tests of PKI administrator: servlets served by Jetty as web.xml joins them,
 * CAHandler called as the rest of the program calls it, both on the database from PKI.ini.
 */
public class SecurityTest {
    /**
     * Every CAHandler here is built with this absolute path, and db() obtains its connection
     * parameters through one as well.
     */
    static final String WEB_INF = new File("src/main/webapp/WEB-INF").getAbsolutePath();
    static Server server;
    static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the operating system pick a free port; the real one is read back after
        // start.
        server = new Server(0);
        server.setHandler(new WebAppContext("src/main/webapp", "/"));
        server.start();
        // post() connects to this port, so it must be read after start(), when the connector is
        // bound.
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void emptyTables() throws Exception {
        // The errors table is emptied too, so the logging test finds only the rows written by its
        // own refusals.
        for (String table : new String[] {"cert", "cacert", "certinfid", "errors"}) {
            update("DELETE FROM " + table);
        }
    }

    /* Database helpers */
    static Connection db() throws Exception {
        // The three returned strings are used as URL, user and password, in that order.
        String[] param = new CAHandler(WEB_INF).readingIniFile();
        return DriverManager.getConnection(param[0], param[1], param[2]);
    }

    static PreparedStatement prepare(Connection c, String sql, Object... params) throws Exception {
        PreparedStatement pstmt = c.prepareStatement(sql);
        // JDBC placeholders are numbered from 1, hence i + 1.
        for (int i = 0; i < params.length; i++) {
            pstmt.setObject(i + 1, params[i]);
        }
        return pstmt;
    }

    static void update(String sql, Object... params) throws Exception {
        // Each helper call opens its own connection, and try-with-resources closes it when the
        // statement finishes.
        try (Connection c = db()) {
            prepare(c, sql, params).executeUpdate();
        }
    }

    static String value(String sql, Object... params) throws Exception {
        try (Connection c = db()) {
            ResultSet rs = prepare(c, sql, params).executeQuery();
            // Returns the first column of the first row as text, or null for no rows, so counts
            // and flags are compared with strings such as "0".
            return rs.next() ? rs.getString(1) : null;
        }
    }

    static byte[] bytes(String sql, int param) throws Exception {
        try (Connection c = db()) {
            ResultSet rs = prepare(c, sql, param).executeQuery();
            rs.next();
            return rs.getBytes(1);
        }
    }

    /* Posts a form from the given client address to the loopback of its kind and returns the response body */
    static byte[] post(String from, String servlet, String... fields) throws Exception {
        // Fields alternate name and value. Only the values are URL-encoded, for example
        // ("serbroj", "1.5") becomes serbroj=1.5, and pairs after the first are prefixed with &.
        StringBuffer form = new StringBuffer();
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append("=").
                append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
        try (Socket s = new Socket(InetAddress.getByName(from.contains(":") ? "::1" : "127.0.0.1"), port,
                InetAddress.getByName(from), 0)) {
            OutputStream out = s.getOutputStream();
            // With HTTP/1.0 the server closes the connection after the response, which lets
            // readAllBytes return at end of stream.
            out.write(("POST /" + servlet + " HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\n" +
                "Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(body);
            byte[] all = s.getInputStream().readAllBytes();
            int i = 0;
            // Scans for the CRLF CRLF blank line that ends the headers and returns only the bytes
            // after it. If no blank line is present, the scan runs past the array and throws.
            while (!(all[i] == '\r' && all[i + 1] == '\n' && all[i + 2] == '\r' && all[i + 3] == '\n')) {
                i++;
            }
            // The body is kept as bytes because DownloadKeys answers with binary keystore data
            // rather than HTML.
            return Arrays.copyOfRange(all, i + 4, all.length);
        }
    }

    static String page(String servlet, String... fields) throws Exception {
        return new String(post("127.0.0.1", servlet, fields), StandardCharsets.UTF_8);
    }

    static CertUserData userData(String firstName, String secondName) {
        CertUserData data = new CertUserData();
        data.firstName = firstName;
        data.secondName = secondName;
        data.email = "korisnik@alrador.hr";
        data.province = "Zagreb";
        data.country = "HR";
        data.organisation = "Alrador";
        data.organisationUnit = "PKI";
        data.commonName = firstName + " " + secondName;
        // This password is what the download test uses to open the PKCS12 store and what the
        // keystore test expects to match.
        data.password = "lozinka";
        return data;
    }

    static void issueCA() throws Exception {
        assertTrue(new CAHandler(userData("CA", "CA"), WEB_INF).createCACert());
    }

    /* Issues user certificate with CAMain and returns its serial number */
    static int issueUser(String firstName, String secondName) throws Exception {
        assertTrue(new CAHandler(userData(firstName, secondName), WEB_INF).CAMain());
        // Relies on the certificate just issued having the largest certID in the cert table.
        return Integer.parseInt(value("SELECT MAX(certID) FROM cert"));
    }

    static X509Certificate certificate(byte[] encoded) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").
            generateCertificate(new ByteArrayInputStream(encoded));
    }

    /**
     * Name/value pairs in post() order. Index 15 is the value of imecert, and the empty values
     * belong to fields whose labels have no asterisk.
     */
    static String[] caForm = {"ime", "", "prezime", "", "email", "ca@alrador.hr", "grad", "Zagreb",
        "drzava", "hr", "org", "Alrador", "orgjed", "", "imecert", "Alrador CA"};

    /* Servlets */

    @Test
    public void menuButtonsOpenTheirPages() throws Exception {
        String[][] buttons = {{"naslovnica", "PKI administracija"},
            {"izdavanje", "action=\"CertAuthority\""}, {"caopoziv", "action=\"RevokeCACert\""},
            {"vremistek", "action=\"RevokeTimeCert\""}, {"downloadkeys", "action=\"DownloadKeys\""},
            {"useropoziv", "action=\"RevokeUserCert\""}};
        for (String[] button : buttons) {
            // Sends the .x and .y coordinates that an image button click would post. The check for
            // useropoziv confirms the menu is present on every resulting page.
            String html = page("AlraDor", button[0] + ".x", "5", button[0] + ".y", "5");
            assertTrue(button[0], html.contains(button[1]));
            assertTrue(button[0], html.contains("name=\"useropoziv\""));
        }
    }

    @Test
    public void caCertificateIsIssued() throws Exception {
        assertTrue(page("CertAuthority", caForm).contains("CA certifikat je uspješno izdan."));
        assertEquals("0", value("SELECT CACrlFlag FROM cacert WHERE CAID=1"));
        assertEquals("0", value("SELECT validFlag FROM certinfid WHERE serialNumber=1"));
        X509Certificate ca = certificate(bytes("SELECT CACert FROM cacert WHERE CAID=?", 1));
        // The CA certificate is self-signed, so verifying it with its own public key throws if the
        // signature does not match.
        ca.verify(ca.getPublicKey());
        // getName returns the RFC 2253 form with CN first, hence the "CN=Alrador CA," prefix
        // check.
        assertTrue(ca.getSubjectX500Principal().getName().startsWith("CN=Alrador CA,"));
    }

    @Test
    public void caIssuanceNeedsStarredFieldsAndNoValidCA() throws Exception {
        String[] missing = caForm.clone();
        // Clears the imecert value, a starred field, so issuance must be refused with no CA row
        // written.
        missing[15] = "";
        assertTrue(page("CertAuthority", missing).contains("Obvezno je ispuniti podatke označene *!"));
        assertEquals("0", value("SELECT COUNT(*) FROM cacert"));
        issueCA();
        assertTrue(page("CertAuthority", caForm).contains("U bazi podataka već postoji valjan certifikat!"));
        assertEquals("1", value("SELECT COUNT(*) FROM cacert"));
        // Revoking the existing CA leaves no valid CA, so the same form is then accepted again.
        page("RevokeCACert");
        assertTrue(page("CertAuthority", caForm).contains("CA certifikat je uspješno izdan."));
    }

    @Test
    public void caRevocationRevokesEveryCertificate() throws Exception {
        issueCA();
        issueUser("Ana", "Horvat");
        assertTrue(page("RevokeCACert").contains("CA certifikat i svi izdani certifikati su opozvani."));
        // MIN is 1 only when every row in the table carries the flag.
        assertEquals("1", value("SELECT MIN(CACrlFlag) FROM cacert"));
        assertEquals("1", value("SELECT MIN(crlFlag) FROM cert"));
        assertEquals("1", value("SELECT MIN(validFlag) FROM certinfid"));
    }

    @Test
    public void expiredCertificatesAreRevoked() throws Exception {
        issueCA();
        int expired = issueUser("Ana", "Horvat");
        int valid = issueUser("Ivo", "Kovač");
        // Sets a past end date for one user certificate only, so exactly one revocation is
        // expected.
        update("UPDATE certinfid SET endDate='20000101000000' WHERE serialNumber=?", expired);
        assertTrue(page("RevokeTimeCert").contains("Broj opozvanih certifikata je 1."));
        assertEquals("1", value("SELECT crlFlag FROM cert WHERE certID=?", expired));
        assertEquals("0", value("SELECT crlFlag FROM cert WHERE certID=?", valid));
        // The CA row stays unrevoked, because only a user certificate expired.
        assertEquals("0", value("SELECT CACrlFlag FROM cacert"));
    }

    @Test
    public void timeRevocationWithNoneExpiredAndWithExpiredCA() throws Exception {
        issueCA();
        int user = issueUser("Ana", "Horvat");
        assertTrue(page("RevokeTimeCert").contains("Nije istekao rok niti jednom certifikatu."));
        assertEquals("0", value("SELECT crlFlag FROM cert WHERE certID=?", user));
        // Serial 1 is the CA's entry in certinfid, as the issuance test shows, so this expires the
        // CA itself; the servlet then revokes the CA and the user certificate with it.
        update("UPDATE certinfid SET endDate='20000101000000' WHERE serialNumber=?", 1);
        assertTrue(page("RevokeTimeCert").contains("Istekla je valjanost CA certifikata."));
        assertEquals("1", value("SELECT CACrlFlag FROM cacert"));
        assertEquals("1", value("SELECT crlFlag FROM cert WHERE certID=?", user));
    }

    @Test
    public void userKeysDownloadAsPfx() throws Exception {
        issueCA();
        int serial = issueUser("Đurđa", "Šimić");
        // Non-ASCII names check that UTF-8 form values are matched against the stored certificate
        // data.
        byte[] pfx = post("127.0.0.1", "DownloadKeys", "ime", "Đurđa", "prezime", "Šimić",
            "serbroj", String.valueOf(serial));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The store opens with the password from userData, and the certificate's alias is its
        // serial number as a decimal string.
        keyStore.load(new ByteArrayInputStream(pfx), "lozinka".toCharArray());
        assertEquals(serial, ((X509Certificate) keyStore.getCertificate(String.valueOf(serial))).
            getSerialNumber().intValue());
    }

    @Test
    public void downloadRefusesBadInputRevokedAndWrongName() throws Exception {
        issueCA();
        String serial = String.valueOf(issueUser("Ana", "Horvat"));
        // Checks each refusal in turn: a missing field, a serial that is not a number, a name that
        // does not match the serial, and finally a revoked certificate.
        assertTrue(page("DownloadKeys", "ime", "Ana", "prezime", "", "serbroj", serial).
            contains("Nisu unešeni svi podaci potrebni za download!"));
        assertTrue(page("DownloadKeys", "ime", "Ana", "prezime", "Horvat", "serbroj", "x1").
            contains("Pogrešan format serijskog broja!"));
        assertTrue(page("DownloadKeys", "ime", "Ana", "prezime", "Kovač", "serbroj", serial).
            contains("Download nije moguć!"));
        page("RevokeUserCert", "ime", "Ana", "prezime", "Horvat", "serbroj", serial);
        assertTrue(page("DownloadKeys", "ime", "Ana", "prezime", "Horvat", "serbroj", serial).
            contains("Download nije moguć!"));
    }

    @Test
    public void userCertificateIsRevoked() throws Exception {
        issueCA();
        int serial = issueUser("Ana", "Horvat");
        int other = issueUser("Ivo", "Kovač");
        assertTrue(page("RevokeUserCert", "ime", "Ana", "prezime", "Horvat", "serbroj",
            String.valueOf(serial)).contains("Certifikat je opozvan."));
        assertEquals("1", value("SELECT crlFlag FROM cert WHERE certID=?", serial));
        assertEquals("1", value("SELECT validFlag FROM certinfid WHERE serialNumber=?", serial));
        assertEquals("0", value("SELECT crlFlag FROM cert WHERE certID=?", other));
    }

    @Test
    public void userRevocationAnswersEachCase() throws Exception {
        issueCA();
        String serial = String.valueOf(issueUser("Ana", "Horvat"));
        assertTrue(page("RevokeUserCert", "ime", "", "prezime", "Horvat", "serbroj", serial).
            contains("Nisu unešeni svi podaci potrebni za opoziv certifikata!"));
        // "1.5" is not an integer serial, so the format message is expected rather than a lookup.
        assertTrue(page("RevokeUserCert", "ime", "Ana", "prezime", "Horvat", "serbroj", "1.5").
            contains("Pogrešan format serijskog broja!"));
        assertTrue(page("RevokeUserCert", "ime", "Ana", "prezime", "Horvat", "serbroj", "99").
            contains("Certikat ne postoji!"));
        page("RevokeUserCert", "ime", "Ana", "prezime", "Horvat", "serbroj", serial);
        assertTrue(page("RevokeUserCert", "ime", "Ana", "prezime", "Horvat", "serbroj", serial).
            contains("Certikat je već opozvan!"));
    }

    @Test
    public void otherClientsAreRefusedAndLogged() throws Exception {
        String[] servlets = {"AlraDor", "CertAuthority", "RevokeCACert", "RevokeTimeCert",
            "DownloadKeys", "RevokeUserCert"};
        for (String servlet : servlets) {
            String html = new String(post("127.0.0.2", servlet, "naslovnica.x", "1"), StandardCharsets.UTF_8);
            assertTrue(servlet, html.contains("Pristup nije dozvoljen!"));
            assertEquals(servlet, "127.0.0.2", value("SELECT hostAddress FROM errors WHERE programsModule=?",
                "alrador/" + servlet));
        }
        // The refused CertAuthority post must not have issued a CA.
        assertEquals("0", value("SELECT COUNT(*) FROM cacert"));
        // The IPv6 loopback ::1 is accepted as local and gets the front page.
        assertTrue(new String(post("::1", "AlraDor", "naslovnica.x", "1"), StandardCharsets.UTF_8).
            contains("PKI administracija"));
    }

    @Test
    public void servletFailureShowsErrorPageAndIsLogged() throws Exception {
        // Posting CertAuthority with no fields makes the servlet fail; it shows the exception page
        // and stores the exception text in errors.
        assertTrue(page("CertAuthority").contains("Došlo je do pogreške!"));
        assertTrue(value("SELECT error FROM errors WHERE programsModule=?", "alrador/CertAuthority").
            contains("NullPointerException"));
    }

    /* CAHandler */

    @Test
    public void camainIssuesSignedUserCertificate() throws Exception {
        issueCA();
        int serial = issueUser("Ana", "Horvat");
        X509Certificate ca = certificate(bytes("SELECT CACert FROM cacert WHERE CAID=?", 1));
        X509Certificate cert = certificate(bytes("SELECT certData FROM cert WHERE certID=?", serial));
        cert.verify(ca.getPublicKey());
        // Besides the signature check, the issuer name must equal the CA's subject name.
        assertEquals(ca.getSubjectX500Principal(), cert.getIssuerX500Principal());
        assertEquals("0", value("SELECT validFlag FROM certinfid WHERE serialNumber=?", serial));
    }

    @Test
    public void camainRefusesNameWithUnrevokedCertificate() throws Exception {
        issueCA();
        String serial = String.valueOf(issueUser("Ana", "Horvat"));
        // A second certificate is refused while the first one for the same name is unrevoked.
        // After revocation one more is issued and then refused again, leaving two rows.
        assertFalse(new CAHandler(userData("Ana", "Horvat"), WEB_INF).CAMain());
        page("RevokeUserCert", "ime", "Ana", "prezime", "Horvat", "serbroj", serial);
        issueUser("Ana", "Horvat");
        assertFalse(new CAHandler(userData("Ana", "Horvat"), WEB_INF).CAMain());
        assertEquals("2", value("SELECT COUNT(*) FROM cert"));
    }

    @Test
    public void validatingCertificateAnswersOK() throws Exception {
        issueCA();
        int serial = issueUser("Ana", "Horvat");
        assertEquals("OK", new CAHandler(WEB_INF).validatingCertificate(
            bytes("SELECT certData FROM cert WHERE certID=?", serial)));
    }

    @Test
    public void validatingCertificateFindsRevokedForeignAndNoCertificate() throws Exception {
        // The same handler is reused across every state change below, with each answer depending
        // on the database at the time of the call.
        CAHandler handler = new CAHandler(WEB_INF);
        issueCA();
        int serial = issueUser("Ana", "Horvat");
        byte[] cert = bytes("SELECT certData FROM cert WHERE certID=?", serial);
        page("RevokeUserCert", "ime", "Ana", "prezime", "Horvat", "serbroj", String.valueOf(serial));
        assertEquals("Certifikat je opozvan!", handler.validatingCertificate(cert));
        page("RevokeCACert");
        // Revoking the CA also revokes the user certificate, so the answer stays the same.
        assertEquals("Certifikat je opozvan!", handler.validatingCertificate(cert));
        issueCA();
        // The certificate survives, but a newly issued CA did not sign it.
        assertEquals("Certifikat je izdao neki drugi CA!", handler.validatingCertificate(cert));
        // Bytes that do not parse as a certificate get their own answer instead of an exception.
        assertEquals("Datoteka nije certifikat!", handler.validatingCertificate("nije".getBytes()));
    }

    @Test
    public void caCertificateLoadsAsPem() throws Exception {
        issueCA();
        String pem = new String(new CAHandler(WEB_INF).loadCACertFromDataBase(), StandardCharsets.UTF_8);
        assertTrue(pem.startsWith("-----BEGIN CERTIFICATE-----\n"));
        assertTrue(pem.endsWith("\n-----END CERTIFICATE-----"));
        // Decoding the PEM text must give exactly the DER bytes stored in the database.
        assertArrayEquals(bytes("SELECT CACert FROM cacert WHERE CAID=?", 1),
            certificate(pem.getBytes(StandardCharsets.UTF_8)).getEncoded());
    }

    @Test
    public void keyStorePasswordIsChecked() throws Exception {
        issueCA();
        // certKeys holds the user's keystore bytes, which are checked with the right and a wrong
        // password.
        byte[] keys = bytes("SELECT certKeys FROM cert WHERE certID=?", issueUser("Ana", "Horvat"));
        CAHandler handler = new CAHandler(WEB_INF);
        assertTrue(handler.checkPasswordForPrivateKeyStore(keys, "lozinka"));
        assertFalse(handler.checkPasswordForPrivateKeyStore(keys, "kriva"));
    }

    @Test
    public void certificateIsExportedInFile() throws Exception {
        issueCA();
        X509Certificate ca = certificate(bytes("SELECT CACert FROM cacert WHERE CAID=?", 1));
        File file = File.createTempFile("cacert", ".cer");
        // The temporary file is removed when the JVM exits; the export must write exactly the DER
        // encoding of the certificate.
        file.deleteOnExit();
        CAHandler.exportCertInFile(ca, file.getPath());
        assertArrayEquals(ca.getEncoded(), Files.readAllBytes(file.toPath()));
    }
}
