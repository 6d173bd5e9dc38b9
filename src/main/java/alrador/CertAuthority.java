package alrador;

import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 *  Class handle creation of CA certificate.
 *  Validation process is:
 *  - if is requesting address at local machine,
 *  - if in database exist valid CA certificate
 */
public class CertAuthority extends HttpServlet {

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
                String currDirectory = getServletContext().getRealPath("/WEB-INF");
                String hostAddress = request.getRemoteHost();
                String programmsModule = "alrador/" + this.getServletName();
                ErrorsHandler.storeError(currDirectory, hostAddress,
                    programmsModule, "no permit acces error");

                return;
            }

            //Getting input variables for CA certificate
            String varIme = request.getParameter("ime");
            String varPrezime = request.getParameter("prezime");
            String varEmail = request.getParameter("email");
            String varGrad = request.getParameter("grad");
            String varDrzava = request.getParameter("drzava");
            varDrzava = varDrzava.toUpperCase();
            String varOrg = request.getParameter("org");
            String varOrgJed = request.getParameter("orgjed");
            String varImeCert = request.getParameter("imecert");

            //Create certificate if all needed parameters are passed
            if (varEmail.equals("") | varGrad.equals("") | varDrzava.equals("") |
                    varOrg.equals("") | varImeCert.equals("")) {
                HtmlPage.printIzdavanje(response,
                    "Obvezno je ispuniti podatke označene *!");
            } else {
                //Setting up users input data
                CertUserData newUserData = new CertUserData();
                newUserData.firstName = varIme;
                newUserData.secondName = varPrezime;
                newUserData.email = varEmail;
                newUserData.province = varGrad;
                newUserData.country = varDrzava;
                newUserData.organisation = varOrg;
                newUserData.organisationUnit = varOrgJed;
                newUserData.commonName = varImeCert;

                // Creating reference to servlet context WEB-INF directory
                String currDirectory = this.getServletContext().getRealPath(
                        "/WEB-INF");
                /*
                 * Creating certificate
                 * First parameter are certificate parameters,
                 * second is reference to directory where data are stored.
                 */
                CAHandler newCAHandler = new CAHandler(newUserData, currDirectory);
                if (newCAHandler.createCACert()) {
                    HtmlPage.printIzdavanjeOK(response);
                } else {
                    HtmlPage.printIzdavanje(response,
                        "U bazi podataka već postoji valjan certifikat!");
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
