package alrador;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 *  Class handle download of certificate and private keys
 *  Users se data are compared with data extracted from database.
 */
public class DownloadKeys extends HttpServlet {

    /*
     * Method for checking if are valid certificate for
     * given serial number and name and downloading keys
     */
    private byte[] checkCertAndDownloadKeys(String serNumber,
        String fName, String sName) throws Exception {
        Connection connDb = null;
        try {
            byte[] certKeys = null;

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

            Class.forName("com.mysql.jdbc.Driver").newInstance();
            connDb = DriverManager.getConnection(dbUrl,
                    dbUsername, dbPassword);

            String queryString = "SELECT certKeys, crlFlag FROM cert WHERE certID=? AND userSecondName=? AND userFirstName=?";
            PreparedStatement pstmt = connDb.prepareStatement(queryString);
            pstmt.setInt(1, Integer.parseInt(serNumber));
            pstmt.setString(2, sName);
            pstmt.setString(3, fName);
            ResultSet certRS = pstmt.executeQuery();
            if (certRS.next()) {
                if (!certRS.getBoolean(2)) {
                    certKeys = certRS.getBytes(1);
                }
            }

            return certKeys;
        } catch (Exception e) {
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

            byte[] certKeys = null;
            //Download keys if all needed parameters are passed
            if ((varIme.equals("")) || (varPrezime.equals("")) ||
                    (varSerBroj.equals(""))) {
                HtmlPage.printDownloadKeys(response,
                    "Nisu unešeni svi podaci potrebni za download!");
            } else {
                try {
                    Integer.parseInt(varSerBroj);
                } catch (NumberFormatException nfe) {
                    HtmlPage.printDownloadKeys(response,
                        "Pogrešan format serijskog broja!");

                    return;
                }

                // check certificate data and download keys if valid download
                // otherwise error
                certKeys = checkCertAndDownloadKeys(varSerBroj, varIme,
                        varPrezime);

                //if valid return certificate keys
                // otherwise return null
                if (certKeys != null) {
                    // Creates an output stream to write the data to
                    OutputStream fileOut = response.getOutputStream();

                    String filename = varPrezime.trim() + "_" + varIme.trim();
                    filename = filename.toLowerCase();
                    filename = filename.replace('\u00b9', 's');
                    filename = filename.replace('\u00e6', 'c');
                    filename = filename.replace('\u00e8', 'c');
                    filename = filename.replace('\u00f0', 'd');
                    filename = filename.replace('\u00be', 'z');
                    /*
                      expression replace all non-word chain with "_"
                      \w - [a-zA-Z0-9_].
                    */
                    filename = filename.replaceAll("\\W", "_");
                    filename = filename + ".pfx";

                    // Define all headers and contents that the servlet is
                    // going to return
                    response.setContentType("application/x-download");

                    // Sets the suggested filename if the end-user chooses to
                    // save the file
                    response.setHeader("Content-Disposition",
                        "attachment; filename=" + filename);
                    fileOut.write(certKeys);
                } else {
                    HtmlPage.printDownloadKeys(response,
                        "Download nije moguć!");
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
