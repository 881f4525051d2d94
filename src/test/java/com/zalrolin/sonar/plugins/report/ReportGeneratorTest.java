/*
 * Runs whole report jobs through ReportGenerator.run, using the local server's token and the
 * sample project, and writes each PDF into a per-test temporary folder. generate passes token,
 * project, report type and output path in that order, followed by any options, and requires exit
 * code 0. The tests then check the PDF through per-page extracted text, the widths of the images
 * embedded in a page, or the colours of pixels in a rendered first page. The final test expects
 * exit codes 1 and 2 and reads the messages written to standard error.
 */
package com.zalrolin.sonar.plugins.report;

import static es.lornelio.LocalSonarQube.PROJECT;
import static es.lornelio.LocalSonarQube.token;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The report jobs, run through the program's start against the local SonarQube and the sample project.
 */
class ReportGeneratorTest {

    /**
     * JUnit injects a fresh directory for each test, so PDFs from one test are never seen by
     * another.
     */
    @TempDir
    Path dir;

    private File generate(String type, String... options) {
        // The options are joined with no separator and hashed into the name, so different option
        // sets within one test get different files; repeating the same type and options overwrites
        // the same file.
        File pdf = dir.resolve(type + String.join("", options).hashCode() + ".pdf").toFile();
        // List.of gives an immutable list, so it is copied into an ArrayList before the options
        // are appended.
        List<String> args = new ArrayList<>(List.of(token(), PROJECT, type, pdf.getPath()));
        args.addAll(List.of(options));
        // A nonzero exit code fails the test here, before any PDF is opened.
        assertEquals(0, ReportGenerator.run(args.toArray(new String[0])));
        return pdf;
    }

    private List<String> report(String type, String... options) throws IOException {
        try (PDDocument document = PDDocument.load(generate(type, options))) {
            List<String> pages = new ArrayList<>();
            PDFTextStripper stripper = new PDFTextStripper();
            // PDFTextStripper counts pages from 1, and setting both the start and the end page to
            // the same number extracts one page per pass, so list index i holds page i + 1.
            for (int page = 1; page <= document.getNumberOfPages(); page++) {
                stripper.setStartPage(page);
                stripper.setEndPage(page);
                pages.add(stripper.getText(document));
            }
            return pages;
        }
    }

    private static void assertWatermarked(List<String> pages, String mark) {
        // Whitespace is removed from the page text and spaces from the mark, so a watermark that
        // text extraction splits with spaces or line breaks still matches; the page text becomes
        // the failure message.
        pages.forEach(page -> assertTrue(page.replaceAll("\\s", "").contains(mark.replace(" ", "")), page));
    }

    private static long count(String text, String part) {
        // Quoting makes the part literal rather than a regex, and limit -1 keeps trailing empty
        // pieces: "A.javaA.java" split on "A.java" gives three empty pieces, so the count is 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1L;
    }

    @Test
    void executiveReport() throws IOException {
        List<String> pages = report("executive");
        assertEquals(2, pages.size());
        // Header, size, lines of code, quality gate and the issues by severity of the sample
        assertTrue(pages.get(0).contains("Sample Project"));
        assertTrue(pages.get(0).contains("XS"));
        assertTrue(pages.get(0).contains("Passed"));
        assertTrue(pages.get(0).contains("25"), "major code smells");
        assertTrue(pages.get(0).contains("7.9%"), "debt ratio");
        assertTrue(pages.get(1).contains("Activity"));
        assertWatermarked(pages, "TRIAL VERSION");
    }

    @Test
    void issuesBreakdownReport() throws IOException {
        List<String> pages = report("breakdown");
        // Five fixed pages, then one page for each of the 16 rules with issues and the 4 with hotspots
        assertEquals(25, pages.size());
        assertTrue(pages.get(2).contains("Issues by rule"));
        assertTrue(pages.get(2).contains("Standard outputs should not be used directly to log anything (java) 20"));
        assertTrue(pages.get(3).contains("Issues by severity"));
        assertTrue(pages.get(4).contains("Formatting SQL queries is security-sensitive"));
        // The S106 page lists 16 Printer.java lines followed by the "... ... ..." marker; the full
        // report below shows those same 16 lines without the marker.
        String s106 = pages.stream().filter(page -> page.contains("S106")).findFirst().orElseThrow();
        assertEquals(16, count(s106, "Printer.java"));
        assertTrue(s106.contains("... ... ..."));
        assertTrue(pages.stream().anyMatch(page -> page.contains("S1313") && page.contains("Security Hotspot")));
        assertWatermarked(pages, "TRIAL VERSION");
    }

    @Test
    void fullIssuesBreakdownReport() throws IOException {
        List<String> pages = report("full");
        // As the breakdown, and one continuation page for the 20 issues of java:S106
        assertEquals(26, pages.size());
        // The scan assumes that some page mentions S106; if none does, get runs past the last page
        // and throws.
        int first = 0;
        while (!pages.get(first).contains("S106")) {
            first++;
        }
        assertEquals(16, count(pages.get(first), "Printer.java"));
        assertFalse(pages.get(first).contains("... ... ..."));
        assertTrue(pages.get(first + 1).contains("S106"));
        // The 16 lines on the first page plus these 4 make up the 20 issues of S106.
        assertEquals(4, count(pages.get(first + 1), "Printer.java"));
        assertWatermarked(pages, "TRIAL VERSION");
    }

    @Test
    void unknownBranchAndBadFooterImageFallBack() throws IOException {
        // Both bad options still give exit code 0 through generate, and the report text shows the
        // "main" branch in place of the unknown one.
        try (PDDocument document = PDDocument.load(
                generate("executive", "--branch=no-such-branch", "--footer-image=file:/no/such/image.png"))) {
            assertTrue(new PDFTextStripper().getText(document).contains("main"));
            // The error image is 60 wide, the default one 120
            assertEquals(List.of(60), imageWidths(document.getPage(0).getResources()));
        }
    }

    private static List<Integer> imageWidths(PDResources resources) throws IOException {
        List<Integer> widths = new ArrayList<>();
        for (COSName name : resources.getXObjectNames()) {
            // Only image XObjects are counted; form XObjects and other kinds are skipped.
            if (resources.getXObject(name) instanceof PDImageXObject) {
                widths.add(((PDImageXObject) resources.getXObject(name)).getWidth());
            }
        }
        return widths;
    }

    @Test
    void disabledSectionsAreBlankedOut() throws IOException {
        BufferedImage enabled = renderSummary();
        BufferedImage disabled = renderSummary("--disable-quality-gate", "--disable-coverage");
        // The quality gate badge (green) and the coverage ring (red, no coverage)
        int[][] points = {{480, 842 - 705}, {295 + 22, 842 - 275}};
        for (int[] point : points) {
            // Masking with 0xFFFFFF drops the alpha byte, so only colour is compared: each point
            // must be non-white when the sections are enabled and exactly white when they are
            // disabled.
            assertTrue((enabled.getRGB(point[0], point[1]) & 0xFFFFFF) != 0xFFFFFF);
            assertEquals(0xFFFFFF, disabled.getRGB(point[0], point[1]) & 0xFFFFFF);
        }
    }

    private BufferedImage renderSummary(String... options) throws IOException {
        try (PDDocument document = PDDocument.load(generate("executive", options))) {
            // renderImage with only a page index renders at scale 1, so the pixel indices used in
            // the test are in the page's own units.
            return new PDFRenderer(document).renderImage(0);
        }
    }

    @Test
    void spanishNumbersAndWatermark() throws IOException {
        // The es locale changes the decimal separator, so the debt ratio 7.9% shows as 7,9%, and
        // the watermark text changes as well.
        List<String> pages = report("executive", "--locale=es");
        assertTrue(pages.get(0).contains("7,9%"));
        assertWatermarked(pages, "VERSIÓN DE PRUEBA");
    }

    @Test
    void serverErrorsEndWithTheServersMessage() {
        // System.err is swapped for an autoflushing buffer and restored in finally, so later tests
        // print normally even when an assertion fails here.
        PrintStream err = System.err;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setErr(new PrintStream(output, true));
        try {
            String pdf = dir.resolve("error.pdf").toString();
            // Exit code 1 marks server-side failures such as an unknown project or a refused
            // token, and 2 an unknown report type, which also prints the usage text. The buffer
            // collects the output of all three runs.
            assertEquals(1, ReportGenerator.run(new String[] {token(), "no-such-project", "executive", pdf}));
            assertTrue(output.toString().contains("Component key 'no-such-project' not found"), output.toString());
            assertEquals(1, ReportGenerator.run(new String[] {"refused-token", PROJECT, "executive", pdf}));
            assertEquals(2, ReportGenerator.run(new String[] {token(), PROJECT, "summary", pdf}));
            assertTrue(output.toString().contains("usage:"));
        } finally {
            System.setErr(err);
        }
    }
}
