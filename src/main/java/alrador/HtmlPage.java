/*
 * Renders the administrator's HTML pages into a servlet response. Each public print method chooses
 * a title, an optional bold message and a body, and hands them to printPage. printPage writes the
 * document, optionally starting with the MENU form that posts to AlraDor. Bodies that take input
 * are built by form, which emits one labelled text input per field pair and a submit button
 * posting to the named servlet. Titles, messages, labels and bodies are inserted into the markup
 * exactly as given.
 */
package alrador;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

/*
 *  HTML pages of PKI administrator.
 *  Every page but login error has menu with buttons posting to AlraDor,
 *  message is printed if it is not null.
 */
public class HtmlPage {

    //Menu buttons: name of button and its label
    private static final String[][] MENU = {
            {"naslovnica", "Naslovnica"},
            {"izdavanje", "Izdavanje CA certifikata"},
            {"caopoziv", "Opoziv CA certifikata"},
            {"vremistek", "Opoziv isteklih certifikata"},
            {"downloadkeys", "Download ključeva"},
            {"useropoziv", "Opoziv korisničkog certifikata"}
        };

    /*
     * Print page with title, message and body,
     * menu is printed if menu flag is set
     */
    private static void printPage(HttpServletResponse response, String title,
        String message, String body, boolean menu) throws IOException {
        // The charset has to be set before getWriter is called, because the writer's encoding is
        // fixed when it is obtained; without it, labels with letters such as "č" would not be sent
        // as UTF-8.
        response.setContentType("text/html; charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<!DOCTYPE html>");
        out.println("<html><head><meta charset=\"UTF-8\"><title>" + title +
            "</title></head><body>");
        // The menu flag is false only on the login error page, so a refused client gets no buttons
        // to post with.
        if (menu) {
            out.println("<form method=\"post\" action=\"AlraDor\">");
            // An image input submits its click point as name.x and name.y, so AlraDor receives the
            // pressed button's name with those suffixes.
            for (String[] button : MENU) {
                //Button art is missing, one blank image serves all buttons
                out.println("<input type=\"image\" name=\"" + button[0] +
                    "\" src=\"slike/gumb.png\" alt=\"" + button[1] + "\"> " +
                    button[1] + "<br>");
            }
            out.println("</form><hr>");
        }
        out.println("<h1>" + title + "</h1>");
        // A null message leaves out the paragraph entirely, while an empty string still prints an
        // empty bold paragraph.
        if (message != null) {
            out.println("<p><b>" + message + "</b></p>");
        }
        // The body is written as raw HTML; the OK pages pass an empty string, which prints just a
        // blank line.
        out.println(body);
        out.println("</body></html>");
    }

    /*
     * Form posting to servlet with given text fields and submit button
     */
    private static String form(String servlet, String[][] fields, String button) {
        StringBuffer sb = new StringBuffer();
        sb.append("<form method=\"post\" action=\"").append(servlet).append("\">\n");
        // Each field pair is {parameter name, label}: the label is printed before the input and
        // the name becomes the posted parameter. An empty array yields a form with only the submit
        // button, which the revocation pages use to post an action that needs no input.
        for (String[] field : fields) {
            sb.append(field[1]).append(": <input type=\"text\" name=\"").append(field[0]).
                append("\"><br>\n");
        }
        sb.append("<input type=\"submit\" value=\"").append(button).append("\">\n</form>");

        return sb.toString();
    }

    //Fields of user certificate: first name, surname and serial number
    private static final String[][] USER_FIELDS = {
            {"ime", "Ime"}, {"prezime", "Prezime"}, {"serbroj", "Serijski broj"}
        };

    public static void printNaslovnica(HttpServletResponse response,
        String message) throws IOException {
        printPage(response, "PKI administracija", message,
            "<p>Odaberite radnju u izborniku.</p>", true);
    }

    public static void printIzdavanje(HttpServletResponse response,
        String message) throws IOException {
        // The asterisks are only part of the label text; this page does no checking of its own.
        String[][] fields = {
                {"ime", "Ime"}, {"prezime", "Prezime"}, {"email", "E-mail *"},
                {"grad", "Grad *"}, {"drzava", "Država *"}, {"org", "Organizacija *"},
                {"orgjed", "Organizacijska jedinica"}, {"imecert", "Ime certifikata *"}
            };
        printPage(response, "Izdavanje CA certifikata", message,
            form("CertAuthority", fields, "Izdaj CA certifikat"), true);
    }

    public static void printIzdavanjeOK(HttpServletResponse response)
        throws IOException {
        printPage(response, "Izdavanje CA certifikata",
            "CA certifikat je uspješno izdan.", "", true);
    }

    public static void printRevokeCACert(HttpServletResponse response,
        String message) throws IOException {
        // The warning paragraph and the input-free form are joined into one body.
        printPage(response, "Opoziv CA certifikata", message,
            "<p>Opozivom CA certifikata opozivaju se i svi izdani certifikati.</p>\n" +
            form("RevokeCACert", new String[0][], "Opozovi CA certifikat"), true);
    }

    public static void printRevokeCACertOK(HttpServletResponse response)
        throws IOException {
        printPage(response, "Opoziv CA certifikata",
            "CA certifikat i svi izdani certifikati su opozvani.", "", true);
    }

    public static void printRevokeTimeCert(HttpServletResponse response,
        String message) throws IOException {
        printPage(response, "Opoziv isteklih certifikata", message,
            form("RevokeTimeCert", new String[0][], "Opozovi istekle certifikate"), true);
    }

    /**
     * Unlike the other OK pages, the message comes from the caller, so it can carry a result that
     * varies, such as the count of revoked certificates.
     */
    public static void printRevokeTimeCertOK(HttpServletResponse response,
        String message) throws IOException {
        printPage(response, "Opoziv isteklih certifikata", message, "", true);
    }

    public static void printDownloadKeys(HttpServletResponse response,
        String message) throws IOException {
        // USER_FIELDS is shared with the user revocation page, so both forms post the same
        // parameters: ime, prezime and serbroj.
        printPage(response, "Download ključeva", message,
            form("DownloadKeys", USER_FIELDS, "Download"), true);
    }

    public static void printRevokeUserCert(HttpServletResponse response,
        String message) throws IOException {
        printPage(response, "Opoziv korisničkog certifikata", message,
            form("RevokeUserCert", USER_FIELDS, "Opozovi certifikat"), true);
    }

    public static void printRevokeUserCertOK(HttpServletResponse response)
        throws IOException {
        printPage(response, "Opoziv korisničkog certifikata",
            "Certifikat je opozvan.", "", true);
    }

    public static void printLoginError(HttpServletResponse response)
        throws IOException {
        // The menu is turned off here, so this is the one page with no buttons.
        printPage(response, "Pogreška", "Pristup nije dozvoljen!",
            "<p>Administraciji se pristupa samo s lokalnog računala.</p>", false);
    }

    public static void printException(HttpServletResponse response)
        throws IOException {
        // The page only states that the error was recorded; nothing here writes to any log.
        printPage(response, "Pogreška", "Došlo je do pogreške!",
            "<p>Radnja nije izvršena, pogreška je zapisana.</p>", true);
    }
}
