/*
 * Revokes one user certificate for a request from the local machine. doPost checks that first
 * name, last name and serial number are present and that the serial parses as an int.
 * checkCertAndRevoke then finds the cert row matching all three and, if it is not yet revoked,
 * sets crlFlag in cert and validFlag plus the revocation time in certinfid. A short status code
 * from that method selects the success page or one of the form messages. Non-local callers and any
 * exception get an error page and a row logged through ErrorsHandler.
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
 * Holds no fields, so nothing is shared between requests. Each call to checkCertAndRevoke opens
 * and closes its own database connection.
 */
public class RevokeUserCert extends HttpServlet {

    /*
     * Method to check if are valid certificate for
     * given serial number and name and revoking that certificate
     */
    private short checkCertAndRevoke(String serNumber,
        String fName, String sName) throws Exception {
        Connection connDb = null;
        try {
            // Starts at -1. The outcome codes assigned below are 0 for revoked now, 1 for already
            // revoked and 2 for no matching row.
            short retValue = -1;
            //Cecking if certificate is revoked
            boolean revokeFlag;
            //Getting database parameters from configuration file
            String dbUrl = null;
            String dbUsername = null;
            String dbPassword = null;
            String currDirectory = this.getServletContext().getRealPath(
                    "/WEB-INF");
            CAHandler cah = new CAHandler(currDirectory);
            String[] dataBaseParam = cah.readingIniFile();
            dbUrl = dataBaseParam[0];
            dbUsername = dataBaseParam[1];
            dbPassword = dataBaseParam[2];

            //Getting current time
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            Date revDate = new Date();

            Class.forName("com.mysql.jdbc.Driver").newInstance();
            connDb = DriverManager.getConnection(dbUrl,
                    dbUsername, dbPassword);

            //Check if certificate is revoked
            PreparedStatement pstm = connDb.prepareStatement(
                "SELECT certKeys, crlFlag FROM cert WHERE certID=? AND userSecondName=? AND userFirstName=?");
            // The serial was already parsed in doPost, so this parseInt succeeds for any input
            // that reaches here. The names are bound as parameters, and all three must match the
            // stored row for a result.
            pstm.setInt(1, Integer.parseInt(serNumber));
            pstm.setString(2, sName);
            pstm.setString(3, fName);
            ResultSet certRS = pstm.executeQuery();
            if (certRS.next()) {
                // crlFlag is read through getBoolean, so a nonzero stored value counts as revoked
                // and leads to code 1 with no writes.
                revokeFlag = certRS.getBoolean(2);
                if (!revokeFlag) {
                    //set certificate as revoked
                    String setRevokeFlag =
                        "UPDATE cert SET crlFlag=1 WHERE certID=?";
                    // Both tables are marked so that the time-based revocation, which selects rows
                    // with validFlag=0 in certinfid, skips this certificate later.
                    pstm = connDb.prepareStatement(setRevokeFlag);
                    pstm.setInt(1, Integer.parseInt(serNumber));
                    pstm.executeUpdate();
                    //set datum of revoking to certificate
                    setRevokeFlag =
                        "UPDATE certinfid SET validFlag=1, revokeDate=? WHERE serialNumber=?";
                    pstm = connDb.prepareStatement(setRevokeFlag);
                    // revDate was captured before connecting, so the stored revocation time is
                    // when processing of this call began. It uses the same 14-digit yyyyMMddHHmmss
                    // text form as the other timestamps.
                    pstm.setString(1, sdf.format(revDate));
                    pstm.setInt(2, Integer.parseInt(serNumber));
                    pstm.executeUpdate();
                    retValue = 0;
                } else {
                    //Certificate is already revoked
                    retValue = 1;
                }
            } else {
                //Certificate not exist (serial number is not ok).
                retValue = 2;
            }

            return retValue;
        } catch (Exception e) {
            // Rethrown so that doPost's catch shows the exception page and logs e.toString().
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
            // For a literal IP string, InetAddress.getByName only parses the text and does no name
            // lookup, so this check does not depend on DNS.
            if ((addr.compareTo("127.0.0.1") != 0) &&
                    !InetAddress.getByName(addr).equals(InetAddress.getByName("::1"))) {
                HtmlPage.printLoginError(response);
                //errors handling
                String currDirectory = this.getServletContext().getRealPath(
                        "/WEB-INF");
                String hostAddress = request.getRemoteHost();
                String programmsModule = "alrador/" + this.getServletName();
                ErrorsHandler.storeError(currDirectory, hostAddress,
                    programmsModule, "no permit acces error");

                return;
            }

            //Getting data that user input from user
            String varIme = request.getParameter("ime");
            String varPrezime = request.getParameter("prezime");
            String varSerBroj = request.getParameter("serbroj");

            //Check if are user input all needed parameters
            //true if are input ok
            if ((varIme.equals("")) || (varPrezime.equals("")) ||
                    (varSerBroj.equals(""))) {
                HtmlPage.printRevokeUserCert(response,
                    "Nisu unešeni svi podaci potrebni za opoziv certifikata!");
            } else {
                try {
                    // The parse only validates here. For example, "12a" shows the format message
                    // and returns before any database work, while "0042" passes and is later bound
                    // as 42.
                    Integer.parseInt(varSerBroj);
                } catch (NumberFormatException nfe) {
                    HtmlPage.printRevokeUserCert(response,
                        "Pogrešan format serijskog broja!");

                    return;
                }
                // check certificate data and revoke it if still valid;
                // 0 revoked, 1 already revoked, 2 not found
                short retValue = checkCertAndRevoke(varSerBroj, varIme,
                        varPrezime);

                // 0 shows the success page, and 1 and 2 redraw the form with their own message.
                // Any other code falls back to a generic error message.
                if (retValue == 0) {
                    HtmlPage.printRevokeUserCertOK(response);
                } else if (retValue == 1) {
                    HtmlPage.printRevokeUserCert(response,
                        "Certikat je već opozvan!");
                } else if (retValue == 2) {
                    HtmlPage.printRevokeUserCert(response,
                        "Certikat ne postoji!");
                } else {
                    HtmlPage.printRevokeUserCert(response, "Pogreška!");
                }
            }
        } catch (Exception e) {
            HtmlPage.printException(response);
            //errors handling
            String currDirectory = this.getServletContext().getRealPath(
                    "/WEB-INF");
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
