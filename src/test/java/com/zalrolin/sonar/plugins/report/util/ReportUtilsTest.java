/*
 * Tests the report helpers in ReportUtils and PdfUtils: the template stream falling back to a
 * default template, the version and expiry texts, an icon that no reader can decode, and lookups
 * of projects and branches. Only projectAndBranch builds a client and talks to the local server,
 * using the token file written by LocalSonarQube's setup.
 */
package com.zalrolin.sonar.plugins.report.util;

import static es.lornelio.LocalSonarQube.PROJECT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.lornelio.LocalSonarQube;
import es.lornelio.api.SonarQubeProject;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.model.SonarQubeQualifier;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonarqube.ws.client.WsClient;

/**
 * The report helpers, against the local SonarQube and the sample project.
 */
class ReportUtilsTest {

    @Test
    void templateStreamFallsBackToTheDefaultTemplate() throws IOException {
        // Three kinds of bad location are tried: null, text with no URL scheme and a file that
        // does not exist; each must still yield an open stream.
        for (String url : new String[] {null, "no scheme", "file:/no/such/template.odt"}) {
            try (InputStream template = ReportUtils.getTemplateInputStream(url)) {
                // An ODT document is a zip file
                assertEquals('P', template.read());
                assertEquals('K', template.read());
            }
        }
    }

    @Test
    void versionAndExpiryText() {
        assertEquals("1.0.0-test", ReportUtils.getVersion());
        LocalDate date = LocalDate.now().plusDays(30);
        // The expected text is the full English month name, a comma, the day of the month without
        // padding, a comma and the year.
        assertEquals(date.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + ", " + date.getDayOfMonth() + ", "
                + date.getYear(), ReportUtils.getExpirationDateFromRemainingDays(30));
    }

    @Test
    void anIconNoReaderDecodesIsLeftOut(@TempDir Path folder) throws IOException {
        // The file has a .txt name and plain text content, so no image reader can decode it when
        // drawIcon is given its file URI.
        Path text = Files.writeString(folder.resolve("icon.txt"), "not an image");
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
                PdfUtils.drawIcon(document, stream, text.toUri().toString(), 10, 10, 8, 8);
            }
            // No XObject was registered on the page, so nothing was drawn, and no exception
            // escaped drawIcon.
            assertFalse(page.getResources().getXObjectNames().iterator().hasNext());
        }
    }

    @Test
    void projectAndBranch() throws SonarQubeException {
        WsClient client = ReportUtils.getWsClient(LocalSonarQube.token());
        // The client's base URL may end in a slash, so one trailing slash is removed before
        // comparing it with the configured URL.
        assertEquals(LocalSonarQube.URL, client.wsConnector().baseUrl().replaceAll("/$", ""));
        SonarQubeProject project = ReportUtils.getBasicProjectInformation(client, PROJECT);
        assertEquals("Sample Project", project.getName());
        assertEquals("1.0", project.getVersion());
        assertEquals(SonarQubeQualifier.PROJECT, project.getSonarQubeQualifier());
        assertTrue(project.getLastAnalysis().matches("\\d{4}-\\d{2}-\\d{2}"));
        // An empty key returns a project whose key is null instead of throwing, while an unknown
        // key throws SonarQubeException.
        assertEquals(null, ReportUtils.getBasicProjectInformation(client, "").getKey());
        assertThrows(SonarQubeException.class, () -> ReportUtils.getBasicProjectInformation(client, "no-such-project"));

        assertTrue(ReportUtils.branchExists(client, PROJECT, "main"));
        assertFalse(ReportUtils.branchExists(client, PROJECT, "no-such-branch"));
    }
}
