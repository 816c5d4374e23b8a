/*
 * Works on PDF content held in memory through PDFBox: it stamps one PDF onto every page of
 * another, joins several PDFs into one, and checks whether bytes load as a PDF. The overlay path
 * loads both inputs, draws the overlay in the foreground and writes the result to a stream the
 * caller supplies. Both merge methods wrap their inputs as streams, pass them in list order to a
 * PDFMergerUtility built by createPDFMergerUtility, and merge using main memory only. The source
 * streams are closed in a finally block whether or not the merge succeeds.
 */
package com.gallabex.report.pdf;

import com.gallabex.report.DocumentContainer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.Overlay;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PDFHelper {
    /**
     * The lookup class resolves to PDFHelper, so the logger is named after this class without a
     * class literal.
     */
    private static final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Loads both byte arrays fully into memory, so a parse failure of either input surfaces as
     * IOException before anything is written. The output stream is written to but not closed, so
     * the caller keeps ownership of it.
     */
    public static void overlayToAllPages(final byte[] pdfBytes, final byte[] overlayPdfBytes, final OutputStream outputStream) throws IOException {
        Overlay overlay = null;
        PDDocument pdfDocument = null;
        PDDocument resultPDF = null;

        try {
            pdfDocument = PDDocument.load(pdfBytes);
            PDDocument overlayPDFDocument = PDDocument.load(overlayPdfBytes);

            overlay = new Overlay();
            overlay.setInputPDF(pdfDocument);
            overlay.setDefaultOverlayPDF(overlayPDFDocument);
            // FOREGROUND draws the overlay above each page's own content, so opaque areas of the
            // overlay cover what lies beneath.
            overlay.setOverlayPosition(Overlay.Position.FOREGROUND);

            // no page-specific overlays, so the default overlay is used for every page
            resultPDF = overlay.overlay(new HashMap<>());
            // Saving happens while all documents are still open; closing is left to the finally
            // block so that it also runs when loading, overlaying or saving fails.
            resultPDF.save(outputStream);
        } finally {
            // Each close is null-guarded because a failure in an earlier step leaves later
            // variables unassigned; the overlay is closed first, then the result, then the input
            // document.
            if (overlay != null) {
                overlay.close();
            }
            if (resultPDF != null) {
                resultPDF.close();
            }
            if (pdfDocument != null) {
                pdfDocument.close();
            }
        }
    }

    /**
     * Buffers the whole overlaid PDF in memory and returns its bytes; errors propagate exactly as
     * in the stream form.
     */
    public static byte[] overlayToAllPages(final byte[] pdfBytes, final byte[] overlayPdfBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        overlayToAllPages(pdfBytes, overlayPdfBytes, out);
        return out.toByteArray();
    }

    /**
     * Merges PDF documents into one. The source streams created from the given containers are closed when done.
     *
     * @param documentContainerList the list of source documents to be merged into one final document
     * @return document container holding the merged PDF
     * @throws IOException raised if there is an error reading from a source document or writing to the destination stream
     */
    public static DocumentContainer mergePDFs(List<DocumentContainer> documentContainerList) throws IOException {
        // Each container's content gets its own in-memory stream, added in list order, and that
        // order is the order in which the documents are appended to the merged result.
        final List<InputStream> sources = new ArrayList<>(documentContainerList.size());

        // add source streams
        for (DocumentContainer documentContainer : documentContainerList) {
            sources.add(new ByteArrayInputStream(documentContainer.getContent()));
        }

        try {
            COSStream cosStream = new COSStream(); // currently not used

            try {
                // destination and merge the documents
                ByteArrayOutputStream mergedPDFOutputStream = new ByteArrayOutputStream();

                try {
                    final PDFMergerUtility pdfMerger = createPDFMergerUtility(sources, mergedPDFOutputStream);
                    log.info("Merging " + sources.size() + " source documents into one PDF");
                    // Main-memory-only buffering writes no temporary files, so the heap must hold
                    // every source and the merged output at the same time.
                    pdfMerger.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly());
                    log.info("PDF merge successful, size = {" + mergedPDFOutputStream.size() + "} bytes");
                    // The bytes are copied out before the finally block runs, and the result is
                    // always named merged.pdf whatever the sources were called.
                    return new DocumentContainer(mergedPDFOutputStream.toByteArray(), "merged.pdf");
                } finally {
                    // Closing a ByteArrayOutputStream has no effect on its contents, so the array
                    // returned above stays valid.
                    mergedPDFOutputStream.close();
                }

            } finally {
               cosStream.close();
            }

        } finally {
            // close the source streams without closing the destination
            sources.forEach(IOUtils::closeQuietly);
        }
    }

    /**
     * Instance counterpart of mergePDFs for streams the caller supplies; it returns the merged PDF
     * as a new in-memory stream. The given streams are closed when the method returns or fails, so
     * callers must not reuse them.
     */
    public InputStream merge(List<InputStream> sources) throws IOException {
        try {
            COSStream cosStream = new COSStream(); // currently not used

            try {
                // destination and merge the documents
                ByteArrayOutputStream mergedPDFOutputStream = new ByteArrayOutputStream();

                try {
                    final PDFMergerUtility pdfMerger = createPDFMergerUtility(sources, mergedPDFOutputStream);
                    log.info("Merging " + sources.size() + " source documents into one PDF");
                    pdfMerger.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly());
                    log.info("PDF merge successful, size = {" + mergedPDFOutputStream.size() + "} bytes");
                    // The returned stream reads a copy of the merged bytes, so closing the buffer
                    // in the finally block does not affect it.
                    return new ByteArrayInputStream(mergedPDFOutputStream.toByteArray());
                } finally {
                    mergedPDFOutputStream.close();
                }

            } finally {
                cosStream.close();
            }

        } finally {
            // close the source streams without closing the destination
            sources.forEach(IOUtils::closeQuietly);
        }
    }

    /**
     * Registers the sources in list order together with the destination. The streams are only read
     * when mergeDocuments runs, so they must remain open until that call.
     */
    private static PDFMergerUtility createPDFMergerUtility(List<InputStream> sources, ByteArrayOutputStream mergedPDFOutputStream) {
        log.info("Initialising PDF merge utility");
        final PDFMergerUtility pdfMerger = new PDFMergerUtility();
        pdfMerger.addSources(sources);
        pdfMerger.setDestinationStream(mergedPDFOutputStream);
        return pdfMerger;
    }

    /**
     * Returns true only when PDFBox can load the bytes as a document, and closes that document at
     * once. An IOException, such as a parse failure, yields false; any other exception propagates.
     */
    public static boolean isPDF(byte[] pdfBytes) {
        try {
            PDDocument.load(pdfBytes).close();
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }
}
