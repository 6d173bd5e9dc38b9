/*
 * Revokes certificates by time for a POST from the local machine. checkAndRevokeTimeCert first
 * looks for an expired, still-valid CA certificate and, if one exists, hands revocation to
 * CAHandler.revokeCACert. Otherwise it flags every expired user record in both the cert and
 * certinfid tables. The count, or -1 for the CA case, goes back to doPost, which picks one of
 * three status messages. Other addresses and any exception end in an error page plus a row logged
 * through ErrorsHandler.
 */
package alrador;

import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class handle revoking procedure for certificates that
 * certificate validation is expired or CA certificate is expired.
 */
public class RevokeTimeCert extends HttpServlet {

    /*
     * Check database for expired certificates and revoke them
     */
    private int checkAndRevokeTimeCert() throws Exception {
        // Declared outside the try so the finally block can close it whether the method returns or
        // throws.
        Connection connDb = null;
        try {
            int retValue = 0;
            //Getting database parameters from configuration file
            String dbUrl = null;
            String dbUsername = null;
            String dbPassword = null;
            String currDirectory = this.getServletContext().getRealPath("/WEB-INF");
            CAHandler cah = new CAHandler(currDirectory);
            String[] dataBaseParam = cah.readingIniFile();
            dbUrl = dataBaseParam[0];
            dbUsername = dataBaseParam[1];
            dbPassword = dataBaseParam[2];

            //Getting current time
            Date dateAndTime = new Date();
            // endDate is compared with a string in this same fixed-width yyyyMMddHHmmss form,
            // where text order equals time order. The queries below therefore rely on endDate
            // being stored in that form.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

            Class.forName("com.mysql.jdbc.Driver").newInstance();
            connDb = DriverManager.getConnection(dbUrl,
                    dbUsername, dbPassword);
            // Both updates are prepared once and re-bound for each serial number inside the loop,
            // instead of preparing a statement per expired certificate.
            PreparedStatement pstmtCert = connDb.prepareStatement(
                "UPDATE cert SET crlFlag=1 WHERE certID=?");
            PreparedStatement pstmtCertInfId = connDb.prepareStatement(
                "UPDATE certinfid SET validFlag=1 WHERE serialNumber=?");
            //First check if CA certificate expired
            PreparedStatement pstmtCACer = connDb.prepareStatement(
                "SELECT certinfid.serialNumber FROM certinfid,cacert WHERE endDate < ? AND validFlag=0 AND certinfid.serialNumber=cacert.CAID");
            // The join limits the search to certinfid rows whose serial number is a CA ID.
            // validFlag=0 excludes a CA already marked, so a later run after the CA was handled
            // falls through to the user-certificate branch.
            pstmtCACer.setString(1, sdf.format(dateAndTime));
            ResultSet rs = pstmtCACer.executeQuery();
            if (!rs.next()) {
                //invalidate expired certificates
                pstmtCACer = connDb.prepareStatement(
                    "SELECT serialNumber FROM certinfid WHERE endDate < ? AND validFlag=0");
                pstmtCACer.setString(1, sdf.format(dateAndTime));
                rs = pstmtCACer.executeQuery();
                // Each expired row with validFlag=0 gets crlFlag=1 in cert and validFlag=1 in
                // certinfid, and the counter becomes the return value. For example, three matching
                // rows return 3. Since validFlag becomes 1, the same rows are not counted again on
                // the next run.
                retValue = 0;
                while (rs.next()) {
                    int serNumb = rs.getInt(1);
                    pstmtCert.setInt(1, serNumb);
                    pstmtCert.executeUpdate();
                    pstmtCertInfId.setInt(1, serNumb);
                    pstmtCertInfId.executeUpdate();
                    retValue++;
                }
            } else {
                //invalidate CA certificate
                CAHandler newCAHandler = new CAHandler(currDirectory);
                // An expired CA takes precedence: this branch does not touch user rows itself, and
                // -1 tells doPost to report the CA outcome.
                newCAHandler.revokeCACert();
                retValue = -1;
            }

            return retValue;
        } catch (Exception e) {
            // Rethrown unchanged so that doPost's catch renders the exception page and logs the
            // message.
            throw e;
        } finally {
            //Close connection to database
            if (connDb != null) {
                connDb.close();
            }
        }
    }


    /**
     * Destroy method for servlet.
     */
    public void destroy() {
    }

    /**
     * Process the HTTP Post request.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        try {
            //Getting request from local machine
            String addr = request.getRemoteAddr();
            if ((addr.compareTo("127.0.0.1") != 0) &&
                    !InetAddress.getByName(addr).equals(InetAddress.getByName("::1"))) {
                HtmlPage.printLoginError(response);
                //errors handling
                String currDirectory = this.getServletContext().getRealPath("/WEB-INF");
                String hostAddress = request.getRemoteHost();
                String programmsModule = "alrador/" + this.getServletName();
                ErrorsHandler.storeError(currDirectory, hostAddress,
                    programmsModule, "no permit acces error");

                return;
            }

            // Check if are invalid certificates in database
            // and revoke that certificates.
            int retValue = checkAndRevokeTimeCert();
            // -1 marks the CA case, 0 means nothing had expired, and any positive value is the
            // number of user certificates revoked, which is shown in the message.
            if (retValue == -1) {
                //Ako je istekla valjanost CA
                HtmlPage.printRevokeTimeCertOK(response,
                    "Istekla je valjanost CA certifikata. Svi certifikati su opozvani.");
            } else {
                if (retValue == 0) {
                    //Ako nije istekla valjanost niti jednom certifikatu
                    HtmlPage.printRevokeTimeCertOK(response,
                        "Nije istekao rok niti jednom certifikatu.");
                } else {
                    //Ako je istekla valjanost certifikata
                    HtmlPage.printRevokeTimeCertOK(response,
                        "Broj opozvanih certifikata je " + retValue + ".");
                }
            }
        } catch (Exception e) {
            HtmlPage.printException(response);
            //errors handling
            String currDirectory = this.getServletContext().getRealPath("/WEB-INF");
            String hostAddress = request.getRemoteHost();
            String programmsModule = "alrador/" + this.getServletName();
            ErrorsHandler.storeError(currDirectory, hostAddress,
                programmsModule, e.toString());
        }
    }

    /**
     * Initialize the servlet.
     */
    public void init() throws ServletException {
    }
}
